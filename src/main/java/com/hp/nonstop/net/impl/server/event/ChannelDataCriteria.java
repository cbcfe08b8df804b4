/*
 * Criteria that select channel readiness and closure events by type code alone. Each factory
 * passes one code to the private constructor through an empty anonymous subclass. Since matches
 * always returns false and none is generic, these criteria differ from each other only in the type
 * code they carry.
 */
package com.hp.nonstop.net.impl.server.event;

import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.Message;

public abstract class  ChannelDataCriteria extends Criteria{
	
//	0x2000B -- READ READY
//	0x2000C -- WRITE READY
//	0x2000D -- READ CHANNEL CLOSED
//	0x2000E -- WRITE CHANNEL CLOSED
//	0x2000F -- CONNECT READY

	private ChannelDataCriteria(int criteriaType) {
	
		super.setCriteriaType(criteriaType);
	}

	@Override
	public boolean isGenericCriteria() {
		
		return false;
	}

	/**
	 * No message ever satisfies this criteria; it is told apart only by its type code.
	 */
	@Override
	public boolean matches(Message msg) {
		
		return false;
	}
	
	public static Criteria createReadReadyCriteria() {
		return new ChannelDataCriteria(CHANNEL_READ_READY_CRITERIA){
			
		};
		
	}
	
	public static Criteria createWriteReadyCriteria() {
		return new ChannelDataCriteria(CHANNEL_WRITE_READY_CRITERIA){
			
		};
		
	}
	
	public static Criteria createReadChannelClosedCriteria() {
		return new ChannelDataCriteria(READ_CHANNEL_CLOSED_CRITERIA){
			
		};
		
	}

	public static Criteria createWriteChannelClosedCriteria() {
		return new ChannelDataCriteria(WRITE_CHANNEL_CLOSED_CRITERIA){
			
		};
		
	}
	
	/**
	 * Uses CHANNEL_CONNECTED_CRITERIA as the type code for connect readiness.
	 */
	public static Criteria createConnectReadyListener() {
		return new ChannelDataCriteria(CHANNEL_CONNECTED_CRITERIA){
			
		};
		
	}
	
	
}
