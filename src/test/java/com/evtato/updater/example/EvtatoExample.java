package com.evtato.updater.example;

import com.evtato.updater.core.launcher.EvtatoInstallLauncher;
import com.evtato.updater.core.local.updater.LocalUpdaterResolver;
import com.evtato.updater.core.remote.RemoteUpdateResolver;
import com.evtato.updater.core.util.ServerConfigurationUtils;
import com.evtato.updater.core.util.UpdaterUtils;
import com.evtato.updater.stub.EvtatoServerStub;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.Event;
import org.osgi.service.prefs.Preferences;

/**
 * Runs every job of the library as the Evtato product would: starts the Eclipse runtime on an
 * installation folder (the product's part), the Evtato server stand-in over a data folder, then
 * checks for updates, refreshes the updater program and launches it.
 * <p>
 * Arguments: the installation folder, the server data folder.
 */
public class EvtatoExample {

    /** One class of each bundle that the runtime needs, in install order. */
    private static final Class<?>[] BUNDLES = { IProgressMonitor.class, IExtensionRegistry.class,
            ConfigurationScope.class, IApplication.class, Platform.class, Job.class, IContentTypeManager.class,
            Preferences.class, Event.class };

    /**
     * This is static because the framework starts once per JVM and TestHost shares it with every
     * test.
     */
    private static Framework framework;

    /**
     * Starts Equinox with org.eclipse.core.runtime on the given installation, once per JVM: later
     * calls keep the first installation.
     */
    public static synchronized void startEclipse(File install) throws Exception {
        if (framework != null) {
            return;
        }
        Map<String, String> config = new HashMap<>();
        config.put("osgi.install.area", install.toURI().toString());
        config.put("osgi.configuration.area", new File(install, "configuration").toURI().toString());
        // Framework properties live in the system properties, where the tests read osgi.os and
        // osgi.arch.
        config.put("osgi.framework.useSystemProperties", "true");
        // Every package is also delegated to the framework's class loader, so bundles and the code
        // outside them share the same classes.
        config.put("org.osgi.framework.bootdelegation", "*");
        config.put("org.osgi.framework.bundle.parent", "framework");
        framework = new EquinoxFactory().newFramework(config);
        framework.start();

        BundleContext context = framework.getBundleContext();
        List<Bundle> started = new ArrayList<>();
        for (Class<?> bundleClass : BUNDLES) {
            // Each bundle is installed from the jar its class was loaded from.
            Bundle bundle = context.installBundle(bundleClass.getProtectionDomain().getCodeSource().getLocation().toString());
            // Only these two are started. The rest are only installed and resolve as they are
            // needed.
            if (bundleClass == Platform.class || bundleClass == ConfigurationScope.class) {
                started.add(bundle);
            }
        }
        // These are started after every install, so their imports can resolve.
        for (Bundle bundle : started) {
            bundle.start();
        }
    }

    public static void main(String[] args) throws Exception {
        startEclipse(new File(args[0]).getAbsoluteFile());
        EvtatoServerStub server = new EvtatoServerStub(new File(args[1]));

        ServerConfigurationUtils.writeServerKey(server.getUrl());
        System.out.println("Serveur Evtato : " + UpdaterUtils.resolveServerUrl());
        System.out.println("Mises à jour disponibles : " + new RemoteUpdateResolver().hasUpdates());
        // This thread creates the SWT display, so it is the UI thread.
        System.out.println("Programme de mise à jour actualisé : " + new LocalUpdaterResolver().checkLocalUpdater());
        System.out.println("Modules : " + UpdaterUtils.listLocalModules(UpdaterUtils.getInstallUpdaterLocation())
                .stream().map(module -> module.getPath() + "/" + module.getName()).sorted().toList());

        EvtatoInstallLauncher launcher = new EvtatoInstallLauncher();
        System.out.println("Ligne de commande : " + StringUtils.join(launcher.generateCommandLine(), " "));
        launcher.launch();
        System.out.println("Programme de mise à jour démarré");

        server.stop();
        framework.stop();
        System.exit(0);
    }
}
