/*
 * Takes a bearer token from the request and posts it to the introspection endpoint as a form, with
 * HTTP Basic client credentials. If the JSON reply marks the token active and carries a non-empty
 * sub, that sub goes to UserMgmtHandler.loginWithOAuth, whose result handleAccessToken returns.
 * Any failed check gives null from introspect and -1 from handleAccessToken. Exceptions from the
 * HTTP call, from JSON parsing or from the login are logged and also give -1. Settings are read
 * again on each call, and each call opens and closes its own HTTP client.
 */
package com.intel.console.server.infrastructure.security;

import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.login.UserMgmtHandler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Single sign-on with an OAuth 2.0 access token. The token comes in the "Authorization: Bearer"
 * header and is checked at the authorization server's introspection endpoint (SSO_INTROSPECT_URL,
 * RFC 7662), which the console calls as the client SSO_CLIENT_ID / SSO_CLIENT_SECRET, through the
 * proxy SSO_PROXY_URL:SSO_PROXY_PORT when one is set. An active token logs in the user named by
 * its "sub" claim.
 */
public class OAuthUtil {

    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String BEARER = "Bearer";
    /**
     * Used as both the connect and the read timeout, so an unresponsive endpoint can stall a
     * request for about 30 seconds in each phase.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * @return the type of the user logged in with the request's access token, or -1 when the
     *         request holds no token, SSO is not set up, or the token is not active
     */
    public static int handleAccessToken(HttpServletRequest request, boolean noSession) {
        String token = getBearerToken(request);
        if (token == null) {
            return -1;
        }
        try {
            String sub = introspect(token);
            if (sub == null) {
                return -1;
            }
            // The login's return value is passed through as the user type; exceptions it throws
            // are caught below like any other failure.
            return UserMgmtHandler.loginWithOAuth(request, sub, noSession);
        } catch (Exception e) {
            AppLogger.warn("OAuth access token rejected: " + e.getMessage());
            return -1;
        }
    }

    private static String getBearerToken(HttpServletRequest request) {
        String header = request.getHeader(AUTHORIZATION_HEADER);
        if (header == null) {
            return null;
        }
        // Trimming first keeps a leading space from producing an empty first part. "Bearer  abc"
        // gives two parts, while "Bearer" alone or "Bearer a b" gives one or three and is refused.
        String[] parts = header.trim().split("\\s+");
        // The scheme is compared ignoring case, so "bearer abc" is accepted.
        if (parts.length != 2 || !BEARER.equalsIgnoreCase(parts[0])) {
            return null;
        }
        return parts[1];
    }

    /**
     * @return the "sub" of an active token, or null
     */
    private static String introspect(String token) throws Exception {
        String introspectUrl = Configuration.getProperty(InternalProperty.SSO_INTROSPECT_URL.name());
        if (introspectUrl == null || introspectUrl.trim().isEmpty()) {
            AppLogger.warn("OAuth access token received but " + InternalProperty.SSO_INTROSPECT_URL.name()
                    + " is not set");
            return null;
        }
        String clientId = Configuration.getProperty(InternalProperty.SSO_CLIENT_ID.name());
        String clientSecret = Configuration.getProperty(InternalProperty.SSO_CLIENT_SECRET.name());

        RequestConfig.Builder config = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT_MS)
                .setSocketTimeout(TIMEOUT_MS);
        HttpHost proxy = getProxy();
        if (proxy != null) {
            config.setProxy(proxy);
        }

        HttpPost post = new HttpPost(introspectUrl.trim());
        post.setConfig(config.build());
        // Missing settings become empty text, so an id "console" with no secret sends "console:"
        // Base64-encoded.
        String credentials = (clientId == null ? "" : clientId) + ":" + (clientSecret == null ? "" : clientSecret);
        post.setHeader(AUTHORIZATION_HEADER,
                "Basic " + Base64Utils.base64EncodeWithoutNewLine(credentials.getBytes(StandardCharsets.UTF_8)));
        post.setHeader("Accept", "application/json");
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("token", token));
        form.add(new BasicNameValuePair("token_type_hint", "access_token"));
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));

        // createSystem makes the client honour JVM network and SSL system properties, such as the
        // trust store KeystoreManager sets; a proxy in the request config takes precedence over a
        // system one.
        try (CloseableHttpClient client = HttpClients.createSystem();
             CloseableHttpResponse response = client.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check, so the entity is consumed even when the
            // reply is refused.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status != 200) {
                AppLogger.warn("OAuth introspection answered " + status);
                return null;
            }
            JsonNode result = new ObjectMapper().readTree(body);
            // A missing "active" field reads as false, so only a reply that states the token is
            // active goes on.
            if (!result.path("active").asBoolean(false)) {
                return null;
            }
            // asText(null) gives null when "sub" is missing or JSON null.
            String sub = result.path("sub").asText(null);
            if (sub == null || sub.isEmpty()) {
                return null;
            }
            return sub;
        }
    }

    private static HttpHost getProxy() {
        String proxyUrl = Configuration.getProperty(InternalProperty.SSO_PROXY_URL.name());
        if (proxyUrl == null || proxyUrl.trim().isEmpty()) {
            return null;
        }
        HttpHost proxy = HttpHost.create(proxyUrl.trim());
        int port = -1;
        try {
            // An unset port setting also lands in the catch, since parseInt rejects null.
            port = Integer.parseInt(Configuration.getProperty(InternalProperty.SSO_PROXY_PORT.name()));
        } catch (NumberFormatException e) {
            // keep the port given in the proxy URL
        }
        if (port > 0) {
            proxy = new HttpHost(proxy.getHostName(), port, proxy.getSchemeName());
        }
        return proxy;
    }
}
