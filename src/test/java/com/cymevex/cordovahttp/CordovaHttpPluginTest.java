/*
 * Exercises certificate pinning end to end under Robolectric. Each test gets a new plugin, pins
 * one certificate's public key and validity window through setPinningInfo, then passes a chain
 * through the installed trust manager and compares the outcome strings from PinningExample. The
 * chain resource holds a leaf followed by a CA certificate.
 */
package com.cymevex.cordovahttp;

import static org.junit.Assert.assertEquals;

import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaHttpPluginTest {
    private static final String REJECTED = "rejected: Certificate is not valid";

    private CordovaHttpPlugin plugin = new CordovaHttpPlugin();
    private X509Certificate leaf;
    private X509Certificate ca;

    @Before
    public void setUp() throws Exception {
        plugin.privateInitialize("CordovaHttpPlugin", null, null, null);
        X509Certificate[] chain = PinningExample.readChain(getClass().getResourceAsStream("/chain.pem"));
        leaf = chain[0];
        ca = chain[1];
    }

    private String pin(String cn, X509Certificate cert, long endDateShift) throws Exception {
        // Dates are sent in whole seconds, with endDateShift added to the end. A notAfter of 5000
        // ms with shift 1 gives endDate 6, which the third test expects to be rejected.
        return PinningExample.setPinningInfo(plugin, "{\"" + cn + "\": [{\"publicKeyPEM\": \"-----BEGIN PUBLIC KEY-----\\n"
                + Base64.getEncoder().encodeToString(cert.getPublicKey().getEncoded()) + "\\n-----END PUBLIC KEY-----\", \"startDate\": "
                + cert.getNotBefore().getTime() / 1000 + ", \"endDate\": " + (cert.getNotAfter().getTime() / 1000 + endDateShift) + "}]}");
    }

    private String check(X509Certificate... chain) {
        return PinningExample.checkServerTrusted(plugin, chain);
    }

    @Test
    public void pinnedLeafTrustsItsChainInOrderOnly() throws Exception {
        assertEquals("OK", pin("localhost", leaf, 0));
        assertEquals("trusted", check(leaf, ca));
        // The same two certificates in reverse order must fail, so order counts and not just which
        // certificates are present.
        assertEquals(REJECTED, check(ca, leaf));
    }

    @Test
    public void pinnedCaTrustsTheChainItSignedOnly() throws Exception {
        pin("Pinning CA", ca, 0);
        assertEquals("trusted", check(leaf, ca));
        // The leaf alone must fail even though the pinned key is the CA's.
        assertEquals(REJECTED, check(leaf));
    }

    @Test
    public void rejectsWithoutPinningInfoOrWithAnotherEndDate() throws Exception {
        assertEquals(REJECTED, check(leaf, ca));
        pin("localhost", leaf, 1);
        assertEquals(REJECTED, check(leaf, ca));
    }
}
