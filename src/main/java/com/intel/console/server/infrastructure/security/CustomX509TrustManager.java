/*
 * Delegates client and server certificate checks and the accepted-issuer list to the SunJSSE
 * SunX509 trust manager. That manager is built from a JKS keystore whose path and password come
 * from SecurityManager.
 */
package com.intel.console.server.infrastructure.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomX509TrustManager implements X509TrustManager {

	private X509TrustManager sunX509TrustManager;

	CustomX509TrustManager() {
		FileInputStream fis = null;
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
			KeyStore ks = KeyStore.getInstance("JKS");
			char[] ksPassword = SecurityManager.getKeystorepasswd().toCharArray();
			String ksLocation = SecurityManager.getKeystorepath();
			fis = new FileInputStream(ksLocation);
			ks.load(fis, ksPassword);
			tmf.init(ks);
			// The first manager the factory returns is cast and used as the X.509 delegate.
			sunX509TrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		sunX509TrustManager.checkClientTrusted(chain, authType);
	}
	
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		sunX509TrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return sunX509TrustManager.getAcceptedIssuers();
	}
}
