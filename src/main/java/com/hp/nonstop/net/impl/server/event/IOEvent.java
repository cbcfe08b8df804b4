/*
 * Event carrying an id, the triggering Message and an arbitrary object that getEventObject hands
 * back. The private constructor means instances come only from the anonymous subclass made in
 * createEvent.
 */
package com.hp.nonstop.net.impl.server.event;

import com.hp.nonstop.net.impl.common.Event;
import com.hp.nonstop.net.impl.common.Message;

public abstract class IOEvent extends Event {

	private int eventId;

	private Message message;

	private Object obj;

	private IOEvent(final int eventId, final Message message,
			final Object obj) {

		this.eventId = eventId;
		this.message = message;
		this.obj = obj;

	}

	public static IOEvent createEvent(final int eventId,
			Message message, Object obj) {
		return new IOEvent(eventId, message, obj) {

		};
	}

	@Override
	public int getEventId() {

		return eventId;
	}

	public Message getMessage() {

		return message;
	}

	@Override
	public Object getEventObject() {
		return obj;
	}

}
