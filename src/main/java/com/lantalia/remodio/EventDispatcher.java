package com.lantalia.remodio;

/**
 * Hands a player event to the listener: the event type selects the callback, the code is what it receives.
 */
class EventDispatcher
{
	static final int EVENT_CREATE = 1;
	static final int EVENT_START = 2;
	static final int EVENT_PAUSE = 3;
	static final int EVENT_DESTROY = 4;
	static final int EVENT_SERVICE_STATE = 5;

	static void dispatch(int event, int code, REMODIOPlayerListener listener)
	{
		// Without a listener, events are dropped.
		if (listener == null)
		{
			return;
		}

		switch (event)
		{
			case EVENT_CREATE:
				listener.onCreateEvent(code);
				break;
			case EVENT_START:
				listener.onStartEvent(code);
				break;
			case EVENT_PAUSE:
				listener.onPauseEvent(code);
				break;
			case EVENT_DESTROY:
				listener.onDestroyEvent(code);
				break;
			case EVENT_SERVICE_STATE:
				listener.onServiceStateEvent(code);
				break;
			// Unknown event types are ignored rather than rejected.
			default:
				break;
		}
	}
}
