/*
 * Declares the contract of an HTTP client. Setters configure timeouts, certificate and host
 * checking, retries, redirects, cookies, credentials, TLS, language and proxy. init declares
 * security-related exceptions, and close releases resources. get, getByteArray and post perform
 * requests, and accessors read back the redirect location, response headers and cookies.
 */
package com.intel.console.server.infrastructure.http;

import com.intel.console.server.exception.ConsoleSecurityException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.AccessControlException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.cookie.CookieSpecProvider;

public interface HttpClientInterface {

	public void init() throws NoSuchAlgorithmException, ConsoleSecurityException, KeyManagementException;
	public void close() throws IOException;
	public void setConnTimeout(int timeOut);
	public void setSoTimeout(int timeOut);
	public void setVerifyCert(boolean validation);
	public void setAllowAllHost(boolean allowed);
	public void setRetryCnt(int count);
	public void setDisableRedirect(boolean allowed);
	public void setCustomCookieSpec(CookieSpecProvider cookieSpecProvider);
	public void setHost(String host, int port);
	public void setCredential(String username, String Password);
	public void setEnableTLS(boolean enable);
	/**
	 * Returns the response as a string; the referer is passed with the request, and network, TLS
	 * and protocol failures surface as the declared exceptions.
	 */
	public String get(String uri, String referer) throws AccessControlException, SSLPeerUnverifiedException, SocketTimeoutException, ClientProtocolException, IOException;
	public byte[] getByteArray(String uri) throws AccessControlException, SSLPeerUnverifiedException, SocketTimeoutException, ClientProtocolException, IOException;
	/**
	 * Sends body to uri and returns the response as a string; it also declares
	 * NoHttpResponseException for a server that answers nothing.
	 */
	public String post(String uri, String referer, String body) throws AccessControlException, ClientProtocolException, NoHttpResponseException, SSLPeerUnverifiedException, SocketTimeoutException, IOException;
	public String getRedirectLocation();
	public String getResponseHeader(String name);
	public String getCookieString(String host);
	/**
	 * Adds a cookie for hostName and path; getCookieString reads a host's cookies back as one
	 * string.
	 */
	public void addCookie(String hostName, String cookieName, String value, String path);
	public void setAcceptLanguage(String language);
	public void setProxy(String proxyHost, int proxyPort);
}
