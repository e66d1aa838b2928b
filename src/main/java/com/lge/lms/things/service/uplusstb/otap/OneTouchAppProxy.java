package com.lge.lms.things.service.uplusstb.otap;

import com.lge.common.CLog;
import com.lge.lms.util.TcpHelper;

/**
 * Sends one request per TCP connection to the set-top box and blocks the caller until a reply
 * arrives, the connection drops, or a timeout passes. A single shared instance serves every
 * caller.
 */
public class OneTouchAppProxy {

    public static final String TAG = "OneTouchAppProxy";

    private static OneTouchAppProxy sInstance = new OneTouchAppProxy();

    private static final int TYPE_TCP_CONNECT = 0;
    private static final int TYPE_TCP_WRITE = 1;

    private OneTouchAppProxy() {
    }

    public static OneTouchAppProxy getsInstance() {
        return sInstance;
    }

    /**
     * Blocking round trip: connect, wait up to 5 s, write, wait up to 5 s for a reply, then
     * disconnect. Returns the latest bytes read. Returns null on bad parameters, when no client is
     * made, or when nothing was read. The worst case blocks about 10 s.
     */
    private byte[] write(String ip, int port, byte[] data) {
        if (ip == null || port < 0 || data == null) {
            CLog.e(TAG, "write invalid parameter");
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "write ipAddress: " + ip + ", port: " + port + ", data: " + data);
        }

        // The calling thread's own monitor is the wait/notify object. The listener holds the same
        // Thread and notifies it from the TCP callbacks.
        final Thread t = Thread.currentThread();

        TcpClientListener listener = new TcpClientListener(Thread.currentThread());
        // In the connect phase only onConnected or onDisconnected wakes the caller; a read does
        // not.
        listener.setType(TYPE_TCP_CONNECT);

        final String clientId = TcpHelper.makeTcpClient(ip, port, listener);
        if (clientId == null) {
            return null;
        }
        try {
            synchronized (t) {
                t.wait(5000);
            }
        } catch (Exception e) {
            CLog.h(TAG, e);
        }

        // The wait may have ended by a notify or by the timeout, so the connection state decides
        // whether to go on.
        if (TcpHelper.isConnected(clientId)) {
            // Switched before writing so that the reply's onRead wakes the waiter.
            listener.setType(TYPE_TCP_WRITE);
            if (TcpHelper.write(clientId, data)) {
                try {
                    synchronized (t) {
                        t.wait(5000);
                    }
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
            }
            TcpHelper.disconnect(clientId);
        }
        // May be null even after a successful write if nothing was read before the wait ended.
        return listener.getResponse();
    }

    /**
     * True only when the reply header echoes the pairing command; the reply body is not examined.
     */
    public boolean pairingSTB(String ip, int port, String macAddress,
            String ver) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "pairingSTB deviceName: " + macAddress + ", appVer: " + ver);
        }

        try {
            // The MAC address goes into the DEVICE_NAME field of the request.
            byte[] req = new OneTouchServiceApi.Pairing.Request(macAddress, ver).getBytes();
            byte[] res = write(ip, port, req);
            if (res != null) {
                OneTouchServiceApi.OtHeader.Response header = new OneTouchServiceApi.OtHeader.Response()
                        .create(res);
                if (header != null) {
                    String command = header.mCommand;
                    if (command != null && command
                            .equals(OneTouchServiceApi.OtHeader.COMMAND_PAIRING)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return false;
    }

    /**
     * Any non-null reply counts as success. The reply is not parsed, so a reply carrying another
     * command also returns true.
     */
    public boolean sendKeyCode(String ip, int port, int keyCode, String keyString) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "sendKeyCode keyCode: " + keyCode + " , keyString: " + keyString);
        }

        try {
            byte[] req = new OneTouchServiceApi.SendKeyCode.Request(keyCode, keyString).getBytes();
            byte[] res = write(ip, port, req);
            if (res != null) {
                return true;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return false;
    }

    /**
     * Null when there is no reply, the header cannot be parsed, or the reply carries another
     * command.
     */
    public OneTouchServiceApi.RemodioPlayCount.Response getPlayCount(String ip, int port) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getPlayCount");
        }

        try {
            byte[] req = new OneTouchServiceApi.RemodioPlayCount.Request().getBytes();
            byte[] res = write(ip, port, req);
            if (res != null) {
                OneTouchServiceApi.OtHeader.Response header = new OneTouchServiceApi.OtHeader.Response()
                        .create(res);
                if (header != null) {
                    String command = header.mCommand;
                    if (command != null && command
                            .equals(OneTouchServiceApi.OtHeader.COMMAND_REMODIO_PLAY_COUNT)) {
                        return new OneTouchServiceApi.RemodioPlayCount.Response()
                                .create(header.mBodyData);
                    }
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return null;
    }

    public boolean startRemodio(String ip, int port) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startRemodio");
        }

        try {
            byte[] req = new OneTouchServiceApi.RemodioStart.Request().getBytes();
            byte[] res = write(ip, port, req);
            if (res != null) {
                OneTouchServiceApi.OtHeader.Response header = new OneTouchServiceApi.OtHeader.Response()
                        .create(res);
                if (header != null) {
                    String command = header.mCommand;
                    if (command != null && command
                            .equals(OneTouchServiceApi.OtHeader.COMMAND_REMODIO_START)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return false;
    }

    public OneTouchServiceApi.RemodioReadyStatus.Response getReadyStatus(String ip, int port) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getReadyStatus");
        }

        try {
            byte[] req = new OneTouchServiceApi.RemodioReadyStatus.Request().getBytes();
            byte[] res = write(ip, port, req);
            if (res != null) {
                OneTouchServiceApi.OtHeader.Response header = new OneTouchServiceApi.OtHeader.Response()
                        .create(res);
                if (header != null) {
                    String command = header.mCommand;
                    if (command != null && command
                            .equals(OneTouchServiceApi.OtHeader.COMMAND_REMODIO_READY_STATUS)) {
                        return new OneTouchServiceApi.RemodioReadyStatus.Response()
                                .create(header.mBodyData);
                    }
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return null;
    }

    /**
     * Bridges TcpHelper callbacks to the waiting thread. mType selects which event ends the
     * current wait; a disconnect ends it in either phase.
     */
    private class TcpClientListener implements TcpHelper.ITcpClient {

        private byte[] mResponse = null;
        private Thread mThread = null;
        private int mType = -1;

        public TcpClientListener(Thread t) {
            mThread = t;
        }

        public byte[] getResponse() {
            return mResponse;
        }

        public void onConnected() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onConnected");
            }

            if (mType == TYPE_TCP_CONNECT) {
                try {
                    synchronized (mThread) {
                        mThread.notifyAll();
                    }
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
            }
        }

        /**
         * Wakes the waiter in either phase, so a closed connection does not hold it for the full 5
         * s.
         */
        public void onDisconnected() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onDisconnected");
            }

            try {
                synchronized (mThread) {
                    mThread.notifyAll();
                }
            } catch (Exception e) {
                CLog.h(TAG, e);
            }
        }

        public void onRead(byte[] data) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onRead data: " + data);
            }

            // Stored in either phase, and only the latest read is kept.
            mResponse = data;

            if (mType == TYPE_TCP_WRITE) {
                try {
                    synchronized (mThread) {
                        mThread.notifyAll();
                    }
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
            }
        }

        public void setType(int type) {
            mType = type;
        }
    }
}
