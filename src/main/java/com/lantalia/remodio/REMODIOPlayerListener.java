package com.lantalia.remodio;

/**
 * Callbacks receive the player's numeric status and state codes.
 */
public interface REMODIOPlayerListener
{
	/**
	 * Called when play is started
	 */
	public void onStartEvent(int statusCode);

	/**
	 * Called when play is paused
	 */
	public void onPauseEvent(int statusCode);

	/**
	 * Called when play instance is released
	 */
	public void onDestroyEvent(int statusCode);
	
	/**
	 * Called on player creation with an error type.
	 */
	public void onCreateEvent(int errorType);
	
	/**
	 * Called when Service status is changed
	 */
	public void onServiceStateEvent(int serviceState);
}
