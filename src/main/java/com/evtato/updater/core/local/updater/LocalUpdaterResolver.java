/*
 * Brings a local updater module directory in line with the module list published by the server.
 * checkLocalUpdater makes sure the install directory exists and fetches the remote and local
 * module lists. reconcileModules then splits them into toInstall, the remote modules absent
 * locally, keyed by download URI, and toDelete, the local modules absent remotely.
 * runInstallUpdater deletes, downloads and verifies MD5 in that order inside a progress dialog,
 * and any exception makes it return false. Every file path goes through resolveModulePath, which
 * rejects paths that resolve outside the install directory.
 */
package com.evtato.updater.core.local.updater;

import com.evtato.updater.core.bean.UpdaterComponent;
import com.evtato.updater.core.util.OSUtils;
import com.evtato.updater.core.util.ServerConfigurationUtils;
import com.evtato.updater.core.util.UpdaterDownloadUtils;
import com.evtato.updater.core.util.UpdaterUtils;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class LocalUpdaterResolver {

    private File clientLocation;

    /**
     * reconcileModules fills these fields and runInstallUpdater reads them, so reconcileModules
     * must run first.
     */
    private Map<URI, UpdaterComponent> toInstall;
    private List<UpdaterComponent> toDelete;

    private ProgressMonitorDialog progressMonitorDialog;

    public boolean checkLocalUpdater() {
        // Creating the dialog also installs the global Window exception handler.
        progressMonitorDialog = getProgressMonitorDialog();
        clientLocation = UpdaterUtils.getInstallUpdaterLocation();
        // If the directory can't be created, the user sees an error and false is returned before
        // the server is contacted.
        if (!assertDirectoryExists()) {
            Display.getDefault().syncExec(() -> {
                MessageDialog.openError(UpdaterUtils.getDefaultShell(), "Erreur",
                        "Impossible de créer le répertoire Updater. Assurez vous d'avoir les droits d'écriture sur le répertoire Evtato");
            });
            return false;
        }

        List<UpdaterComponent> remoteModules = UpdaterUtils
                .listUpdaterModules(ServerConfigurationUtils.getEvtatoServerUrl());
        List<UpdaterComponent> localModules = UpdaterUtils.listLocalModules(clientLocation);
        reconcileModules(remoteModules, localModules);
        return runInstallUpdater();
    }

    private boolean runInstallUpdater() {
        // Having nothing to do counts as success, and no dialog is shown.
        if (toInstall.isEmpty() && toDelete.isEmpty()) {
            return true;
        }

        try {
            // run(true, false, ...) runs the work off the UI thread with no cancel button, so the
            // UI calls inside it go through Display.syncExec.
            progressMonitorDialog.run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    long totalSize = computeTotalSize(toInstall.values());
                    // The total work is the summed size of the modules to install.
                    monitor.beginTask("Installation du module de mise à jour", (int) totalSize);
                    // The order matters: deletions first, then downloads, then checkMd5, which
                    // reads back the files the download wrote.
                    deleteModules();
                    downloadModules();
                    checkMd5();
                    monitor.done();
                }
            });
        } catch (InvocationTargetException | RuntimeException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private void deleteModules() {
        for (UpdaterComponent deletedModule : toDelete) {
            File path = resolveModulePath(deletedModule);
            // A delete that returns false stops the remaining deletions and the whole
            // installation.
            if (!path.delete()) {
                throw new RuntimeException("Impossible de supprimer le fichier : " + path.toString());
            }
        }
    }

    private void downloadModules() {
        Map<URI, File> downloadMap = Maps.newHashMap();
        for (URI uri : toInstall.keySet()) {
            UpdaterComponent component = toInstall.get(uri);
            File componentDestination = resolveModulePath(component);
            // Missing parent directories are created so the download has somewhere to write.
            if (!componentDestination.getParentFile().exists()) {
                componentDestination.getParentFile().mkdirs();
            }
            downloadMap.put(uri, componentDestination);
        }

        // All files are downloaded in one call, which gets the total size and the dialog's
        // monitor.
        UpdaterDownloadUtils.downloadFile(downloadMap, computeTotalSize(toInstall.values()),
                progressMonitorDialog.getProgressMonitor());
    }

    private void checkMd5() {
        for (UpdaterComponent module : toInstall.values()) {
            File localFile = resolveModulePath(module);
            try (FileInputStream readedFile = new FileInputStream(localFile);) {
                String localMd5 = DigestUtils.md5Hex(readedFile);

                // The comparison is case-sensitive, and md5Hex produces lowercase hex, so the
                // expected value has to be lowercase to match.
                if (!module.getMd5().equals(localMd5)) {
                    String message = "MD5 incorrect pour le fichier " + localFile.toString() + "\r\n" + "Local : "
                            + localMd5 + "\r\n" + "Attendu : " + module.getMd5();
                    Display.getDefault().syncExec(() -> {
                        MessageDialog.openError(progressMonitorDialog.getShell(), "Erreur", message);
                    });
                    // The mismatching file is removed, and the throw stops checking of the
                    // remaining modules.
                    localFile.delete();
                    throw new RuntimeException(message);
                }
            } catch (IOException e) {
                // A missing or unreadable file is a failed download and fails the installation.
                throw new RuntimeException("Impossible de lire le fichier " + localFile.toString(), e);
            }
        }
    }

    /**
     * Canonical resolution removes "..", so a component path that resolves outside clientLocation
     * is rejected. Path.startsWith compares whole name elements, so "/opt/updater2" does not count
     * as inside "/opt/updater".
     */
    private File resolveModulePath(UpdaterComponent component) {
        File path = UpdaterUtils.getModuleLocalPath(clientLocation, component);
        try {
            Path base = clientLocation.getCanonicalFile().toPath();
            if (!path.getCanonicalFile().toPath().startsWith(base)) {
                throw new RuntimeException("Chemin de module invalide : " + path.toString());
            }
        } catch (IOException e) {
            throw new RuntimeException("Chemin de module invalide : " + path.toString(), e);
        }
        return path;
    }

    private long computeTotalSize(Collection<UpdaterComponent> components) {
        long size = 0;
        for (UpdaterComponent module : components) {
            size += module.getSize();
        }
        return size;
    }

    /**
     * With remote {A, B} and local {B, C}, A goes to toInstall and C to toDelete. Matching uses
     * equals.
     */
    private void reconcileModules(List<UpdaterComponent> remoteModules, final List<UpdaterComponent> localModules) {
        toInstall = new HashMap<>();
        toDelete = new ArrayList<>();

        String serverUrl = ServerConfigurationUtils.getEvtatoServerUrl();
        String osarch = OSUtils.getFullEnvironmentString();
        // A module counts as platform-specific when one of its path segments is exactly "os". It
        // is kept only if its name contains the environment string, ignoring case.
        for (UpdaterComponent remoteModule : remoteModules) {
            // Skip platform-specific modules that don't match the current environment
            if (ArrayUtils.contains(StringUtils.split(remoteModule.getPath(), "/"),
                    "os") && !StringUtils.containsIgnoreCase(remoteModule.getName(), osarch)) {
                continue;
            }

            if (isModuleInList(remoteModule, localModules)) {
                continue;
            }

            // The download URI is the key, so two remote modules with the same URI leave only the
            // last one.
            URI moduleUri = UpdaterUtils.getModuleURI(serverUrl, remoteModule);
            toInstall.put(moduleUri, remoteModule);
        }

        // Local modules are compared with the full remote list, including the skipped platform
        // modules, so a local copy of one of those is kept.
        for (UpdaterComponent localModule : localModules) {
            if (!isModuleInList(localModule, remoteModules)) {
                toDelete.add(localModule);
            }
        }
    }

    private boolean isModuleInList(UpdaterComponent module, List<UpdaterComponent> listModule) {
        for (UpdaterComponent testedModule : listModule) {
            if (testedModule.equals(module)) {
                return true;
            }
        }
        return false;
    }

    private ProgressMonitorDialog getProgressMonitorDialog() {
        ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(UpdaterUtils.getDefaultShell());
        Window.setExceptionHandler(new WindowExceptionHandler());
        return progressDialog;
    }

    private boolean assertDirectoryExists() {
        // mkdir creates one level only, so a missing parent directory makes this return false.
        return clientLocation.exists() || clientLocation.mkdir();
    }

    /**
     * Prints any exception Window reports and shows its message in an error dialog on the display
     * thread. It is installed globally through Window.setExceptionHandler.
     */
    private class WindowExceptionHandler implements Window.IExceptionHandler {
        public void handleException(final Throwable t) {
            t.printStackTrace();
            Display.getDefault().syncExec(() -> {
                MessageDialog.openError(Display.getDefault().getActiveShell(), "Erreur", t.getMessage());
            });
        }
    }
}
