/*
 * Checks how ProxyConfigurer turns the http.proxyHost and http.proxyPort system properties into a
 * proxy. A complete, valid pair routes downloads through the given server and is copied to the
 * https properties. A missing or invalid value gives no proxy at all, and tearDown clears every
 * one of these properties after each test.
 */
package com.evtato.updater.core.launcher.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evtato.updater.core.TestHost;
import com.evtato.updater.core.util.UpdaterDownloadUtils;
import com.evtato.updater.stub.EvtatoServerStub;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProxyConfigurerTest {

    @AfterEach
    void tearDown() {
        TestHost.clearProperties();
    }

    @Test
    void downloadsGoThroughTheHttpProxy() throws Exception {
        // The stand-in answers by path, so it serves as the proxy of a host that does not exist.
        EvtatoServerStub proxy = new EvtatoServerStub(TestHost.copy("server"));
        System.setProperty("http.proxyHost", proxy.getHost());
        System.setProperty("http.proxyPort", String.valueOf(proxy.getPort()));
        try {
            // The host does not resolve, so this succeeds only through the proxy; "evtato" is the
            // one p2 folder name the sample data lists.
            assertEquals("evtato", UpdaterDownloadUtils.downloadStringContent("http://evtato.invalid/mvc/p2helper"));
        } finally {
            proxy.stop();
        }
        // Setting the http pair led ProxyConfigurer to set the https pair to the same host and
        // port.
        assertEquals(proxy.getHost(), System.getProperty("https.proxyHost"));
        assertEquals(String.valueOf(proxy.getPort()), System.getProperty("https.proxyPort"));
        assertEquals(new InetSocketAddress(proxy.getHost(), proxy.getPort()), ProxyConfigurer.getProxy().address());
    }

    @Test
    void incompleteOrInvalidSettingsGiveNoProxy() {
        // Each pair is host then port, with null leaving the property unset: no port, no host, a
        // non-numeric port, and the ports 0 and 65536 just outside 1 to 65535.
        String[][] settings = { { "proxy.evtato.invalid", null }, { null, "3128" }, { "proxy.evtato.invalid", "port" },
                { "proxy.evtato.invalid", "0" }, { "proxy.evtato.invalid", "65536" } };
        for (String[] setting : settings) {
            // Cleared at the start of each case so settings of the previous case do not add up.
            TestHost.clearProperties();
            if (setting[0] != null) {
                System.setProperty("http.proxyHost", setting[0]);
            }
            if (setting[1] != null) {
                System.setProperty("http.proxyPort", setting[1]);
            }
            assertNull(ProxyConfigurer.getCurrentProxyConf());
            assertNull(ProxyConfigurer.getProxy());
        }
    }
}
