/*
 * Wraps an Apache HttpClient bound to one host and port, sending GET and POST requests and
 * returning reply bodies as text or bytes. Setters or the constructors fill the configuration
 * fields, and init must then run to build the client, connection pool, cookie store and context
 * from them. Settings read only by init, such as TLS, retries, pool sizes and the cookie spec,
 * have no effect once it has run. Each get or post stores its reply in the shared response field,
 * reads the entity and then closes the response; the header and redirect getters read that same
 * field afterwards. The cookie store sits in the shared context, so cookies set by one reply go
 * out with later requests.
 */
package com.intel.console.server.infrastructure.http;

import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.AccessControlException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Each request overwrites the response field, so a call on an instance must finish before the next
 * one begins if later header reads are to match it.
 */
public class HttpClientStub implements HttpClientInterface {
	public static final String ACCEPT_LANGUAGE = "Accept-Language";

	public static final String HTTPS = "https";

	public static final String HTTP = "http";

	public static final String TLS = "TLS";

	private HttpHost target;

	CookieStore cookieStore;

	private CloseableHttpClient client;

	/**
	 * Decides whether the client repeats a request after an I/O failure; init installs it with
	 * retryCnt as the attempt cap.
	 */
	static class RetryHandler implements HttpRequestRetryHandler {

		private int retryCnt = 1;

		public RetryHandler(int tryCnt) {
			retryCnt = tryCnt;
		}

		@Override
		public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
			// executionCount is the number of attempts made so far, so with retryCnt 3 the third
			// failure stops, allowing at most two retries; the default 0, or 1, means no retry at
			// all.
			if (executionCount >= retryCnt) {
				// Do not retry if over max
				return false;
			}
			// SocketTimeoutException is an InterruptedIOException, so read timeouts end here too,
			// along with unknown hosts, connect timeouts and TLS errors, whatever the count.
			if (exception instanceof InterruptedIOException) {
				return false;
			}
			if (exception instanceof UnknownHostException) {
				return false;
			}
			if (exception instanceof ConnectTimeoutException) {
				return false;
			}
			if (exception instanceof SSLException) {
				return false;
			}

			// Requests that carry an entity, such as the POST built below, are never repeated; a
			// GET has no entity and may be sent again.
			HttpClientContext clientContext = HttpClientContext.adapt(context);
			HttpRequest request = clientContext.getRequest();
			boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
			if (idempotent) {
				return true;
			}
			return false;
		}
	}

	static class AutoTrustManager implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] arg0, String arg1)
				throws CertificateException {}

		public void checkServerTrusted(X509Certificate[] arg0, String arg1)
				throws java.security.cert.CertificateException {}

		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}

	/**
	 * Sent as the Accept-Language header on every GET and POST, so setAcceptLanguage takes effect
	 * on the next request.
	 */
	private String lang = "en";

	/**
	 * Reply to the latest get or post; validResponse, getResponseHeader, getRedirectLocation and
	 * closeResponse all read it.
	 */
	private CloseableHttpResponse response;

	/**
	 * Created in init; carries the target host and cookie store into every execute call.
	 */
	private HttpClientContext context;

	private String targetHost;

	private int port;

	private String username;

	private String password;

	/**
	 * Read only by init; when true the target uses the https scheme and an https socket factory is
	 * registered.
	 */
	private boolean enableSSL; // Default connect using http

	private boolean verifyCert = false;

	private boolean allowAllHost = true;

	/**
	 * Connect and socket timeouts are in seconds; each RequestConfig built here multiplies them by
	 * 1000, so 30 becomes 30000 ms.
	 */
	private int connTimeout = 30;

	private int soTimeout = 60;

	private int retryCnt = 0;

	/**
	 * Pool limits applied in init: by default at most 20 open connections overall and 2 per route.
	 */
	private int maxTotalConn = 20;

	private int maxConnPerRoute = 2;

	private boolean disableRedirect = false;

	/**
	 * When set, init registers it under the BEST_MATCH name, which every RequestConfig in this
	 * class selects, so it replaces that spec.
	 */
	private CookieSpecProvider customCookieSpec = null;

	/**
	 * Set true only by setProxy; get and post then add the proxy to each request.
	 */
	private boolean enableProxy = false;

	private String proxyHost;

	private int proxyPort;

	@Override
	public void setVerifyCert(boolean verifyCert) {
		this.verifyCert = verifyCert;
	}

	@Override
	public void setAllowAllHost(boolean allowAllHost) {
		this.allowAllHost = allowAllHost;
	}

	@Override
	public void setConnTimeout(int connTimeout) {
		this.connTimeout = connTimeout;
	}

	@Override
	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	@Override
	public void setRetryCnt(int retryCnt) {
		this.retryCnt = retryCnt;
	}

	@Override
	public void setDisableRedirect(boolean disableRedirect) {
		this.disableRedirect = disableRedirect;
	}

	@Override
	public void setCustomCookieSpec(CookieSpecProvider customCookieSpec) {
		this.customCookieSpec = customCookieSpec;
	}

	/**
	 * Read only in init, so host and port must be set before it; later calls leave the built
	 * target unchanged.
	 */
	@Override
	public void setHost(String target, int port) {
		this.targetHost = target;
		this.port = port;
	}

	@Override
	public void setCredential(final String username, final String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public void setEnableTLS(boolean enableTLS) {
		this.enableSSL = enableTLS;
	}

	/**
	 * Initialize the Http client instance with proper configuration
	 */
	@Override
	public void init() throws NoSuchAlgorithmException, ConsoleSecurityException,
			KeyManagementException {
		// The context is requested even for plain HTTP, but it is only initialised and used when
		// enableSSL is set.
		SSLContext sslContext = SSLContext.getInstance(TLS);
		// The target starts as plain HTTP and is replaced by an https host below when TLS is on,
		// keeping the same host and port.
		target = new HttpHost(targetHost, port, HTTP);

		// HTTP is always registered, so the pool can open plain connections even with TLS enabled.
		RegistryBuilder<ConnectionSocketFactory> regBuilder = RegistryBuilder
				.<ConnectionSocketFactory>create().register(HTTP,
						PlainConnectionSocketFactory.getSocketFactory());

		if (enableSSL) {
			if (verifyCert) {
				// Certificate checking needs this system property to name a trust store; without
				// it init throws ConsoleSecurityException before building the client.
				String trustStore = System.getProperty("deployment.user.security.trusted.jssecerts");
				if (trustStore == null) {
					throw new ConsoleSecurityException("Fail to verify server certificate",
							ConsoleSecurityException.ConsoleSecurityExceptionReason.INIT, ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
				}
				// The path goes into the JVM-wide javax.net.ssl.trustStore property, so it applies
				// to the whole process, not only this client.
				System.setProperty("javax.net.ssl.trustStore", trustStore);
				AppLogger.trace("client trust store is " + trustStore);
				sslContext.init(null, null, null); // Enable default trust manager
				AppLogger.trace("client enable auto trust manager");
			} else {
				sslContext.init(null, new TrustManager[] { new AutoTrustManager() }, null);
			}

			SSLConnectionSocketFactory factory;

			// allowAllHost picks the host name verifier given to the socket factory; false selects
			// browser-compatible host name matching.
			if (allowAllHost) {
				factory = new SSLConnectionSocketFactory(sslContext,
						SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			} else {
				factory = new SSLConnectionSocketFactory(sslContext,
						SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			}
			// Register the HTTPS socket factory alongside HTTP
			regBuilder.register(HTTPS, factory).build();
			target = new HttpHost(targetHost, port, HTTPS); // Support HTTPS
		}

		// The pool is built from the registry, so only the schemes registered above, http plus
		// https when enabled, can be connected.
		PoolingHttpClientConnectionManager ccm = new PoolingHttpClientConnectionManager(
				regBuilder.build());

		HttpRequestRetryHandler retryHandler = new RetryHandler(retryCnt);
		ccm.setMaxTotal(maxTotalConn);
		ccm.setDefaultMaxPerRoute(maxConnPerRoute);

		// Client defaults; a get without a proxy relies on these, while post and a proxied get
		// build their own config with the same values.
		RequestConfig reqCfg = RequestConfig.custom().setSocketTimeout(soTimeout * 1000)
				.setConnectTimeout(connTimeout * 1000).setCookieSpec(CookieSpecs.BEST_MATCH).build();

		HttpClientBuilder clientBuilder = HttpClients.custom().setConnectionManager(ccm)
				.setRetryHandler(retryHandler).setDefaultRequestConfig(reqCfg);

		if (customCookieSpec != null) {
			Registry<CookieSpecProvider> r = RegistryBuilder.<CookieSpecProvider>create()
					.register(CookieSpecs.BEST_MATCH, customCookieSpec).build();
			clientBuilder.setDefaultCookieSpecRegistry(r);
		}

		// With redirects disabled, 3xx replies come back as they are, and their Location header
		// can be read through getRedirectLocation.
		if (disableRedirect) {
			clientBuilder.disableRedirectHandling();
		}

		client = clientBuilder.build();
		// A fresh store on each init, so calling init again drops gathered cookies and replaces
		// the client and context.
		cookieStore = new BasicCookieStore();
		// Create local HTTP context
		context = HttpClientContext.create();
		// Bind target host and cookie store to the local context
		context.setTargetHost(target);
		context.setCookieStore(cookieStore);
	}

	/**
	 * Leaves host and port unset, so setHost must run before init.
	 */
	public HttpClientStub() {

	}

	public HttpClientStub(String targetHost, int port, boolean enableSSL) {
		this.targetHost = targetHost;
		this.port = port;
		this.enableSSL = enableSSL;
	}

	public HttpClientStub(String targetHost, int port, boolean enableSSL, boolean verifyCert,
			boolean allowAllHost, int connTimeout, int soTimeout, int retryCnt, int maxTotalConn,
			int maxConnPerRoute, boolean disableRedirect, CookieSpecProvider customCookieSpec) {
		this.targetHost = targetHost;
		this.port = port;
		this.enableSSL = enableSSL;
		this.verifyCert = verifyCert;
		this.allowAllHost = allowAllHost;
		this.connTimeout = connTimeout;
		this.soTimeout = soTimeout;
		this.retryCnt = retryCnt;
		this.maxTotalConn = maxTotalConn;
		this.maxConnPerRoute = maxConnPerRoute;
		this.disableRedirect = disableRedirect;
		this.customCookieSpec = customCookieSpec;
	}

	/**
	 * Closes the pooled client built by init, so init must have run first; a close failure is
	 * logged and rethrown.
	 */
	@Override
	public void close() throws IOException {
		try {
			client.close();
		} catch (IOException e) {
			AppLogger.error("Fail to close HTTP client", e);
			throw e;
		}
	}

	@Override
	public void setAcceptLanguage(String lang) {
		this.lang = lang;
	}

	/**
	 * Takes effect on the next request, since get and post put the proxy into each request's own
	 * config, not into the client.
	 */
	@Override
	public void setProxy(String proxyHost, int port) {
		this.proxyHost = proxyHost;
		this.proxyPort = port;
		this.enableProxy = true;
	}

	/**
	 * Returns the first Location header of the stored reply, or null when there is no reply, the
	 * reply had no entity, or the header is absent; HttpClient matches header names ignoring case,
	 * so "location" finds "Location".
	 */
	@Override
	public String getRedirectLocation() {
		String redirectLocation = null;
		if (validResponse()) {
			Header[] locationHeader = response.getHeaders("location"); // NON-NLS
			if (locationHeader == null || locationHeader.length == 0
					|| locationHeader[0].getValue() == null) {
				return redirectLocation;
			}
			redirectLocation = locationHeader[0].getValue();
		}
		return redirectLocation;
	}

	/**
	 * Runs a GET against the fixed target through the shared context and stores the reply in the
	 * field; callers must read and close it. Each catch logs by type and rethrows unchanged; the
	 * subclasses come before IOException so their own messages are used.
	 */
	private HttpEntity get(String uri) throws AccessControlException, ClientProtocolException,
			SSLPeerUnverifiedException, SocketTimeoutException, IOException {
		HttpGet httpget = new HttpGet(uri);
		// Add Language
		httpget.addHeader(ACCEPT_LANGUAGE, lang);
		// Without a proxy the request keeps the client defaults set in init.
		if (enableProxy) {
			RequestConfig requestConfig = RequestConfig.custom()
					.setSocketTimeout(soTimeout * 1000).setConnectTimeout(connTimeout * 1000)
					.setCookieSpec(CookieSpecs.BEST_MATCH)
					.setProxy(new HttpHost(proxyHost, proxyPort)).build();
			httpget.setConfig(requestConfig);
		}
		try {
			response = client.execute(target, httpget, context);
		} catch (AccessControlException e) {
			AppLogger.error("No access right to execute get method", e);
			throw e;
		} catch (ClientProtocolException e) {
			AppLogger.error("HTTP protocol error happens in get method", e);
			throw e;
		} catch (SSLPeerUnverifiedException e) {
			AppLogger.error("Fail to verify server certificate in get method ", e); // Cert error
			throw e;
		} catch (SocketTimeoutException e) {
			AppLogger.error("Socket read timeout in get method", e);
			throw e;
		} catch (IOException e) {
			AppLogger.error("I/O error happens in get method");
			throw e;
		}
		AppLogger.trace("response status: " + response.getStatusLine());
		HttpEntity entity = response.getEntity();
		return entity;
	}

	/**
	 * Decodes the body with charSet and returns null when no entity came back; the finally block
	 * closes the response even when reading throws, freeing its pooled connection.
	 */
	@Override
	public String get(String uri, String charSet) throws AccessControlException,
			SSLPeerUnverifiedException, SocketTimeoutException, ClientProtocolException, IOException {
		try {
			HttpEntity entity = get(uri);
			String resp = null;
			if (validResponse()) {
				resp = EntityUtils.toString(entity, charSet);
				EntityUtils.consume(entity);
			}
			return resp;
		} finally {
			closeResponse();
		}
	}

	/**
	 * Reads the whole body into memory; consume then makes sure the stream is fully read before
	 * the response is closed.
	 */
	private byte[] getByteArray(HttpEntity entity) throws IOException {
		byte[] resp = EntityUtils.toByteArray(entity);
		EntityUtils.consume(entity);
		return resp;
	}

	/**
	 * Same flow as get(uri, charSet), but returns the raw bytes, or null when the reply had no
	 * entity.
	 */
	@Override
	public byte[] getByteArray(String uri) throws AccessControlException,
			SSLPeerUnverifiedException, SocketTimeoutException, ClientProtocolException, IOException {
		try {
			HttpEntity entity = get(uri);
			byte[] resp = null;
			if (validResponse()) {
				resp = getByteArray(entity);
			}
			return resp;
		} finally {
			closeResponse();
		}
	}

	/**
	 * A reply without a body counts as invalid, so the header getters also return null for it.
	 */
	private boolean validResponse() {
		return response != null && response.getEntity() != null;
	}

	/**
	 * Close errors are only logged, so this can run in finally blocks without replacing the
	 * exception already in flight.
	 */
	public void closeResponse() {
		if (response != null) {
			try {
				response.close();
			} catch (IOException e) {
				AppLogger.error("IOException in close http response", e);
			}
		}
	}

	/**
	 * Returns the first value of the named header from the stored reply, matched ignoring case;
	 * null when the header is absent or validResponse fails.
	 */
	@Override
	public String getResponseHeader(String headerName) {
		if (validResponse()) {
			Header[] headers = response.getHeaders(headerName);
			if (headers != null && headers.length > 0) {
				return headers[0].getValue();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Same flow as get(uri, charSet), but sends postData as the body; charSet only governs how the
	 * reply is decoded.
	 */
	@Override
	public String post(String uri, String postData, String charSet) throws AccessControlException,
			ClientProtocolException, NoHttpResponseException, SSLPeerUnverifiedException,
			SocketTimeoutException, IOException {
		try {
			HttpEntity entity = post(uri, postData).getEntity();
			String resp = null;
			if (validResponse()) {
				resp = EntityUtils.toString(entity, charSet);
				EntityUtils.consume(entity);
			}
			return resp;
		} finally {
			closeResponse();
		}
	}

	private HttpResponse post(String uri, String postData) throws AccessControlException,
			ClientProtocolException, NoHttpResponseException, SSLPeerUnverifiedException,
			SocketTimeoutException, IOException {
		HttpPost httpost = new HttpPost(uri);
		// Add Language
		httpost.addHeader(ACCEPT_LANGUAGE, lang);
		// The request body is always encoded as UTF-8, whatever charSet the public post received.
		StringEntity postEntity = new StringEntity(postData, "UTF-8");
		httpost.setEntity(postEntity);
		// Unlike get, post always builds its own config, so timeout changes made after init apply
		// here.
		RequestConfig.Builder builder = RequestConfig.custom().setSocketTimeout(soTimeout * 1000)
				.setConnectTimeout(connTimeout * 1000).setCookieSpec(CookieSpecs.BEST_MATCH);
		if (enableProxy) {
			builder.setProxy(new HttpHost(proxyHost, proxyPort));
		}
		httpost.setConfig(builder.build());

		int count = 1;
		while (count > 0) {
			try {
				response = client.execute(target, httpost, context);
				count = 0;
			} catch (AccessControlException e) {
				AppLogger.error("No access right to execute post method", e);
				throw e;
			} catch (ClientProtocolException e) {
				AppLogger.error("HTTP protocol error happens in post method", e);
				throw e;
			} catch (NoHttpResponseException e) {
				if (count > 0) {
					AppLogger.warn("retry to send request");
					count--;
					if (count <= 0) {
						AppLogger.error("Http reset by server in post method", e);
						throw e;
					}
				} else {
					AppLogger.error("Http reset by server in post method", e);
					throw e;
				}
			} catch (SSLPeerUnverifiedException e) {
				AppLogger.error("Fail to verify server certificate in post method ", e);
				throw e;
			} catch (SocketTimeoutException e) {
				AppLogger.error("Socket read timeout in post method", e);
				throw e;
			} catch (IOException e) {
				AppLogger.error("I/O error happens in post method");
				throw e;
			}
		}
		AppLogger.trace("response status: " + response.getStatusLine());
		return response;
	}

	/**
	 * Returns the first stored cookie whose name equals key ignoring case, formatted with the key
	 * as passed: key "sid" and a stored cookie SID=abc give "sid=abc"; null when none matches.
	 * Requires init, which creates cookieStore.
	 */
	@Override
	public String getCookieString(String key) {
		List<Cookie> cookies = cookieStore.getCookies();
		for (Cookie cookie : cookies) {
			String name = cookie.getName();
			if (name.equalsIgnoreCase(key)) {
				return key + "=" + cookie.getValue();
			}
		}
		return null;
	}

	/**
	 * Goes into the shared store, so it is sent on later requests whose host and path match domain
	 * and path; BasicCookieStore replaces a cookie with the same name, domain and path.
	 */
	@Override
	public void addCookie(String key, String value, String domain, String path) {
		BasicClientCookie cookie = new BasicClientCookie(key, value);
		cookie.setDomain(domain);
		cookie.setPath(path);
		cookieStore.addCookie(cookie);
	}

	/**
	 * Checks only the first whitespace-separated word: "getHealthLEDStatus 1" in any letter case
	 * returns an empty string, while anything else, including an empty command, throws
	 * IllegalArgumentException, which is logged and rethrown. processorType and firmwareV are not
	 * read.
	 */
	public String exec(String command, String processorType, String firmwareV) throws Exception {
		try {
			String[] subCommands = command.split("\\s+");
			String type = subCommands[0];

			if (!type.equalsIgnoreCase("getHealthLEDStatus")) {
				throw new IllegalArgumentException("Invalid command content:" + type);
			}

			return "";
		} catch (Exception e) {
			AppLogger.error(e.getMessage());
			throw e;
		}
	}

}
