/*
 * Accepts a server chain only when some certificate in it matches a pin entry looked up by its
 * subject CN, on RSA public key, notBefore and notAfter in whole seconds, and every certificate
 * before it in the chain is issued and signed by its successor. Pins arrive through
 * setPinningInfo, and until then every server check fails.
 */
package com.cymevex.cordovahttp;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.X509TrustManager;

/**
 * A wrapper class for an existing X509TrustManager that validates server
 * certificates against pinning information only. Client certificate checks
 * and accepted issuers are delegated to the wrapped X509TrustManager.
 */
public class GarretiaX509TrustManager implements X509TrustManager {
    private X509TrustManager wrappedTrustManager;
    /**
     * Maps a CN string to a list of HashMaps holding endDate, startDate (epoch seconds) and
     * publicKeyPEM; null rejects every server.
     */
    private Map<?, ?> pinningInfo;

    public GarretiaX509TrustManager(X509TrustManager trustManager) {
        wrappedTrustManager = trustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        wrappedTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (pinningInfo == null) {
            throw new CertificateException("Certificate is not valid");
        }

        for (int index = 0; index < chain.length; index++) {
            X509Certificate cert = chain[index];
            String subjectDN = cert.getSubjectX500Principal().getName();
            // Takes the text after the first "CN=" up to the next comma or the end, so
            // "CN=host,O=Org" yields "host".
            Pattern pattern = Pattern.compile("CN=(.*?)(?:,|$)");
            Matcher matcher = pattern.matcher(subjectDN);

            if (matcher.find()) {
                String cn = matcher.group(1);

                // Certificates without a pin entry are skipped, so an unpinned leaf can still pass
                // through a pinned intermediate.
                if (!pinningInfo.containsKey(cn)) {
                    continue;
                }

                ArrayList<?> pinningData = (ArrayList<?>) pinningInfo.get(cn);

                if (pinningData == null) {
                    continue;
                }

                for (Object dataObject : pinningData) {
                    HashMap<?, ?> dataHash = (HashMap<?, ?>) dataObject;
                    try {
                        // A missing field, non-numeric date or unparsable key throws into the
                        // empty catch below, which moves on to the next entry.
                        long endDate = Long.parseLong(dataHash.get("endDate").toString());
                        long startDate = Long.parseLong(dataHash.get("startDate").toString());
                        PublicKey publicKey = parsePublicKey(dataHash.get("publicKeyPEM").toString());

                        // check against pinning information
                        if (!cert.getPublicKey().equals(publicKey) ||
                                cert.getNotAfter().getTime() / 1000 != endDate ||
                                cert.getNotBefore().getTime() / 1000 != startDate
                        ) {
                            // Milliseconds are divided by 1000 with truncation, so a notAfter of
                            // 1700000000999 ms matches a pinned endDate of 1700000000.
                            continue;
                        }

                        // every certificate below the pinned one must be issued by its successor
                        if (!isChainSignedUpTo(chain, index)) {
                            continue;
                        }

                        return;
                    } catch (Exception e) {
                    }
                }
            }
        }

        throw new CertificateException("Certificate is not valid");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return wrappedTrustManager.getAcceptedIssuers();
    }

    public void setPinningInfo(Map<?, ?> info) {
        pinningInfo = info;
    }

    private static boolean isChainSignedUpTo(X509Certificate[] chain, int index) {
        // For index 2, this checks chain[0] against chain[1] and chain[1] against chain[2],
        // comparing the issuer name with the next subject and verifying the signature with the
        // next key. For index 0, it checks nothing.
        for (int i = 0; i < index; i++) {
            try {
                if (!chain[i].getIssuerX500Principal().equals(chain[i + 1].getSubjectX500Principal())) {
                    return false;
                }
                chain[i].verify(chain[i + 1].getPublicKey());
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    private PublicKey parsePublicKey(String publicKeyPEM) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Removes the PEM armour and line breaks, then base64-decodes the rest as an X.509
        // SubjectPublicKeyInfo; keys that are not RSA fail in generatePublic.
        String pubKeyPEM = publicKeyPEM
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replaceAll("\r", "")
                .replaceAll("\n", "")
                .replace("-----END PUBLIC KEY-----", "");

        byte[] encoded = Base64.decode(pubKeyPEM, Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(keySpec);
    }
}
