/*
 * Decides whether an update exists by comparing the components of the local installation with
 * those of the remote P2 repositories found from the configured server URL. hasUpdates reads the
 * local set, then the remote set, then compares them. Only remote components missing locally
 * count; extra local components do not.
 */
package com.evtato.updater.core.remote;

import com.evtato.updater.core.bean.EclipseComponent;
import com.evtato.updater.core.local.parser.EclipseInstallationParser;
import com.evtato.updater.core.remote.p2.P2ModuleParser;
import com.evtato.updater.core.util.ServerConfigurationUtils;
import com.evtato.updater.core.util.UpdaterUtils;

import java.io.File;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class RemoteUpdateResolver {

	public boolean hasUpdates() {

		// 1. Lire les fichiers locaux
		Set<EclipseComponent> localJars = readLocalJars();

		// 2. Lire les fichiers distants
		Set<EclipseComponent> remoteJars = readRemoteJars();

		// 3. Comparer
		return hasUpdates(localJars, remoteJars);
	}

	private Set<EclipseComponent> readRemoteJars() {
		// Charger les urls P2
		String serverUrl = ServerConfigurationUtils.getEvtatoServerUrl();
		String[] p2Urls = UpdaterUtils.resolveP2Urls(serverUrl);

		P2ModuleParser p2Parser = new P2ModuleParser(p2Urls);
		return p2Parser.resolve();
	}

	private Set<EclipseComponent> readLocalJars() {
		File installLocation = UpdaterUtils.getInstallLocation();
		EclipseInstallationParser eclipseParser = new EclipseInstallationParser(installLocation);
		return eclipseParser.parseLocalInstallation();
	}

	private boolean hasUpdates(Set<EclipseComponent> localJars, Set<EclipseComponent> remoteJars) {
		// subtract keeps the remote components that are not in the local set, by equals. For
		// example, remote {A, B} and local {A, C} give {B}, so the result is true.
		Collection<EclipseComponent> diff = CollectionUtils.subtract(remoteJars, localJars);
		return !diff.isEmpty();
	}
}
