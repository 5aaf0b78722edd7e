/*
 * Holds one set of proxy settings as plain properties: ProxyConfigurer fills an instance from the
 * http.proxy* system properties, and callers read host, port, user and password back through the
 * getters.
 */
package com.evtato.updater.core.launcher.proxy;

/**
 * Proxy settings read by ProxyConfigurer from the http.proxy* system properties.
 */
public class ProxyData {

    private String host;
    /**
     * Boxed, so a port can stay unset as null instead of 0.
     */
    private Integer port;
    private String user;
    private String password;
    private boolean useAuthentication;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUseAuthentication(boolean useAuthentication) {
        this.useAuthentication = useAuthentication;
    }
}
