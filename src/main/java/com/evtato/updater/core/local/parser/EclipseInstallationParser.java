/*
 * Scans an Eclipse installation's features and plugins directories and builds a set of components,
 * each with an id, a version, a plugin flag and whether it is an unpacked directory.
 * parseLocalInstallation has consumeLocalBundle queue one task per directory entry in the shared
 * calls list, then runs all tasks on a new thread pool and waits for them. The tasks add their
 * results to a concurrent set. Features are read from feature.xml and plugins from their manifest,
 * with values starting with % looked up in the bundle's localization properties. Entries that
 * can't be parsed are left out of the result.
 */
package com.evtato.updater.core.local.parser;

import com.evtato.updater.core.bean.EclipseComponent;
import com.evtato.updater.core.local.xstream.Feature;
import com.evtato.updater.core.local.xstream.FeatureDeserializer;
import com.evtato.updater.core.util.JarUtils;
import com.evtato.updater.core.util.constants.UpdaterConstants;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.Manifest;

import org.apache.commons.lang3.StringUtils;

public class EclipseInstallationParser {

    private File localFeaturesDirectory;
    private File localPluginsDirectory;

    /**
     * Both fields are replaced at the start of each parseLocalInstallation call, and
     * consumeLocalBundle adds to calls, so it may only run after that reset.
     */
    ExecutorService executorService = null;
    List<Callable<Object>> calls = null;

    public EclipseInstallationParser(File localInstallation) {
        localFeaturesDirectory = new File(localInstallation, "features");
        localPluginsDirectory = new File(localInstallation, "plugins");
    }

    public Set<EclipseComponent> parseLocalInstallation() {
        executorService = Executors.newScheduledThreadPool(UpdaterConstants.LOCAL_PARSER_THREADPOOL_SIZE);
        calls = Lists.newArrayList();

        // If either directory is missing, the call fails with an exception instead of returning an
        // empty set.
        if (!localFeaturesDirectory.exists() || !localPluginsDirectory.exists()) {
            throw new UnsupportedOperationException(
                    "Impossible d'analyser le répertoire Eclipse, répertoire plugins ou features inexistant");
        }

        Set<EclipseComponent> pluginsFeaturesList = Sets.newConcurrentHashSet();
        try (DirectoryStream<Path> features = Files.newDirectoryStream(localFeaturesDirectory.toPath());
                DirectoryStream<Path> plugins = Files.newDirectoryStream(localPluginsDirectory.toPath())) {
            // Each entry, file or directory, only becomes a queued task here; nothing is scanned
            // until invokeAll runs.
            features.forEach((dir) -> consumeLocalBundle(dir, pluginsFeaturesList, false));
            plugins.forEach((dir) -> consumeLocalBundle(dir, pluginsFeaturesList, true));

            // invokeAll blocks until every task has finished. An exception inside a task stays in
            // its Future and is not rethrown, so a bundle that fails is just absent from the
            // result.
            executorService.invokeAll(calls);
        } catch (IOException | InterruptedException e) {
            // On an I/O error or an interrupt, the set is still returned with whatever was added
            // to it.
            e.printStackTrace();
        } finally {
            // shutdown sits in finally so the pool created by this call is released even after an
            // exception.
            executorService.shutdown();
        }

        return pluginsFeaturesList;
    }

    private void consumeLocalBundle(Path path, Set<EclipseComponent> pluginsFeatureList, boolean isPlugin) {
        // Executors.callable wraps the Runnable so it fits the Callable list; its result is always
        // null.
        calls.add(Executors.callable(() -> {
            EclipseComponent eclipseComponent = isPlugin ? scanJarManifest(path) : scanFeature(path);
            if (eclipseComponent != null) {
                eclipseComponent.setPlugin(isPlugin);
                // Unpack is true when the bundle is a directory rather than a single archive file.
                eclipseComponent.setUnpack(path.toFile().isDirectory());
                pluginsFeatureList.add(eclipseComponent);
            }
        }));
    }

    private EclipseComponent scanFeature(Path path) {
        File featureXml = new File(path.toFile(), "feature.xml");
        FeatureDeserializer featureDeserializer = new FeatureDeserializer();
        final Feature feature = featureDeserializer.loadFeature(featureXml);
        // A null from loadFeature drops this entry.
        if (feature == null) {
            return null;
        }

        final EclipseComponent eclipseComponent = new EclipseComponent();
        eclipseComponent.setBundleId(feature.getId());
        eclipseComponent.setVersion(feature.getVersion());
        eclipseComponent.setPlugin(false);
        return eclipseComponent;
    }

    private EclipseComponent scanJarManifest(Path path) {
        // For an archive, JarUtils extracts each entry to a separate file, and those files are
        // deleted after parsing. For a directory, the paths point inside it and are left in place.
        File manifestFile = path.toFile().isDirectory() ? new File(path.toFile(), "META-INF/MANIFEST.MF")
                : JarUtils.extractEntry(path.toFile(), "META-INF/MANIFEST.MF");
        File propertiesFile = path.toFile().isDirectory() ? new File(path.toFile(), "OSGI-INF/l10n/bundle.properties")
                : JarUtils.extractEntry(path.toFile(), "OSGI-INF/l10n/bundle.properties");

        if (!manifestFile.exists()) {
            return null;
        }

        EclipseComponent eclipseComponent = parseManifest(manifestFile, propertiesFile);
        if (!path.toFile().isDirectory()) {
            manifestFile.delete();
            propertiesFile.delete();
        }
        return eclipseComponent;
    }

    /**
     * Returns null when either header is missing or empty, or when reading the manifest throws
     * before the component is created.
     */
    private EclipseComponent parseManifest(File manifestFile, File propertiesFile) {
        EclipseComponent eclipseComponent = null;
        Properties localization = parseL10NFile(propertiesFile);
        try (FileInputStream inputStream = new FileInputStream(manifestFile);) {
            final Manifest manifest = new Manifest(inputStream);
            String name = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
            String version = manifest.getMainAttributes().getValue("Bundle-Version");
            if (StringUtils.isEmpty(name) || StringUtils.isEmpty(version)) {
                return null;
            }

            eclipseComponent = new EclipseComponent();
            String bundleID = translateProperty(name, localization);
            // Directives after ';' are cut off, so "org.example.core;singleton:=true" becomes
            // "org.example.core".
            if (StringUtils.contains(bundleID, ";")) {
                bundleID = StringUtils.substring(bundleID, 0, StringUtils.indexOf(bundleID, ";"));
            }
            eclipseComponent.setBundleId(bundleID);
            eclipseComponent.setVersion(translateProperty(version, localization));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return eclipseComponent;
    }

    /**
     * "%bundleName" is looked up under the key "bundleName", and a missing key yields null. Values
     * without a leading % are returned unchanged.
     */
    private String translateProperty(String parameter, Properties localization) {
        if (!StringUtils.startsWith(parameter, "%")) {
            return parameter;
        }
        final String key = StringUtils.substring(parameter, 1);
        return localization.getProperty(key);
    }

    /**
     * A missing file gives an empty Properties, and a read error keeps whatever had loaded. In
     * both cases a missing lookup returns null instead of failing.
     */
    private Properties parseL10NFile(File propertiesFile) {
        if (!propertiesFile.exists()) {
            return new Properties();
        }

        Properties propertiesL10N = new Properties();
        try (FileInputStream inputStream = new FileInputStream(propertiesFile);) {
            propertiesL10N.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return propertiesL10N;
    }

}
