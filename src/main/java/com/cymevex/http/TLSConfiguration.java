/*
 * Holds the trust-manager array by reference; plugin initialization stores it and server-chain
 * checks read it back.
 */
package com.cymevex.http;

import javax.net.ssl.TrustManager;

public class TLSConfiguration {
    private TrustManager[] trustManagers;

    public TrustManager[] getTrustManagers() {
        return trustManagers;
    }

    public void setTrustManagers(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }
}
