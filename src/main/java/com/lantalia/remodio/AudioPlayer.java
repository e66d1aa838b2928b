package com.lantalia.remodio;

/**
 * Receives the service's audio stream on one port and plays it. run() joins the stream; while the
 * player runs, a PlaybackTask keeps the stream alive every sessionAlivePeriod.
 */
abstract class AudioPlayer implements Runnable
{
	final REMODIOPlayer player;
	final REMODIOPlayerListener listener;
	int bufferSize;
	int bufferCount;
	/**
	 * Volatile because stop() clears it on one thread while the receive loop and the PlaybackTask
	 * read it on others.
	 */
	volatile boolean running;
	int position;

	AudioPlayer(int port, REMODIOPlayer player, REMODIOPlayerListener listener)
	{
		this.player = player;
		this.listener = listener;
		this.running = true;
	}

	abstract int computeMinBufferSize(int channelCount, int bitFormat, int sampleRate);

	abstract void stop();

	abstract void reset();

	abstract void keepAlive();

	class PlaybackTask implements Runnable
	{
		@Override
		public void run()
		{
			// A stop is only noticed after the current sleep ends, up to one sessionAlivePeriod
			// later. An interrupt ends the task at once.
			while (running)
			{
				keepAlive();
				try
				{
					Thread.sleep(REMODIOPlayer.sessionAlivePeriod);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}
}
