/*
 * Attributes of one configured connection as exposed through JMX: id, host, port, transfer unit,
 * socket type and transaction propagation, plus an operation that flags the connection for
 * removal.
 */
package com.hp.nonstop.net.mgmt;

import com.hp.nonstop.net.mgmt.jmx.Description;

import javax.management.InvalidAttributeValueException;

public interface ConnectionBean {

	@Description("Unique Mapping Identifier")
	int getID() ;
	
	@Description("Unique Mapping Identifier")
	void setID(int id) throws InvalidAttributeValueException;

	/**
	 * Host and socket type have only getters, so through this interface they are read-only.
	 */
	@Description("Hostname")
	String getHost() ;
	
	@Description("Port Number")
	int getPort() ;

	@Description("Port Number")
	void setPort(int port)  throws InvalidAttributeValueException;

	@Description("Message Transfer Unit for the I/O operations in KB")
	int getMTU() ;
	
	@Description("Message Transfer Unit for the I/O operations in KB")
	void setMTU(int mtu) throws InvalidAttributeValueException ;

	@Description("Socket type: true=CLIENT_SOCKET false=SERVER_SOCKET")
	boolean isClientSocketType();
	
	@Description("Check if transaction propagation is enabled")
	boolean isPropagateTxn();
	@Description("propagate_transaction=true/false/onePerDialog/anyPerDialog")
	void setPropagateTxn(boolean propagateTxn) ;

	@Description("Mark this connection for removal")
	void markForRemoval();
}
