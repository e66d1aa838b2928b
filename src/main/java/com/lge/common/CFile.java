package com.lge.common;

import java.io.File;

/** File helpers over paths. */
public class CFile {
    private static final String TAG = "CFile";

    public static boolean exist(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean delete(String path) {
        if (path == null) return false;
        File file = new File(path);
        return file.exists() && file.delete();
    }

    /** Deletes a directory with all it holds. */
    public static boolean deleteDirAndFiles(File dir) {
        // A missing directory gives false.
        if (dir == null || !dir.exists()) return false;
        // listFiles() is null for a plain file, so a file passed here is simply deleted.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Failures inside are ignored. They show only as dir.delete() returning false on a
                // non-empty directory.
                if (f.isDirectory()) deleteDirAndFiles(f);
                else f.delete();
            }
        }
        return dir.delete();
    }

    public static boolean deleteDirAndFiles(String dir) {
        return dir != null && deleteDirAndFiles(new File(dir));
    }

    /** The file's length, or -1 when it isn't there. */
    public static long size(String path) {
        if (path == null) return -1;
        File file = new File(path);
        return file.isFile() ? file.length() : -1;
    }

    /** The name with characters that a file name can't hold replaced by '_'. */
    public static String checkFileName(String name) {
        if (name == null) return null;
        // Backslash, slash, colon, * ? " < > | and any whitespace are replaced: "a b:c" gives
        // "a_b_c".
        return name.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    public static String getFileNameFromFullPath(String path) {
        if (path == null) return null;
        // A query part is cut first: "x/song.mp3?id=1" gives "song.mp3".
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        int i = path.lastIndexOf('/');
        return i >= 0 ? path.substring(i + 1) : path;
    }

    /** The extension after the last '.' of the file name, or null when there is none. */
    public static String getFileExtension(String path) {
        String name = getFileNameFromFullPath(path);
        if (name == null) return null;
        int i = name.lastIndexOf('.');
        // A leading or trailing dot gives null: ".profile" and "a." have no extension.
        return i > 0 && i < name.length() - 1 ? name.substring(i + 1) : null;
    }

    /** {name, extension} of a file name; null when it has no extension. */
    public static String[] splitFileExtension(String name) {
        if (name == null) return null;
        int i = name.lastIndexOf('.');
        // The same dot rules as getFileExtension: ".profile" gives null.
        if (i <= 0 || i == name.length() - 1) return null;
        return new String[] {name.substring(0, i), name.substring(i + 1)};
    }
}
