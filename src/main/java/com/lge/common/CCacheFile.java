package com.lge.common;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Helpers for files under the app's internal cache directory. Failures are rewrapped as
 * CException, and null contexts or paths throw NullPointerException.
 */
public class CCacheFile {
    public static final String TAG = "CCacheFile";
    
    public static boolean clearCache(Context context, File f) throws CException {
        boolean ret = false;
        if(context == null) {
            throw new NullPointerException("clearCache invalid parameter");
        }
        try {
            // A null f means the whole cache directory. The method recurses into subdirectories
            // and deletes their files, but leaves the directories themselves.
            if (f == null) {
                f = getCacheDir(context);
            }
            if(f == null) {
                return false;
            }
            File[] files = f.listFiles();
            if (files != null) {
                try {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isDirectory()) {
                            clearCache(context, files[i]);
                        } else {
                            files[i].delete();
                        }
                    }
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
            }
            ret = true;
        }
        catch(Exception e) {
            throw new CException(e);
        }
        return ret;
    }
    
    public static void createPrivateDir(Context context, String dir) throws CException {
        if(context == null) {
            throw new NullPointerException("createPrivateDir invalid parameter");
        }
        try {
            File file = getCacheDir(context, dir);
            if (file != null && file.exists() == false)
                file.mkdir();
        }
        catch(Exception e) {
            throw new CException(e);
        }
    }
    
    /**
     * The bitmap is recycled in every case, so callers must not use it afterward. Write errors are
     * logged, not thrown.
     */
    public synchronized static void createPrivateFile(Context context, String dir, String filename, Bitmap bitmap, Bitmap.CompressFormat format) throws CException
    {
        if(context == null || filename == null || bitmap == null) {
            throw new NullPointerException("createPrivateFile invalid parameter");
        }
        try {
            File file = getCacheDir(context, dir, filename);
            if(file != null) {
                FileOutputStream fos = null;
                try
                {
                    fos = new FileOutputStream(file);
                    bitmap.compress(format, 100, fos);
                    fos.flush();
                }
                catch (Exception e)
                {
                    CLog.exception(TAG, e);
                }
                finally
                {
                    bitmap.recycle();
                    if (fos != null)
                    {
                        try
                        {
                            fos.close();
                        }
                        catch (Exception e)
                        {
                            CLog.exception(TAG, e);
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            throw new CException(e);
        }
    }
    
    public static void deletePrivateFile(Context context, String dir, String path) throws CException {
        if(context == null || path == null) {
            throw new NullPointerException("deletePrivateFile invalid parameter");
        }
        try {
            File file = getCacheDir(context, dir, path);
            if(file != null) {
                file.delete();
            }
        }
        catch (Exception e) {
            throw new CException(e);
        }
    }
    
    private static File getCacheDir(Context context) throws CException
    {
    	File file = null;
    	if(context == null) {
            throw new NullPointerException("getCacheDir invalid parameter");
        }
        try
        {
            file = context.getCacheDir();
        }
        catch (Exception e) {
            throw new CException(e);
        }
        return file;
    }
    
    public static String getCachePath(Context context, String name, String path) throws CException
    {
    	String result = null;
        if(context == null || path == null) {
            throw new NullPointerException("getCacheDir invalid parameter");
        }
        try {
            createPrivateDir(context, name);
            // With a null name the string "null" is concatenated into the path.
            if(name != null) {
                // Example: name "temp", path "123" gives "<cacheDir>/temp/123".
                name = '/' + name + '/';
            }
            result = getCacheDir(context).getPath() + name + path;
        }
        catch (Exception e) {
            throw new CException(e);
        }
        return result;
    }

    public static String getTempFile(Context context) throws CException {
        String path = null;

        try {
            File file = CCacheFile.getCacheDir(context,
                    CConfig.Path.DIR_TEMP);
            if (!file.exists()) {
                file.mkdirs();
            }

            // Waits until a nanoTime-named file does not exist. The returned path uses a fresh
            // nanoTime, not the one that was checked.
            while (CCacheFile.hasPrivateFile(context,
                    CConfig.Path.DIR_TEMP, System.nanoTime() + "")) {
            }
            path = CCacheFile.getCachePath(context,
                    CConfig.Path.DIR_TEMP, System.nanoTime() + "");

        } catch (Exception e) {
            throw new CException(e);
        }

        return path;
    }
    
    public synchronized static boolean hasPrivateFile(Context context, String dir, String path) throws CException
    {
        boolean result = false;
        if(context == null || path == null) {
            throw new NullPointerException("hasPrivateFile invalid parameter");
        }
        try {
            File file = getCacheDir(context, dir, path);
            if(file != null) {
                result = file.exists();
            }
        }
        catch (Exception e) {
            throw new CException(e);
        }
        return result;
    }

    public static File getCacheDir(Context context, String dir) throws CException {
        File result = null;
        if (context == null) {
            throw new NullPointerException("getCacheDir invalid parameter");
        }
        try {
            if(dir != null) {
                // A null dir is concatenated as the text "null".
                dir = '/' + dir + '/';
            }
            result = new File(getCacheDir(context) + dir);
        }
        catch (Exception e) {
            throw new CException(e);
        }
        return result;
    }
    
    public static File getCacheDir(Context context, String dir, String path) throws CException {
        File result = null;
        if(context == null || path == null) {
            throw new NullPointerException("getCacheDir invalid parameter");
        }
        try {
            // Creates the subdirectory first, so the returned file's parent exists.
            createPrivateDir(context, dir);
            if(dir != null) {
                dir = '/' + dir + '/';
            }
            result = new File(getCacheDir(context) + dir, path);
        }
        catch (Exception e) {
            throw new CException(e);
        }
        return result;
    }
}
