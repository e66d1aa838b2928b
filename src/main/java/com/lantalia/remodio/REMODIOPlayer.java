package com.lantalia.remodio;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.net.InetAddress;
import java.net.SocketException;

/**
 * Process-wide singleton; all state changes happen under the interned "RemodioPlayer" string lock.
 * Known states: 100 after creation, 101 connected, 102 starting, 103 started, 106 destroying, 107
 * finalized.
 */
public class REMODIOPlayer
{
    private boolean streaming;
    private int state;
    SessionManager session;
    private AudioPlayer audioPlayer;
    private static boolean initialized = false;

    private Handler handler;
    
    private int stateDetail;
    
    private long lastSeenTime;
    
    private InetAddress serviceAddress;
    private String serviceIp;

    private REMODIOPlayerListener listener;

    private static REMODIOPlayer instance = null;

    private static boolean useCustomPlayer;

    static int recvBufferSize = 20480;
    static int audioBufferSize = 20480;
    static int networkLatencyPacket = 10;
    /**
     * This is 45 seconds in milliseconds (45 * 1000 = 45000).
     */
    static long serviceSessionTimeout = 45 * 1000L;
    static long networkLatency = 300L;
    static long sessionAlivePeriod = 500L;

    /**
     * Runs initialize() once when the class loads. Later calls only log and return.
     */
    static
    {
        initialize();
    }

	private REMODIOPlayer(int listeningPort, String ip, REMODIOPlayerListener eventListener)
    {
        try
        {
            // Any resolution failure, including a null or malformed ip, is reported as
            // IllegalArgumentException.
            serviceAddress = InetAddress.getByName(ip);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Service IP is invalid.");
        }

        setState(100);
        setStateDetail(SessionManager.SERVICE_DESTROYED);
    	listener = eventListener;
		this.serviceIp = ip;
        this.lastSeenTime = -1;

        session = new SessionManager(listeningPort, this, eventListener);
		this.audioPlayer = null;
		this.streaming = false;

        // Start and destroy tasks run on this dedicated looper thread, not on the caller's thread.
        HandlerThread thread = new HandlerThread("REMODIOService");
        thread.start();

        this.handler = new Handler(thread.getLooper());

        // The session runs on its own thread from construction onward.
        Thread t = new Thread(this.session);
        t.start();

        Log.i("RemodioPlayer", "Player create complete.");
    }
	
	public static REMODIOPlayer getInstance(int sessionPort, String serviceIp, REMODIOPlayerListener listener) throws SocketException, IllegalArgumentException
	{
		synchronized("RemodioPlayer")
		{
            Log.i("RemodioPlayer", "Property SERVICE_SESSION_TIMEOUT : " + REMODIOPlayer.serviceSessionTimeout);
            Log.i("RemodioPlayer", "Property SESSION_ALIVE_PERIOD : " + REMODIOPlayer.sessionAlivePeriod);
            Log.i("RemodioPlayer", "Property NETWORK_LATENCY_PACKET : " + REMODIOPlayer.networkLatencyPacket);
            Log.i("RemodioPlayer", "Property NETWORK_LATENCY : " + REMODIOPlayer.networkLatency);
            Log.i("RemodioPlayer", "Property RECV_BUFFER_SIZE : " + REMODIOPlayer.recvBufferSize);
            Log.i("RemodioPlayer", "Property AUDIO_BUFFER_SIZE : " + REMODIOPlayer.audioBufferSize);
            Log.i("RemodioPlayer", "Player create ip : " + serviceIp);
            Log.i("RemodioPlayer", "Player create port : " + sessionPort);

            if (listener == null)
			{
                Log.e("RemodioPlayer", "Player error : listener is null.");
				throw new IllegalArgumentException("REMODIOPlayer must be set listener.");
			}

			if ((sessionPort < 0) || (sessionPort > 65535))
			{
                Log.e("RemodioPlayer", "Player error : port is invalid : " + sessionPort);
                throw new IllegalArgumentException("REMODIOPlayer port is invalid : " + sessionPort);
			}

            // A new instance is built only when none exists or the existing session id is not
            // positive. Otherwise the port must equal that session id, or an exception is thrown.
            if (instance == null || instance.getSessionId() <= 0)
			{
                instance = new REMODIOPlayer(sessionPort, serviceIp, listener);
			}
			else
			{
				if(instance.getSessionId() != sessionPort)
				{
	                Log.e("RemodioPlayer", "Player error : Player is created already - PORT is mismatch.");
					throw new IllegalArgumentException("REMODIOPlayer is created : port is different.");
				}

			}
			
			return instance;
		}
	}

	public static void initialize()
    {
        Log.d("RemodioPlayer", "Android SDK_INT : " + Build.VERSION.SDK_INT);

        if (REMODIOPlayer.initialized)
        {
            return;
        }

        REMODIOPlayer.initialized = true;

        // initialize() always sets this to true, so startAudioPlayer builds a TrackAudioPlayer.
        REMODIOPlayer.useCustomPlayer = true;
    }

    private int getSessionId()
    {
        synchronized ("RemodioPlayer")
        {
            if (this.session == null)
            {
                return -1;
            }

            return this.session.getSessionId();
        }
    }

    private final native void native_release();

    private final native void native_sendStreamAlive();

    private final native void native_setup(int port, int receiveBufferSize, long lastSeenTime) throws SocketException;

    private final native int native_start(int port, String serviceIp);

    private final native void native_updateAudioTrack(int channelCount, int bitFormat, int sampleRate);

    int startAudioPlayer(int port)
    {
        synchronized ("RemodioPlayer")
        {
            // Only state 100 may start an audio player. Any other state, or a construction
            // failure, returns -1.
            if (this.getState() != 100)
            {
                return -1;
            }

            try
            {

                final AudioPlayer player;
                if(useCustomPlayer)
                {
                	player = new TrackAudioPlayer(streaming, port, this, listener);
                }
                else
                {
                	player=new REMODIONativeAudioPlayer(port, this, listener);
                }
                
                // The player is stored before its thread starts, so getBufferSize and
                // resetAudioPlayer can reach it.
                audioPlayer = player;
                Thread t = new Thread(player);
                t.start();
                
            }
            catch (Exception e)
            {
                Log.e("RemodioPlayer", "Fail to crate AudioPlayer : " + e.toString());
                return -1;
            }
        }
        return 0;
    }

    int getBufferSize(int channelCount, int bitFormat, int sampleRate)
    {
        // audioPlayer is copied to a local first, so a concurrent release cannot null it between
        // the check and the call.
        AudioPlayer player = audioPlayer;
        return player != null ? player.computeMinBufferSize(channelCount, bitFormat, sampleRate) : 0;
    }

    int start2(int port, String serviceIp) {
        return native_start(port, serviceIp);
    }

	public void destroy()
	{
		synchronized ("RemodioPlayer")
        {
            // Repeated destroy calls during or after teardown are ignored. The real release is
            // posted to the handler thread.
            if (this.getState() == 106 || this.getState() == 107) {
                return;
            }

            Log.d("RemodioPlayer", "Player is destroying");
            this.setState(106);
            handler.post(new DestroyTask(this));
		}
	}
	
	void release(int event, int release_state)
	{
		synchronized ("RemodioPlayer")
		{
            Log.d("RemodioPlayer", "Player release all resources : " + this.lastSeenTime);
			
			if (audioPlayer != null)
			{
				audioPlayer.stop();
				audioPlayer = null;
			}
			
			if (session != null)
			{
				session.stop();
				session = null;
			}
			
			// Only these states emit an event and take release_state. Other states release
			// silently.
			if (this.getState() == 100 || this.getState() == 102 || this.getState() == 103 || this.getState() == 106)
			{
                this.setState(release_state);
                EventDispatcher.dispatch(event, release_state, listener);
			}
			
			// Clearing the singleton lets the next getInstance create a fresh player.
			instance = null;
            Log.d("RemodioPlayer", "Player release all resources complete");
		}
	}

    void setup(int port, int recvBufferSize, long lastSeenTime) throws SocketException {
        native_setup(port, recvBufferSize, lastSeenTime);
    }

	void setLastSeenTime(long t)
	{
		this.lastSeenTime = t;
	}
	
	public long getLastSeenTime()
	{
		return lastSeenTime;
	}
	
	void setStateDetail(int stateDetail)
	{
		this.stateDetail = stateDetail;
	}

    void updateAudioTrack(int channelCount, int bitFormat, int sampleRate) {
        native_updateAudioTrack(channelCount, bitFormat, sampleRate);
    }

	String getServiceIp()
	{
		return this.serviceIp;
	}
	
	void setState(int state)
	{
		this.state = state;
	}

	REMODIOPlayerListener getListener()
	{
		return this.listener;
	}

	InetAddress getServiceAddress()
	{
	 	return this.serviceAddress;
	}

	public int getStateDetail()
	{
		return this.stateDetail;
	}
	
	public int getState()
	{
		return this.state;
	}
	
	@Override
	protected void finalize()
	{
		// Finalization releases with the destroy event and state 107.
		this.release(EventDispatcher.EVENT_DESTROY, 107);
	}

    void releaseNative() {
        native_release();
    }

    void resetAudioPlayer()
    {
        final AudioPlayer player = audioPlayer;
        if (player != null)
        {
            player.reset();
        }
    }

    void sendStreamAlive() {
        native_sendStreamAlive();
    }

    public void startPlayer() {
        synchronized ("RemodioPlayer") {
            // Starting is allowed from state 101 or 105, and requires both a session and an audio
            // player.
            if (this.getState() == 101 || this.getState() == 105) {
                if (session == null || audioPlayer == null) {
                    throw new IllegalStateException("Player is unknown state");
                }

                Log.i("RemodioPlayer", "Player is starting");
                this.setState(102);
                handler.post(new StartTask(this));

                return;
            }

            // already starting or started: nothing to do
            if (this.getState() == 103 || this.getState() == 102) {
                return;
            }

            // Every state other than 101, 105, 102 and 103 is rejected.
            throw new IllegalStateException("Player is invalid state : " + this.getState());
        }
    }
}
