package com.evtato.updater.core.remote.p2;

import com.evtato.updater.core.bean.EclipseComponent;
import com.evtato.updater.core.remote.xstream.P2Deserializer;
import com.evtato.updater.core.util.JarUtils;
import com.evtato.updater.core.util.UpdaterDownloadUtils;
import com.evtato.updater.core.util.constants.P2JarKind;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Classe utilitaire qui permet d'analyser les composants des hub P2
 *
 */
public class P2ModuleParser {

	private String[] p2Urls;

	public P2ModuleParser(String p2Url) {
		this.p2Urls = new String[] { p2Url };
	}

	public P2ModuleParser(String[] p2Urls) {
		this.p2Urls = p2Urls;
	}

	/**
	 * Retourne la liste des composants p2 distants
	 */
	public Set<EclipseComponent> resolve() {

		// A concurrent set merges components from every repository, so a component listed in two
		// repositories is kept once.
		Set<EclipseComponent> remoteComponents = Sets.newConcurrentHashSet();

		// Contrôle de la valeur p2Url pour prévenir NPE
		if (p2Urls == null || p2Urls.length == 0) {
			System.err.println("P2ModuleResolver : Erreur p2Urls est vide");
			return remoteComponents;
		}

		// 1. Télécharger et analyser chaque dépôt
		for (String p2Url : p2Urls) {
			remoteComponents.addAll(resolveP2Repository(p2Url));
		}
		return remoteComponents;
	}

	private Collection<EclipseComponent> resolveP2Repository(String p2Url) {
		// The downloaded jar is temporary and is deleted once analysed; a failed download gives no
		// component for this repository.
		File artifactsJar = UpdaterDownloadUtils.downloadP2Jar(p2Url, P2JarKind.ARTIFACTS_JAR);
		if (artifactsJar == null) {
			return Lists.newArrayList();
		}
		// 3. Analyser le contenu
		try {
			return analyzeArtifacts(artifactsJar);
		} finally {
			// 4. Supprimer le fichier artifacts.jar
			artifactsJar.delete();
		}
	}

	/**
	 * Cette méthode permet :
	 * 
	 * <ol>
	 * <li>D'extraire le fichier artifacts.xml du fichier artifacts.jar
	 * <li>De l'analyse à l'aide de la librarie xstream
	 * 
	 */
	private Collection<EclipseComponent> analyzeArtifacts(File artifactsJar) {
		// 1. Extraire le fichier 'artifacts.xml' du jar
		List<EclipseComponent> components = Lists.newArrayList();

		// The extracted artifacts.xml is also a temporary file, deleted right after
		// deserialization. A jar that cannot be read gives no component.
		File artifact = JarUtils.extractEntry(artifactsJar, "artifacts.xml");
		if (artifact == null) {
			return components;
		}

		// 2. L'analyser à l'aide de xstream
		P2Deserializer deserializer = new P2Deserializer();
		try {
			components.addAll(deserializer.loadP2JarFiles(artifact));
		} finally {
			// 4. Supprimer le fichier artifacts.xml
			artifact.delete();
		}

		return components;
	}
}
