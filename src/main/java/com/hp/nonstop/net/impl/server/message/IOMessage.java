/*
 * Base class for incoming I/O messages. It holds the sender's identity, the file number, the tag
 * and the reply limit, and it builds the shared summary text that the subclasses' toString methods
 * extend.
 */
package com.hp.nonstop.net.impl.server.message;

import com.hp.nonstop.net.impl.common.Message;

public abstract class IOMessage extends Message {
	
	public short fileNumber;
	
	public long maxReplyCount;
	
	public short IOtype;	
	
	
	public short[] syncID;
	public String nodeName;
	public int nodeNumber = -1;
	public String procName;
	public short[] procHandle;
	/**
	 * cpu and pin start at -1, so the summary of a message whose fields were never filled in reads
	 * PID[-1,-1].
	 */
	public short cpu = -1;
	public short pin = -1;
	public short openLabel;

	public long sequenceNumber;
	public short messageTag;
	
	protected String getIOMessageInfo(){
		StringBuffer info = new StringBuffer();
		info
		.append("PID[")
		.append(cpu)
		.append(",")
		.append(pin)
		.append("],")
		.append("FILENUM[")
		.append(fileNumber)
		.append("],")
		.append("TAG[")
		.append(messageTag)
		.append("],")		
		.append("MAX_REPLY[")
		.append(maxReplyCount)
		.append("]");
		return info.toString();
	}
	
}
