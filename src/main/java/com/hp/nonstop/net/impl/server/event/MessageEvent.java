/*
 * Event carrying a message-kind id, taken from the constants below, and the Message that caused
 * it. getEventObject always returns null. createEvent is the only way to build one, and instances
 * order by event id.
 */
package com.hp.nonstop.net.impl.server.event;

import com.hp.nonstop.net.impl.common.Event;
import com.hp.nonstop.net.impl.common.Message;

public abstract class MessageEvent extends Event implements
		Comparable<MessageEvent> {

	public static final int DIALOG_NEW = 0xA002;

	public static final int DIALOG_CONTEXT_FREE = 0xA003;

	public static final int DIALOG_MESSAGE = 0xA005;

	public static final int PROCESS_OPEN = 0xA006;

	public static final int PROCESS_MESSAGE = 0xA007;
	
	public static final int SYSTEM_MESSAGE = 0xA015;

	private int eventId;

	private Message message;

	private MessageEvent(final int eventId, final Message message) {

		this.eventId = eventId;
		this.message = message;

	}

	public static MessageEvent createEvent(final int eventId,
			Message message) {
		return new MessageEvent(eventId, message) {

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
		return null;
	}

	@Override
	public int compareTo(MessageEvent ae) {

		// The difference of the ids gives the order: DIALOG_NEW against PROCESS_OPEN yields 0xA002
		// - 0xA006 = -4.
		if (this.getEventId() != ae.getEventId())
			return (this.getEventId() - ae.getEventId());
		
		return 0;

	}

}
