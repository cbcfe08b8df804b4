/*
 * Criteria for NIO accept, read, write and connect readiness, built only through the four
 * factories via the private constructor. matches always returns false and none is generic, so each
 * criteria is told apart solely by its type code.
 */
package com.hp.nonstop.net.impl.server.event;

import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.Message;

public abstract class  NIOChannelCriteria extends Criteria{

	private NIOChannelCriteria(int criteriaType) {
	
		super.setCriteriaType(criteriaType);
	}

	@Override
	public boolean isGenericCriteria() {
		
		return false;
	}

	@Override
	public boolean matches(Message msg) {
		
		return false;
	}
	
	public static Criteria createAcceptReadyCriteria() {
		return new NIOChannelCriteria(NIO_ACCEPT_READY_CRITERIA){
			
		};
		
	}
	
	public static Criteria createReadReadyCriteria() {
		return new NIOChannelCriteria(NIO_READ_READY_CRITERIA){
			
		};
		
	}
	
	public static Criteria createWriteReadyCriteria() {
		return new NIOChannelCriteria(NIO_WRITE_READY_CRITERIA){
			
		};
		
	}

	public static Criteria createConnectReadyCriteria() {
		return new NIOChannelCriteria(NIO_CONNECT_READY_CRITERIA){
			
		};
		
	}
	
	
}
