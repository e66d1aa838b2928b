package com.lge.lms.things.service.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CCacheFile;
import com.lge.common.CFile;
import com.lge.common.CLog;
import com.lge.lms.util.DownloadHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;

/**
 * Files live under a cache directory in two subfolders: "download" holds fetched content and
 * "temp" holds the source URI saved for a file name, so a missing download can be fetched again
 * later.
 */
public class FileCacheManager {

	private static final String DIR_DOWNLOAD 	= "download";
	private static final String DIR_TEMP 		= "temp";
	
	public static final boolean DEBUG			= false;
	public static final String TAG				= FileCacheManager.class.getSimpleName();
	
	private static FileCacheManager sInstance = new FileCacheManager();;
	
	public static FileCacheManager getInstance()
	{
		return sInstance;
	}
	
	private Handler mWorkerHandler 		= null;
	private Looper 	mWorkerLooper 		= null;
	private Context mContext			= null;

	public interface IOnResult {
		void onResult(boolean success, String filePath);
	}
	
	public interface IOnFileResult {
		void onResult(boolean success, File file);
	}
	
	public interface IOnStreamResult {
		void onResult(boolean success, InputStream stream);
	}
	
	/**
	 * Runs on the worker thread; the listener is told exactly once, with the path on success or
	 * false and null on a null path or any exception.
	 */
	private class DownloadRunnable implements Runnable {

		private String mUri = null;
		private String mDest = null;
		private IOnResult mListener = null;
		
		DownloadRunnable(String uri, String dest, IOnResult listener) {
			mUri = uri;
			mDest = dest;
			mListener = listener;
		}
		
		@Override
		public void run() {
			try {
				String filePath = DownloadHelper.getInstance().getFile(mUri.toString(), mDest);
				if (filePath != null) {
					mListener.onResult(true, filePath);
					return;
				}
			} catch (Exception e) {
				CLog.exception(TAG, e);
			}
			
			mListener.onResult(false, null);
		}
	}
	
	private FileCacheManager() {
	}
	
	/**
	 * A second call is ignored while a context is held. The worker handler is assigned on the new
	 * thread, so posting right after this call may find it still null.
	 */
	public void initialize(Context context) {
		
		if (mContext != null) {
			CLog.w(TAG, "initialize already initialized");
			return;
		}
		
		if (CLog.sIsEnabled)
			CLog.d(TAG, "initialize");
		
		mContext = context;
		
        Thread worker = new Thread() {
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        
        worker.setName(TAG + "Thread");
        worker.start();
	}
	
	/**
	 * Quitting the looper drops any queued downloads without calling their listeners.
	 */
	public void terminate() {
		
		if (CLog.sIsEnabled)
			CLog.d(TAG, "terminate");

		if (mWorkerHandler != null) {
			if (mWorkerLooper != null) {
				mWorkerLooper.quit();
				mWorkerLooper = null;
			}
			mWorkerHandler = null;
		}
		
		mContext = null;
	}
	
	/**
	 * The listener is called on the worker thread, or at once with false when the worker is not
	 * running.
	 */
	public void loadFile(final String dest, final IOnFileResult listener) {
		
		if (dest == null || listener == null) {
			CLog.e(TAG, "loadFile invalid parameter");
			return;
		}
		
		if (mWorkerHandler != null) {
			mWorkerHandler.post(new Runnable() {
			
				@Override
				public void run() {
					try {
						File file = loadFile(dest);
						listener.onResult(file != null, file);
					}
					catch (Exception e) {
						CLog.exception(TAG, e);
						listener.onResult(false, null);
					}
				}
			});
		}
		else {
			listener.onResult(false, null);
		}
	}
	
	/**
	 * Blocks the calling thread while a download runs, so call it off the main thread. Returns
	 * null when neither the cached file nor a temp URI exists, or when the download fails.
	 */
	public File loadFile(String fileName) {
		
		if (fileName == null) {
			CLog.e(TAG, "loadFile invalid parameter");
			return null;
		}
		
		try {
			
			String filePath = CCacheFile.getCachePath(mContext, DIR_DOWNLOAD, fileName);
			if (CFile.exist(filePath)) {
				return new File(filePath);
			}
			
			// The temp file holds the source URI; download it into the cache path
			String tempPath = CCacheFile.getCachePath(mContext, DIR_TEMP, fileName);
			if (CFile.exist(tempPath)) {
				String strUri = readFileAsString(tempPath);
				if (strUri != null) {
					filePath = DownloadHelper.getInstance().getFile(strUri, filePath);
					if (filePath != null) {
						return new File(filePath);
					}
				}
			}
		}
		catch (Exception e) {
			CLog.exception(TAG, e);
		}
		
		return null;
	}
	
	/**
	 * Unlike loadFile, a temp URI is streamed directly and nothing is written to the download
	 * cache. The caller owns and must close the returned stream.
	 */
	public InputStream loadStream(String fileName) {
		
		if (fileName == null) {
			CLog.e(TAG, "loadFile invalid parameter");
			return null;
		}
		
		try {
			String filePath = CCacheFile.getCachePath(mContext, DIR_DOWNLOAD, fileName);
			if (CFile.exist(filePath)) {
				return readFileAsStream(filePath);
			}
			
			String tempPath = CCacheFile.getCachePath(mContext, DIR_TEMP, fileName);
			if (CFile.exist(tempPath)) {
				String strUri = readFileAsString(tempPath);
				if (strUri != null) {
					return DownloadHelper.getInstance().getStream(strUri);
				}
			}
		}
		catch (Exception e) {
			CLog.exception(TAG, e);
		}
		
		return null;
	}
	
	/**
	 * Any existing temp file is deleted first, so the new data replaces it instead of adding to
	 * it. Write errors are only logged by writeStringAsFile, so the listener may report success
	 * for a file that was not written.
	 */
	public void saveTemp(String data, String fileName, IOnResult listener) {
		
		if (data == null || fileName == null || listener == null) {
			CLog.e(TAG, "saveTemp invalid parameter");
			return;
		}
		
		try {
			String tempPath = CCacheFile.getCachePath(mContext, DIR_TEMP, fileName);
			if (CFile.exist(tempPath)) {
				CFile.delete(tempPath);
			}
			
			writeStringAsFile(tempPath, data.toString());
			listener.onResult(true, tempPath);
		}
		catch (Exception e) {
			CLog.exception(TAG, e);
			listener.onResult(false, null);
		}
	}
	
	public void saveTemp(byte[] data, String fileName, IOnResult listener) {
		
		if (data == null || fileName == null || listener == null) {
			CLog.e(TAG, "saveTemp invalid parameter");
			return;
		}
		
		try {
			String tempPath = CCacheFile.getCachePath(mContext, DIR_TEMP, fileName);
			if (CFile.exist(tempPath)) {
				CFile.delete(tempPath);
			}
			
			writeBytesAsFile(tempPath, data);
			listener.onResult(true, tempPath);
		}
		catch (Exception e) {
			CLog.exception(TAG, e);
			listener.onResult(false, null);
		}
	}
	
	/**
	 * This throws a NullPointerException when the worker handler is not ready yet; the catch block
	 * turns that into a failed result on the calling thread.
	 */
	public void saveCache(String uri, String fileName, IOnResult listener) {
		
		if (uri == null || fileName == null || listener == null) {
			CLog.e(TAG, "saveCache invalid parameter");
			return;
		}
		
		try {
			String filePath = CCacheFile.getCachePath(mContext, DIR_DOWNLOAD, fileName);
			mWorkerHandler.post(new DownloadRunnable(uri, filePath, listener));
		}
		catch (Exception e) {
			CLog.exception(TAG, e);
			listener.onResult(false, null);
		}
	}
	
	/**
	 * Only resolves the cache path and does not download, so the caller fills the file itself, and
	 * loadFile then finds it there.
	 */
	public String saveCacheManual(String fileName) {
		
		if (fileName == null) {
			CLog.e(TAG, "saveCacheManual invalid parameter");
			return null;
		}
		
		try {
			return CCacheFile.getCachePath(mContext, DIR_DOWNLOAD, fileName);
		}
		catch (Exception e) {
			CLog.exception(TAG, e);
			
			return null;
		}
	}
	
	public static InputStream readFileAsStream(String fileName) {
		
		try {
			return new FileInputStream(new File(fileName));
		}
		catch (Exception e) {
			CLog.exception(TAG, e);
		}
		
		return null;
	}
	
	// Lines are joined without separators
	public static String readFileAsString(String fileName) {
		
		BufferedReader br = null;
		
		try {
			StringBuffer strBuf = new StringBuffer();
			br = new BufferedReader(new FileReader(new File(fileName)));
			
			String line = null;
			while ((line = br.readLine()) != null) {
				strBuf.append(line);
			}
			
			return strBuf.toString();
		}
		catch (Exception e) {
			CLog.exception(TAG, e);
		}
		finally {
			if (br != null) {
				try {
					br.close();
				}
				catch (Exception e) {
					CLog.h(TAG, e);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Errors are only logged, and the caller cannot tell that a write failed.
	 */
	public static void writeBytesAsFile(String fileName, byte[] data) {
		
		FileOutputStream fos = null;
		
		try {
			fos = new FileOutputStream(new File(fileName));
			fos.write(data);
		}
		catch (Exception e) {
			CLog.exception(TAG, e);
		}
		finally {
			if (fos != null) {
				try {
					fos.flush();
				}
				catch (Exception e) {
					CLog.h(TAG, e);
				}
				
				try {	
					fos.close();
				}
				catch (Exception e) {
					CLog.h(TAG, e);
				}
			}
		}
	}
	
	public static void writeStringAsFile(String fileName, String data) {
		
		FileWriter fw = null;
		
		try {
			fw = new FileWriter(new File(fileName));
			fw.write(data);
		}
		catch (Exception e) {
			CLog.exception(TAG, e);
		}
		finally {
			if (fw != null) {
				try {
					fw.flush();
				}
				catch (Exception e) {
					CLog.h(TAG, e);
				}
				
				try {
					fw.close();
				}
				catch (Exception e) {
					CLog.h(TAG, e);
				}
			}
		}
	}
}
