package com.lge.lms.util;

import com.lge.common.CLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

/**
 * Static registry of TCP clients, each running its connect and read loop on its own thread and
 * identified by the string id from makeTcpClient().
 */
public class TcpHelper {
    public static final String TAG = TcpHelper.class.getSimpleName();

    public interface ITcpClient {
        void onConnected();
        void onDisconnected();
        void onRead(byte[] data);
    }

    static class TcpClient implements Runnable {
        private String mId = null;
        private String mAddress = null;
        private int mPort = -1;
        private ITcpClient mListener = null;
        private Socket mSocket = null;
        private InputStream mReader = null;
        private OutputStream mWriter = null;

        public TcpClient(String id, String address, int port, ITcpClient listener) {
            mId = id;
            mAddress = address;
            mPort = port;
            mListener = listener;
        }

        private boolean connect(String address, int port) {
            boolean returnValue = false;
            try {
                InetSocketAddress sockaddr = new InetSocketAddress(InetAddress.getByName(address), port);
                mSocket = new Socket();
                mSocket.connect(sockaddr, 5 * 1000);
                returnValue = true;
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
            return returnValue;
        }

        private void disconnect() {
            try {
                if (mSocket != null) mSocket.close();
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }

        public boolean isConnected() {
            return mSocket != null && mSocket.isConnected();
        }

        @Override
        public void run() {
            try {
                if (connect(mAddress, mPort) == false) {
                    CLog.e(TAG, "run connect fail");
                } else if (mSocket != null && mSocket.isConnected()) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "run connected address: " + mAddress + ", port: " + mPort);
                    // Registered only after a successful connect, so write(), isConnected() and
                    // disconnect() report "not found" for an id until then and after the client
                    // closes.
                    TcpHelper.sTcpClientTable.put(mId, this);
                    mReader = mSocket.getInputStream();
                    mWriter = mSocket.getOutputStream();
                    mListener.onConnected();
                    byte[] buffer = new byte[8 * 1024];
                    int bytes;
                    // Blocks until data arrives. A return of -1 at end of stream ends the loop; 0
                    // can only happen with an empty buffer, which is impossible here.
                    while ((bytes = mReader.read(buffer)) > 0) {
                        byte[] data = new byte[bytes];
                        // Copies only the bytes read, so listeners own their array while the
                        // buffer is reused.
                        System.arraycopy(buffer, 0, data, 0, bytes);
                        mListener.onRead(data);
                    }
                } else {
                    CLog.e(TAG, "run socket fail");
                }
            } catch (SocketException e) {
                // socket closed, handled as a normal disconnect
            } catch (Exception e) {
                CLog.exception(TAG, e);
            } finally {
                try {
                    if (mReader != null) mReader.close();
                    if (mWriter != null) mWriter.close();
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                try {
                    if (mSocket != null) mSocket.close();
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                if (CLog.sIsEnabled) CLog.d(TAG, "run disconnected address: " + mAddress + ", port: " + mPort);
                // Always runs, so onDisconnected() also follows a failed connect, without a
                // preceding onConnected().
                TcpHelper.sTcpClientTable.remove(mId);
                mListener.onDisconnected();
            }
        }

        public void write(byte[] data) {
            try {
                // mWriter is null before onConnected(); the resulting exception is only logged.
                mWriter.write(data);
                mWriter.flush();
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    }

    private static int sSequenceId = 0;
    private static Hashtable<String, TcpClient> sTcpClientTable = new Hashtable<>();

    public static void disconnect(String id) {
        if (id == null) {
            CLog.e(TAG, "disconnect invalid parameter");
            return;
        }
        TcpClient client = sTcpClientTable.get(id);
        if (client == null) {
            CLog.e(TAG, "disconnect not found client");
            return;
        }
        if (client.isConnected() == false) {
            CLog.e(TAG, "disconnect client is disconnected");
        } else {
            // Only closes the socket; unregistering and onDisconnected() happen later on the
            // client thread.
            client.disconnect();
        }
    }

    public static boolean isConnected(String id) {
        if (id == null) {
            CLog.e(TAG, "isConnected invalid parameter");
            return false;
        }
        TcpClient client = sTcpClientTable.get(id);
        if (client == null) {
            CLog.e(TAG, "isConnected not found client");
            return false;
        }
        return client.isConnected();
    }

    private static String makeId() {
        // Counter plus current time keeps ids distinct within the process even when two are made
        // in the same millisecond, for example "TcpHelper" + 3 + 1700000000000 gives
        // "TcpHelper31700000000000". The counter increment is not synchronized.
        return TAG + sSequenceId++ + System.currentTimeMillis();
    }

    /**
     * Returns at once with the id; the connect attempt (5 s timeout) and all listener callbacks
     * run on the new thread.
     */
    public static String makeTcpClient(String address, int port, ITcpClient listener) {
        if (address == null || port < 0 || listener == null) {
            CLog.e(TAG, "makeTcpClient invalid parameter");
            return null;
        }
        String id = makeId();
        TcpClient client = new TcpClient(id, address, port, listener);
        Thread thread = new Thread(client);
        thread.start();
        return id;
    }

    public static boolean write(String id, byte[] data) {
        if (id == null || data == null) {
            CLog.e(TAG, "write invalid parameter");
            return false;
        }
        TcpClient client = sTcpClientTable.get(id);
        if (client == null) {
            CLog.e(TAG, "write not found client");
            return false;
        } else if (client.isConnected() == false) {
            CLog.e(TAG, "write client is disconnected");
            return false;
        }
        // Returns true once the write is attempted; I/O errors inside client.write() are logged,
        // not reported to the caller.
        client.write(data);
        return true;
    }
}
