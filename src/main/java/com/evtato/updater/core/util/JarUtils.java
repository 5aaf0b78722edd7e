package com.evtato.updater.core.util;

import com.evtato.updater.core.util.constants.UpdaterConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Static helpers for copying single entries out of jar files.
 */
public class JarUtils {

    /**
     * Will extract an entry in an original JAr and write it in a temporary File.
     *
     * @param originalJar The original Jar
     * @param path The entry path
     * @return The File where the jar entry was extracted
     */
    public static File extractEntry(final File originalJar, final String path) {
        // The jar is closed once extraction finishes; null is returned if it cannot be opened.
        try (JarFile jarFile = new JarFile(originalJar)) {
            return extractEntry(jarFile, path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Will extract an entry in an original JAr and write it in a temporary File.
     *
     * @param jarFile The original Jar
     * @param path The entry path
     * @return The File where the jar entry was extracted
     */
    public static File extractEntry(final JarFile jarFile, final String path) {
        File newFile = null;
        try {
            // The file name ends in "xml" with no dot, since the suffix is taken literally.
            newFile = File.createTempFile("artifacts", "xml");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        ZipEntry artifactsXmlEntry = jarFile.getEntry(path);
        // A missing entry still yields the created temp file, left empty, so callers cannot tell
        // it apart from an empty entry.
        if (artifactsXmlEntry == null) {
            return newFile;
        }

        try (   InputStream inputStream = new BufferedInputStream(jarFile.getInputStream(artifactsXmlEntry));
                OutputStream out = new BufferedOutputStream(new FileOutputStream(newFile))) {
            byte[] buffer = new byte[UpdaterConstants.DEFAULT_BUFFER_SIZE];
            int readBytes = 0;

            // Copy stops when read returns -1 at end of stream; a zero-byte read would also end
            // the loop.
            while ((readBytes = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, readBytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On a copy failure the partly written temp file stays on disk but is not returned.
            return null;
        }
        return newFile;
    }
}
