/*
 * Holds one accept event's data: the constructor stores a channel, an event object and an id, and
 * each overridden getter returns its stored value unchanged, nulls included.
 */
package com.hp.nonstop.net.impl.server;

import com.hp.nonstop.net.impl.server.event.AcceptEvent;

/**
 * Class used to hold data related to an AcceptEvent
 */
class AcceptEventImpl extends AcceptEvent {

	private Channel channel;
	private Object eventObject;
	private int eventId;
	
	/**
	 * No argument is checked or copied.
	 */
	public AcceptEventImpl(Channel chan,Object eventObject ,int eventId) {
		this.channel = chan;
		this.eventObject = eventObject;
		this.eventId = eventId;
	}

	@Override
	public Channel getChannel() {
		
		return channel;
	}

	@Override
	public int getEventId() {
		return eventId;
	}

	@Override
	public Object getEventObject() {
		
		return eventObject;
	}

}
