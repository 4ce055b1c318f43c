/*
 * Queues events raised from any thread and dispatches them in arrival order on the runnable loop
 * of one shared instance. AddEvent appends to the vector under its lock and then calls
 * runnableNotifyAll; runnableRun drains the vector, calls runnableWait(5000) once it is empty, and
 * clears any undispatched events after a stop is requested.
 */
package com.ibm.mqe;

import com.ibm.mqe.event.MQeEvent;

import java.util.Vector;

/**
  * Class for raising of standardised events.
  */
public final class MQeEventTrigger extends MQeRunnableInstance
{
    public static short[] version = {2, 0, 0, 6};

	private final static MQeEventTrigger	    _singleton;
	private final Vector					        _events;

	static
	{
		// Built once in the static initializer, so every AddEvent call feeds this same queue.
		_singleton	= new MQeEventTrigger();
	}

	private MQeEventTrigger()
	{
		_events	= new Vector(20);
	}
	/**
	  * Add an event to the trigger queue ...
	  */
	private final void _addEvent(MQeEvent evt)
	{
		MQeTrace.trace(this, (short) -18300, 4L, Integer.toString(evt.hashCode()));

		synchronized(_events)
		{
			_events.addElement(evt);

			MQeTrace.trace(this, (short) -18301, 2097152L, Integer.toString(evt.hashCode()));
		}

		MQeTrace.trace(this, (short) -18302, 2097152L, Integer.toString(evt.hashCode()));

		this.runnableNotifyAll();

		MQeTrace.trace(this, (short) -18303, 8L, Integer.toString(evt.hashCode()));
	}

	/**
	  * Convenience method used to spawn off events ...
	  */
	public final static void AddEvent(MQeEvent evt)
	{
		_singleton._addEvent(evt);
	}

	/**
	  * The main trigger loop ...
	  */
	public final void runnableRun()
	{
		MQeTrace.trace(this, (short) -18304, 4L);

		MQeEvent	evt;

		while (false == runnableStopRequested())
		{
			// Dispatch queued events until none are left.
			do
			{
				evt = null;
				if (false == runnableStopRequested())
				{
					synchronized(_events)
					{
						if (_events.size() > 0)
						{
							// Taking index 0 keeps dispatch first-in, first-out.
							evt	= (MQeEvent)_events.elementAt(0);
							_events.removeElementAt(0);
						}
					}

					if (null != evt)
					{
						MQeTrace.trace(this, (short) -18307, 2097152L, Integer.toString(evt.hashCode()));

						// Dispatch runs outside the lock, so AddEvent callers are not blocked by a
						// slow event.
						evt.dispatch();

						MQeTrace.trace(this, (short) -18308, 2097152L, Integer.toString(evt.hashCode()));
					}
				}
			} while (null != evt);

			MQeTrace.trace(this, (short) -18310, 2097152L);

			this.runnableWait(5000);
		}

		// Events still queued when the stop was requested are discarded here and never dispatched.
		_events.removeAllElements();

		MQeTrace.trace(this, (short) -18311, 8L);
	}

	final static MQeEventTrigger Singleton()
	{
		return _singleton;
	}
}
