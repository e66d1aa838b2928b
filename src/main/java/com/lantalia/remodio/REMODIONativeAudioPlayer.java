package com.lantalia.remodio;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.net.SocketException;

/**
 * Audio player whose buffer setup and connection go through the native calls on REMODIOPlayer.
 */
public class REMODIONativeAudioPlayer extends AudioPlayer
{
	private int lastBufferSize;
	private int port;
	
	REMODIONativeAudioPlayer(int port, REMODIOPlayer player, REMODIOPlayerListener eventListener) throws SocketException
	{
		super(port, player, eventListener);
		
		try
		{
            // Setup failures arrive as IOException but the constructor only declares
            // SocketException, so they are rewrapped.
            this.player.setup(port, REMODIOPlayer.recvBufferSize, this.player.getLastSeenTime());
		}
        catch (IOException e)
        {
            throw new SocketException(e.toString());
        }
		
		this.bufferSize = 0;
		this.bufferCount = 0;
		this.bufferSize = 0;
		this.lastBufferSize = 0;
		this.port = port;
	}

	/* (non-Javadoc)
	 * @see com.lantalia.remodio.AudioPlayer#computeMinBufferSize(int, int, int)
	 */
	@Override
	int computeMinBufferSize(int channelCount, int bitFormat, int sampleRate)
	{
		int channelConfig, bitMode, minBufferSize;
        this.player.updateAudioTrack(channelCount, bitFormat, sampleRate);
		channelConfig = channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		
		bitMode = bitFormat == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;

        minBufferSize = android.media.AudioTrack.getMinBufferSize(sampleRate, channelConfig, bitMode);
		
		// an unchanged buffer size is reported as 0
		if (this.lastBufferSize != 0 && this.lastBufferSize == minBufferSize)
		{
			minBufferSize = 0;
		}
		else
		{
			this.lastBufferSize = minBufferSize;
		}
		
		return minBufferSize;
	}
	
	/* (non-Javadoc)
	 * @see com.lantalia.remodio.AudioPlayer#stop()
	 */
	@Override
	void stop()
	{
		this.running = false;
        // running is cleared before the native release.
        this.player.releaseNative();
	}
	
	/* (non-Javadoc)
	 * @see com.lantalia.remodio.AudioPlayer#reset()
	 */
	@Override
	void reset()
	{
		this.position = 0;

	}
	
	/* (non-Javadoc)
	 * @see com.lantalia.remodio.AudioPlayer#keepAlive()
	 */
	@Override
	void keepAlive()
	{
        this.player.sendStreamAlive();
	}
	
	/* (non-Javadoc)
	 * @see com.lantalia.remodio.AudioPlayer#run()
	 */
	@Override
	public void run()
	{
		int result;
		
		// A negative result means the connection failed. The player is then released with the create
		// event and state -2, and no playback thread starts.
		result = this.player.start2(this.port, this.player.getServiceIp());
		
		if (result < 0)
		{
			Log.d("NativeAudioPlayer", "Fail to connect AudioPlayer");
            this.player.release(EventDispatcher.EVENT_CREATE, -2);
			return;
		}
		else
		{
			Log.d("NativeAudioPlayer", "Success to connect AudioPlayer");
            // State 101 is set before the event is dispatched, so listeners read 101 from
            // getState().
            this.player.setState(101);
			EventDispatcher.dispatch(EventDispatcher.EVENT_CREATE, this.player.getState(), this.listener);
			new Thread(this.new PlaybackTask()).start();
		}
	}
	
}
