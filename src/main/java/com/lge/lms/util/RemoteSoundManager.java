package com.lge.lms.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.server.HttpServerManager;
import com.lge.lms.connectivity.server.HttpServerManagerData;
import com.lge.lms.external.util.AudioRecordManagerEx;
import com.lge.lms.external.util.ExternalUtils;
import com.lge.lms.model.LmsModel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that serves microphone audio to remote listeners over the local HTTP server. Only a
 * system-uid caller can use it; otherwise initialize and terminate return early.
 */
public class RemoteSoundManager {
	public static final String TAG = RemoteSoundManager.class.getSimpleName();

	public static final int REASON_UNKNOWN = 0;

	private Context mContext = null;
	private Handler mWorkerHandler = null;
	private Looper mWorkerLooper = null;

	private Hashtable<String, StreamData> mStreamListenerTable = new Hashtable<String, StreamData>();
	private Hashtable<String, BlockingQueue<byte[]>> mAudioDataTable = new Hashtable<String, BlockingQueue<byte[]>>();

	private static RemoteSoundManager sInstance = new RemoteSoundManager();

	private RemoteSoundManager() {
	}

	public static RemoteSoundManager getInstance() {
		return sInstance;
	}

	public void initialize(Context context) {
		if (context == null) {
			CLog.w(TAG, "initialize invalid paramter");
			return;
		}

		if (!ExternalUtils.isSystemUid(context)) {
			CLog.w(TAG, "initialize not supported");
			return;
		}

		if (CLog.sIsEnabled) {
			CLog.d(TAG, "initialize context: " + context);
		}

		mContext = context;

		// Dedicated looper thread; every start and stop request runs on it, so changes to the
		// stream table and recorder are serialized. mWorkerHandler stays null until this thread
		// runs, so requests made right after initialize may be dropped.
		Thread thread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				mWorkerHandler = new Handler();
				mWorkerLooper = Looper.myLooper();
				Looper.loop();
			}
		};
		thread.setName(TAG + "Thread");
		thread.start();

		AudioRecordManagerEx.getInstance().initialize(mContext);
	}

	public void terminate() {
		if (!ExternalUtils.isSystemUid(mContext)) {
			CLog.w(TAG, "initialize not supported");
			return;
		}

		if (CLog.sIsEnabled) {
			CLog.d(TAG, "terminate");
		}

		// Listeners are told onStop before the recorder stops, so none is left waiting on a dead
		// stream.
		clearStream();

		AudioRecordManagerEx.getInstance().terminate();

		// Quitting the looper ends the worker thread; a later initialize starts a new one.
		if (mWorkerHandler != null) {
			if (mWorkerLooper != null) {
				mWorkerLooper.quit();
				mWorkerLooper = null;
			}
			mWorkerHandler = null;
		}

		mContext = null;
	}

	public boolean isSupported() {
		return ExternalUtils.isSystemUid(mContext);
	}

	public void startStream(final String id, final IRemoteSoundManager listener) {
		if (mContext == null) {
			CLog.w(TAG, "startStream not ready");
			return;
		}

		if ((id == null) || (listener == null)) {
			CLog.w(TAG, "startStream invalid paramter");
			return;
		}

		if (CLog.sIsEnabled) {
			CLog.d(TAG, "startStream id: " + id + ", listener: " + listener);
		}

		// This check runs on the caller's thread. Two quick calls with one id can both pass it,
		// and the second post then replaces the first listener.
		StreamData data = mStreamListenerTable.get(id);
		if (data != null) {
			CLog.w(TAG, "startStream already exist id: " + id);
			return;
		}

		if (mWorkerHandler != null) {
			mWorkerHandler.post(new Runnable() {
				@Override
				public void run() {
					boolean doStart = false;
					synchronized (mStreamListenerTable) {
						// Only the first listener starts recording; later ones join the running
						// stream.
						doStart = mStreamListenerTable.isEmpty();
						StreamData i = new StreamData(id, listener);
						mStreamListenerTable.put(id, i);
					}

					if (doStart) {
						startAudioRecord();
					}

					// The listener gets the URL even if startAudioRecord fails, and getUrl may
					// then return null.
					listener.onStart(id, getAudioRecordUrl());
				}
			});
		}
	}

	public void stopStream(final String id) {
		if (mContext == null) {
			CLog.w(TAG, "stopStream not ready");
			return;
		}

		if (id == null) {
			CLog.w(TAG, "stopStream invalid paramter");
			return;
		}

		if (CLog.sIsEnabled) {
			CLog.d(TAG, "stopStream id: " + id);
		}

		if (mWorkerHandler != null) {
			mWorkerHandler.post(new Runnable() {
				@Override
				public void run() {
					StreamData data = null;
					synchronized (mStreamListenerTable) {
						// Removing an id that is not present is harmless: no onStop is sent, but
						// the empty check below still runs.
						data = mStreamListenerTable.remove(id);
					}

					if (data != null) {
						data.listener.onStop(id, REASON_UNKNOWN);
					}

					boolean doStop = false;
					synchronized (mStreamListenerTable) {
						doStop = mStreamListenerTable.isEmpty();
					}

					if (doStop) {
						stopAudioRecord();
					}
				}
			});
		}
	}

	/**
	 * Runs from terminate and from the recorder's onStopped. The table is copied before callbacks
	 * run, so listeners are called outside the lock.
	 */
	private void clearStream() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "clearStream");
		}

		ArrayList<StreamData> list = new ArrayList<StreamData>();
		synchronized (mStreamListenerTable) {
			list.addAll(mStreamListenerTable.values());
			mStreamListenerTable.clear();
		}
		for (StreamData i : list) {
			i.listener.onStop(i.id, REASON_UNKNOWN);
		}

		stopAudioRecord();
	}

	public boolean isStreaming() {
		synchronized (mStreamListenerTable) {
			return !mStreamListenerTable.isEmpty();
		}
	}

	private String getAudioRecordUrl() {
		return HttpServerManager.getInstance().getUrl(TAG);
	}

	private boolean startAudioRecord() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "startAudioRecord");
		}

		HttpServerManagerData.IHttpServerManagerData httpdata = new HttpServerManagerData.IHttpServerManagerData() {
			@Override
			public void onStart(String name) {
				if (CLog.sIsEnabled) {
					CLog.d(TAG, "IHttpServerManagerData onStart id: " + name);
				}

				// Holds at most 4096 chunks per HTTP client, not 4096 bytes.
				BlockingQueue<byte[]> data = new LinkedBlockingQueue<byte[]>(4096);
				synchronized (mAudioDataTable) {
					mAudioDataTable.put(name, data);
				}
			}

			@Override
			public void onStop(String name) {
				if (CLog.sIsEnabled) {
					CLog.d(TAG, "IHttpServerManagerData onStop id: " + name);
				}

				synchronized (mAudioDataTable) {
					mAudioDataTable.remove(name);
				}
			}

			@Override
			public int onRead(String name, byte[] buffer) {
				int result = -1;
				try {
					BlockingQueue<byte[]> data = mAudioDataTable.get(name);
					if (data != null) {
						// Blocks the HTTP reader until the recorder delivers a chunk. Returns -1
						// when the client's queue is gone or the take fails.
						byte[] temp = data.take();
						// Assumes the caller's buffer is at least as large as each recorded chunk,
						// or arraycopy throws and -1 is returned.
						System.arraycopy(temp, 0, buffer, 0, temp.length);
						result = temp.length;
					}
				} catch (Exception e) {
					CLog.exception(TAG, e);
				}
				return result;
			}
		};

		AudioRecordManagerEx.IAudioRecordManagerEx httprecord = new AudioRecordManagerEx.IAudioRecordManagerEx() {
			@Override
			public void onStarted() {
			}

			@Override
			public void onStopped() {
				if (CLog.sIsEnabled) {
					CLog.d(TAG, "AudioRecordManagerEx onStopped");
				}
				// If recording ends on its own, all listeners are stopped and the table is
				// emptied.
				clearStream();
			}

			@Override
			public void onRead(byte[] buffer) {
				try {
					BlockingQueue<byte[]> data = null;
					synchronized (mAudioDataTable) {
						Iterator<BlockingQueue<byte[]>> iterator = mAudioDataTable
								.values().iterator();
						while (iterator.hasNext()) {
							data = iterator.next();
							if (data != null) {
								// The oldest chunk is dropped only when the queue is full.
								if (data.remainingCapacity() < 1) {
									CLog.e(TAG,
											"AudioRecordManagerEx onRead pollpollpollpoll");
									data.poll(0, TimeUnit.MICROSECONDS);
								}
								// The same array is queued to every client, so it must not be
								// reused after this call.
								data.offer(buffer);
							}
						}
					}
				} catch (Exception e) {
					CLog.exception(TAG, e);
				}
			}

			@Override
			public void onExpired() {
			}
		};

		AudioRecordManagerEx.getInstance().start(httprecord);

		// The stream is published under TAG on the Wi-Fi address. A null URL means publishing
		// failed, and the method returns false.
		String url = HttpServerManager.getInstance().setData(
				NetworkManager.getInstance().getIpAddress(
						LmsModel.NetworkType.WIFI), TAG,
				"wav", httpdata);

		if (CLog.sIsEnabled) {
			CLog.d(TAG, "startAudioRecord url: " + url);
		}

		return (url != null);
	}

	private void stopAudioRecord() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "stopAudioRecord");
		}

		AudioRecordManagerEx.getInstance().stop();
	}

	private class StreamData {
		public String id = null;
		public IRemoteSoundManager listener = null;

		StreamData(String itemid, IRemoteSoundManager callback) {
			this.id = itemid;
			this.listener = callback;
		}
	}

	public interface IRemoteSoundManager {
		void onStart(final String id, final String url);

		void onStop(final String id, final int reason);
	}
}
