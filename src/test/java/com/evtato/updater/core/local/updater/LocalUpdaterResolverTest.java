/*
 * Tests LocalUpdaterResolver.checkLocalUpdater, which brings the installation's updater folder in
 * line with the module list from the server in evtato.server. It downloads listed files that are
 * missing, leaves matching ones untouched, deletes local files the server does not list and skips
 * platform modules of other systems. It returns false when a download fails its md5 check or
 * breaks off. setUp empties the updater folder of the shared installation before each test, and
 * the last test bounds the descriptors UpdaterUtils.listLocalModules leaves open.
 */
package com.evtato.updater.core.local.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtato.updater.core.TestHost;
import com.evtato.updater.core.util.OSUtils;
import com.evtato.updater.core.util.UpdaterUtils;
import com.evtato.updater.stub.EvtatoServerStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs on the test thread, which creates the SWT display and so is the UI thread. */
class LocalUpdaterResolverTest {

    private File updater;

    @BeforeEach
    void setUp() throws Exception {
        TestHost.install();
        updater = UpdaterUtils.getInstallUpdaterLocation();
        // With no updater folder, every listed module counts as missing unless the test puts it
        // back.
        FileUtils.deleteDirectory(updater);
    }

    @AfterEach
    void tearDown() {
        TestHost.clearProperties();
    }

    @Test
    void checkLocalUpdaterDownloadsMissingModulesAndDeletesStaleOnes() throws Exception {
        File data = TestHost.copy("server");
        File platformModules = new File(data, "updater/os");
        // Two modules under os/: one named after this platform's full environment string and one
        // for another platform, and only the first should reach the installation.
        FileUtils.writeStringToFile(new File(platformModules, "launcher-" + OSUtils.getFullEnvironmentString() + ".jar"),
                "this platform", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(platformModules, "launcher-other-os.jar"), "another platform",
                StandardCharsets.UTF_8);
        File kept = new File(updater, "evtato-updater.jar");
        // Same bytes as the served file, so its size and md5 match the listing; its modification
        // time of 1000 ms shows it was not written again.
        FileUtils.copyFile(new File(data, "updater/evtato-updater.jar"), kept);
        kept.setLastModified(1000);
        File stale = new File(updater, "lib/stale.jar");
        // A local file the server does not list, so the resolver must delete it.
        FileUtils.writeStringToFile(stale, "stale", StandardCharsets.UTF_8);
        EvtatoServerStub server = new EvtatoServerStub(data);
        System.setProperty("evtato.server", server.getUrl());
        try {
            assertTrue(new LocalUpdaterResolver().checkLocalUpdater());
        } finally {
            server.stop();
        }

        assertEquals(1000, kept.lastModified());
        assertFalse(stale.exists());
        // Downloaded from the sample data's updater/lib folder, with the exact text it holds
        // there.
        assertEquals("Evtato updater library (sample module)\n",
                FileUtils.readFileToString(new File(updater, "lib/evtato-lib.jar"), StandardCharsets.UTF_8));
        assertTrue(new File(updater, "os/launcher-" + OSUtils.getFullEnvironmentString() + ".jar").exists());
        assertFalse(new File(updater, "os/launcher-other-os.jar").exists());
    }

    @Test
    void aWrongMd5OpensTheErrorDialogAndDeletesTheFile() throws Exception {
        // serve() also points evtato.server at this server.
        HttpServer server = serve("bad.jar");
        List<String> closedDialogs = new ArrayList<>();
        Display display = Display.getDefault();
        // The failed md5 check opens a shell titled "Erreur"; this task runs on the UI thread
        // every 100 ms, records and closes any such shell so checkLocalUpdater can return.
        Runnable closeErrorDialogs = new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    if ("Erreur".equals(shell.getText())) {
                        closedDialogs.add(shell.getText());
                        shell.close();
                    }
                }
                // Rescheduling itself keeps the task running until the finally block cancels it.
                display.timerExec(100, this);
            }
        };
        display.timerExec(100, closeErrorDialogs);
        try {
            assertFalse(new LocalUpdaterResolver().checkLocalUpdater());
        } finally {
            // A delay of -1 cancels the pending run of this runnable.
            display.timerExec(-1, closeErrorDialogs);
            server.stop(0);
        }

        // Exactly one error dialog was opened.
        assertEquals(List.of("Erreur"), closedDialogs);
        // The file that failed the check does not stay in the updater folder.
        assertFalse(new File(updater, "bad.jar").exists());
    }

    @Test
    void aDroppedDownloadFailsTheInstallation() throws Exception {
        // For this name the server closes the connection without an answer when the file is
        // requested.
        HttpServer server = serve("dropped.jar");
        try {
            assertFalse(new LocalUpdaterResolver().checkLocalUpdater());
        } finally {
            server.stop(0);
        }
        // A download that breaks off leaves no partial file.
        assertFalse(new File(updater, "dropped.jar").exists());
    }

    @Test
    void listingTheLocalModulesClosesEveryFolder() throws Exception {
        FileUtils.writeStringToFile(new File(updater, "lib/library.jar"), "library", StandardCharsets.UTF_8);
        // Each entry of /proc/self/fd is a descriptor this process holds open.
        File descriptors = new File("/proc/self/fd");
        int open = descriptors.list().length;
        for (int i = 0; i < 100; i++) {
            UpdaterUtils.listLocalModules(updater);
        }
        // Each listing walks two folders, so 100 listings that left folders open would add far
        // more than 50 descriptors; the margin allows for descriptors opened elsewhere in the JVM.
        assertTrue(descriptors.list().length < open + 50);
    }

    /**
     * A server that lists one module of 4 bytes with a wrong md5 and sends "data" for it, or drops
     * the connection for "dropped.jar".
     */
    private HttpServer serve(String module) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/dropped.jar")) {
                exchange.close();
                return;
            }
            // The listing path gets a one-module JSON list with an empty path and size 4; every
            // other path, the module download included, gets the four bytes "data", which match
            // that size.
            byte[] body = (path.endsWith("/updater") ? "[{\"name\":\"" + module
                    + "\",\"path\":\"\",\"size\":4,\"md5\":\"00000000000000000000000000000000\"}]" : "data")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("evtato.server", "http://" + server.getAddress().getHostString() + ":"
                + server.getAddress().getPort());
        return server;
    }
}
