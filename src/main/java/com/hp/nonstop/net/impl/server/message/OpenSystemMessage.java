/*
 * An open request that adds opener details, access settings and depth settings to a requester
 * system message. Its toString prints "OPEN MESSAGE:", then the I/O summary and both qualifiers.
 */
package com.hp.nonstop.net.impl.server.message;

public class OpenSystemMessage extends RequesterSystemMessage
{
	
	public String openerName;
	public String programFile;
	public String qualifier1;

	public String qualifier2;
	public boolean isRemoteProcess;
	public short access;
	public short userid;
	public short exclusion;
	public short nowaitDepth;
	public short syncDepth;
	public short openOptions;

	
	@Override
	public String toString() {
		StringBuffer info = new StringBuffer();
		// This replaces the parent's "SM:" text, so the NUMBER field is not printed for open
		// messages.
		info.append("OPEN MESSAGE:").append(this.getSenderInfo());
		return info.toString();
	}

	protected String getSenderInfo(){
		StringBuffer info = new StringBuffer();
		info
		.append(this.getIOMessageInfo())
		.append(",QUALIFIER1[")
		.append(qualifier1)
		.append("],")
		.append("QUALIFIER2[")
		.append(qualifier2)
		.append("]");
		return info.toString();
	}
}
