/*
 * Tests EvtatoInstallLauncher's command line and launch on the shared sample installation from
 * TestHost.install(), with an updater folder of three files rebuilt before each test. Each test
 * gives its settings through system properties, and tearDown clears them with
 * TestHost.clearProperties so none carries into the next test. The expected arguments show the
 * launcher's order: the java executable, options, -cp with the jars, the main class, then the
 * positional values and the optional flags.
 */
package com.evtato.updater.core.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtato.updater.core.TestHost;
import com.evtato.updater.core.util.UpdaterUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EvtatoInstallLauncherTest {

    private File install;
    private File updater;

    @BeforeEach
    void setUp() throws Exception {
        install = TestHost.install();
        updater = UpdaterUtils.getInstallUpdaterLocation();
        // Deleting first leaves exactly the three files below, whatever an earlier test wrote, and
        // the classpath checks rely on that.
        FileUtils.deleteDirectory(updater);
        FileUtils.writeStringToFile(new File(updater, "updater.jar"), "updater", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(updater, "lib/library.jar"), "library", StandardCharsets.UTF_8);
        // Not a jar, and the expected classpath leaves it out.
        FileUtils.writeStringToFile(new File(updater, "readme.txt"), "readme", StandardCharsets.UTF_8);
        // The launcher's constructor needs this address, as noServerAddressFails shows.
        System.setProperty("evtato.server", "http://evtato.invalid");
    }

    @AfterEach
    void tearDown() {
        TestHost.clearProperties();
    }

    @Test
    void launchRunsTheUpdaterWithTheCommandLine() throws Exception {
        System.setProperty("evtato.username", "jdupont");
        // The upper-case "TRUE" comes out as "-noEvtatoRestart true" in the expected arguments.
        System.setProperty("evtato.quitAfterUpdate", "TRUE");
        System.setProperty("http.proxyHost", "proxy.evtato.invalid");
        System.setProperty("http.proxyPort", "3128");
        EvtatoInstallLauncher launcher = new EvtatoInstallLauncher();
        launcher.setPassword("secret");
        launcher.setMirror("http://mirror.evtato.invalid");

        List<String> args = launcher.generateCommandLine();
        // The first argument is the java executable of the running JVM, found under java.home.
        assertEquals(new File(System.getProperty("java.home"), "bin/java").getAbsolutePath(), args.get(0));
        int classpath = args.indexOf("-cp") + 1;
        assertEquals(Set.of(new File(updater, "updater.jar").getPath(), new File(updater, "lib/library.jar").getPath()),
                Set.of(args.get(classpath).split(":")));
        // After the main class come the UPGRADE mode, server, install folder, "linux", "gtk" and
        // the osgi.arch value, then mirror, user, password, proxy host and port, and the quit
        // flag.
        assertEquals(List.of("com.itnsa.updater.v4.EvtatoUpdate", "UPGRADE", "http://evtato.invalid",
                install.toString(), "linux", "gtk", System.getProperty("osgi.arch"), "http://mirror.evtato.invalid",
                "-akuser", "jdupont", "-akpassword", "secret", "-proxyHost", "proxy.evtato.invalid", "-proxyPort",
                "3128", "-noEvtatoRestart", "true"), args.subList(classpath + 1, args.size()));

        File temp = new File(System.getProperty("java.io.tmpdir"));
        // Names present before launch are removed from those found after it, which isolates the
        // script file this launch writes.
        FilenameFilter scripts = (folder, name) -> name.startsWith("evtato") && name.endsWith(".tmp");
        List<String> earlier = List.of(temp.list(scripts));
        launcher.launch();
        List<String> generated = new ArrayList<>(List.of(temp.list(scripts)));
        generated.removeAll(earlier);
        // That file holds the same command joined by spaces, with the password replaced by "****".
        assertEquals(String.join(" ", args).replace("secret", "****"),
                FileUtils.readFileToString(new File(temp, generated.get(0)), StandardCharsets.UTF_8));
        // The started process must be a child of this JVM whose command line names the main class
        // and the mode.
        assertTrue(ProcessHandle.current().children().anyMatch(
                child -> child.info().commandLine().orElse("").contains("com.itnsa.updater.v4.EvtatoUpdate UPGRADE")));
    }

    @Test
    void osxKeepsPlainValuesAndStartsOnTheFirstThread() {
        // osgi.os is saved and put back in finally, because the launcher reads it and the other
        // test expects linux.
        String os = System.getProperty("osgi.os");
        System.setProperty("osgi.os", "macosx");
        try {
            List<String> args = new EvtatoInstallLauncher().generateCommandLine();
            int classpath = args.indexOf("-cp");
            assertEquals("-XstartOnFirstThread", args.get(classpath - 1));
            // classpath + 1 is the jar list and classpath + 2 the main class, so the positional
            // values start at classpath + 3.
            assertEquals(2, args.get(classpath + 1).split(":").length);
            assertEquals(List.of("UPGRADE", "http://evtato.invalid", install.toString(), "macosx"),
                    args.subList(classpath + 3, classpath + 7));
        } finally {
            System.setProperty("osgi.os", os);
        }
    }

    @Test
    void noServerAddressFails() {
        System.clearProperty("evtato.server");
        // Without evtato.server the constructor itself throws, with this message.
        NullPointerException error = assertThrows(NullPointerException.class, EvtatoInstallLauncher::new);
        assertEquals("L'url du serveur n'est pas renseignée", error.getMessage());
    }
}
