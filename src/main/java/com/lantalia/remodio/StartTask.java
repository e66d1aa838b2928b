package com.lantalia.remodio;

/**
 * Runs on the player's looper thread after startPlayer: playback begins from an empty buffer and the
 * player reports itself started (103).
 */
class StartTask implements Runnable
{
	private final REMODIOPlayer player;

	StartTask(REMODIOPlayer player)
	{
		this.player = player;
	}

	@Override
	public void run()
	{
		// The literal is the same interned object in every class, so this excludes
		// TrackAudioPlayer.run's create step.
		synchronized ("RemodioPlayer")
		{
			// destroy() may have come in between
			if (player.getState() != 102)
			{
				return;
			}

			player.resetAudioPlayer();
			player.setState(103);
			player.setStateDetail(SessionManager.SERVICE_STARTED);
		}
		// Dispatched outside the lock, so the listener never runs while holding it.
		EventDispatcher.dispatch(EventDispatcher.EVENT_START, player.getState(), player.getListener());
	}
}
