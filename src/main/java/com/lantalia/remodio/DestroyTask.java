package com.lantalia.remodio;

/**
 * Runs on the player's looper thread after destroy(): releases the session and the audio player and
 * reports the destroy event (107).
 */
class DestroyTask implements Runnable
{
	private final REMODIOPlayer player;

	DestroyTask(REMODIOPlayer player)
	{
		this.player = player;
	}

	@Override
	public void run()
	{
		// The detail is set to 204 before release, so it already reads destroyed when the event
		// goes out.
		player.setStateDetail(SessionManager.SERVICE_DESTROYED);
		player.release(EventDispatcher.EVENT_DESTROY, 107);
	}
}
