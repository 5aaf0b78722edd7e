/*
 * Holds shared keys, format templates, directory and file names, limits and command-line option
 * names for the updater; the %s templates are filled with String.format.
 */
package com.evtato.updater.core.util.constants;

public interface UpdaterConstants {
	
	String SERVER_URL_KEY = "evtato.server";
	String CONFIG_INI = "config.ini";
	
	int MAX_CONCURRENT_DOWNLOAD = 5;
	int DEFAULT_BUFFER_SIZE = 4096;
	
	String P2_HELPER_URI = "mvc/p2helper";
	/**
	 * Filled with a base URL that already ends in a slash, followed by a directory name from the
	 * p2 helper reply.
	 */
	String P2_BASE_URI = "%sp2/%s/";
	/**
	 * The server address is placed before a slash, so it is expected without a trailing one.
	 */
	String UPDATER_URI = "%s/mvc/update/updater";
	String UPDATER_MODULE_URI = "%s/mvc/update/updater/%s";
	/**
	 * Separates directory names in the p2 helper reply, and String.split uses it as a regular
	 * expression.
	 */
	String P2_HELPER_DELIMITER = "###";
	
	int TIMEOUT_MS = 5000;
	
	String UPDATER_DIR = "updater";
	
	String ARTIFACTS_XML = "artifacts.xml";
	
	String P2_PLUGIN_CLASSIFIER = "osgi.bundle";
	String P2_FEATURE_CLASSIFIER = "org.eclipse.update.feature";
	String P2_BINARY_CLASSIFIER = "binary";
	String P2_ROOT_EXCLUDED = "org.eclipse.rcp_root";
	
	String PLUGINS_DIRECTORY = "plugins";
	String FEATURES_DIRECTORY = "features";
	String MANIFEST_MF = "META-INF/MANIFEST.MF";
	String BUNDLE_PROPERTIES = "OSGI-INF/l10n/bundle.properties";
	String FEATURE_XML = "feature.xml";
	
	int LOCAL_PARSER_THREADPOOL_SIZE = 10;
	
	String JAVA_HOME = "java.home";
	String EVTATO_QUIT_AFTER_LOGIN = "evtato.quitAfterUpdate";
	String EVTATO_USERNAME = "evtato.username";
	String EVTATO_PASSWORD = "evtato.password";
	String WIN_PATH_SEPARATOR = ";";
	String UNIX_PATH_SEPARATOR = ":";
	String JAVA_BIN_PATH = "bin/java";
	String EXE_EXTENSION = ".exe";
	
	String JAVA_OPTS_STARTONFIRSTTHREAD = "-XstartOnFirstThread";
	String JAVA_OPTS_CLASSPATH = "-cp";
	/**
	 * Each template takes one locale part; for example, "fr" gives "-Duser.language=fr".
	 */
	String JAVA_OPTS_LANGUAGE = "-Duser.language=%s";
	String JAVA_OPTS_COUNTRY = "-Duser.country=%s";
	String JAVA_OPTS_VARIANT = "-Duser.variant=%s";
	
	String UPDATER_OPTS_USER = "-akuser";
	String UPDATER_OPTS_PASSWORD = "-akpassword";
	String UPDATER_OPTS_PROXYHOST = "-proxyHost";
	String UPDATER_OPTS_PROXYPORT = "-proxyPort";
	String UPDATER_OPTS_PROXYUSER = "-proxyUser";
	String UPDATER_OPTS_PROXYPASSWORD = "-proxyPassword";
	String UPDATER_OPTS_NORESTART = "-noEvtatoRestart";

}
