/*
 * Single callback a listener implements to receive an Event.
 */
package com.hp.nonstop.net.impl.server.event;

import com.hp.nonstop.net.impl.common.Event;

public interface EventListener{
	
	public void onEvent(Event evt);
	
	

}
