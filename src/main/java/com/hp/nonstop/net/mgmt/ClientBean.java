/*
 * JMX management view of a client connection. It extends the server view with mode, node, PATHMON,
 * domain, process and server-class attributes, each with a getter and a setter. The setters
 * declare InvalidAttributeValueException, so an implementation can refuse a value and the JMX
 * client sees the failure.
 */
package com.hp.nonstop.net.mgmt;

import com.hp.nonstop.net.mgmt.jmx.Description;

import javax.management.InvalidAttributeValueException;
import javax.management.MXBean;

@MXBean(true)
public interface ClientBean extends ServerBean {
	@Description("Mode of communication: BI_DIRECTIONAL | REQUEST_RESPONSE")
	String getMode();
	@Description("Mode of communication: BI_DIRECTIONAL | REQUEST_RESPONSE")
	void setMode(String mode) throws InvalidAttributeValueException ;
	@Description("Node")
	String getNode();
	@Description("Node")
	void setNode(String node)  throws InvalidAttributeValueException ;
	@Description("PATHMON Name")
	String getPathmonName();
	@Description("PATHMON Name")
	void setPathmonName(String pathmonName) throws InvalidAttributeValueException ;
	@Description("Domain Name")
	String getDomainName();
	@Description("Domain Name")
	void setDomainName(String domainName)  throws InvalidAttributeValueException ;
	@Description("Process Name")
	String getProcessName();
	@Description("Process Name")
	void setProcessName(String processName)  throws InvalidAttributeValueException ;
	@Description("SERVER-CLASS Name")
	String getServerClassName();
	@Description("SERVER-CLASS Name")
	void setServerClassName(String serverClassName)  throws InvalidAttributeValueException ;
}
