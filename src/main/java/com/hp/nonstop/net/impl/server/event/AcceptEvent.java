/*
 * Abstract accept event exposing the Channel it yields, with result codes for success and timeout.
 */
package com.hp.nonstop.net.impl.server.event;

import com.hp.nonstop.net.impl.common.Event;
import com.hp.nonstop.net.impl.server.Channel;

public abstract class AcceptEvent extends Event{
	
	public static final int ACCEPT_SUCCESS = 0xA016;
	
	public static final int ACCEPT_TIMEOUT = 0xA017;
	
	public AcceptEvent() {
		
		
	}
	
	public abstract Channel getChannel();
	
}
