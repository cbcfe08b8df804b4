package com.hp.nonstop.net.impl.server.event;

import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.Message;

public abstract class  NIOChannelCriteria extends Criteria{

	private NIOChannelCriteria(int criteriaType) {
	
		super.setCriteriaType(criteriaType);
	}

	@Override
	public boolean isGenericCriteria() {
		
		// These criteria match no message and differ only by criteria type.
		return false;
	}

	@Override
	public boolean matches(Message msg) {
		
		return false;
	}
	
	public static Criteria createAcceptReadyCriteria() {
		// Types run from 0x20014 to 0x20017: accept 131092, connect 131093, read 131094, write
		// 131095.
		return new NIOChannelCriteria(131092){
			
		};
		
	}
	
	public static Criteria createReadReadyCriteria() {
		return new NIOChannelCriteria(131094){
			
		};
		
	}
	
	public static Criteria createWriteReadyCriteria() {
		return new NIOChannelCriteria(131095){
			
		};
		
	}

	public static Criteria createConnectReadyCriteria() {
		return new NIOChannelCriteria(131093){
			
		};
		
	}
	
	
}
