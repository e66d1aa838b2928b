package com.lge.lms.things.service.uplusstb.remodio;

import com.lantalia.remodio.REMODIOPlayer;
import com.lantalia.remodio.REMODIOPlayerListener;
import com.lge.common.CLog;

public class RemodioPlayer {
    public static final String TAG = "RemodioPlayer";
    /**
     * Created eagerly, so every caller shares this one instance and its single current player.
     */
    private static RemodioPlayer sInstance = new RemodioPlayer();
    private REMODIOPlayer mRemodioPlayer = null;

    private RemodioPlayer() {

    }

    public static RemodioPlayer getsInstance() {
        return sInstance;
    }

    public int getPlayerStatus() {
        if (CLog.sIsEnabled) CLog.d(TAG, "getPlayerStatus");

        // -1 is returned when there is no player or the call throws. It matches PlayerState ERROR,
        // so callers cannot tell these cases from a reported error.
        int state = -1;

        try {
            if (mRemodioPlayer != null) {
                state = mRemodioPlayer.getState();
                if (CLog.sIsEnabled) CLog.d(TAG, "getPlayerStatus state: " + PlayerState.getStateString(state));
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return state;
    }

    public int getServiceStatus() {
        if (CLog.sIsEnabled) CLog.d(TAG, "getPlayerStatus");

        // -1 here means no player or a failed call, and it is not one of the ServiceState codes.
        int state = -1;

        try {
            if (mRemodioPlayer != null) {
                state = mRemodioPlayer.getStateDetail();
                if (CLog.sIsEnabled) CLog.d(TAG, "getPlayerStatus state: " + ServiceState.getStateString(state));
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return state;
    }

    /**
     * Listener and id are captured by the callbacks, so every event from this player is reported
     * under this id, and a null listener turns the events into logging only.
     */
    public void startRemodioPlayer(final String id, int port, String ipAddress, final IRemodioPlayerListener listener) {
        if (CLog.sIsEnabled) CLog.d(TAG, "startRemodioPlayer id: " + id + ", port: " + port + ", ipAddress: " + ipAddress);

        try {
            // The field is set only after the factory call returns. A create event arriving before
            // that sees a null field, and the null check below then skips the start call.
            mRemodioPlayer = REMODIOPlayer.getInstance(port, ipAddress, new REMODIOPlayerListener() {
                @Override
                public void onPauseEvent(int i) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "onPauseEvent: " + PlayerState.getStateString(i));
                }

                @Override
                public void onServiceStateEvent(int i) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "onServiceStateEvent: " + ServiceState.getStateString(i));
                    // Only the paused and not-found states reach the listener. The created,
                    // started, destroyed and bad-network states are only logged.
                    switch (i) {
                        case ServiceState.REMODIO_SERVICE_PAUSED:
                            if (listener != null) listener.onPaused(id);
                            break;
                        case ServiceState.REMODIO_SERVICE_NOT_FOUND:
                            // This clears the player field before the listener is told, so a
                            // listener that calls back into this class sees no player. The flag is
                            // true here because the service disappeared, not because the caller
                            // asked to stop.
                            stopRemodioPlayer();
                            if (listener != null) listener.onStopped(id, true /* is interrupted by service */);
                            break;
                    }
                }

                @Override
                public void onCreateEvent(int i) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "onCreateEvent: " + PlayerState.getStateString(i));
                    // Any create code other than CREATE_ERROR, including the other negative error
                    // codes, goes on to the start call. A failed create ends the request with
                    // success=false.
                    if (i == PlayerState.REMODIO_PLAYER_CREATE_ERROR) {
                        if (listener != null) listener.onPlayCompleted(id, false);
                    } else {
                        try {
                            // player created: start playback
                            if (mRemodioPlayer != null)
                                mRemodioPlayer.startPlayer();
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                }

                @Override
                public void onDestroyEvent(int i) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "onDestroyEvent: " + PlayerState.getStateString(i));
                    // Every destroy event is reported as a stop the caller did not cause, even
                    // DESTROY_ERROR.
                    if (listener != null) listener.onStopped(id, false /* is interrupted by service */);
                }

                @Override
                public void onStartEvent(int i) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "onStartEvent: " + PlayerState.getStateString(i));
                    // Every start code except START_ERROR is reported as a successful play, so the
                    // other error codes count as success here.
                    if (i == PlayerState.REMODIO_PLAYER_START_ERROR) {
                        if (listener != null) listener.onPlayCompleted(id, false);
                    } else {
                        if (listener != null) listener.onPlayCompleted(id, true);
                    }
                }
            });
        } catch (Exception e) {
            CLog.exception(TAG, e);
            if (listener != null) listener.onPlayCompleted(id, false);
        }
    }

    public void stopRemodioPlayer() {
        if (CLog.sIsEnabled) CLog.d(TAG, "stopRemodioPlayer");

        try {
            if (mRemodioPlayer != null) {
                // If this call throws, the field keeps the old player and a later stop tries
                // again.
                mRemodioPlayer.destroy();
                mRemodioPlayer = null;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    public interface IRemodioPlayerListener {
        void onPlayCompleted(String id, boolean success);
        void onPaused(String id);
        void onStopped(String id, boolean isInterrupted);
    }

    public static class PlayerState {
        /**
         * These constants are private but still visible to the outer class, which uses them in its
         * event switches.
         */
        private static final int REMODIO_PLAYER_CREATING = 101;
        private static final int REMODIO_PLAYER_CREATED = 102;
        private static final int REMODIO_PLAYER_STARTING = 103;
        private static final int REMODIO_PLAYER_STARTED = 104;
        private static final int REMODIO_PLAYER_PAUSING = 105;
        private static final int REMODIO_PLAYER_PAUSED = 106;
        private static final int REMODIO_PLAYER_DESTROYING = 107;
        private static final int REMODIO_PLAYER_DESTROYED = 108;

        private static final int REMODIO_PLAYER_ERROR = -1;
        private static final int REMODIO_PLAYER_CREATE_ERROR = -2;
        private static final int REMODIO_PLAYER_START_ERROR = -3;
        private static final int REMODIO_PLAYER_PAUSE_ERROR = -4;
        private static final int REMODIO_PLAYER_DESTROY_ERROR = -5;

        /**
         * Any code not listed, including the service codes 201 to 206, maps to UNKNOWN.
         */
        public static String getStateString(int state) {
            switch (state) {
                case REMODIO_PLAYER_CREATING: return "CREATING";
                case REMODIO_PLAYER_CREATED: return "CREATED";
                case REMODIO_PLAYER_STARTING: return "STARTING";
                case REMODIO_PLAYER_STARTED: return "STARTED";
                case REMODIO_PLAYER_PAUSING: return "PAUSING";
                case REMODIO_PLAYER_PAUSED: return "PAUSED";
                case REMODIO_PLAYER_DESTROYING: return "DESTROYING";
                case REMODIO_PLAYER_DESTROYED: return "DESTROYED";

                case REMODIO_PLAYER_ERROR: return "ERROR";
                case REMODIO_PLAYER_CREATE_ERROR: return "CREATE_ERROR";
                case REMODIO_PLAYER_START_ERROR: return "START_ERROR";
                case REMODIO_PLAYER_PAUSE_ERROR: return "PAUSE_ERROR";
                case REMODIO_PLAYER_DESTROY_ERROR: return "DESTROY_ERROR";
            }
            return "UNKNOWN";
        }
    }

    public static class ServiceState {
        /**
         * Service codes run from 201 to 206, apart from the player codes 101 to 108 and the
         * negative player errors, so one number never means both.
         */
        private static final int REMODIO_SERVICE_CREATED = 201;             // 서비스 생성
        private static final int REMODIO_SERVICE_STARTED = 202;             // 서비스 동작중
        private static final int REMODIO_SERVICE_PAUSED = 203;                     // 서비스 일시 중지
        private static final int REMODIO_SERVICE_DESTROYED = 204;            // 서비스 해제
        private static final int REMODIO_SERVICE_NETWORK_BAD = 205;     // Network 상태 나쁨
        private static final int REMODIO_SERVICE_NOT_FOUND = 206;          // 서비스 없음

        public static String getStateString(int state) {
            switch (state) {
                case REMODIO_SERVICE_CREATED: return "CREATING";
                case REMODIO_SERVICE_STARTED: return "STARTED";
                case REMODIO_SERVICE_PAUSED: return "PAUSED";
                case REMODIO_SERVICE_DESTROYED: return "DESTROYED";
                case REMODIO_SERVICE_NETWORK_BAD: return "NETWORK_BAD";
                case REMODIO_SERVICE_NOT_FOUND: return "NOT_FOUND";
            }
            return "UNKNOWN";
        }
    }
}
