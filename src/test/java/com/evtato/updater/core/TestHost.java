package com.evtato.updater.core;

import com.evtato.updater.core.bean.EclipseComponent;
import com.evtato.updater.example.EvtatoExample;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * The host's part for the tests: copies of the sample data, and the example's Eclipse runtime,
 * started once for all tests on one copy of the sample installation.
 */
public final class TestHost {

    /**
     * This is shared by every test class in the JVM, because startEclipse keeps the first
     * installation it is given.
     */
    private static File install;

    private TestHost() {
    }

    /**
     * synchronized so that tests starting together copy and start the runtime only once.
     */
    public static synchronized File install() throws Exception {
        if (install == null) {
            install = copy("install");
            EvtatoExample.startEclipse(install);
        }
        return install;
    }

    /** A fresh copy of a sample folder ("install" or "server"), from the sources: the example changes target/. */
    public static File copy(String sample) throws Exception {
        File copy = Files.createTempDirectory("evtato-" + sample).toFile();
        // The path is relative, so the tests must run with the project folder as working
        // directory.
        FileUtils.copyDirectory(new File("src/test/resources/sample", sample), copy);
        return copy;
    }

    /** Removes the settings that the tests give through system properties. */
    public static void clearProperties() {
        for (String key : new String[] { "evtato.server", "evtato.username", "evtato.password",
                "evtato.quitAfterUpdate" }) {
            System.clearProperty(key);
        }
        // https is cleared too, because the proxy test shows the http settings being copied to
        // https.proxy*.
        for (String scheme : new String[] { "http", "https" }) {
            for (String key : new String[] { "Host", "Port", "User", "Password" }) {
                System.clearProperty(scheme + ".proxy" + key);
            }
        }
    }

    /**
     * unpack stays false, since it plays no part in equals.
     */
    public static EclipseComponent component(String bundleId, String version, boolean plugin) {
        EclipseComponent component = new EclipseComponent();
        component.setBundleId(bundleId);
        component.setVersion(version);
        component.setPlugin(plugin);
        return component;
    }
}
