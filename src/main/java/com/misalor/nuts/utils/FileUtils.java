package com.misalor.nuts.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the app's storage.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /** Names of the entries of a folder; empty when it is missing. */
    public static String[] getFiles(String path) {
        // File.list gives null for a missing path, a plain file or an unreadable folder, and all
        // of them become an empty array.
        String[] names = new File(path).list();
        return names == null ? new String[0] : names;
    }

    public static boolean isExists(String path) {
        return path != null && new File(path).exists();
    }

    /** Deletes a file; true when it is gone afterwards. */
    public static boolean fileDelete(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // A file that is already gone counts as deleted, so a second call still returns true.
        return !file.exists() || file.delete();
    }

    /** Deletes a folder with all it holds. */
    public static boolean deleteDirectory(File directory) {
        // Nothing to delete counts as success.
        if (directory == null || !directory.exists()) {
            return true;
        }
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        // Failed deletes of children are not reported here. They surface only because this delete
        // fails on a folder that still holds something.
        return directory.delete();
    }

    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Neither stream is closed: the caller owns both.
        out.flush();
    }
}
