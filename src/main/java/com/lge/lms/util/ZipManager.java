package com.lge.lms.util;

import com.lge.common.CLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipManager {
    public static final String TAG = ZipManager.class.getSimpleName();

    private static final int BUFFER = 8192;
    static final long TOOBIG = 0x6400000; // Max size of unzipped data, 100MB
    static final int TOOMANY = 1024; // Max number of files

    private static void dirChecker(String dir) {
        try {
            File f = new File(dir);

            if (!f.exists()) {
                f.mkdirs();
            }
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    /**
     * Errors are logged, not thrown; files already written before a failure stay on disk.
     */
    public static void unzip(String file, String targetDir) {
        dirChecker(targetDir);

        FileInputStream fis = null;
        ZipInputStream zis = null;
        ZipEntry ze = null;

        try {
            long total = 0;
            int entries = 0;
            fis = new FileInputStream(file);

            zis = new ZipInputStream(fis);

            while ((ze = zis.getNextEntry()) != null) {
                // Don't include any extra relative paths in the filename
                String filename = validateFilename(targetDir + File.separator + ze.getName(), targetDir);
                if (filename == null) {
                    continue;
                }

                if (ze.isDirectory()) {
                    dirChecker(filename);
                } else {
                    dirChecker(new File(filename).getParent());
                    FileOutputStream fout = new FileOutputStream(filename);

                    byte[] buffer = new byte[BUFFER];

                    try {
                        int nBytes = 0;

                        // The read stops once another full buffer could pass TOOBIG, so output is
                        // capped near 100MB (0x6400000 bytes) even if the entry is larger.
                        while (total + BUFFER <= TOOBIG && (nBytes = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, nBytes);

                            total += nBytes;
                        }
                    } finally {
                        // we must always close the output file
                        fout.close();
                    }

                    zis.closeEntry();
                }

                // Counts every accepted entry, directories included; the 1025th one aborts
                // extraction.
                if (++entries > TOOMANY) {
                    throw new IllegalStateException("Too many files to unzip.");
                }

                // Checked after each entry so a capped entry ends the whole unzip instead of
                // silently truncating further files.
                if (total + BUFFER > TOOBIG) {
                    throw new IllegalStateException("File being unzipped is too big.");
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
            }
        }
    }

    /**
     * Returns the canonical absolute path of filename, or null if it falls outside intendedDir or
     * resolution fails.
     */
    private static String validateFilename(String filename, String intendedDir) {
        try {
            String newFilename = null;
            File f = new File(filename);
            newFilename = f.getCanonicalPath();

            File iD = new File(intendedDir);

            // Prefix match on canonical paths rejects entries that resolve outside the base
            // directory, for example via "..".
            String base = iD.getCanonicalPath();
            if (!newFilename.equals(base) && !newFilename.startsWith(base + File.separator)) {
                throw new IllegalStateException("File is outside extraction target directory.");
            }
            return newFilename;
        } catch (Exception ex) {
            CLog.exception(TAG, ex);
            return null;
        }
    }

    /**
     * Each entry is named by the part after the last '/', so two inputs with the same base name
     * give duplicate entries and the second fails and is skipped.
     */
    public static void zip(String[] _files, String zipFile) {
        BufferedInputStream origin = null;
        FileOutputStream dest = null;
        ZipOutputStream out = null;

        try {
            dest = new FileOutputStream(zipFile);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte[] data = new byte[BUFFER];

            for (int i = 0; i < _files.length; i++) {
                try {
                    FileInputStream fi = new FileInputStream(_files[i]);
                    origin = new BufferedInputStream(fi, BUFFER);

                    ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));

                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                } finally {
                    if (origin != null) {
                        try {
                            origin.close();
                        } catch (Exception e) {
                            CLog.h(TAG, e);
                        }
                        origin = null;
                    }
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            // Closing out also closes dest through the wrapped stream and writes the zip central
            // directory.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
            }
        }
    }
}
