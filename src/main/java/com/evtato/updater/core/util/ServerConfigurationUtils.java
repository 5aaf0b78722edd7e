package com.evtato.updater.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.ConfigurationScope;

/** Util class used to load the evtato server url from different sources. */
public class ServerConfigurationUtils {

    /**
     * Will return the evtato server URL from different sources.
     *
     * @return The evtato server URL
     */
    public static String getEvtatoServerUrl() {
        // The system property takes precedence; the configuration file is read only when the
        // property is null or empty.
        String serverUrl = loadFromSystemProperty();
        if (StringUtils.isEmpty(serverUrl)) {
            serverUrl = loadFromConfiguration();
        }
        return serverUrl;
    }

    /**
     * Will store the given server url in the configuration file.
     *
     * @param serverUrl The server url to store
     */
    public static void writeServerKey(final String serverUrl) {
        // If config.ini is missing, an empty one is created in the configuration directory first.
        File configIni = getConfigIni();
        Properties configProperties = new Properties();
        try {
            if (configIni == null) {
                configIni = new File(ConfigurationScope.INSTANCE.getLocation().toFile(), "config.ini");
                configIni.createNewFile();
            }
            // The existing content is read before the output stream truncates the file
            try (FileInputStream fileInputStream = new FileInputStream(configIni)) {
                configProperties.load(fileInputStream);
            }
            // Any earlier value is replaced; the other keys read above are written back too.
            configProperties.put("evtato.server", serverUrl);
            try (FileOutputStream fileOutputStream = new FileOutputStream(configIni)) {
                // The file is rewritten with an empty comment header, and comments or ordering
                // from the original file are not kept.
                configProperties.store(fileOutputStream, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Will load the server url from the default system properties.
     *
     * @return The evtato server url
     */
    private static String loadFromSystemProperty() {
        return System.getProperty("evtato.server");
    }

    /**
     * Will return the file 'config.ini' used by the configured eclipse.
     * @return 'config.ini'
     */
    private static File getConfigIni() {
        IPath location = ConfigurationScope.INSTANCE.getLocation();
        File configurationPath = location.toFile();
        // A missing directory or config.ini gives null, so callers must check before use.
        if (configurationPath == null) {
            return null;
        }
        File configIni = new File(configurationPath, "config.ini");
        if (!configIni.exists()) {
            return null;
        }
        return configIni;
    }

    /**
     * Will load the server url from the configuration file.
     *
     * @return The evtato server url
     */
    private static String loadFromConfiguration() {
        File configIni = getConfigIni();
        if (configIni == null) {
            return null;
        }
        Properties configProperties = new Properties();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(configIni);
            configProperties.load(fileInputStream);
            return configProperties.getProperty("evtato.server");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, including the early return from the try block.
            IOUtils.closeQuietly(fileInputStream);
        }
        return null;
    }
}
