package com.lantalia.remodio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Plays the stream through an AudioTrack in Java. The service sends RTP packets (RFC 3551) of
 * 16-bit PCM (L16, payload type 10 stereo or 11 mono, 44100 Hz) to the session port; the player
 * sends a keep-alive datagram back to the service on the same port. Audio is played only once the
 * player is started (state 103). Unless streaming, playback waits for networkLatencyPacket packets.
 */
class TrackAudioPlayer extends AudioPlayer
{
	/**
	 * Sent as-is to the service on the session port.
	 */
	private static final byte[] KEEP_ALIVE = "REMODIO_ALIVE".getBytes();

	private final boolean streaming;
	private final int port;
	private final DatagramSocket socket;
	private AudioTrack track;
	private int channelCount;

	TrackAudioPlayer(boolean streaming, int port, REMODIOPlayer player, REMODIOPlayerListener listener) throws SocketException
	{
		super(port, player, listener);
		this.streaming = streaming;
		this.port = port;
		// Binding fails with SocketException if the port is taken, and then no player exists.
		this.socket = new DatagramSocket(port);
		this.socket.setReceiveBufferSize(REMODIOPlayer.recvBufferSize);
		// The receive times out every sessionAlivePeriod, so the loop rechecks running even when
		// no stream arrives.
		this.socket.setSoTimeout((int) REMODIOPlayer.sessionAlivePeriod);
	}

	@Override
	int computeMinBufferSize(int channelCount, int bitFormat, int sampleRate)
	{
		int channelConfig = channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int bitMode = bitFormat == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
		// The result is also stored in bufferSize as a side effect.
		this.bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, bitMode);
		return this.bufferSize;
	}

	@Override
	void stop()
	{
		this.running = false;
		// Closing the socket makes a blocked receive throw, which ends run() and releases the
		// track.
		this.socket.close();
	}

	@Override
	synchronized void reset()
	{
		this.position = 0;
		this.bufferCount = 0;
		if (track != null)
		{
			track.pause();
			// The cleared bufferCount makes onPacket buffer networkLatencyPacket packets again
			// before playing.
			track.flush();
		}
	}

	@Override
	void keepAlive()
	{
		try
		{
			socket.send(new DatagramPacket(KEEP_ALIVE, KEEP_ALIVE.length, player.getServiceAddress(), port));
		}
		catch (IOException e)
		{
			Log.w("TrackAudioPlayer", "keep alive failed : " + e);
		}
	}

	@Override
	public void run()
	{
		// the socket is bound: the first keep-alive asks the service for the stream
		synchronized ("RemodioPlayer")
		{
			// Only a player still in state 100 is moved to 101. A concurrent destroy makes this a
			// no-op.
			if (!running || player.getState() != 100)
			{
				return;
			}
			keepAlive();
			player.setState(101);
		}
		EventDispatcher.dispatch(EventDispatcher.EVENT_CREATE, player.getState(), listener);
		new Thread(this.new PlaybackTask()).start();

		byte[] buffer = new byte[REMODIOPlayer.recvBufferSize];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		try
		{
			while (running)
			{
				try
				{
					// receive() shrinks the packet length to the last datagram, so it is restored
					// before each call.
					packet.setLength(buffer.length);
					socket.receive(packet);
				}
				catch (SocketTimeoutException e)
				{
					continue;
				}
				onPacket(buffer, packet.getLength());
			}
		}
		catch (IOException e)
		{
			Log.d("TrackAudioPlayer", "stream closed : " + e);
		}
		finally
		{
			running = false;
			// The same lock as onPacket, so the track is never released in the middle of a write.
			synchronized (this)
			{
				if (track != null)
				{
					track.release();
					track = null;
				}
			}
		}
	}

	private synchronized void onPacket(byte[] data, int length)
	{
		// RTP version 2, 12 byte header plus 4 bytes per CSRC and an optional extension
		if (length < 12 || (data[0] & 0xC0) != 0x80)
		{
			return;
		}
		int payloadType = data[1] & 0x7F;
		if (payloadType != 10 && payloadType != 11)
		{
			return;
		}
		// The low four bits are the CSRC count, at 4 bytes each.
		int offset = 12 + 4 * (data[0] & 0x0F);
		if ((data[0] & 0x10) != 0 && length >= offset + 4)
		{
			// The extension length at offset+2..3 is counted in 32-bit words. Example: one CSRC
			// and 2 words give 16 + 4 + 8 = 28.
			offset += 4 + 4 * (((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF));
		}
		// Packets with no payload, or whose header runs past the datagram, are dropped.
		if (offset >= length)
		{
			return;
		}
		// Liveness is recorded even before start, so SessionManager sees the service while the
		// player waits.
		player.setLastSeenTime(System.currentTimeMillis());

		if (player.getState() != 103)
		{
			return;
		}
		int channels = payloadType == 10 ? 2 : 1;
		// A switch between mono and stereo reopens the track.
		if (track == null || channels != channelCount)
		{
			openTrack(channels);
		}

		// L16 is big-endian, AudioTrack takes little-endian
		int size = (length - offset) & ~1;
		byte[] pcm = new byte[size];
		for (int i = 0; i < size; i += 2)
		{
			pcm[i] = data[offset + i + 1];
			pcm[i + 1] = data[offset + i];
		}
		track.write(pcm, 0, size);
		position += size;
		bufferCount++;
		// Unless streaming, playback waits for networkLatencyPacket packets to build up.
		if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING && (streaming || bufferCount >= REMODIOPlayer.networkLatencyPacket))
		{
			track.play();
		}
	}

	private void openTrack(int channels)
	{
		if (track != null)
		{
			track.release();
		}
		channelCount = channels;
		int minBufferSize = computeMinBufferSize(channels, 16, 44100);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
				channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, REMODIOPlayer.audioBufferSize), AudioTrack.MODE_STREAM);
		bufferCount = 0;
	}
}
