/*
 * Finds the evtato server address and turns it into p2 repository URLs and updater module URLs;
 * when no address is configured, it asks for one through a workbench command and stores it. The p2
 * URLs come from the server's p2 helper listing. The remote module list is read as JSON. The local
 * module list is built by walking an install directory and recording each file's name, size,
 * relative folder and MD5. Errors shown to the user appear in error dialogs that run synchronously
 * on the display thread.
 */
package com.evtato.updater.core.util;

import com.evtato.updater.core.bean.UpdaterComponent;
import com.evtato.updater.core.util.constants.UpdaterConstants;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Static helpers for locating the evtato server, its p2 repositories and the updater modules, and
 * for listing the modules installed locally.
 */
public class UpdaterUtils {


	/**
	 * Shared by every call to listUpdaterModules and never reconfigured after it is created.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Creating an instance fails at runtime, since every member is static.
	 */
	public UpdaterUtils() {
		throw new UnsupportedOperationException();
	}

	// Evtato Server

	public static String resolveServerUrl() {
		// A null or empty stored address starts the interactive path below; a configured address
		// is returned unchanged.
		String serverUrl = ServerConfigurationUtils.getEvtatoServerUrl();
		if (serverUrl == null || serverUrl.isEmpty()) {
			// Any result that is not a String ends with an error dialog and a null return,
			// including the null that executeCommand returns after catching a failure.
			Object result = executeCommand("com.evtato.p2.updater.ui.serverinstallation");
			if (!(result instanceof String)) {
				Display.getDefault().syncExec(() -> {
					MessageDialog.openError(Display.getDefault().getActiveShell(), "Erreur",
							"Impossible de configurer l'url du serveur evtato");
				});
				return null;
			}
			serverUrl = (String) result;
			// The address is stored only after a valid answer, so the next call finds it and skips
			// the command.
			ServerConfigurationUtils.writeServerKey(serverUrl);
		}
		return serverUrl;
	}

	public static String[] resolveP2Urls(String serverUrl) {
		String evtatoUrl = getP2HelperBaseUrl(serverUrl);
		String p2directories[] = loadP2Directories(evtatoUrl);
		List<String> p2Urls = new ArrayList<>();

		String baseServerUrl = appendSlashIfNeeded(serverUrl);

		if (p2directories == null) {
			return null;
		}
		for (String p2Directory : p2directories) {
			p2Urls.add(String.format(UpdaterConstants.P2_BASE_URI, baseServerUrl, p2Directory));
		}
		return p2Urls.toArray(new String[0]);
	}

	/**
	 * Returns the handler's result, or null when the command is undefined, disabled or unhandled,
	 * or when it fails.
	 */
	private static Object executeCommand(String commandId) {
		IHandlerService handlerService = PlatformUI.getWorkbench().getService(IHandlerService.class);
		try {
			return handlerService.executeCommand(commandId, null);
		} catch (ExecutionException | NotDefinedException | NotEnabledException | NotHandledException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String getP2HelperBaseUrl(String serverUrl) {
		return appendSlashIfNeeded(serverUrl) + UpdaterConstants.P2_HELPER_URI;
	}

	private static String appendSlashIfNeeded(String serverUrl) {
		if (serverUrl == null) {
			return serverUrl;
		}
		return !serverUrl.endsWith("/") ? serverUrl + "/" : serverUrl;
	}

	private static String[] loadP2Directories(String p2HelperUrl) {
		String rawResponse = UpdaterDownloadUtils.downloadStringContent(p2HelperUrl);
		return splitP2HelperResponse(rawResponse);
	}

	private static String[] splitP2HelperResponse(String rawResponse) {
		if (rawResponse == null || rawResponse.isEmpty()) {
			System.err.println("Impossible de lire la réponse du P2Helper (vide)");
			return null;
		}
		// String.split takes a regular expression, and the delimiter has no special characters, so
		// the split is on the literal text.
		return rawResponse.split(UpdaterConstants.P2_HELPER_DELIMITER);
	}

	public static Shell getDefaultShell() {
		return Display.getDefault().getActiveShell();
	}

	// Updater

	public static List<UpdaterComponent> listUpdaterModules(String serverUrl) {

		// An empty address is both shown to the user and thrown, so callers never get a list.
		if (StringUtils.isEmpty(serverUrl)) {
			Display.getDefault().syncExec(() -> {
				MessageDialog.openError(getDefaultShell(), "Erreur", "L'adresse du serveur evtato n'est pas renseignée.");
			});
			throw new RuntimeException("Erreur, l'adresse du serveur evtato n'est pas renseignée.");
		}

		final String urlPath = String.format(UpdaterConstants.UPDATER_URI, serverUrl);
		List<UpdaterComponent> modules = null;

		try {
			String content = UpdaterDownloadUtils.downloadStringContent(urlPath);
			// Any failure, from the download or from JSON mapping, is caught below, shown with the
			// server address and rethrown as an unchecked exception with no message.
			modules = mapper.readValue(content, new TypeReference<List<UpdaterComponent>>() {
			});
		} catch (Exception e) {
			e.printStackTrace();
			Display.getDefault().syncExec(() -> {
				MessageDialog.openError(getDefaultShell(), "Erreur",
						"Impossible de contacter le serveur evtato : [" + serverUrl + "]");
			});
			throw new RuntimeException();
		}
		return modules;

	}

	public static final URI getModuleURI(String serverUrl, UpdaterComponent module) {
		final StringBuilder pathBuilder = new StringBuilder();
		if (StringUtils.isNotEmpty(module.getPath())) {
			pathBuilder.append(StringUtils.replace(module.getPath(), "/", ""));
			pathBuilder.append("/");
		}
		pathBuilder.append(module.getName());
		URI uri = null;
		try {
			// A malformed URI is printed and null is returned.
			uri = new URI(String.format(UpdaterConstants.UPDATER_MODULE_URI, serverUrl, pathBuilder.toString()));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return uri;
	}

	public static final File getModuleLocalPath(final File localUpdaterDirectory, final UpdaterComponent module) {
		final File baseDirectory = new File(localUpdaterDirectory, "");
		File path = baseDirectory;
		// The folder is flattened exactly as in getModuleURI, so a remote module maps to the
		// matching relative file.
		if (StringUtils.isNotEmpty(module.getPath())) {
			path = new File(path, StringUtils.replace(module.getPath(), "/", ""));
		}
		path = new File(path, module.getName());
		// A name such as "../x.jar" resolves outside the base and is rejected before any file is
		// touched.
		if (!isInsideDirectory(baseDirectory, path)) {
			throw new IllegalArgumentException("Chemin de module invalide : " + path.getPath());
		}
		return path;
	}

	private static boolean isInsideDirectory(final File baseDirectory, final File file) {
		try {
			Path base = baseDirectory.getCanonicalFile().toPath();
			Path target = file.getCanonicalFile().toPath();
			// Path.startsWith compares whole name elements, so "/app/updater2" is not inside
			// "/app/updater". A canonicalization error counts as outside.
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public static File getInstallUpdaterLocation() {
		return new File(getInstallLocation(), UpdaterConstants.UPDATER_DIR);
	}

	public static File getInstallLocation() {
		Location install = Platform.getInstallLocation();
		return new File(install.getURL().getFile());
	}

	public static List<UpdaterComponent> listLocalModules(final File clientLocation) {
		List<UpdaterComponent> modules = new ArrayList<>();
		// A listing error is printed, and the modules gathered so far are returned, which may be
		// an empty list.
		try (DirectoryStream<Path> children = Files.newDirectoryStream(clientLocation.toPath())) {

			children.forEach((child) -> {
				consumeLocalModulePath(child, modules, clientLocation);
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
		return modules;
	}

	private static void consumeLocalModulePath(Path path, List<UpdaterComponent> modules, File clientLocation) {
		// Entries that do not exist when resolved, such as a link whose target is gone, are
		// skipped.
		if (!path.toFile().exists()) {
			return;
		}
		if (path.toFile().isDirectory()) {
			try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
				children.forEach((child) -> consumeLocalModulePath(child, modules, clientLocation));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			UpdaterComponent module = new UpdaterComponent();
			// The module is added before hashing, so a file that cannot be read stays in the list
			// with no MD5 set.
			modules.add(module);
			module.setName(path.getFileName().toString());
			module.setSize(path.toFile().length());
			module.setPath(computePath(path, clientLocation.toString()));

			try (FileInputStream fis = new FileInputStream(path.toFile())) {
				module.setMd5(DigestUtils.md5Hex(fis));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static String computePath(Path fullPath, String clientLocation) {
		// Strips the client location from the parent folder: with "/opt/u" and "/opt/u/lib/a.jar"
		// the result is "/lib". A file directly under the location gives "", and Windows
		// backslashes become slashes.
		String myPath = StringUtils.replace(fullPath.toFile().getParentFile().getPath(), clientLocation, "");
		return StringUtils.replace(myPath, "\\", "/");
	}
}
