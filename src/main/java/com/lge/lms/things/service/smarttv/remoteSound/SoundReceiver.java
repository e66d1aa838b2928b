package com.lge.lms.things.service.smarttv.remoteSound;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.lge.common.CLog;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.model.LmsModel;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.control.ControlManager.IControl;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.util.AudioPlayerManager;
import com.lge.lms.util.AudioPlayerManager.IAudioPlayerManager;

import org.json.JSONObject;

/**
 * A/V Remote Play 기능 중, Audio 전용(WEB TO MOBILE SOUND SHARING)으로 SoundShare 프로토콜 (WebOS) 을 사용하는 기반
 *
 */
public class SoundReceiver {
	public static final String TAG = SoundReceiver.class.getSimpleName();
	public static final String STATE_IDLE = "IDLE";
	public static final String STATE_RUNNING = "RUNNING";

	public static final String RESULT_SUCCESS = "SUCCESS";
	public static final String RESULT_NOT_AVAILABLE = "NOT_AVAILABLE";
	public static final String RESULT_BT_SINK = "BT_SINK";
	public static final String RESULT_MAX_CONNECTION = "MAX_CONNECTION";
	public static final String RESULT_MIRACAST_PLAYING = "MIRACAST_PLAYING";
	public static final String RESULT_MIRACAST_TX_PLAYING = "MIRACAST_TX_PLAYING";
	public static final String RESULT_MINIMAL_APP = "MINIMAL_APP";

	private static final String START_STREAM_OUT = "ssap://com.webos.service.soundshare/startStreamOut";
	private static final String STOP_STREAM_OUT = "ssap://com.webos.service.soundshare/stopStreamOut";
	private static final String GET_STREAM_OUT_STATUS = "ssap://com.webos.service.soundshare/getStreamOutStatus";

	private static final int TAG_UNKNOWN= -1;
	private static final int TAG_ERROR = 0;
	private static final int TAG_SUCCESS = 1;

	private static SoundReceiver sInstance = new SoundReceiver();

	/**
	 * 오디오 재생상태, 명령 전달 결과를 전달받을 listener
	 */
	private ITvtoMobileManagerListener mListener = null;

	/**
	 * 오디오 재생상태 요청완료 wake-up
	 */
	private ControlHandler mWaitGetStatusControlHandler = null;

	/**
	 * 오디오 재생 명령 완료 wake-up
	 */
	private ControlHandler mWaitStartStreamOutControlHandler = null;


	public static class PlayStatus {
		public String mState = null;
		public int mCount = -1;
	}

	private SoundReceiver() {
	}

	public static SoundReceiver getInstance() {
		return sInstance;
	}

    /**
     * webOSTV에서 실행되고 있는 오디오 재생 상태 요청
     * @param controlHandler
     * @param device
     * @param clientkey
     * @return
     */
	private PlayStatus getStreamOutStatus(ControlHandler controlHandler, ConnectableDevice device, String clientkey) {
		try {
			JSONObject jsonPayload = new JSONObject();
			JSONObject jsonDeviceParam = new JSONObject();
			try {
				jsonDeviceParam.put("key", clientkey);
				jsonPayload.put("deviceParam", jsonDeviceParam);
			} catch (Exception e) {
				CLog.exception(TAG, e);
			}

			// Kept so that onResultStreamOutStatus and stopStreamOut can find and wake this wait.
			// It is cleared after the first wake-up, so a later status event does not touch an old
			// handler.
			mWaitGetStatusControlHandler = controlHandler;
			controlHandler.setData("result", TAG_UNKNOWN);
			requestSSG(device, GET_STREAM_OUT_STATUS, jsonPayload, new ResponseListener<Object>() {
				@Override
				public void onError(ServiceCommandError serviceCommandError) {
					if (CLog.sIsEnabled) {
						CLog.d(TAG, "getStreamOutStatus onError: " + serviceCommandError);
					}

					controlHandler.setData("result", TAG_ERROR);
					controlHandler.notifyPrepare("getStatus");
				}

				@Override
				public void onSuccess(Object object) {
					if (CLog.sIsEnabled) {
						CLog.full(TAG, "getStreamOutStatus onSuccess: " + object);
					}
				}

			});

			// A callback may already have set the result before requestSSG returns, so the wait
			// happens only while the result is still TAG_UNKNOWN. Without this check, a result
			// that arrived early would cost the full 10000 ms timeout.
			if ((int) controlHandler.getData("result") == TAG_UNKNOWN) {
				controlHandler.waitPrepare(10000, "getStatus");

				if (controlHandler.isCanceled()) {
					return null;
				}
			}

			// Only onResultStreamOutStatus stores 1 (TAG_SUCCESS), together with "state" and
			// "count". onSuccess changes nothing, so a timeout or an onError both end in null.
			if ((int) controlHandler.getData("result") == TAG_SUCCESS) {
				if (CLog.sIsEnabled) {
					CLog.d(TAG, "getStreamOutStatus " + RESULT_SUCCESS);
				}

				PlayStatus status = new PlayStatus();
				status.mState = (String) controlHandler.getData("state");
				status.mCount = (int) controlHandler.getData("count");
				return status;
			} else {
				return null;
			}

		} catch (Exception e) {
			CLog.exception(TAG, e);
		}

		return null;
	}

    private void requestSSG(ConnectableDevice device, String uri, JSONObject payload, ResponseListener<Object> responseListener) {
		if (device == null || uri == null || responseListener == null) {
			CLog.w(TAG, "requestSSG null parameter");
			return;
		}

        WebOSTVService webOSTVService = null;
        // The lookup is by service name. If there is no webOS TV service, the request is silently
        // dropped, no listener is called, and callers waiting on the handler end only on timeout.
        DeviceService ds = device.getServiceByName("webOS TV");
        if (ds instanceof WebOSTVService) {
            webOSTVService = (WebOSTVService)ds;
        }

        if (webOSTVService == null) {
            CLog.w(TAG, "requestSSG webOSTVService is null");
            return;
        }

		webOSTVService.requestSSG(uri, payload, responseListener);
    }

    /**
     * webOSTV에서 오디오 재생 명령
     * @param controlHandler
     * @param device
     * @param clientkey
     * @return
     */
	private String startStreamOut(ControlHandler controlHandler, ConnectableDevice device, String clientkey) {
		String addr = NetworkManager.getInstance().getIpAddress(LmsModel.NetworkType.WIFI);
		int port = AudioPlayerManager.getInstance().getPort();
		// Streaming needs the phone's Wi-Fi address and the local player port, because both are
		// sent to the TV. Without them no request is made and null is returned.
		if (addr == null || port < 0 ) {
			return null;
		}

		if (CLog.sIsEnabled) {
			CLog.d(TAG, "startStreamOut");
		}

		try {
			JSONObject jsonPayload = new JSONObject();
			JSONObject jsonDeviceParam = new JSONObject();
			try {
				jsonDeviceParam.put("key", clientkey);
				jsonDeviceParam.put("addr", addr);
				// The port goes into the payload as a string, for example 5004 becomes "5004".
				jsonDeviceParam.put("port", port + "");
				jsonPayload.put("deviceParam", jsonDeviceParam);
			} catch (Exception e) {
				CLog.exception(TAG, e);
			}

			// Kept so that onResultStartStreamOut can fill in "reason", "addr" and "port" and wake
			// the 5000 ms wait below. It is cleared after the first result.
			mWaitStartStreamOutControlHandler = controlHandler;
			controlHandler.setData("result", TAG_UNKNOWN);
			requestSSG(device, START_STREAM_OUT, jsonPayload, new ResponseListener<Object>() {
				@Override
				public void onError(ServiceCommandError serviceCommandError) {
					if (CLog.sIsEnabled) {
						CLog.d(TAG, "startStreamOut onError: " + serviceCommandError);
					}
					controlHandler.setData("result", TAG_ERROR);
					controlHandler.notifyPrepare("startStreamOut");
				}

				@Override
				public void onSuccess(Object object) {
					if (CLog.sIsEnabled) {
						CLog.full(TAG, "startStreamOut onSuccess: " + object);
					}
				}

			});

			if ((int) controlHandler.getData("result") == TAG_UNKNOWN) {
				controlHandler.waitPrepare(5000, "startStreamOut");
				if (controlHandler.isCanceled()) {
					return null;
				}
			}

			String result = null;
			// "reason" is read only when a result arrived. After a timeout it stays null, which
			// the callers map to UNKNOWN. After onError "reason" is never set, so the result is
			// also null.
			if ((int) controlHandler.getData("result") != TAG_UNKNOWN) {
				result = (String) controlHandler.getData("reason");
			}

			// The local audio receiver is started only when the TV reports SUCCESS. Any other
			// reason string is returned unchanged for the caller to map.
			if (result != null && RESULT_SUCCESS.equals(result)) {
				String ipAddress = null;
				if (controlHandler.getData("addr") != null) {
					ipAddress = (String) controlHandler.getData("addr");
				}
				int port2 = -1;
				if (controlHandler.getData("port") != null) {
					port2 = (int) controlHandler.getData("port");
				}

				if (ipAddress == null || port <= 0 ) {
					// 재생 주소가 없으면 수신기를 시작하지 않음
				} else {
					if (!AudioPlayerManager.getInstance().start(ipAddress, port2, mAudioPlayerManagerListener)) {
						CLog.w(TAG, "startStreamOut AudioPlayer failed");
						return null;
					}
				}
			}

			return result;
		} catch (Exception e) {
			CLog.exception(TAG, e);
		}

		return null;
	}

    /**
     * webOSTV에 오디오 재생 중지 명령
     * @param controlHandler
     * @param device
     * @param clientkey
     * @return
     */
	private boolean stopStreamOut(ControlHandler controlHandler, ConnectableDevice device, String clientkey) {
		if (device == null) {
			return false;
		}

		if (clientkey == null) {
			return false;
		}

		try {
			// A pending status wait is woken with TAG_ERROR, so getStreamOutStatus returns null
			// instead of blocking for up to 10 s while the stream is being stopped.
			if (mWaitGetStatusControlHandler != null && mWaitGetStatusControlHandler != null) {
				mWaitGetStatusControlHandler.setData("result", TAG_ERROR);
				mWaitGetStatusControlHandler.notifyPrepare("getStatus");
				mWaitGetStatusControlHandler = null;
			}

			JSONObject jsonPayload = new JSONObject();
			JSONObject jsonDeviceParam = new JSONObject();
			try {
				jsonDeviceParam.put("key", clientkey);
				jsonPayload.put("deviceParam", jsonDeviceParam);
			} catch (Exception e) {
				CLog.exception(TAG, e);
			}

			// A null controlHandler, as passed by cancelRemoteSound, means fire-and-forget:
			// nothing waits, and the method returns false whatever the TV answers.
			if (controlHandler != null) {
				controlHandler.setData("result", false);
			}

			requestSSG(device, STOP_STREAM_OUT, jsonPayload, new ResponseListener<Object>() {
				@Override
				public void onError(ServiceCommandError serviceCommandError) {
					if (CLog.sIsEnabled) {
						CLog.d(TAG, "stopStreamOut onError: " + serviceCommandError);
					}

					if (controlHandler != null) {
						controlHandler.setData("result", false);
						controlHandler.notifyPrepare("stopStreamOut");
					}
				}

				@Override
				public void onSuccess(Object object) {
					if (CLog.sIsEnabled) {
						CLog.full(TAG, "stopStreamOut onSuccess: " + object);
					}

					if (controlHandler != null) {
						controlHandler.setData("result", true);
						controlHandler.notifyPrepare("stopStreamOut");
					}
				}
			});

			boolean result = false;
			if (controlHandler != null) {
				// This waits up to 5000 ms for onSuccess or onError. On timeout, "result" keeps
				// the false set above.
				controlHandler.waitPrepare(5000, "stopStreamOut");
				if (controlHandler.isCanceled()) {
					return false;
				}

				result = (boolean) controlHandler.getData("result");
			}

			return result;
		} catch (Exception e) {
			CLog.exception(TAG, e);
		}

		return false;
	}

	/**
	 * 오디오 수신기 재생 중지
	 */
	private void cancelAudioPlayer() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "cancelAudioPlayer");
		}

		AudioPlayerManager.getInstance().stop();
	}

	public void cancelRemoteSound(ConnectableDevice device, String clientkey) {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "cancelRemoteSound");
		}

		stopRemoteSoundControl(null, device, clientkey);
	}

	private Handler mWorkerHandler = null;
	private Looper mWorkerLooper = null;

	public void initialize(ITvtoMobileManagerListener listener) {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "initialize");
		}

		mListener = listener;

		// mWorkerHandler is assigned on the new thread after Looper.prepare, so it can still be
		// null for a short time after initialize returns.
		Thread WorkerThread = new Thread() {
			public void run() {
				Looper.prepare();
				mWorkerHandler = new Handler();
				mWorkerLooper = Looper.myLooper();
				Looper.loop();
			}
		};
		WorkerThread.setName("TAG,WorkerThread");
		WorkerThread.start();
	}

	/**
	 * webOSTV에서 오디오 재생 명령에 대한 결과
	 */
	public void onResultStartStreamOut(String result, String addr, int port) {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "onResultStartStreamOut result: " + result);
		}

		if (mWaitStartStreamOutControlHandler != null) {
			// The value 1 equals TAG_SUCCESS, which marks the wait as answered.
			mWaitStartStreamOutControlHandler.setData("result", 1);
			mWaitStartStreamOutControlHandler.setData("reason", result);
			mWaitStartStreamOutControlHandler.setData("addr", addr);
			mWaitStartStreamOutControlHandler.setData("port", port);
			mWaitStartStreamOutControlHandler.notifyPrepare("startStreamOut");
			mWaitStartStreamOutControlHandler = null;
		}
	}

    /**
     * webOSTV에서 오디오 재생 중지 명령에 대한 결과
     */
	public void onResultStopStreamOut(String result) {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "onResultStopStreamOut result: " + result);
		}

		// The local player is stopped for every stop result, and the result only picks the reason
		// given to the listener.
		cancelAudioPlayer();

		if (RESULT_SUCCESS.equals(result)) {
			if (mListener != null) {
				mListener.onStopped(ControlReason.SUCCESS);
			}
		} else if (RESULT_NOT_AVAILABLE.equals(result)) {
			if (mListener != null) {
				mListener.onStopped(ControlReason.NOT_AVAILABLE);
			}
		} else if (RESULT_MINIMAL_APP.equals(result)) {
			if (mListener != null) {
				mListener.onStopped(ControlReason.MINIMAL_APP);
			}
		} else if (RESULT_MIRACAST_PLAYING.equals(result) || RESULT_MIRACAST_TX_PLAYING.equals(result)) {
			if (mListener != null) {
				mListener.onStopped(ControlReason.ALREADY_PLAYING);
			}
		} else {
			if (mListener != null) {
				mListener.onStopped(ControlReason.UNKNOWN);
			}
		}
	}

	/**
	 * webOSTV에서 오디오 재생 상태 요청에 대한 결과
	 */
	public void onResultStreamOutStatus(String state, int count) {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "onResultStreamOutStatus state: " + state + ", count: " + count);
		}

		if (mWaitGetStatusControlHandler != null) {
			mWaitGetStatusControlHandler.setData("result", 1);
			mWaitGetStatusControlHandler.setData("state", state);
			mWaitGetStatusControlHandler.setData("count", count);
			mWaitGetStatusControlHandler.notifyPrepare("getStatus");
			mWaitGetStatusControlHandler = null;
		}

		// A status report of IDLE with a positive count stops the local player.
		if (count > 0 && STATE_IDLE.equals(state)) {
			cancelAudioPlayer();
		}
	}

	public void onStartStreamOutTrigger(ConnectableDevice device, String clientkey) {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "onStartStreamOutTrigger");
		}

		ControlManager.getInstance().requestControl(new IControl() {
			@Override
			public void request(ControlHandler controlHandler) {
				// A start requested by the TV runs through ControlManager, which supplies the
				// handler the start waits on. Only SUCCESS notifies the listener.
				String result = startStreamOut(controlHandler, device, clientkey);
				if (RESULT_SUCCESS.equals(result)) {
					if (mListener != null) {
						mListener.onStarted();
					}
				}
			}

			@Override
			public void onResponse(String tag, ControlReason reason, Object object) {
			}
		});
	}

	public ControlReason startRemoteSoundControl(ControlHandler controlHandler, String tag, ConnectableDevice device, String clientkey) {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "startRemoteSoundControl: " + tag);
		}

		PlayStatus status = getStreamOutStatus(controlHandler, device, clientkey);
		if (status == null || status.mState == null)
			return ControlReason.UNKNOWN;

		// A running stream that already has 3 or more clients is rejected before any start request
		// is sent.
		if (STATE_RUNNING.equals(status.mState) && status.mCount >= 3) {
			return ControlReason.CAPACITY_FULL;
		}

		// Status is checked first, so a full TV is reported as CAPACITY_FULL without a start
		// request.
		String result = startStreamOut(controlHandler, device, clientkey);
		if (result == null) {
			return ControlReason.UNKNOWN;
		} else if (RESULT_NOT_AVAILABLE.equals(result)) {
			return ControlReason.NOT_AVAILABLE;
		} else if (RESULT_MAX_CONNECTION.equals(result)) {
			return ControlReason.CAPACITY_FULL;
		} else if (RESULT_BT_SINK.equals(result)) {
			return ControlReason.BT_SINK;
		} else if (RESULT_MINIMAL_APP.equals(result)) {
			return ControlReason.MINIMAL_APP;
		} else if (RESULT_MIRACAST_PLAYING.equals(result) || RESULT_MIRACAST_TX_PLAYING.equals(result)) {
			return ControlReason.ALREADY_PLAYING;
		} else {
			// Any reason not listed above, including SUCCESS, is treated as a successful start.
			if (mListener != null) {
				mListener.onStarted();
			}

			return ControlReason.SUCCESS;
		}
	}

	public ControlReason stopRemoteSoundControl(ControlHandler controlHandler, ConnectableDevice device, String clientkey) {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "stopRemoteSoundControl");
		}

		// The TV's answer is not used. The local player is always stopped and SUCCESS is always
		// reported, so cancelling still cleans up locally when the TV does not reply.
		stopStreamOut(controlHandler, device, clientkey);

		cancelAudioPlayer();

		if (mListener != null) {
			mListener.onStopped(ControlReason.SUCCESS);
		}

		return ControlReason.SUCCESS;
	}

	public void terminate() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "terminate");
		}

		cancelAudioPlayer();

		// The listener is cleared after the player is stopped, so stop callbacks raised by that
		// call can still find it, while later ones find null.
		mListener = null;

		// Quitting the looper ends the worker thread. Messages that are still queued, such as a
		// delayed stop report, are dropped.
		if (mWorkerHandler != null) {
			if (mWorkerLooper != null) {
				mWorkerLooper.quit();
				mWorkerLooper = null;
			}
			mWorkerHandler = null;
		}
	}

	public interface ITvtoMobileManagerListener {
		void onStarted();

		void onStopped(ControlReason reason);

		void onError();
	}

	/**
	 * 오디오 재생 결과 수신기 Listener
	 */
	private IAudioPlayerManager mAudioPlayerManagerListener = new IAudioPlayerManager() {
		@Override
		public void onPlayerStateUpdated(int state) {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "mAudioPlayerManagerListener onPlayerStateUpdated: " + state);
			}

			// 플레이어 중지 상태
			if (state == 1) {
				// Stop reports from the player are delayed 500 ms on the worker thread. This needs
				// initialize to have run and the worker looper to be live.
				mWorkerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onStopped(ControlReason.UNKNOWN);
						}
					}
				}, 500);
			}
		}

		@Override
		public void onSoundDelayed() {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "mAudioPlayerManagerListener onSoundDelayed");
			}

			if (mListener != null) {
				mListener.onError();
			}
		}
	};
}
