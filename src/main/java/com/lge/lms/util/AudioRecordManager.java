package com.lge.lms.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;
import com.lge.lms.external.util.AudioRecordManagerEx;
import com.lge.lms.external.util.ExternalUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Singleton that streams captured audio over UDP to one address while at least one stream id is
 * registered; the recorder is shared by all ids.
 */
public class AudioRecordManager {
	public static final String TAG = AudioRecordManager.class.getSimpleName();
	
	public static final int REASON_UNKNOWN = 0;
	
	private static AudioRecordManager sInstance = new AudioRecordManager();
	
	private Context mContext = null;
	
	private Handler mWorkerHandler = null;
	private Looper mWorkerLooper = null;
	private DatagramSocket mDatagramSocket = null;
	
	private Hashtable<String, StreamData> mStreamListenerTable = new Hashtable<String, StreamData>();
	
	/**
	 * Shared scratch buffer for changeByteOrder; the static method is not safe to call from two
	 * threads at once.
	 */
	private static byte[] sTemp = new byte[4];
	
	private AudioRecordManager() {
		// Do nothing
	}
	
	public static AudioRecordManager getInstance() {
		return sInstance;
	}
	
	public interface IAudioRecordManager {
		void onStart(String id);
		void onStop(String id, int reason);
	}
	
	private class StreamData {
		public String id;
		public IAudioRecordManager listener;
		
		StreamData(String id, IAudioRecordManager listener) {
			this.id = id;
			this.listener = listener;
		}
	}
	
	public void initialize(Context context) {
		if(context == null) {
			CLog.w(TAG, "initialize invalid parameter");
			return;
		}
		
		if(!ExternalUtils.isSystemUid(context)) {
			CLog.w(TAG, "initialize not supported");
			return;
		}
		
		if(CLog.sIsEnabled) {
			CLog.d(TAG, "initialize context: " + context);
		}

		mContext = context;
		
		// Worker thread with its own Looper; start and stop requests are posted here so they run
		// one at a time in order. The handler is set on that thread, so calls made right after
		// initialize may still see it null and are dropped.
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
		
		AudioRecordManagerEx.getInstance().initialize(context);
	}
	
	public boolean isStreaming() {
		boolean isStreaming = false;
		
		// Any registered id counts as streaming, even before the recorder has reported onStarted.
		synchronized(mStreamListenerTable) {
			isStreaming = !mStreamListenerTable.isEmpty();
		}
		
		return isStreaming;
	}
	
	public boolean isSupported() {
		if(ExternalUtils.isSystemUid(mContext)) {
			return true;
		} else {
			return false;
		}
	}
	
	public void startStream(final String id, final String ipAddress, final int port, final IAudioRecordManager listener) {
		if(mContext == null) {
			CLog.w(TAG, "startStream not ready");
			return;
		}
		if(id == null || listener == null) {
			CLog.w(TAG, "startStream invalid paramter");
			return;
		}
		
		if(CLog.sIsEnabled) {
			CLog.d(TAG, "startStream id: " + id + ", listener: " + listener);
		}

		// Unsynchronized read; a second start for the same id that is still queued on the worker
		// is not caught here, and the later put replaces the earlier listener.
		StreamData streamData = mStreamListenerTable.get(id);
		if(streamData != null) {
			CLog.w(TAG, "startStream already exist id: " + id);
			return;
		}
		
		if(mWorkerHandler != null) {
			mWorkerHandler.post(new Runnable() {
				@Override
				public void run() {
					boolean needsStart = false;
					
					synchronized(mStreamListenerTable) {
						mStreamListenerTable.put(id, new StreamData(id, listener));
						// Always true right after the put, so every start call restarts the
						// recorder with the latest address and port.
						needsStart = !mStreamListenerTable.isEmpty();
					}
					
					if(needsStart) {
						startAudioRecord(ipAddress, port);
					}
					
					// Called on the worker thread, before the recorder has reported onStarted.
					listener.onStart(id);
				}
			});
		}
	}
	
	public void stopStream(final String id) {
		if(mContext == null) {
			CLog.w(TAG, "stopStream not ready");
			return;
		}
		if(id == null) {
			CLog.w(TAG, "stopStream invalid paramter");
			return;
		}
		
		if(CLog.sIsEnabled) {
			CLog.d(TAG, "stopStream id: " + id);
		}
		
		if(mWorkerHandler != null) {
			mWorkerHandler.post(new Runnable() {
				@Override
				public void run() {
					StreamData streamData = null;
					
					synchronized(mStreamListenerTable) {
						// An unknown id is not an error; onStop is skipped but the emptiness check
						// below still runs.
						streamData = mStreamListenerTable.remove(id);
					}
					
					if(streamData != null) {
						streamData.listener.onStop(id, REASON_UNKNOWN);
					}
					
					boolean isEmpty = false;
					
					synchronized(mStreamListenerTable) {
						isEmpty = mStreamListenerTable.isEmpty();
					}
					
					// The recorder stops only when the last id is removed, so one stream stopping
					// does not cut off the others.
					if(isEmpty) {
						stopAudioRecord();
					}
				}
			});
		}
	}
	
	public void terminate() {
		if(!ExternalUtils.isSystemUid(mContext)) {
			CLog.w(TAG, "terminate not supported");
			return;
		}
		
		if(CLog.sIsEnabled) {
			CLog.d(TAG, "terminate");
		}

		// Listeners get onStop before the worker Looper quits; runnables still queued on the
		// worker are discarded.
		clearStream();
		
		AudioRecordManagerEx.getInstance().terminate();
		
		if(mWorkerHandler != null) {
			if(mWorkerLooper != null) {
				mWorkerLooper.quit();
				mWorkerLooper = null;
			}
			
			mWorkerHandler = null;
		}
		
		mContext = null;
	}
	
	private void clearStream() {
		if(CLog.sIsEnabled) {
			CLog.d(TAG, "clearStream");
		}

		ArrayList<StreamData> streamDatas = new ArrayList<StreamData>();
		
		synchronized(mStreamListenerTable) {
			// Entries are copied and the table cleared under the lock, then listeners are called
			// outside it, so a listener may call back into this class without deadlock.
			streamDatas.addAll(mStreamListenerTable.values());
			mStreamListenerTable.clear();
		}
		
		for(StreamData streamData : streamDatas) {
			streamData.listener.onStop(streamData.id, REASON_UNKNOWN);
		}
		
		stopAudioRecord();
	}
	
	private boolean startAudioRecord(final String ipAddress, final int port) {
		if(CLog.sIsEnabled) {
			CLog.d(TAG, "startAudioRecord");
		}
		
		AudioRecordManagerEx.getInstance().start(new AudioRecordManagerEx.IAudioRecordManagerEx() {
			@Override
			public void onStarted() {
				try {
					// The socket binds locally to the same port number it later sends to.
					mDatagramSocket = new DatagramSocket(port);
				} catch (Exception e) {
					CLog.exception(TAG, e);
				}
			}
			
			@Override
			public void onRead(byte[] data) {
				if(mDatagramSocket == null) {
					CLog.e(TAG, "start mDatagramSocket is null");
					return;
				}
				
				if(CLog.sIsEnabled) {
					CLog.d(TAG, "onRead data: " + data.length);
				}
				
				try {
					// Reverses each byte group in place before sending, so the packet carries the
					// converted data.
					changeByteOrder(data);
					
					// Name lookup runs once per buffer; a failure drops only that buffer.
					InetAddress serverAddr = InetAddress.getByName(ipAddress);
					DatagramPacket dp = new DatagramPacket(data, data.length, serverAddr, port);
					
					mDatagramSocket.send(dp);
				} catch (Exception e) {
					CLog.exception(TAG, e);
				}
			}
			
			@Override
			public void onStopped() {
				if(CLog.sIsEnabled) {
					CLog.d(TAG, "AudioRecordManagerEx onStopped");
				}
				
				if(mDatagramSocket != null) {
					mDatagramSocket.close();
					mDatagramSocket = null;
				}
				
				// A stop from the recorder side ends every stream and notifies all listeners.
				clearStream();
			}
			
			@Override
			public void onExpired() {
				// Do nothing
			}
		});
		
		// Always returns false; the caller ignores the result.
		return false;
	}
	
	private void stopAudioRecord() {
		if(CLog.sIsEnabled) {
			CLog.d(TAG, "stopAudioRecord");
		}
		
		AudioRecordManagerEx.getInstance().stop();
	}
	
	public static void changeByteOrder(byte[] data) {
		try {
			// Swaps bytes within each 4-byte group; trailing bytes past a multiple of 4 stay as
			// they are. Example: 10 bytes give 2 swapped groups, and bytes 8 and 9 are unchanged.
			for(int i = 0; i < (data.length / 4); i++) {
				System.arraycopy(data, i*4, sTemp, 0, 4);
				data[i*4] = sTemp[3];
				data[i*4+1] = sTemp[2];
				data[i*4+2] = sTemp[1];
				data[i*4+3] = sTemp[0];
			}
		} catch (Exception e) {
			CLog.exception(TAG, e);
		}
	}
}
