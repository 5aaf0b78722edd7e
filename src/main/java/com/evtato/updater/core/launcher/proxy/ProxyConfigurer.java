/*
 * Reads the HTTP proxy from the JVM's http.proxy* system properties and turns it into a ProxyData,
 * a java.net.Proxy with a process-wide Authenticator, or an Apache HttpClient set up with the
 * proxy and its credentials. Every public entry point calls getCurrentProxyConf again, so it
 * re-reads the properties each time. Each such call also copies host, port, user and password into
 * the https.proxy* properties. The class holds no state of its own and cannot be instantiated.
 */
package com.evtato.updater.core.launcher.proxy;

import com.evtato.updater.core.util.constants.UpdaterConstants;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class ProxyConfigurer {

    public static final String HTTP_PROXY_HOST = "http.proxyHost";
    public static final String HTTP_PROXY_PORT = "http.proxyPort";
    public static final String HTTP_PROXY_USER = "http.proxyUser";
    public static final String HTTP_PROXY_PASSWORD = "http.proxyPassword";

    public static final String HTTPS_PROXY_HOST = "https.proxyHost";
    public static final String HTTPS_PROXY_PORT = "https.proxyPort";
    public static final String HTTPS_PROXY_USER = "https.proxyUser";
    public static final String HTTPS_PROXY_PASSWORD = "https.proxyPassword";

    /**
     * Throws even when reached by reflection, so no instance can exist.
     */
    private ProxyConfigurer() {
        throw new IllegalArgumentException("Classe utilitaire, ne peut être instanciée");
    }

    /**
     * Returns null when host or port is empty, when the port is not a number, or when it lies
     * outside 1..65535; for example "8080" gives 8080, while "abc" and "70000" both give null.
     */
    public static ProxyData getCurrentProxyConf() {
        ProxyData proxyData = null;

        String proxyHost = System.getProperty(HTTP_PROXY_HOST);
        String sProxyPort = System.getProperty(HTTP_PROXY_PORT);
        String proxyUser = System.getProperty(HTTP_PROXY_USER);
        String proxyPassword = System.getProperty(HTTP_PROXY_PASSWORD);
        int proxyPort = 0;

        if (StringUtils.isEmpty(proxyHost) || StringUtils.isEmpty(sProxyPort))
            return null;

        try {
            // A non-numeric value throws NumberFormatException; it is caught, the port stays 0 and
            // the range check below returns null.
            proxyPort = Integer.valueOf(sProxyPort);
        } catch (Exception ex) {
            System.err.println("La valeur [" + sProxyPort + "] n'est pas un entier !!!");
        }

        if ((proxyPort <= 0) || proxyPort > 65535)
            return null;

        proxyData = new ProxyData();
        proxyData.setHost(proxyHost);
        proxyData.setPort(proxyPort);

        //Les paramètres du proxy http sont aussi appliqués en https
        System.setProperty(HTTPS_PROXY_HOST, proxyHost);
        System.setProperty(HTTPS_PROXY_PORT, sProxyPort);

        // Authentication is marked on as soon as a user is set, even if the password is null.
        if (StringUtils.isNotEmpty(proxyUser)) {
            proxyData.setUser(proxyUser);
            proxyData.setPassword(proxyPassword);
            proxyData.setUseAuthentication(true);

            System.setProperty(HTTPS_PROXY_USER, proxyUser);
            // System.setProperty throws NullPointerException on a null value, hence this guard.
            if (proxyPassword != null)
                System.setProperty(HTTPS_PROXY_PASSWORD, proxyPassword);
        }

        return proxyData;
    }

    /**
     * Returns null when no proxy is configured. Authenticator.setDefault replaces the default for
     * the whole JVM, not just for this Proxy.
     */
    public static Proxy getProxy() {
        ProxyData proxyData = getCurrentProxyConf();

        if (proxyData == null)
            return null;

        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyData.getHost(), proxyData.getPort()));

        if (StringUtils.isNotEmpty(proxyData.getUser()) &&
            StringUtils.isNotEmpty(proxyData.getPassword())) {
            final String proxyHost = proxyData.getHost();
            final String proxyPort = proxyData.getPort().toString();
            final String proxyUser = proxyData.getUser();
            final String proxyPassword = proxyData.getPassword();

            Authenticator.setDefault(new Authenticator() {

                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Answers only requests to the proxy's own host, ignoring case, and to its own
                    // port; any other request gets null, meaning no credentials.
                    if (getRequestingHost().equalsIgnoreCase(proxyHost)) {
                        if (Integer.parseInt(proxyPort) == getRequestingPort()) {
                            return new PasswordAuthentication(proxyUser,
                                                              proxyPassword.toCharArray());
                        }
                    }
                    return null;
                }
            });
        }

        return proxy;
    }

    private static RequestConfig buildRequestConfig() {
        // The connect timeout is set whether or not a proxy exists.
        RequestConfig.Builder rcb = RequestConfig.custom().setConnectTimeout(UpdaterConstants.TIMEOUT_MS);
        ProxyData proxyData = ProxyConfigurer.getCurrentProxyConf();

        if (proxyData == null)
            return rcb.build();

        HttpHost proxy = new HttpHost(proxyData.getHost(), proxyData.getPort());
        rcb.setProxy(proxy);
        return rcb.build();
    }

    public static CloseableHttpClient buildClient() {
        return buildClient(null);
    }

    /**
     * A null cm leaves the builder to create its own connection manager.
     */
    public static CloseableHttpClient buildClient(PoolingHttpClientConnectionManager cm) {

        RequestConfig requestConfig = buildRequestConfig();

        HttpClientBuilder httpclientBuilder = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig);

        if (cm != null)
            httpclientBuilder.setConnectionManager(cm);

        ProxyData proxyData = ProxyConfigurer.getCurrentProxyConf();
        // Both user and password must be non-empty; the credentials are scoped to the proxy's host
        // and port only.
        if (proxyData != null &&
            !StringUtils.isEmpty(proxyData.getUser()) &&
            !StringUtils.isEmpty(proxyData.getPassword())) {

            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(new AuthScope(proxyData.getHost(), proxyData.getPort()),
                                         new UsernamePasswordCredentials(proxyData.getUser(), proxyData.getPassword()));

            return httpclientBuilder.setDefaultCredentialsProvider(credsProvider).build();
        }

        return httpclientBuilder.build();
    }
}
