/*
 * Stand-in for Connect SDK's WebOSTVTrustManager (com.connectsdk, not served by any registry). A webOS TV
 * presents a self-signed certificate, so no authority can vouch for it: this trust manager accepts a
 * server chain whose own certificate is within its validity dates, and refuses an empty chain.
 */
package com.connectsdk.service.webos;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class WebOSTVTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkServerTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("no server certificate");
        }
        chain[0].checkValidity();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
