/*
 * Tests how an installation is compared with the server's p2 repositories.
 * EclipseInstallationParser reads installed features and bundles, P2ModuleParser merges the
 * artifacts of every repository the server lists, and RemoteUpdateResolver reports whether updates
 * exist. Results are compared as sets of EclipseComponent, whose equality ignores unpack. Servers
 * run on fresh copies of the sample data so tests can edit them, and tearDown stops the server and
 * clears the properties.
 */
package com.evtato.updater.core.remote;

import static com.evtato.updater.core.TestHost.component;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtato.updater.core.TestHost;
import com.evtato.updater.core.local.parser.EclipseInstallationParser;
import com.evtato.updater.core.remote.p2.P2ModuleParser;
import com.evtato.updater.core.util.UpdaterUtils;
import com.evtato.updater.stub.EvtatoServerStub;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RemoteUpdateResolverTest {

    private EvtatoServerStub server;

    @AfterEach
    void tearDown() {
        TestHost.clearProperties();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    void hasUpdatesWhenTheServerListsANewerVersion() throws Exception {
        // The resolver reads the shared installation, where com.evtato.core is 1.0.0, against the
        // served 1.1.0.
        TestHost.install();
        File data = TestHost.copy("server");
        server = new EvtatoServerStub(data);
        System.setProperty("evtato.server", server.getUrl());

        assertTrue(new RemoteUpdateResolver().hasUpdates());

        File artifacts = new File(data, "p2/evtato/artifacts.xml");
        String xml = FileUtils.readFileToString(artifacts, StandardCharsets.UTF_8);
        // The server reads the file on each request, so lowering the served core to the installed
        // 1.0.0 leaves nothing newer.
        FileUtils.writeStringToFile(artifacts, xml.replace("'com.evtato.core' version='1.1.0'",
                "'com.evtato.core' version='1.0.0'"), StandardCharsets.UTF_8);
        assertFalse(new RemoteUpdateResolver().hasUpdates());
    }

    @Test
    void installedComponentsComeFromFeaturesAndBundles() throws Exception {
        File install = TestHost.copy("install");
        // A bundle shipped as a jar file rather than a folder, with a manifest holding only the
        // version, symbolic name and bundle version.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The ";singleton:=true" directive must be cut off, since the expected bundle id is
        // com.evtato.jar.
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", "com.evtato.jar;singleton:=true");
        manifest.getMainAttributes().putValue("Bundle-Version", "2.0.0");
        new JarOutputStream(new FileOutputStream(new File(install, "plugins/com.evtato.jar_2.0.0.jar")), manifest)
                .close();
        File broken = new File(install, "features/com.evtato.broken_1.0.0/feature.xml");
        // Truncated XML: the expected set has no com.evtato.broken, so a feature that fails to
        // parse is skipped without failing the whole parse.
        FileUtils.writeStringToFile(broken, "<feature id='com.evtato.broken'", StandardCharsets.UTF_8);

        // Features come with plugin false, bundles with plugin true.
        assertEquals(Set.of(component("com.evtato.feature", "1.0.0", false), component("com.evtato.core", "1.0.0", true),
                component("com.evtato.ui", "1.0.0", true), component("com.evtato.jar", "2.0.0", true)),
                new EclipseInstallationParser(install).parseLocalInstallation());

        // An installation missing either the features or the plugins folder is refused with
        // UnsupportedOperationException.
        for (String folder : new String[] { "features", "plugins" }) {
            File partial = TestHost.copy("install");
            FileUtils.deleteDirectory(new File(partial, folder));
            assertThrows(UnsupportedOperationException.class,
                    () -> new EclipseInstallationParser(partial).parseLocalInstallation());
        }
    }

    @Test
    void remoteComponentsMergeEveryRepository() throws Exception {
        File data = TestHost.copy("server");
        // A second repository: com.evtato.ui repeats the sample's artifact, com.evtato.extra is
        // new, and org.eclipse.rcp_root.extra is absent from the expected set.
        FileUtils.writeStringToFile(new File(data, "p2/other/artifacts.xml"), "<repository name='Other'><artifacts>"
                + "<artifact classifier='osgi.bundle' id='com.evtato.ui' version='1.0.0'/>"
                + "<artifact classifier='osgi.bundle' id='com.evtato.extra' version='3.0.0'/>"
                + "<artifact classifier='osgi.bundle' id='org.eclipse.rcp_root.extra' version='1.0.0'/>"
                + "</artifacts></repository>", StandardCharsets.UTF_8);
        // A repository without artifacts (not found) and one with a corrupt jar give no component.
        new File(data, "p2/missing").mkdirs();
        // artifacts.jar takes precedence on the server, so the client receives these bytes, which
        // are not a jar.
        FileUtils.writeStringToFile(new File(data, "p2/corrupt/artifacts.jar"), "corrupt", StandardCharsets.UTF_8);
        server = new EvtatoServerStub(data);

        // The repeated com.evtato.ui appears once, and core comes at the served 1.1.0.
        assertEquals(Set.of(component("com.evtato.feature", "1.0.0", false), component("com.evtato.core", "1.1.0", true),
                component("com.evtato.ui", "1.0.0", true), component("com.evtato.extra", "3.0.0", true)),
                new P2ModuleParser(UpdaterUtils.resolveP2Urls(server.getUrl())).resolve());

        FileUtils.deleteDirectory(new File(data, "p2"));
        // With no p2 folder the server lists no repository, and the parser gives an empty set.
        assertTrue(new P2ModuleParser(UpdaterUtils.resolveP2Urls(server.getUrl())).resolve().isEmpty());
    }
}
