package com.lge.lms.connectivity.server;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lge.common.CLog;
import com.lge.common.CUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton that maps an id to a source (file, content, http relay or caller-supplied stream) and
 * serves it over one local HTTP socket, dropping entries unused for MAX_WAIT_TIME.
 */
public class HttpServerManager {
    public static final String TAG = "HttpServerManager";
    public static final boolean PRINT_TEST_LOG = false;

    /**
     * Tried in order by start(); the first one that binds becomes mServerPort, and if all three
     * are taken the server does not start.
     */
    private static final int[] DEFAULT_PORTS = {54322, 54323, 54324};
    /**
     * Entry lifetime since last lookup: 10 * 60 * 1000 = 600000 ms, ten minutes.
     */
    private static final long MAX_WAIT_TIME = 10 * 60 * 1000;
    private static final int MAX_SERVER_THREAD = 20;

    /**
     * Keyed by the listener's hashCode, so two listeners with equal hash codes replace each other.
     */
    private static Hashtable<Integer, IHttpServerManager> sListenerTable = new Hashtable<Integer, IHttpServerManager>();

    private static boolean sIsRunning = false;
    private static HttpServerManager sInstance = new HttpServerManager();

    private ListenerHandler mHandler = null;
    /**
     * Holds events raised before the handler thread has created mHandler; drained once it exists.
     */
    private BlockingQueue<Message> mTempMessageQueue = new LinkedBlockingQueue<Message>();
    /**
     * Guards mHandler and mTempMessageQueue together so an event cannot be queued after the drain
     * has finished and then never be sent.
     */
    private Lock mMessageLock = new ReentrantLock();

    // Map<id, HttpServerManagerData>
    private Hashtable<String, HttpServerManagerData> mDataIdTable = new Hashtable<String, HttpServerManagerData>();
    // Map<ipAddress + sourceId, HttpServerManagerData>
    private Hashtable<String, HttpServerManagerData> mDataSourceUriTable = new Hashtable<String, HttpServerManagerData>();
    /**
     * Ordered by mTime only, so headSet() in recycle() yields every entry older than the cutoff.
     */
    private TreeSet<RecycleCheckData> mDataRecycle = new TreeSet<RecycleCheckData>();
    // Map<id, RecycleCheckData>
    private Hashtable<String, RecycleCheckData> mDataRecycleKeyTable = new Hashtable<String, RecycleCheckData>();

    private Object mDataLockObject = new Object();
    private ServerSocket mServerSocket = null;
    private int mServerPort = -1;
    private Context mContext = null;

    /**
     * Passed to each HttpServerThread; turns its callbacks into messages so registered listeners
     * are called on the handler thread, not the serving thread.
     */
    private IHttpServerManager mListener = new IHttpServerManager() {
        @Override
        public void onTransitioning(String id) {
            onListener(IHttpServerManager.ON_TRANSITIONING, id);
        }

        @Override
        public void onTransitionFail(String id) {
            onListener(IHttpServerManager.ON_TRANSITIONFAIL, id);
        }

        @Override
        public void onTransitioned(String id, long position, long total) {
            onListener(IHttpServerManager.ON_TRANSITIONED, id, position, total);
        }
    };

    private HttpServerThread.IHttpServerThread mIHttpServerThread = new HttpServerThread.IHttpServerThread() {
        @Override
        public HttpServerManagerData onGetData(String id) {
            return HttpServerManager.this.getData(id);
        }

        @Override
        public String onSetData(String ipAddress, String id, Uri sourceUrl, String sourceMime,
                String sourceExtension, long size) {
            return HttpServerManager.this.setData(ipAddress, id, sourceUrl, sourceMime,
                    sourceExtension, size);
        }
    };

    /**
     * Starts a looper thread for listener dispatch; events raised before it is ready go to
     * mTempMessageQueue.
     */
    private HttpServerManager() {
        Thread looperThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                mHandler = new ListenerHandler();

                // Same lock as onListener(), so the drain and mHandler becoming visible happen as
                // one step with respect to queued events.
                mMessageLock.lock();
                try {
                    while (!mTempMessageQueue.isEmpty()) {
                        Message msg = mTempMessageQueue.poll();
                        mHandler.sendMessage(msg);
                    }
                    mTempMessageQueue.clear();
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                } finally {
                    mMessageLock.unlock();
                }

                Looper.loop();
            }
        };
        looperThread.setName(TAG + "Thread");
        looperThread.start();
    }

    private static class ListenerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            onListenerMessage(msg.what, msg.obj);
        }
    }

    /**
     * Runs on the looper thread; obj is the Object[] built by onListener(): [id] or [id, position,
     * total].
     */
    private static void onListenerMessage(int message, Object obj) {
        Object[] param = (Object[]) obj;
        try {
            Enumeration<IHttpServerManager> table = sListenerTable.elements();
            while (table.hasMoreElements()) {
                IHttpServerManager listener;
                try {
                    listener = table.nextElement();
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                    return;
                }

                if (listener == null) {
                    // A null element stops delivery to every remaining listener for this message.
                    return;
                } else if (message == IHttpServerManager.ON_TRANSITIONING) {
                    listener.onTransitioning((String) param[0]);
                } else if (message == IHttpServerManager.ON_TRANSITIONFAIL) {
                    listener.onTransitionFail((String) param[0]);
                } else if (message == IHttpServerManager.ON_TRANSITIONED) {
                    listener.onTransitioned((String) param[0], (Long) param[1], (Long) param[2]);
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Must take the lock before testing mHandler; otherwise the looper thread could drain the
     * queue between the test and the add, leaving this message stranded.
     */
    private void onListener(int message, Object... obj) {
        mMessageLock.lock();
        try {
            if (mHandler == null) {
                // handler thread not ready yet, keep the message until it is
                Message msg = new Message();
                msg.what = message;
                msg.obj = obj;
                mTempMessageQueue.add(msg);
                return;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            mMessageLock.unlock();
        }
        // Sent outside the lock; mHandler is never reset to null after it is set, so reading it
        // here is sound.
        mHandler.sendMessage(mHandler.obtainMessage(message, obj));
    }

    public static void registerListener(IHttpServerManager listener) {
        if (listener == null) {
            CLog.e(TAG, "registerListener null parameter");
            return;
        } else if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerListener: " + listener.hashCode());
        }

        synchronized (sListenerTable) {
            sListenerTable.put(listener.hashCode(), listener);
        }
    }

    public static void unregisterListener(IHttpServerManager listener) {
        if (listener == null) {
            CLog.e(TAG, "unregisterListener null parameter");
            return;
        } else if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterListener: " + listener.hashCode());
        }

        synchronized (sListenerTable) {
            if (sListenerTable.remove(listener.hashCode()) == null) {
                CLog.w(TAG, "unregisterListener invalid listener: " + listener.hashCode());
            }
        }
    }

    public static HttpServerManager getInstance() {
        return sInstance;
    }

    /**
     * Returns the live entry for this ip and source id, if any, and moves its expiry clock to now,
     * then drops expired entries.
     */
    private HttpServerManagerData checkExist(String ipAddress, String sourceId) {
        HttpServerManagerData result = null;
        synchronized (mDataLockObject) {
            result = mDataSourceUriTable.get(ipAddress + sourceId);
            if (result != null) {
                // The entry must be removed from the TreeSet before mTime changes; altering the
                // sort key while it is inside would leave it unreachable by remove().
                RecycleCheckData recycleData = mDataRecycleKeyTable.remove(result.mSourceId);
                if (recycleData != null) {
                    mDataRecycle.remove(recycleData);
                    recycleData.mTime = System.currentTimeMillis();
                    mDataRecycle.add(recycleData);
                    mDataRecycleKeyTable.put(result.mSourceId, recycleData);
                }
            }
        }
        // Runs after the refresh, so an entry found here has already been given a fresh time and
        // survives this sweep.
        recycle();
        return result;
    }

    private void clearAllData() {
        synchronized (mDataLockObject) {
            mDataIdTable.clear();
            mDataSourceUriTable.clear();
            mDataRecycle.clear();
            mDataRecycleKeyTable.clear();
        }
    }

    protected HttpServerManagerData getData(String id) {
        return mDataIdTable.get(id);
    }

    public String getUrl(String id) {
        String result = null;
        HttpServerManagerData data = null;
        synchronized (mDataLockObject) {
            data = mDataIdTable.get(id);
        }
        if (data != null) {
            result = data.mUri;
        }
        return result;
    }

    public void initialize(Context context) {
        if (context == null) {
            CLog.e(TAG, "initialize null parameter");
            return;
        } else if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }

        mContext = context;
        clearAllData();

        HttpServerWatchDog.getInstance().start();
    }

    public boolean isValidDocumentUri(Uri url) {
        return (url != null && url.getScheme() != null && url.getScheme().equals("content"));
    }

    public boolean isValidFileUri(Uri url) {
        return (url != null && url.getScheme() != null && url.getScheme().equals("file"));
    }

    public boolean isValidRelayUri(Uri url) {
        return (url != null && url.getScheme() != null && url.getScheme().equalsIgnoreCase(
                "http"));
    }

    private String makeUri(String ipAddress, String id, String extension) {
        if (ipAddress == null) {
            CLog.e(TAG, "makeUrl null parameter");
            return null;
        } else if (mServerPort < 0) {
            CLog.e(TAG, "makeUrl port not ready: " + mServerPort);
            return null;
        }

        String result = "http://" + ipAddress + ":" + mServerPort + "/" + id;
        if (extension != null) {
            result += "." + extension;
        }
        return result;
    }

    private final SecureRandom mUniqueIdRandom = new SecureRandom();

    /**
     * Non-negative decimal string from a random long, redrawn until unused in mDataIdTable.
     */
    public String makeUniqueId() {
        String id;
        do {
            // Masking with Long.MAX_VALUE clears the sign bit, so the id never starts with '-'.
            id = "" + (mUniqueIdRandom.nextLong() & Long.MAX_VALUE);
        } while (mDataIdTable.containsKey(id));
        return id;
    }

    /**
     * Registers a file, content or http source for ipAddress and returns its URL, or the existing
     * URL when the same ip and id are already registered.
     */
    public String setData(String ipAddress, String id, Uri sourceUrl, String sourceMime,
            String sourceExtension, long size) {
        String result = null;
        if (ipAddress == null || id == null || sourceUrl == null) {
            CLog.e(TAG, "setData null parameter ipAddress: " + ipAddress + ", sourceUrl: "
                    + sourceUrl + ", mime: " + sourceMime + ", extension: " + sourceExtension);
            return result;
        } else {
            HttpServerManagerData exist = checkExist(ipAddress, id);
            if (exist != null) {
                return exist.mUri;
            }
        }

        // Fills whichever of mime type and extension is missing from the other; both stay null if
        // neither is given.
        if (sourceMime == null && sourceExtension != null) {
            sourceMime = CUtil.getMimeTypeFromExtension(sourceExtension);
        }
        if (sourceExtension == null && sourceMime != null) {
            sourceExtension = CUtil.getExtensionFromMimeType(sourceMime);
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "setData ipAddress: " + ipAddress + ", sourceUrl: " + sourceUrl + ", mime: "
                    + sourceMime + ", extension: " + sourceExtension + ", size: " + size);
        }

        boolean isDocument = false;
        boolean isRelay = false;
        if (isValidFileUri(sourceUrl)) {
        } else if (isValidDocumentUri(sourceUrl)) {
            isDocument = true;
        } else if (isValidRelayUri(sourceUrl)) {
            isRelay = true;
        } else {
            CLog.e(TAG, "setData invalid uri: " + sourceUrl);
            return result;
        }

        // Starts the server on first use; makeUri() still returns null if no port could be bound.
        if (mServerSocket == null) {
            start();
        }

        // The stored id is random while the URL path uses the caller's id.
        String uniqueId = makeUniqueId();
        if (uniqueId == null) {
            CLog.e(TAG, "setData makeUniqueId fail: " + uniqueId);
            return null;
        }

        result = makeUri(ipAddress, id, sourceExtension);
        if (result == null || uniqueId == null) {
            CLog.e(TAG, "setData make uri fail: " + ipAddress);
            return null;
        } else if (CLog.sIsEnabled) {
            CLog.d(TAG, "setData uri: " + result + ", uniqueId: " + uniqueId);
        }

        HttpServerManagerData httpData = new HttpServerManagerData();
        httpData.mId = uniqueId;
        httpData.mIsDocument = isDocument;
        httpData.mIsRelay = isRelay;
        httpData.mIpAddress = ipAddress;
        httpData.mUri = result;
        httpData.mSourceId = id;
        httpData.mSourceUrl = sourceUrl;
        httpData.mSourceMime = sourceMime;
        httpData.mSourceExtension = sourceExtension;
        httpData.mSize = size;

        setData(id, ipAddress, httpData);
        return result;
    }

    /**
     * Registers a stream source whose data is read through the callback; here the caller's id is
     * both the stored key and the URL path.
     */
    public String setData(String ipAddress, String id, String extension,
            HttpServerManagerData.IHttpServerManagerData inputStream) {
        String result = null;
        if (ipAddress == null || id == null || inputStream == null) {
            CLog.e(TAG, "setData null parameter ipAddress: " + ipAddress + ", inputStream: "
                    + inputStream);
            return result;
        } else {
            HttpServerManagerData exist = checkExist(ipAddress, id);
            if (exist != null) {
                return exist.mUri;
            }
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "setData ipAddress: " + ipAddress + ", sourceId: " + id + ", extension: "
                    + extension);
        }

        if (mServerSocket == null) {
            start();
        }

        result = makeUri(ipAddress, id, extension);
        if (result == null || id == null) {
            CLog.e(TAG, "setData make uri fail: " + ipAddress);
            return null;
        } else if (CLog.sIsEnabled) {
            CLog.d(TAG, "setData uri: " + result + ", sourceId: " + id);
        }

        HttpServerManagerData httpData = new HttpServerManagerData();
        httpData.mId = id;
        httpData.mIsDocument = false;
        httpData.mIsRelay = false;
        httpData.mIpAddress = ipAddress;
        httpData.mUri = result;
        httpData.mSourceId = id;
        httpData.mSourceUrl = null;
        httpData.mSourceMime = null;
        httpData.mSourceExtension = extension;
        httpData.mSize = -1;
        httpData.mIHttpServerManagerData = inputStream;

        setData(id, ipAddress, httpData);
        return result;
    }

    /**
     * All four tables are updated under one lock so lookups and recycle() never see an entry in
     * one table but not the others.
     */
    private void setData(String id, String ipAddress, HttpServerManagerData data) {
        synchronized (mDataLockObject) {
            HttpServerManagerData old = mDataIdTable.put(id, data);
            if (old != null) {
                mDataSourceUriTable.remove(old.mIpAddress + old.mSourceId);
            }
            mDataSourceUriTable.put(ipAddress + id, data);
            RecycleCheckData oldRecycle = mDataRecycleKeyTable.remove(id);
            if (oldRecycle != null) {
                mDataRecycle.remove(oldRecycle);
            }
            // The TreeSet treats entries with equal mTime as duplicates, so an entry added in the
            // same millisecond as another is not added to mDataRecycle.
            RecycleCheckData recycle = new RecycleCheckData();
            recycle.mId = id;
            recycle.mTime = System.currentTimeMillis();
            mDataRecycle.add(recycle);
            mDataRecycleKeyTable.put(id, recycle);
        }
    }

    /**
     * Drops every entry whose last use is more than MAX_WAIT_TIME ago.
     */
    private void recycle() {
        synchronized (mDataLockObject) {
            ArrayList<RecycleCheckData> idList = null;
            // Probe holding only the cutoff time; headSet() returns entries strictly earlier than
            // it.
            RecycleCheckData timeStamped = new RecycleCheckData();
            timeStamped.mTime = System.currentTimeMillis() - MAX_WAIT_TIME;

            SortedSet<RecycleCheckData> subSet = mDataRecycle.headSet(timeStamped);
            if (subSet != null && subSet.size() > 0) {
                // Copied first, because headSet() is a view of mDataRecycle and removing from it
                // while iterating would throw ConcurrentModificationException.
                idList = new ArrayList<RecycleCheckData>();
                for (RecycleCheckData data : subSet) {
                    idList.add(data);
                }
            }

            if (idList != null && idList.size() > 0) {
                for (RecycleCheckData recycleCheckData : idList) {
                    HttpServerManagerData data = null;
                    if (recycleCheckData != null) {
                        data = mDataIdTable.remove(recycleCheckData.mId);
                        if (data != null) {
                            mDataSourceUriTable.remove(data.mIpAddress + data.mSourceId);
                        }
                        mDataRecycle.remove(recycleCheckData);
                        mDataRecycleKeyTable.remove(recycleCheckData.mId);
                    }
                }
            }
        }
    }

    /**
     * Binds the first free port in DEFAULT_PORTS, starts the accept thread, and waits up to 5 s
     * for it to report it is running.
     */
    public synchronized void start() {
        if (mServerSocket != null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "alredy started skip");
            }
            return;
        } else if (CLog.sIsEnabled) {
            CLog.d(TAG, "start");
        }

        // find avaiable port
        ServerSocket socket = null;
        for (int i = 0; i < DEFAULT_PORTS.length; i++) {
            try {
                socket = new ServerSocket(DEFAULT_PORTS[i]);
            } catch (IOException e) {
            }

            if (socket != null) {
                mServerPort = DEFAULT_PORTS[i];
                break;
            }
        }

        mServerSocket = socket;
        if (mServerSocket == null) {
            CLog.e(TAG, "start socket create fail");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "start socket create port: " + mServerPort);
        }

        HttpServerManagerThread managerThread = new HttpServerManagerThread(mServerSocket,
                Thread.currentThread());
        managerThread.start();
        // The accept thread notifies this same Thread object; the 5000 ms timeout keeps start()
        // from blocking indefinitely if that notification arrives before this wait begins.
        synchronized (Thread.currentThread()) {
            try {
                Thread.currentThread().wait(5000);
            } catch (InterruptedException e) {
                CLog.exception(TAG, e);
            }
        }
    }

    /**
     * Closing the socket makes the blocked accept() throw, which ends the accept loop.
     */
    public synchronized void stop() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stop");
        }

        sIsRunning = false;
        mServerPort = -1;
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
                mServerSocket = null;
            }
        } catch (IOException e) {
        }
    }

    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        HttpServerWatchDog.getInstance().stop();

        stop();
        clearAllData();
        mContext = null;
    }

    /**
     * Accept loop that hands each connection to a pool of at most MAX_SERVER_THREAD (20)
     * HttpServerThread workers.
     */
    public class HttpServerManagerThread extends Thread {
        public final String mTAG = HttpServerManagerThread.class.getSimpleName();
        private ServerSocket mServerSocket = null;
        private Thread mCaller = null;

        public HttpServerManagerThread(ServerSocket socket, Thread caller) {
            mServerSocket = socket;
            mCaller = caller;
            setName("HttpServerManagerThread");
        }

        @Override
        public void run() {
            // make thread pool
            ExecutorService threadPool = Executors.newFixedThreadPool(MAX_SERVER_THREAD);

            if (CLog.sIsEnabled) {
                CLog.d(mTAG, "started: " + mServerSocket);
            }

            Socket accept = null;
            // Set before notifying the caller, so start() returns with sIsRunning already true.
            sIsRunning = true;
            try {
                synchronized (mCaller) {
                    mCaller.notify();
                }
                while ((accept = mServerSocket.accept()) != null) {
                    // Closes the loop when stop() cleared sIsRunning but a connection was still
                    // accepted.
                    if (!sIsRunning) {
                        if (CLog.sIsEnabled) {
                            CLog.d(mTAG, "stop listening");
                        }
                        break;
                    } else if (CLog.sIsEnabled) {
                        CLog.d(mTAG, "accept: " + accept);
                    }

                    Runnable server = new HttpServerThread(accept, mIHttpServerThread, mListener,
                            mContext);
                    threadPool.execute(server);
                }
            } catch (IOException e) {
            } finally {
                if (accept != null) {
                    try {
                        accept.close();
                    } catch (IOException e) {
                    }
                }
            }

            // Lets requests already handed to the pool finish; no new ones are accepted.
            threadPool.shutdown();

            if (CLog.sIsEnabled) {
                CLog.d(mTAG, "stopped: " + mServerSocket);
            }
        }
    }

    /**
     * Expiry record for one entry; ordering compares mTime, oldest first.
     */
    public class RecycleCheckData implements Comparable {
        long mTime = 0L;
        String mId = null;

        @Override
        public int compareTo(Object another) {
            if (!(another instanceof RecycleCheckData))
                return 0;

            RecycleCheckData data = (RecycleCheckData) another;
            // The difference is clamped because casting a long directly to int could flip its sign
            // and break the order.
            long gap = mTime - data.mTime;
            // clamp the time gap into the int range
            if (gap > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            } else if (gap < Integer.MIN_VALUE) {
                // Uses -Integer.MAX_VALUE rather than MIN_VALUE, so negating the result cannot
                // overflow.
                return -Integer.MAX_VALUE;
            }
            return (int) gap;
        }
    }
}
