/*
 * Stands in for the Cordova host so the tests and main can call the plugin directly. Each outcome
 * becomes a short string: a status name for setPinningInfo, and trusted or rejected for a chain.
 */
package com.cymevex.cordovahttp;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

/**
 * Example: does the Cordova host's part only, which can't run here. It starts the
 * plugin, sets the pinning info of a JSON file and checks a PEM server chain.
 */
public class PinningExample {
    public static void main(String[] args) throws Exception {
        CordovaHttpPlugin plugin = new CordovaHttpPlugin();
        plugin.privateInitialize("CordovaHttpPlugin", null, null, null);
        System.out.println("setPinningInfo: " + setPinningInfo(plugin, new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8")));
        System.out.println("server chain: " + checkServerTrusted(plugin, readChain(new FileInputStream(args[1]))));
    }

    static X509Certificate[] readChain(InputStream pem) throws CertificateException {
        // Parses every certificate in the PEM stream in file order, so index 0 is whichever
        // certificate comes first.
        return CertificateFactory.getInstance("X.509").generateCertificates(pem).toArray(new X509Certificate[0]);
    }

    static String setPinningInfo(CordovaHttpPlugin plugin, String json) throws JSONException {
        // A one-element array lets the anonymous callback hand its result out; this relies on the
        // result being sent before execute returns.
        final PluginResult[] result = new PluginResult[1];
        plugin.execute("setPinningInfo", "[" + json + "]", new CallbackContext("setPinningInfo", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result[0] = pluginResult;
            }
        });
        // The status code indexes Cordova's table of status names, so a successful result reads
        // "OK".
        return PluginResult.StatusMessages[result[0].getStatus()];
    }

    static String checkServerTrusted(CordovaHttpPlugin plugin, X509Certificate[] chain) {
        // Checks with authType RSA; only a CertificateException becomes a rejection string, and
        // other exceptions propagate.
        try {
            ((X509TrustManager) plugin.tlsConfiguration.getTrustManagers()[0]).checkServerTrusted(chain, "RSA");
            return "trusted";
        } catch (CertificateException e) {
            return "rejected: " + e.getMessage();
        }
    }
}
