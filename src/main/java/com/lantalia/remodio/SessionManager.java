package com.lantalia.remodio;

/**
 * Runs the session on the listening port, whose number is the session id: it starts the audio
 * player there and watches how long the service has been silent. A service that sends nothing for
 * serviceSessionTimeout is reported as not found (206), one late by more than networkLatency as a
 * bad network (205).
 */
class SessionManager implements Runnable
{
	static final int SERVICE_CREATED = 201;
	static final int SERVICE_STARTED = 202;
	static final int SERVICE_DESTROYED = 204;
	static final int SERVICE_NETWORK_BAD = 205;
	static final int SERVICE_NOT_FOUND = 206;

	private final int port;
	private final REMODIOPlayer player;
	private final REMODIOPlayerListener listener;
	private volatile boolean running = true;

	SessionManager(int port, REMODIOPlayer player, REMODIOPlayerListener listener)
	{
		this.port = port;
		this.player = player;
		this.listener = listener;
	}

	int getSessionId()
	{
		// Gives -1 once stopped, even though the port is still held.
		return running ? port : -1;
	}

	synchronized void stop()
	{
		running = false;
		notifyAll();
	}

	@Override
	public void run()
	{
		// The audio player could not start on this port. The create event reports -2 and the
		// session never begins.
		if (player.startAudioPlayer(port) < 0)
		{
			player.release(EventDispatcher.EVENT_CREATE, -2);
			return;
		}
		setServiceState(SERVICE_CREATED);

		// Until the first packet arrives, silence is counted from here rather than from a lastSeen
		// of 0.
		long since = System.currentTimeMillis();
		while (waitPeriod())
		{
			long lastSeen = player.getLastSeenTime();
			long silent = System.currentTimeMillis() - (lastSeen > 0 ? lastSeen : since);
			// Past the timeout, the session reports 206 once and ends its watch.
			if (silent > REMODIOPlayer.serviceSessionTimeout)
			{
				setServiceState(SERVICE_NOT_FOUND);
				return;
			}
			// Before any packet, only the timeout applies: neither 205 nor a 201/202 refresh is
			// reported.
			if (lastSeen > 0)
			{
				// 103 is the started state that StartTask sets.
				setServiceState(silent > REMODIOPlayer.networkLatency ? SERVICE_NETWORK_BAD
						: player.getState() == 103 ? SERVICE_STARTED : SERVICE_CREATED);
			}
		}
	}

	/**
	 * wait() releases the monitor so stop() can get in. Its notifyAll ends the wait early instead
	 * of after a full period.
	 */
	private synchronized boolean waitPeriod()
	{
		try
		{
			wait(REMODIOPlayer.sessionAlivePeriod);
		}
		catch (InterruptedException e)
		{
			// An interrupt ends the session the same way stop() does.
			running = false;
		}
		return running;
	}

	private void setServiceState(int serviceState)
	{
		// A repeated state is not re-dispatched, and nothing is reported after stop().
		if (!running || player.getStateDetail() == serviceState)
		{
			return;
		}
		player.setStateDetail(serviceState);
		EventDispatcher.dispatch(EventDispatcher.EVENT_SERVICE_STATE, serviceState, listener);
	}
}
