/*
 * Checks that ServerConfigurationUtils.writeServerKey stores the server address in the shared
 * installation's configuration/config.ini without losing other keys. It also checks that
 * UpdaterUtils.resolveServerUrl reads that address back, and that the evtato.server system
 * property overrides it in getEvtatoServerUrl.
 */
package com.evtato.updater.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evtato.updater.core.TestHost;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServerConfigurationUtilsTest {

    @AfterEach
    void tearDown() {
        TestHost.clearProperties();
    }

    @Test
    void theStoredAddressIsUsedUnlessThePropertyIsSet() throws Exception {
        File configIni = new File(TestHost.install(), "configuration/config.ini");
        // The original bytes are restored in finally, because every test shares this installation.
        byte[] original = FileUtils.readFileToByteArray(configIni);
        try {
            ServerConfigurationUtils.writeServerKey("http://stored.evtato.invalid");
            Properties config = new Properties();
            try (FileInputStream in = new FileInputStream(configIni)) {
                config.load(in);
            }
            assertEquals("http://stored.evtato.invalid", config.getProperty("evtato.server"));
            // A key that was already there survives the write.
            assertEquals("com.evtato.product", config.getProperty("eclipse.product"));
            assertEquals("http://stored.evtato.invalid", UpdaterUtils.resolveServerUrl());

            // Set while the file holds another address, so the result shows the property wins.
            System.setProperty("evtato.server", "http://property.evtato.invalid");
            assertEquals("http://property.evtato.invalid", ServerConfigurationUtils.getEvtatoServerUrl());
        } finally {
            FileUtils.writeByteArrayToFile(configIni, original);
        }
    }
}
