package com.lge.lms.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

public class AudioPlayerManager {
    private static final boolean DEBUG = false;
    public static final String TAG = "AudioPlayerManager";
    
    private static final boolean USE_DUMMP_DATA = false;
    
    private static byte[] sTemp = new byte[2];
    
    private static final int RECEIVED_PORT = 9000;
    
    private static final int SEND_BUFFER_SIZE = 4096;
    
    private static final int AUDIOTRACK_BUFFER_SIZE = 0x7000;
    
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNEL_COUNT = AudioFormat.CHANNEL_OUT_STEREO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    public static final int PLAYSTATE_STOPPED = AudioTrack.PLAYSTATE_STOPPED;
    public static final int PLAYSTATE_PAUSED = AudioTrack.PLAYSTATE_PAUSED;
    public static final int PLAYSTATE_PLAYING = AudioTrack.PLAYSTATE_PLAYING;
    
    private static AudioPlayerManager sInstance = new AudioPlayerManager();
    
    // Swaps the two bytes of every 16-bit sample in place.
    public static byte[] changeByteOrder(byte[] inByte) {
        try {
            for (int i = 0; i < inByte.length / 2; i++) {
                System.arraycopy(inByte, i * 2, sTemp, 0, 2);
                inByte[i * 2] = sTemp[1];
                inByte[i * 2 + 1] = sTemp[0];
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return inByte;
    }
    
    public static interface IAudioPlayerManager {
        public void onPlayerStateUpdated(int playerState);
        public void onSoundDelayed();
    }
    
    private class BufferQueue {
        private static final int SIZE = 0x7000;
        private ByteBuffer mBuffer = ByteBuffer.allocate(SIZE);
        
        /**
         * Discards the first len bytes and keeps the rest at the front; len must not exceed the
         * current fill level.
         */
        private synchronized void clear(int len) {
            mBuffer.position(len);
            mBuffer.compact();
        }
        
        /**
         * Returns everything queued and empties the queue; the changeSpeed path for older
         * platforms uses it to drop backlog instead of playing it faster.
         */
        private synchronized byte[] flush() {
            mBuffer.flip();
            byte[] result = new byte[mBuffer.limit()];
            mBuffer.get(result);
            mBuffer.clear();
            return result;
        }
        
        private synchronized byte[] get(int len) {
            if (len <= 0) {
                return null;
            } 
            mBuffer.flip();
            int limit = mBuffer.limit();
            byte[] result;
            if (len > limit) {
                result = new byte[limit];
            } else {
                result = new byte[len];
            }
            mBuffer.get(result);
            // Setting position to the number of bytes taken and then compacting drops the consumed
            // prefix and leaves position at the end of the remaining data, which is how the queue
            // marks its fill level.
            mBuffer.position(result.length);
            mBuffer.compact();
            return result;
        }
        
        private synchronized boolean isEmpty() {
            // Position is the fill level between calls, because every method leaves the buffer in
            // write mode.
            return (mBuffer.position() == 0);
        }
        
        private synchronized int length() {
            return mBuffer.position();
        }
        
        /**
         * Rejects the whole chunk rather than storing part of it when it does not fit; the caller
         * treats false as an overflow and reports a sound delay.
         */
        private synchronized boolean put(byte[] src) {
            if (src == null) {
                CLog.e(TAG, "BufferQueue put invalid parameter");
                return false;
            }
            // Space left is capacity minus fill level; with 0x7000 bytes of capacity a 4096-byte
            // chunk fits only while no more than 24576 bytes are queued.
            int remain = mBuffer.capacity() - mBuffer.position();
            if (src.length > remain) {
                CLog.e(TAG, "BufferQueue put not enough space remain: " + remain + ", data: " + src.length);
                return false;
            }
            mBuffer.put(src);
            return true;
        }
    }
    
    private class BufferRunnable implements Runnable {
        private BufferQueue mBuffer = null; 
        private Thread mThread = null;
        private boolean mIsExit = false;
        private long mWrittenBytes = 0;
        private long mLastRawPlaybackHeadPosition = 0; 
        private long mRawPlaybackHeadWrapCount = 0;
        private boolean mIsFast = false;
        
        // Speeds playback up slightly while data piles up; older platforms drop the buffered data instead.
        @TargetApi(23)
        private void changeSpeed(boolean isFast) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Only calls setPlaybackParams when the requested speed differs from the
                    // current one, so repeated calls each chunk cost nothing.
                    if (isFast != mIsFast) {
                        PlaybackParams params = mAudioTrack.getPlaybackParams();
                        if (isFast) {
                            mAudioTrack.setPlaybackParams(params.setSpeed(1.015f));
                            mIsFast = true;
                        } else {
                            mAudioTrack.setPlaybackParams(params.setSpeed(1.0f));
                            mIsFast = false;
                        }
                    }
                } else if (isFast) {
                    mBuffer.flush();
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
        
        public BufferRunnable() {
            mBuffer = new BufferQueue();
        }
        
        private long getPlaybackHeadPosition() {
            try {
                // A stopped track may report a stale or reset head, so it counts as position zero.
                if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                    return 0;
                } 
                long rawPlaybackHeadPosition = mAudioTrack.getPlaybackHeadPosition();
                if (rawPlaybackHeadPosition <= 0) {
                    return 0;
                }
                // The platform reports the head as a 32-bit frame counter; masking to unsigned and
                // counting each drop below the last seen value as one wrap keeps the position
                // monotonic across overflow. Example: last 0xFFFFFF00, now 0x00000100 gives one
                // wrap and position 0x100000100.
                long currentRawPlaybackHeadPosition = (long)(rawPlaybackHeadPosition & 0xFFFFFFFFL);
                if (mLastRawPlaybackHeadPosition > currentRawPlaybackHeadPosition) {
                    ++mRawPlaybackHeadWrapCount;
                }
                mLastRawPlaybackHeadPosition = currentRawPlaybackHeadPosition;
                long position = (long)(currentRawPlaybackHeadPosition + (mRawPlaybackHeadWrapCount << 32));
                return position;
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
            return 0;
        }
        
        private long getWrittenFrames() {
            // The count is in bytes; dividing by 4 turns it into stereo 16-bit frames.
            if (mWrittenBytes <= 0) {
                return 0;
            }
            return (long)(mWrittenBytes / 4);
        }
        
        public void exit() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "BufferRunnable exit");
            }
            // Only sets the flag and wakes the thread; the loop ends after its current pass, so a
            // write already in progress still finishes.
            mIsExit = true;
            try {
                if (mThread != null) {
                    synchronized (mThread) {
                        mThread.notifyAll();
                    }
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
        
        public boolean hasPendingData(long contentBytesInWriter) {
            long presentationFrames = getWrittenFrames();
            // Frames still queued for playback are frames written minus frames played; the chunk
            // just written is added to the played side so it does not count as backlog. Each frame
            // is 4 bytes here: 16-bit samples times two channels.
            long playbackHeadPosition = ( getPlaybackHeadPosition() + contentBytesInWriter / 4);
            // While at normal speed, more than 10000 frames (about 208 ms at 48000 Hz) must be
            // pending before speeding up; once fast, it stays fast until the backlog is fully
            // drained, so the speed does not flip on every chunk.
            long latencyFrames = ( (!mIsFast) ? (playbackHeadPosition + 10000L) : playbackHeadPosition );
            return presentationFrames > latencyFrames;
        }
        
        public boolean putData(byte[] data) {
            boolean result = false;
            try {
                result = mBuffer.put(data);
                if (mThread != null) {
                    synchronized (mThread) {
                        mThread.notifyAll();
                    }
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
            return result;
        }
        
        @Override
        public void run() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "BufferRunnable start");
            }
            // Records the running thread so putData and exit can notify it; until run starts,
            // those notifies are skipped.
            mThread = Thread.currentThread(); 
            while (mIsExit == false) {
                try {
                    // Takes at most one AudioTrack buffer's worth per pass, so a single blocking
                    // write never exceeds the track's own buffer size.
                    byte[] send = mBuffer.get(mAudioTrackBufferSize);
                    if (send != null) {
                        int writeBytes = mAudioTrack.write(send, 0, send.length);
                        // Negative results are error codes, not byte counts; adding them would
                        // corrupt the written-frame total used for backlog detection.
                        if (writeBytes >= 0) {
                            mWrittenBytes += writeBytes;
                        }
                        if (hasPendingData(send.length)) {
                            changeSpeed(true);
                        } else {
                            changeSpeed(false);
                        }
                    }
                    // Sleeps only when nothing is queued; putData and exit both notify on this
                    // thread, and the 60-second timeout re-checks the exit flag even if a notify
                    // is missed.
                    if (mBuffer.isEmpty()) {
                        try {
                            if (mThread != null) {
                                synchronized (mThread) {
                                    mThread.wait(60000);
                                }
                            }
                        } catch (InterruptedException e) {
                            CLog.exception(TAG, e);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "BufferRunnable end");
            }
        }
    }
    
    private Context mContext = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;
    private Handler mBufferHandler = null;
    private Looper mBufferLooper = null;
    private AudioTrack mAudioTrack = null;
    private int mAudioTrackBufferSize = AUDIOTRACK_BUFFER_SIZE;
    boolean mIsPlaying = false;
    boolean mIsStarted = false;
    private DatagramSocket mDatagramSocket = null;
    private Socket mSocket = null;
    
    private AudioPlayerManager() {
        
    }
    
    public static AudioPlayerManager getInstance() {
        return sInstance;
    }
    
    public int getPlayState() {
        int playState = PLAYSTATE_STOPPED;
        if (mAudioTrack != null) {
            playState = mAudioTrack.getPlayState();
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getPlayState result: " + playState);
        }
        return playState;
    }
    
    /**
     * Starts two looper threads: one runs the receive loop posted by start, the other runs the
     * BufferRunnable that writes to the AudioTrack. The handlers are set asynchronously, so a
     * start call made right after this may still see them as null.
     */
    public void initialize(Context context) {
        mContext = context;
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + context);
        }
        Thread workerThread = new Thread(TAG) {
            @Override
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        workerThread.setName(TAG + "Thread");
        workerThread.start();
        Thread bufferThread = new Thread(TAG + "Buffer") {
            @Override
            public void run() {
                Looper.prepare();
                mBufferHandler = new Handler();
                mBufferLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        bufferThread.setName(TAG + "BufferThread");
        bufferThread.start();
    }
    
    public boolean start(final IAudioPlayerManager listener) {
        // Without an address, start listens for UDP on RECEIVED_PORT instead of connecting over
        // TCP.
        return start(null, -1, listener);
    }
    
    /**
     * Closing the sockets unblocks the pending read or receive on the worker thread; clearing
     * mIsPlaying then ends its loop, and its finally block releases the track.
     */
    public void stop() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stop");
        }
        try {
            if (mDatagramSocket != null) {
                mDatagramSocket.close();
                mDatagramSocket = null;
            }
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        mIsPlaying = false;
    }
    
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }
        stop();
        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }
        if (mBufferHandler != null) {
            if (mBufferLooper != null) {
                mBufferLooper.quit();
                mBufferLooper = null;
            }
            mBufferHandler = null;
        }
        mContext = null;
    }
    
    /**
     * Returns true as soon as the work is posted, or even when no worker handler exists; the
     * outcome is reported only through listener callbacks.
     */
    public boolean start(final String address, final int port, final IAudioPlayerManager listener) {
        if (listener == null) {
            CLog.e(TAG, "start invalid parameter");
            return false;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "start address: " + address + ", port: " + port + ", listener: " + listener);
        }
        try {
            // Closing any previous sockets makes a receive loop that is still running exit before
            // the new one is posted to the same worker thread.
            if (mDatagramSocket != null) {
                mDatagramSocket.close();
                mDatagramSocket = null;
            }
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "AudioTrackRunnable start");
                    }
                    // Releases a track left from an earlier session before building a new one on
                    // this thread.
                    if (mAudioTrack != null) {
                        mAudioTrack.stop();
                        mAudioTrack.flush();
                        mAudioTrack.release();
                        mAudioTrack = null;
                    } 
                    mIsPlaying = true;
                    final BufferRunnable bufferRunnable = new BufferRunnable();
                    try {
                        listener.onPlayerStateUpdated(AudioTrack.PLAYSTATE_PLAYING);
                        InetSocketAddress inetSocketAddress = null;
                        if (address != null) {
                            inetSocketAddress = new InetSocketAddress(InetAddress.getByName(address), port);
                            mSocket = new Socket();
                        } else {
                            mDatagramSocket = new DatagramSocket(RECEIVED_PORT);
                        }
                        AudioFocusManager.getInstance().requestAudioFocus(new AudioFocusManager.IAudioFocusManager() {
                            @Override
                            public void onLossFocus() {
                                if (CLog.sIsEnabled) {
                                    CLog.d(TAG, "AudioTrackRunnable onLossFocus start");
                                }
                                mIsPlaying = false;
                            }
                        });
                        
                        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, CHANNEL_COUNT, AUDIO_FORMAT, mAudioTrackBufferSize, AudioTrack.MODE_STREAM);
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "AudioTrackRunnable AudioTrack streamType: " + AudioManager.STREAM_MUSIC + ", sampleRate: " + SAMPLE_RATE + ", channelCount: " + CHANNEL_COUNT + ", audioFormat: " + AUDIO_FORMAT + ", bufferSize: " + mAudioTrackBufferSize + ", mode: " + AudioTrack.MODE_STREAM);
                        }
                        byte[] received = new byte[SEND_BUFFER_SIZE];
                        InputStream inputStream = null;
                        DatagramPacket receivedPacket = null;
                        if (mDatagramSocket != null || mSocket != null) {
                            mAudioTrack.play();
                            // The buffer thread starts after play so its first writes reach a
                            // track that is already playing.
                            mBufferHandler.post(bufferRunnable);
                            // Give the track up to 5 x 100 ms to enter the playing state.
                            int playWaitCount = 0;
                            while ((playWaitCount++) < 5 && (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)) {
                                Thread.sleep(100);
                            }
                            if (mSocket != null) {
                                mSocket.connect(inetSocketAddress, 5000);
                                inputStream = mSocket.getInputStream();
                            } else {
                                receivedPacket = new DatagramPacket(received, received.length);
                            }
                            while (mIsPlaying) {
                                try {
                                    byte[] send = null;
                                    if (mSocket != null) {
                                        int readBytes = inputStream.read(received, 0, SEND_BUFFER_SIZE);
                                        if (readBytes > 0 && (readBytes % 2) != 0) {
                                            // Completes the last 16-bit sample so the byte swap
                                            // stays aligned across chunks.
                                            int extraBytes = inputStream.read(received, readBytes, 1);
                                            if (extraBytes > 0) {
                                                readBytes += extraBytes;
                                            } else {
                                                readBytes -= 1;
                                            }
                                        }
                                        if (readBytes > 0) {
                                            // A short read is copied out because the shared
                                            // received array is overwritten by the next read while
                                            // the queue may still hold the reference. A full read
                                            // is passed through as-is; put copies it into the
                                            // queue straight away.
                                            if (readBytes != SEND_BUFFER_SIZE) {
                                                send = new byte[readBytes];
                                                System.arraycopy(received, 0, send, 0, readBytes);
                                            } else {
                                                send = received;
                                            }
                                        }
                                    } else {
                                        mDatagramSocket.receive(receivedPacket);
                                        int receivedLength = receivedPacket.getLength();
                                        if (receivedLength > 0 && receivedPacket.getData() != null) {
                                            if (receivedLength != receivedPacket.getData().length) {
                                                send = new byte[receivedLength];
                                                System.arraycopy(receivedPacket.getData(), 0, send, 0, receivedLength);
                                            } else {
                                                send = receivedPacket.getData();
                                            }
                                        }
                                    }
                                    if (send != null && send.length > 0) {
                                        // The watchdog is armed on the first data of a session, or
                                        // again after it has expired; each chunk then feeds it, so
                                        // a gap longer than 1000 ms between chunks reports
                                        // onSoundDelayed.
                                        if (!mIsStarted || !WatchDog.getInstance().isAlive(TAG)) {
                                            WatchDog.getInstance().live(TAG, 1000, new WatchDog.IWatchDog() {
                                                @Override
                                                public void onExpired(String watchDogTag) {
                                                    listener.onSoundDelayed();
                                                }
    
                                                @Override
                                                public void onKilled(String watchDogTag) {
                                                }
                                            });
                                        }
                                        mIsStarted = true;
                                        WatchDog.getInstance().feed(TAG);
                                        if (!bufferRunnable.putData(changeByteOrder(send))) {
                                            listener.onSoundDelayed();
                                        }
                                    } else {
                                        // A zero or negative read means the peer closed the stream
                                        // or the packet was empty; either one ends the session.
                                        CLog.w(TAG, "start read finished");
                                        mIsPlaying = false;
                                        break;
                                    }
                                } catch (IOException e) {
                                    CLog.exception(TAG, e);
                                    mIsPlaying = false;
                                    break;
                                }
                            }
                        } else {
                            CLog.e(TAG, "start mDatagramSocket is null");
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    } finally {
                        // Runs on every exit path. It tells the buffer thread to end before the
                        // track is released and resets mIsStarted so the next session arms the
                        // watchdog again.
                        AudioFocusManager.getInstance().abandonAudioFocus();
                        mIsStarted = false;
                        WatchDog.getInstance().kill(TAG);
                        bufferRunnable.exit();
                        listener.onPlayerStateUpdated(PLAYSTATE_STOPPED);
                        if (mAudioTrack != null) {
                            mAudioTrack.stop();
                            mAudioTrack.flush();
                            mAudioTrack.release();
                            mAudioTrack = null;
                        }
                        try {
                            if (mDatagramSocket != null) {
                                mDatagramSocket.close();
                                mDatagramSocket = null;
                            }
                            if (mSocket != null) {
                                mSocket.close();
                                mSocket = null;
                            }
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "AudioTrackRunnable end");
                        }
                    }
                }
            });
        }
        return true;
    }
    
    public int getPort() {
        return RECEIVED_PORT;
    }
}
