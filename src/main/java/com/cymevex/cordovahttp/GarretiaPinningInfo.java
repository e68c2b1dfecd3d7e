/*
 * Turns the JSON parameters into a map when constructed, which can throw JSONException before any
 * callback is made. When run, it hands that map to the TLS configuration's first trust manager if
 * that manager is a GarretiaX509TrustManager, then reports success or the error to the Cordova
 * callback.
 */
package com.cymevex.cordovahttp;

import android.util.Log;

import com.cymevex.http.JsonUtils;
import com.cymevex.http.TLSConfiguration;

import java.util.Map;

import javax.net.ssl.TrustManager;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

class GarretiaPinningInfo implements Runnable {
    private static final String TAG = "Cordova-Plugin-HTTP";

    private Map<?, ?> pinningInfo;
    private TLSConfiguration tlsConfiguration;
    private CallbackContext callbackContext;

    public GarretiaPinningInfo(JSONObject params, TLSConfiguration tlsConfiguration, CallbackContext callbackContext) throws JSONException {
        this.tlsConfiguration = tlsConfiguration;
        this.callbackContext = callbackContext;

        pinningInfo = JsonUtils.getExtendedObjectMap(params);
    }

    @Override
    public void run() {
        try {
            TrustManager[] trustManagers = tlsConfiguration.getTrustManagers();

            // Only the first trust manager is examined; if it is not the pinning wrapper, the map
            // is not stored anywhere but success is still reported.
            if (trustManagers != null && trustManagers.length > 0 && trustManagers[0] instanceof GarretiaX509TrustManager) {
                ((GarretiaX509TrustManager) trustManagers[0]).setPinningInfo(pinningInfo);
            }

            callbackContext.success();
        } catch (Exception e) {
            Log.e(TAG, "An error occured while configuring pinning information", e);
            callbackContext.error("An error occured while configuring pinning information");
        }
    }
}
