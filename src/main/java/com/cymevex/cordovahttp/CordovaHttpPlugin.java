/*
 * Wraps the platform's default X.509 trust manager in a GarretiaX509TrustManager at startup and
 * stores it as the only trust manager of a shared TLS configuration. The setPinningInfo action
 * goes to a GarretiaPinningInfo, which receives that same configuration and the caller's callback.
 */
package com.cymevex.cordovahttp;

import android.util.Log;

import com.cymevex.http.TLSConfiguration;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CordovaHttpPlugin extends CordovaPlugin {
    private static final String TAG = "Cordova-Plugin-HTTP";

    TLSConfiguration tlsConfiguration = new TLSConfiguration();

    @Override
    protected void pluginInitialize() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store selects the default trust anchors; on any failure the error is only
            // logged and the trust managers stay unset.
            factory.init((KeyStore) null);
            X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
            tlsConfiguration.setTrustManagers(new TrustManager[] { new GarretiaX509TrustManager(trustManager) });
        } catch (Exception e) {
            Log.e(TAG, "An error occured while initializing the trust manager", e);
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("setPinningInfo".equals(action)) {
            // getJSONObject throws JSONException out of execute when the first argument is missing
            // or not an object.
            new GarretiaPinningInfo(args.getJSONObject(0), tlsConfiguration, callbackContext).run();
            return true;
        }

        // Any other action returns false, which Cordova reports as not handled.
        return false;
    }
}
