/*
 * Builds and starts a separate Java process that runs the updater's main class, passing it the
 * install directory, platform, server URL and any credentials, mirror and proxy settings. The
 * constructor reads every value from UpdaterUtils, OSUtils, system properties and ProxyConfigurer,
 * and fails at once if a required one is missing. The setters can then replace user, password or
 * mirror. launch calls generateCommandLine, which rebuilds the shared args list through the two
 * addArgument helpers. It then logs the command line, writes it to a temp file and starts the
 * process without waiting for it to finish.
 */
package com.evtato.updater.core.launcher;

import com.evtato.updater.core.launcher.proxy.ProxyConfigurer;
import com.evtato.updater.core.launcher.proxy.ProxyData;
import com.evtato.updater.core.util.OSUtils;
import com.evtato.updater.core.util.ServerConfigurationUtils;
import com.evtato.updater.core.util.UpdaterUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EvtatoInstallLauncher {

    private final static Log log = LogFactory.getLog(EvtatoInstallLauncher.class);

    /**
     * First positional argument after the main class; the constructor always sets it to UPGRADE.
     */
    private String command;

    private String invokedClass;
    private String url;

    private String evtatoLocalDirectory;

    private String os;
    private String ws;
    private String arch;

    private String username;
    private String password;

    private ProxyData proxyData;

    /**
     * True only when evtato.quitAfterUpdate equals "true" in any case; it is always passed to the
     * child as the value after -noEvtatoRestart.
     */
    private boolean noRestart;

    private String mirror;

    private File javaBin;

    private String pathSeparator;

    /**
     * Rebuilt by every generateCommandLine call; the addArgument helpers append to it, so they
     * only work after that reset.
     */
    private List<String> args;

    public EvtatoInstallLauncher() {
        command = "UPGRADE";
        invokedClass = "com.itnsa.updater.v4.EvtatoUpdate";
        initializeGenerator();
    }

    private void initializeGenerator() {
        //Répertoire local d'installation d'Evtato
        evtatoLocalDirectory = UpdaterUtils.getInstallLocation().toString();
        arch = OSUtils.getArch();
        os = OSUtils.getOS();
        ws = OSUtils.getWS();
        url = ServerConfigurationUtils.getEvtatoServerUrl();
        username = System.getProperty("evtato.username");
        password = System.getProperty("evtato.password");
        proxyData = ProxyConfigurer.getCurrentProxyConf();
        String quitAfterUpdate = System.getProperty("evtato.quitAfterUpdate");
        // Boolean.valueOf ignores case and maps anything else to false: unset or "" gives "false",
        // then false; "TRUE" gives true; "yes" gives false.
        noRestart = Boolean.valueOf(StringUtils.isEmpty(quitAfterUpdate) ? "false" : quitAfterUpdate);
        javaBin = lookupJava();
        // Used to join classpath entries: ';' on Windows only, ':' on every other OS.
        pathSeparator = ":";

        if (OSUtils.isWindows()) {
            pathSeparator = ";";
        }

        // Username, password and proxyData are not checked because they are optional and may stay
        // null; each check below throws NullPointerException with its message.
        Preconditions.checkNotNull(url, "L'url du serveur n'est pas renseignée");
        Preconditions.checkNotNull(evtatoLocalDirectory, "Le répertoire d'installation n'a put être déterminé");
        Preconditions.checkNotNull(os, "OS Indéterminé");
        Preconditions.checkNotNull(ws, "WS Indéterminé");
        Preconditions.checkNotNull(arch, "ARCH Indéterminé");
        Preconditions.checkNotNull(javaBin, "Java introuvable");
    }

    private File lookupJava() {
        String javaHome = System.getProperty("java.home");
        // The child runs on the same runtime as this JVM, for example <java.home>/bin/java.exe on
        // Windows and <java.home>/bin/java elsewhere.
        String javaExe = "bin/java" + (OSUtils.isWindows() ? ".exe" : "");

        File javaBin = new File(javaHome, javaExe);

        if (!javaBin.exists()) {
            throw new RuntimeException("Impossible de trouver l'exécutable Java. Impossible de démarrer la mise à jour");
        }
        return javaBin;
    }

    /**
     * An IOException from writing the temp file or starting the process is only logged, so the
     * caller gets no sign that the update did not start.
     */
    public void launch() {
        try {
            internalLaunch();
        } catch (IOException e) {
            log.error("Erreur", e);
        }
    }

    private void internalLaunch() throws IOException {
        // The log line and the temp file are masked. Only the process gets the real values.
        List<String> args = generateCommandLine();
        String maskedCommandLine = StringUtils.join(maskSecrets(args), " ");
        log.info(maskedCommandLine);

        // The file goes in the default temp directory under a generated name that starts with
        // "evtato" and ends with ".tmp".
        File tempFile = File.createTempFile("evtato", ".tmp");
        FileUtils.writeStringToFile(tempFile, maskedCommandLine);
        log.info("evtato.tmp debug start script  generated " + tempFile);

        // The process gets the unmasked list, so the child receives the real passwords.
        ProcessBuilder processBuilder = new ProcessBuilder(args);

        // On macOS the child inherits this process's working directory; elsewhere it runs from the
        // directory that holds the java binary.
        if (OSUtils.isOSX()) {
            processBuilder.start();
        } else {
            processBuilder.directory(javaBin.getParentFile());
            processBuilder.start();
        }

    }

    // Copie de la ligne de commande où les mots de passe sont masqués, pour les logs
    private List<String> maskSecrets(List<String> arguments) {
        // Works on a copy so the list given to ProcessBuilder keeps its real values.
        List<String> masked = Lists.newLinkedList(arguments);
        // Stops one short of the end because the value follows its flag; for example [-akpassword,
        // x] becomes [-akpassword, ****], and a flag in last place has nothing to mask.
        for (int i = 0; i < masked.size() - 1; i++) {
            String arg = masked.get(i);
            if ("-akpassword".equals(arg) || "-proxyPassword".equals(arg)) {
                masked.set(i + 1, "****");
            }
        }
        return masked;
    }

    public List<String> generateCommandLine() {

        args = Lists.newLinkedList();

        addArgument(javaBin.getAbsolutePath());

        // String.format never returns an empty string here, so an empty country or variant still
        // adds "-Duser.country=" or "-Duser.variant=".
        addArgumentUnquotted(String.format("-Duser.language=%s", Locale.getDefault().getLanguage()));
        addArgumentUnquotted(String.format("-Duser.country=%s", Locale.getDefault().getCountry()));
        addArgumentUnquotted(String.format("-Duser.variant=%s", Locale.getDefault().getVariant()));

        if (OSUtils.isOSX())
            addArgumentUnquotted("-XstartOnFirstThread");

        addArgumentUnquotted("-cp");
        addArgument(buildClasspath());

        // From here the child reads its arguments by position: command, url, directory, os, ws,
        // arch, then an optional mirror, so their order must not change.
        addArgumentUnquotted(invokedClass);
        addArgument(command);
        addArgument(url);
        addArgument(evtatoLocalDirectory);
        addArgument(os);
        addArgument(ws);
        addArgument(arch);

        // An empty mirror adds nothing at all, not an empty placeholder.
        if (StringUtils.isNotEmpty(mirror))
            addArgument(mirror);

        if (StringUtils.isNotEmpty(username)) {
            addArgumentUnquotted("-akuser");
            addArgumentUnquotted(username);
        }

        if (StringUtils.isNotEmpty(password)) {
            addArgumentUnquotted("-akpassword");
            addArgumentUnquotted(password);
        }

        // Host and port are always both set here, because getCurrentProxyConf only returns data
        // with a port in 1..65535.
        if (proxyData != null) {
            addArgumentUnquotted("-proxyHost");
            addArgumentUnquotted(proxyData.getHost());
            addArgumentUnquotted("-proxyPort");
            addArgumentUnquotted(String.valueOf(proxyData.getPort()));

            if (StringUtils.isNotEmpty(proxyData.getUser())) {
                addArgumentUnquotted("-proxyUser");
                addArgumentUnquotted(proxyData.getUser());
            }

            if (StringUtils.isNotEmpty(proxyData.getPassword())) {
                addArgumentUnquotted("-proxyPassword");
                addArgumentUnquotted(proxyData.getPassword());
            }
        }

        addArgumentUnquotted("-noEvtatoRestart");
        addArgumentUnquotted(String.valueOf(noRestart));

        return args;

    }

    /**
     * Walks the updater directory recursively and collects each file whose name ends in "jar", in
     * the order the file system returns them. If the walk fails, the error is logged and the
     * entries found so far are joined.
     */
    private String buildClasspath() {
        File updaterDirectory = UpdaterUtils.getInstallUpdaterLocation();
        final List<String> classpath = Lists.newLinkedList();
        FileVisitor<Path> simpleFileVisitor = new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                if (StringUtils.endsWith(file.toFile().getName(), "jar")) {
                    classpath.add(file.toString());
                }

                return FileVisitResult.CONTINUE;
            }
        };

        try {
            Files.walkFileTree(Paths.get(updaterDirectory.toString()), simpleFileVisitor);
        } catch (IOException e) {
            log.error("Erreur", e);
        }

        // Example on Linux: a.jar and b.jar give "a.jar:b.jar"; an empty list gives "", which
        // addArgument then skips.
        return StringUtils.join(classpath, pathSeparator);
    }

    /**
     * Null or empty values are dropped silently; the others are quoted on Windows through
     * getQuotted.
     */
    private void addArgument(String arg) {
        if (StringUtils.isEmpty(arg))
            return;
        args.add(getQuotted(arg));
    }

    private void addArgumentUnquotted(String arg) {
        if (StringUtils.isEmpty(arg))
            return;
        args.add(arg);
    }

    /**
     * On Windows the value is wrapped in double quotes. Elsewhere it is passed unchanged.
     */
    private String getQuotted(String string) {
        if (!OSUtils.isWindows()) {
            return string;
        }
        return "\"" + string + "\"";
    }

    /**
     * The setters only take effect if called before generateCommandLine; they replace the values
     * read from system properties in the constructor.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setMirror(String mirror) {
        this.mirror = mirror;
    }

}
