package com.lge.lms.connectivity.server;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.lge.common.CFile;
import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.connectivity.server.HttpServerHeader.IHttpServerHeader;
import com.lge.lms.connectivity.server.HttpServerHeader.Range;
import com.lge.lms.connectivity.server.HttpServerManagerData.IHttpServerManagerData;
import com.lge.lms.connectivity.server.HttpServerThread.HttpServerRelayThread.HttpServerRelayThreadListener;
import com.lge.lms.connectivity.server.HttpServerWatchDog.HttpServerWatchDogListener;
import com.lge.lms.connectivity.server.http.HTTPStatus;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

public class HttpServerThread extends Thread
{
    public static final String TAG = HttpServerThread.class.getSimpleName();
    private static final int FILE_BUFFER_SIZE = 1024 * 10;
    private static final int RELAY_READ_BUFFER_SIZE = 1024 * 10;
    private static final int RELAY_WRITE_BUFFER_SIZE = 1024 * 50;
    private static final int MAX_QUEUE_SIZE = 20;

    private Socket mSocket = null;
    private Context mContext = null;
    private IHttpServerThread mListener = null;
    private IHttpServerManager mManagerListener = null;
    private String mRelayErrorString = null;
    private volatile boolean mUseRelayThread = false;
    private static final boolean USE_RELAY_THREAD = true;

    /**
     * The watchdog calls this when no tick has arrived in time. Closing the socket makes any
     * blocked read or write on it fail, which ends the request thread.
     */
    private HttpServerWatchDogListener mHttpServerWatchDogListener = new HttpServerWatchDogListener()
    {
        @Override
        public void onTimeoutOccured()
        {
            CLog.w(TAG, "timeout occured: " + mSocket);

            if (mSocket != null)
            {
                try
                {
                    mSocket.close();
                }
                catch (IOException e)
                {
                    CLog.h(TAG, e);
                }
                mSocket = null;
            }
        }
    };

    private IHttpServerHeader mIHttpServerHeader = new IHttpServerHeader()
    {
        @Override
        public HttpServerManagerData onGetData(String id)
        {
            return mListener.onGetData(id);
        }

        @Override
        public String onSetData(String oldId, String newId, Uri uri, String extension, String mime, long size)
        {
            return mListener.onSetData(oldId, newId, uri, extension, mime, size);
        }
    };

    public HttpServerThread(Socket socket, IHttpServerThread listener, IHttpServerManager managerListener, Context context)
    {
        mSocket = socket;
        mListener = listener;
        mManagerListener = managerListener;
        mContext = context;

        try
        {
            // Small header writes are sent at once rather than held back for coalescing.
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            // Zero means socket reads never time out on their own. Stalled transfers are ended by
            // the watchdog closing the socket instead.
            socket.setSoTimeout(0);
        }
        catch (SocketException e)
        {
            CLog.h(TAG, e);
        }
    }

    /**
     * A null stream is accepted, since data-source reads use no InputStream.
     */
    private void clearLocalData(InputStream is)
    {
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                CLog.h(TAG, e);
            }
        }
    }

    // When a relay thread is running, it owns the streams and the socket and closes them itself.
    private void clearServerData(BufferedReader bufferedReader, DataOutputStream outputStream, InputStreamReader inputStreamReader, boolean useRelayThread)
    {
        // Each resource is closed in its own try, so one failed close does not stop the others
        // from closing.
        if (useRelayThread == false)
        {
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                }
                catch (IOException e)
                {
                    CLog.h(TAG, e);
                }
            }
        }

        if (useRelayThread == false)
        {
            if (outputStream != null)
            {
                try
                {
                    // Flushing before close pushes any bytes still held by the stream out to the
                    // client first.
                    outputStream.flush();
                }
                catch (IOException e)
                {
                    CLog.h(TAG, e);
                }

                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    CLog.h(TAG, e);
                }
            }
        }

        if (useRelayThread == false)
        {
            if (inputStreamReader != null)
            {
                try
                {
                    inputStreamReader.close();
                }
                catch (IOException e)
                {
                    CLog.h(TAG, e);
                }
            }
        }

        if (useRelayThread == false)
        {
            if (mSocket != null)
            {
                try
                {
                    mSocket.close();
                }
                catch (IOException e)
                {
                    CLog.h(TAG, e);
                }
                // The field is nulled so the watchdog callback does not close the socket a second
                // time.
                mSocket = null;
            }
        }
        // mContext is dropped even when the relay thread is running, since only the local-file
        // path uses it.
        mContext = null;
    }

    private void doRequestLocal(DataOutputStream outputStream, HttpServerHeader header, HttpServerManagerData managerData) throws HttpServerException
    {
        if (outputStream == null || header == null || managerData == null)
            throw new HttpServerException("doRequestLocal null parameter");

        try
        {
            String mime = managerData.mSourceMime;
            String extension = managerData.mSourceExtension;
            long contentLength = -1;

            // The content length comes from the data source, from the stored document size, or
            // from the file size on disk, in that order.
            if (managerData.mIHttpServerManagerData != null)
                contentLength = System.currentTimeMillis();
            else if (managerData.mIsDocument == true)
                contentLength = managerData.mSize;
            else
                contentLength = CFile.size(CUtil.getUriPath(managerData.mSourceUrl));

            // Only the first requested range is served. When no Range header matches, size equals
            // contentLength and the whole content is sent.
            ArrayList<Range> rangeList = header.getRequestRange(contentLength);
            Range range = rangeList != null && rangeList.size() > 0 ? rangeList.get(0) : null;

            long size = range != null ? range.mLength : contentLength;

            InputStream localInputStream = null;

            // The response header is written before any body bytes and before the source is
            // opened. A failure to open the source after this point leaves a header with no body.
            outputStream.writeBytes(header.getResponseSuccessHeader(mSocket, managerData.mIHttpServerManagerData != null ? "audio/x-wav;codec=pcm;rate=16000" : mime, size, range, contentLength));

            // A HEAD request gets only the headers just written, with no body.
            if (header.getRequestMethod().equalsIgnoreCase("HEAD"))
            {
                if (managerData.mIHttpServerManagerData != null)
                    managerData.mIHttpServerManagerData.onStop(Thread.currentThread().getId() + "");
                return;
            }
            else
            {
                if (managerData.mIHttpServerManagerData != null)
                    localInputStream = null;
                else if (managerData.mIsDocument)
                    localInputStream = mContext.getContentResolver().openInputStream(managerData.mSourceUrl);
                else
                    localInputStream = new FileInputStream(CUtil.getUriPath(managerData.mSourceUrl));
                // size is the number of bytes the header promised. contentLength is passed on as
                // the duration reported to onTransitioned.
                doRequestLocalWrite(range, localInputStream, outputStream, managerData, size, contentLength);
            }
        }
        catch (Exception e)
        {
            throw new HttpServerException(e);
        }
    }

    private void doRequestLocalWrite(Range range, InputStream inputStream, DataOutputStream outputStream, HttpServerManagerData managerData, long size, long duration) throws HttpServerException
    {
        try
        {
            // Each tick resets the watchdog timeout. Ticks are placed before the first read and
            // after every chunk, so a steady transfer is never cut off.
            HttpServerWatchDog.getInstance().tick(mHttpServerWatchDogListener);

            int readCount = 0;
            int readTotal = 0;
            if (managerData.mIHttpServerManagerData != null)
            {
                byte[] readBuffer = new byte[FILE_BUFFER_SIZE];
                // The data source is asked for bytes under the current thread id. The same id is
                // used in onStart in run() and in onStop in finally, so all three calls refer to
                // one session.
                while ((readCount = managerData.mIHttpServerManagerData.onRead(Thread.currentThread().getId() + "", readBuffer)) > 0)
                {
                    readTotal += readCount;
                    // The last argument is the number of bytes still to send. It is used only when
                    // chunked is true, and this call passes false.
                    write(outputStream, false, readBuffer, 0, readCount, size - readTotal);

                    HttpServerWatchDog.getInstance().tick(mHttpServerWatchDogListener);
                }
            }
            else
            {
                // A range is served from its start, and no more than the size the header promised.
                long skipped = 0;
                while (range != null && skipped < range.mStart && (readCount = (int) inputStream.skip(range.mStart - skipped)) > 0)
                    skipped += readCount;

                byte[] readBuffer = new byte[FILE_BUFFER_SIZE];
                while (readTotal < size && (readCount = inputStream.read(readBuffer, 0, (int) Math.min(readBuffer.length, size - readTotal))) > 0)
                {
                    readTotal += readCount;
                    write(outputStream, false, readBuffer, 0, readCount, size - readTotal);

                    HttpServerWatchDog.getInstance().tick(mHttpServerWatchDogListener);
                }
            }

            if (CLog.sIsEnabled)
            {
                CLog.d(TAG, "send file request finish: " + managerData.mUri + ", total: " + readTotal);
            }

            // The total reported counts bytes actually read, which can be less than size if the
            // source ended early.
            if (mManagerListener != null)
                mManagerListener.onTransitioned(managerData.mSourceId, readTotal, duration);
        }
        catch (Exception e)
        {
            throw new HttpServerException(e);
        }
        finally
        {
            // Closing the input and calling onStop happen on success and on failure alike. Either
            // way the file handle or data session never outlives the request.
            clearLocalData(inputStream);

            if (managerData.mIHttpServerManagerData != null)
                managerData.mIHttpServerManagerData.onStop(Thread.currentThread().getId() + "");
        }
    }

    private void doRequestNormal(BufferedReader bufferedReader, DataOutputStream outputStream, HttpServerHeader header) throws HttpServerException
    {
        if (bufferedReader == null || outputStream == null || header == null)
            throw new HttpServerException("doRequestNormal null parameter");

        try
        {
            HttpServerManagerData managerData = null;
            String id = null;

            try
            {
                managerData = header.getRequestData();
                if (managerData == null)
                    throw new HttpServerException("not found data id: " + header.getRequestDataId(), HttpServerHeader.RESPONSE_CODE_NOT_FOUND, HttpServerHeader.RESPONSE_MESSAGE_NOT_FOUND);

                // The watchdog is registered only once the request data is found. The matching
                // unregister in the outer finally runs even for a 404.
                HttpServerWatchDog.getInstance().registerListener(mHttpServerWatchDogListener);

                id = managerData.mSourceId;
                if (mManagerListener != null)
                    mManagerListener.onTransitioning(id);

                if (managerData.mIsRelay == false)
                {
                    doRequestLocal(outputStream, header, managerData);
                }
                else
                {
                    doRequestRelay(bufferedReader, outputStream, header, managerData);
                }
            }
            catch (Exception e)
            {
                // onTransitionFail is reported only when onTransitioning was reported before, that
                // is, only when id was set.
                if (mManagerListener != null && id != null)
                    mManagerListener.onTransitionFail(id);

                // An HttpServerException keeps its response code, such as the 404 above.
                throw (e instanceof HttpServerException) ? (HttpServerException) e : new HttpServerException(e);
            }
        }
        finally
        {
            HttpServerWatchDog.getInstance().unregisterListener(mHttpServerWatchDogListener);
        }
    }

    private void doRequestRelay(BufferedReader bufferedReader, DataOutputStream outputStream, HttpServerHeader header, HttpServerManagerData managerData)
            throws HttpServerException
    {
        if (bufferedReader == null || outputStream == null || header == null || managerData == null)
            throw new HttpServerException("doRequestRelay null parameter");

        try
        {
            String mime = null;
            String extension = null;
            if (managerData.mSourceUrl == null)
                throw new HttpServerException("file not exist: " + managerData.mSourceUrl, HttpServerHeader.RESPONSE_CODE_NOT_FOUND, HttpServerHeader.RESPONSE_MESSAGE_NOT_FOUND);

            URL url = new URL(managerData.mSourceUrl.toString());
            HttpURLConnection relayConnection = setRelayConnectionHeader(header, url);

            try
            {
                relayConnection.connect();
            }
            catch (IOException e)
            {
                throw new HttpServerException("relayConnection connect: " + e.getMessage());
            }

            HttpServerWatchDog.getInstance().tick(mHttpServerWatchDogListener);

            // Any upstream status outside 2xx is passed on to the client, with the upstream code
            // and message, through the exception's code and description.
            if (relayConnection.getResponseCode() < 200 || relayConnection.getResponseCode() >= 300)
            {
                throw new HttpServerException("invalid http response: " + relayConnection.getResponseCode(), relayConnection.getResponseCode() + "", relayConnection.getResponseMessage());
            }
            else
            {
                String contentLengthHeader = relayConnection.getHeaderField("Content-Length");
                long size = -1;

                // If the header is missing, size stays -1 and the check below rejects the request.
                // If the header does not parse, the connection's own int content length is used
                // instead.
                if (contentLengthHeader != null)
                {
                    try
                    {
                        size = Long.parseLong(contentLengthHeader);
                    }
                    catch (Exception e)
                    {
                        size = relayConnection.getContentLength();
                    }
                }

                mime = managerData.mSourceMime;
                extension = managerData.mSourceExtension;

                String contentRangeHeader = relayConnection.getHeaderField("Content-Range");

                // The relay needs a known mime type and a positive length. Chunked or unsized
                // upstream responses end here.
                if (mime == null || size <= 0)
                    throw new HttpServerException("file info fail extension: " + extension + ", mime: " + mime + ", size: " + size);

                String relayHeader = header.getResponseSuccessRelayHeader(mSocket, relayConnection, managerData.mIpAddress);
                outputStream.writeBytes(relayHeader);

                if (header.getRequestMethod().equalsIgnoreCase("HEAD"))
                    return;
                else
                    doRequestRelayWrite(relayConnection, bufferedReader, outputStream, managerData, size);
            }
        }
        catch (Exception e)
        {
            throw new HttpServerException(e);
        }
    }

    private void doRequestRelayWrite(HttpURLConnection relayConnection, BufferedReader bufferedReader, DataOutputStream outputStream, HttpServerManagerData managerData, long size) throws HttpServerException
    {
        if (relayConnection == null || bufferedReader == null || outputStream == null || managerData == null)
            throw new HttpServerException("doRequestRelayWrite null parameter");

        InputStream inputStream = null;
        ArrayBlockingQueue<byte[]> inputQueue = null;

        try
        {
            inputStream = relayConnection.getInputStream();
            int readCount = 0;
            int readTotal = 0;

            byte[] readBuffer = new byte[RELAY_READ_BUFFER_SIZE];
            ByteBuffer byteBuffer = ByteBuffer.allocate(RELAY_WRITE_BUFFER_SIZE);
            // With the relay thread on, this thread only reads from the upstream connection and
            // queues chunks, while the relay thread does every write to the client socket. From
            // here on, the relay thread owns the reader, the output stream and the socket, and
            // closes them when it ends.
            inputQueue = USE_RELAY_THREAD ? initRelayThread(bufferedReader, outputStream) : null;

            HttpServerWatchDog.getInstance().tick(mHttpServerWatchDogListener);

            while ((readCount = inputStream.read(readBuffer, 0, readBuffer.length)) > 0)
            {
                HttpServerWatchDog.getInstance().tick(mHttpServerWatchDogListener);

                // The relay thread reports its failure through mRelayErrorString. This check, made
                // on each read, is how the reading side learns of it and stops.
                if (mRelayErrorString != null)
                    throw new Exception("relay thread make error: " + mRelayErrorString);

                writeRelayData(outputStream, readBuffer, byteBuffer, readCount, inputQueue);

                readTotal += readCount;
            }

            // Data left in the block after the last read is sent here. Without this step, the tail
            // of the stream (up to 50 KB) would never reach the client.
            if (byteBuffer.position() > 0)
            {
                if (inputQueue != null)
                {
                    byte[] bufferArray = new byte[byteBuffer.position()];
                    System.arraycopy(byteBuffer.array(), 0, bufferArray, 0, byteBuffer.position());
                    inputQueue.put(bufferArray);
                }
                else
                    outputStream.write(byteBuffer.array(), 0, byteBuffer.position());
            }
            byteBuffer.clear();

            // An empty chunk tells the relay thread that the data is complete.
            if (inputQueue != null)
                inputQueue.put(new byte[0]);

            // readTotal counts bytes read from upstream and queued. It does not mean the relay
            // thread has written them to the client yet.
            if (mManagerListener != null)
                mManagerListener.onTransitioned(managerData.mSourceId, readTotal, size);
        }
        catch (Exception e)
        {
            // The relay thread is told to end so it closes the client streams and the socket.
            if (inputQueue != null)
            {
                inputQueue.clear();
                inputQueue.offer(new byte[0]);
            }
            throw new HttpServerException(e);
        }
        finally
        {
            // Only the upstream input is closed here. The client streams belong to the relay
            // thread or to run().
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    CLog.h(TAG, e);
                }
            }
        }
    }

    private void doServer(BufferedReader bufferedReader, DataOutputStream outputStream, HttpServerHeader header) throws HttpServerException
    {
        if (bufferedReader == null || outputStream == null || header == null)
            throw new HttpServerException("doServer null parameter");

        String method = header.getRequestMethod();
        // A request without a parsed method is answered as 400 before any data lookup.
        if (method != null)
        {
            doRequestNormal(bufferedReader, outputStream, header);
        }
        else
        {
            throw new HttpServerException("bad request: " + mSocket, HttpServerHeader.RESPONSE_CODE_BAD_REQUEST, HttpServerHeader.RESPONSE_MESSAGE_BAD_REQUEST);
        }
    }

    private ArrayBlockingQueue<byte[]> initRelayThread(BufferedReader bufferedReader, DataOutputStream outputStream)
    {
        ArrayBlockingQueue<byte[]> inputQueue = null;
        // The queue is bounded, so a slow client makes the reading side wait rather than use more
        // memory.
        inputQueue = new ArrayBlockingQueue<byte[]>(MAX_QUEUE_SIZE);

        HttpServerRelayThreadListener listener = new HttpServerRelayThreadListener()
        {
            @Override
            public void onError(String errorString)
            {
                mRelayErrorString = errorString;
                interrupted();
            }
        };

        HttpServerRelayThread relayThread = new HttpServerRelayThread(mSocket, inputQueue, outputStream, bufferedReader, listener, mHttpServerWatchDogListener);
        relayThread.start();

        // Setting this makes the finally block in run() skip closing the streams and socket, so
        // the relay thread can keep writing after this method returns.
        mUseRelayThread = true;

        return inputQueue;
    }

    private HttpURLConnection setRelayConnectionHeader(HttpServerHeader requestHeader, URL url) throws HttpServerException
    {
        if (requestHeader == null || url == null)
            throw new HttpServerException("setRelayConnectionHeader null parameter");

        HttpURLConnection connection = null;

        try
        {
            // Proxy.NO_PROXY makes the upstream connection go directly to the source, whatever
            // proxy the device has set.
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection(Proxy.NO_PROXY));

            // Only these request headers are forwarded, so upstream range and DLNA time-seek
            // requests match what the client asked for.
            if (requestHeader.getRequestHeader("Connection") != null)
                connection.setRequestProperty("Connection", requestHeader.getRequestHeader("Connection"));

            if (requestHeader.getRequestHeader("Range") != null)
                connection.setRequestProperty("Range", requestHeader.getRequestHeader("Range"));

            if (requestHeader.getRequestHeader("transferMode.dlna.org") != null)
                connection.setRequestProperty("transferMode.dlna.org", requestHeader.getRequestHeader("transferMode.dlna.org"));

            if (requestHeader.getRequestHeader("GetContentFeatures.DLNA.ORG") != null)
                connection.setRequestProperty("GetContentFeatures.DLNA.ORG", requestHeader.getRequestHeader("GetContentFeatures.DLNA.ORG"));

            if (requestHeader.getRequestHeader("Transfer-Encoding") != null)
                connection.setRequestProperty("Transfer-Encoding", requestHeader.getRequestHeader("Transfer-Encoding"));

            if (requestHeader.getRequestHeader("TimeSeekRange.dlna.org") != null)
                connection.setRequestProperty("TimeSeekRange.dlna.org", requestHeader.getRequestHeader("TimeSeekRange.dlna.org"));

            // The upstream connect and each read time out after 30 s, apart from the watchdog.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
        }
        catch (Exception e)
        {
            throw new HttpServerException(e);
        }

        return connection;
    }

    private void write(DataOutputStream outputStream, boolean chunked, byte[] data, int start, int length, long remainingSize) throws HttpServerException
    {
        if (data == null || outputStream == null)
            throw new HttpServerException("write null parameter");

        try
        {
            if (chunked)
            {
                // In chunked mode, the hex length line comes before the data. A zero length writes
                // only the size line.
                String hexString = Long.toHexString(length) + "\r\n";

                // hexString.length() is used as a byte count. This holds because hex digits and
                // CRLF are one byte each.
                outputStream.write(hexString.getBytes(), 0, hexString.length());
                if (length > 0)
                    outputStream.write(data, start, length);

                // A negative remainingSize means "unknown", and no trailing size line is written.
                if (remainingSize >= 0)
                {
                    hexString = Long.toHexString(remainingSize) + "\r\n";

                    outputStream.write(hexString.getBytes(), 0, hexString.length());
                }
            }
            else
                outputStream.write(data, start, length);
        }
        catch (Exception e)
        {
            throw new HttpServerException(e);
        }
    }

    private void writeRelayData(DataOutputStream outputStream, byte[] readBuffer, ByteBuffer byteBuffer, int readCount, ArrayBlockingQueue<byte[]> inputQueue)
            throws InterruptedException, IOException
    {
        // Small reads are collected into one block of up to RELAY_WRITE_BUFFER_SIZE bytes before
        // being handed on. With a 10 KB read buffer and a 50 KB block, about five full reads fit
        // before a flush.
        if (byteBuffer.remaining() >= readCount)
        {
            byteBuffer.put(readBuffer, 0, readCount);
        }
        else
        {
            // A copy is queued instead of the backing array, because the buffer is cleared and
            // refilled right after. Queuing byteBuffer.array() would let later reads overwrite
            // bytes the relay thread has not yet written.
            if (inputQueue != null)
            {
                byte[] bufferArray = new byte[byteBuffer.position()];
                System.arraycopy(byteBuffer.array(), 0, bufferArray, 0, byteBuffer.position());
                // put() blocks when MAX_QUEUE_SIZE (20) blocks are waiting. This holds upstream
                // reading to about 20 x 50 KB ahead of the client.
                inputQueue.put(bufferArray);
            }
            else
                outputStream.write(byteBuffer.array(), 0, byteBuffer.position());
            byteBuffer.clear();

            // This is safe only because readCount never exceeds RELAY_READ_BUFFER_SIZE, which is
            // smaller than RELAY_WRITE_BUFFER_SIZE, so a freshly cleared buffer always has room.
            byteBuffer.put(readBuffer, 0, readCount);
        }
    }

    @Override
    public void run()
    {
        if (CLog.sIsEnabled) CLog.d(TAG, "thread started: " + mSocket);

        HttpServerHeader header = null;
        DataOutputStream outputStream = null;
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;

        try
        {
            inputStreamReader = new InputStreamReader(mSocket.getInputStream());
            bufferedReader = new BufferedReader(inputStreamReader);
            outputStream = new DataOutputStream(mSocket.getOutputStream());

            header = new HttpServerHeader(bufferedReader, mIHttpServerHeader);

            // The request data is looked up here once so the data source can be started before
            // doServer runs. doRequestNormal looks it up again on its own.
            HttpServerManagerData managerData = header.getRequestData();
            IHttpServerManagerData iManagerData = null;

            if (managerData != null)
                iManagerData = managerData.mIHttpServerManagerData;

            if (iManagerData != null)
                iManagerData.onStart(Thread.currentThread().getId() + "");

            doServer(bufferedReader, outputStream, header);
        }
        catch (HttpServerException e)
        {
            CLog.exception(TAG, e);

            // An error response can be sent only when the streams and the parsed header exist. A
            // failure while opening the streams or parsing the header closes the socket without a
            // reply.
            if (outputStream != null && header != null)
            {
                try
                {
                    // e.code and e.description come from the exception. Wrapped exceptions carry
                    // whatever HttpServerException sets for them.
                    outputStream.writeBytes(header.getResponseFailHeader(e.code, e.description));
                }
                catch (Exception e1)
                {
                    CLog.h(TAG, e);
                }
            }
        }
        catch (Exception e)
        {
            CLog.exception(TAG, e);

            if (outputStream != null && header != null)
            {
                try
                {
                    // Any exception other than HttpServerException is answered as 400.
                    outputStream.writeBytes(header.getResponseFailHeader(HttpServerHeader.RESPONSE_CODE_BAD_REQUEST, HTTPStatus.toString(HTTPStatus.BAD_REQUEST)));
                }
                catch (Exception e1)
                {
                    CLog.h(TAG, e);
                }
            }
        }
        finally
        {
            // mUseRelayThread is volatile, so a value set in initRelayThread is seen here. Reading
            // it after the work is done decides who closes the socket.
            clearServerData(bufferedReader, outputStream, inputStreamReader, mUseRelayThread);
        }
    }

    public interface IHttpServerThread
    {
        HttpServerManagerData onGetData(String id);

        String onSetData(String oldId, String newId, Uri uri, String extension, String mime, long size);
    }

    public static class HttpServerRelayThread extends Thread
    {
        public static final String TAG = HttpServerRelayThread.class.getSimpleName();
        private Socket mSocket = null;
        private DataOutputStream mOutputStream = null;
        private ArrayBlockingQueue<byte[]> mInputQueue = null;
        private HttpServerRelayThreadListener mListener = null;
        private BufferedReader mBufferedReader = null;
        private HttpServerWatchDogListener mHttpServerWatchDogListener = null;

        public HttpServerRelayThread(Socket socket, ArrayBlockingQueue<byte[]> inputQueue, DataOutputStream outputStream, BufferedReader bufferedReader, HttpServerRelayThreadListener listener, HttpServerWatchDogListener httpServerWatchDogListener)
        {
            mSocket = socket;
            mOutputStream = outputStream;
            mInputQueue = inputQueue;
            mBufferedReader = bufferedReader;
            mListener = listener;
            mHttpServerWatchDogListener = httpServerWatchDogListener;
        }

        public void exit()
        {
            try
            {
                interrupted();
            }
            catch (Exception e)
            {
                CLog.h(TAG, e);
            }
        }

        @Override
        public void run()
        {
            try
            {
                int total = 0;
                while (true)
                {
                    byte[] buffer = mInputQueue.take();
                    // An empty or null chunk marks the end of the stream. Empty arrays are never
                    // queued as data, because writeRelayData is called only for reads with
                    // readCount > 0.
                    if (buffer == null || buffer.length <= 0)
                        break;

                    total += buffer.length;

                    // The writes here block on the client. The watchdog tick after each chunk
                    // keeps a slow but moving client from timing out.
                    mOutputStream.write(buffer, 0, buffer.length);

                    HttpServerWatchDog.getInstance().tick(mHttpServerWatchDogListener);
                }

                // The total here counts bytes written to the client, and it can be compared with
                // the reader's readTotal.
                if (CLog.sIsEnabled)
                {
                    CLog.d(TAG, "relay finished: " + mSocket + ", total: " + total);
                }

            }
            catch (Exception e)
            {
                CLog.exception(TAG, e);
                if (mListener != null)
                    mListener.onError(e.getMessage());

                // Clearing the queue frees space, so a put() blocked in the reading thread can
                // return and reach the mRelayErrorString check.
                mInputQueue.clear();
            }
            finally
            {
                if (mBufferedReader != null)
                {
                    try
                    {
                        mBufferedReader.close();
                    }
                    catch (IOException e)
                    {
                        CLog.h(TAG, e);
                    }
                    mBufferedReader = null;
                }

                if (mOutputStream != null)
                {
                    try
                    {
                        mOutputStream.flush();
                    }
                    catch (IOException e)
                    {
                        CLog.h(TAG, e);
                    }

                    try
                    {
                        mOutputStream.close();
                    }
                    catch (IOException e)
                    {
                        CLog.h(TAG, e);
                    }
                    mOutputStream = null;
                }

                if (mSocket != null)
                {
                    try
                    {
                        mSocket.close();
                    }
                    catch (IOException e)
                    {
                        CLog.h(TAG, e);
                    }
                    mSocket = null;
                }

            }
        }

        public interface HttpServerRelayThreadListener
        {
            void onError(String errorString);
        }
    }
}
