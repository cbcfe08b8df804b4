package com.hp.nonstop.net.impl.server.event;

import com.hp.nonstop.net.impl.common.Criteria;

/***
 * EventGenerator defines methods for adding and removing event listeners.
 * 
 */
public interface EventGenerator{
	
	public void removeEventListener(EventListener l, Criteria criteria);

	/**
	 * Each listener is registered with the criteria that selects its events. Removal takes the
	 * same listener and criteria pair.
	 */
	public void addEventListener(EventListener l, Criteria criteria,
			Object obj, boolean removeOnEvent);

}
