/*
 * An outgoing reply that names its target by cpu, pin, file number and tag, and carries an error
 * code, a written byte count and a payload. toString prints every field except the data.
 */
package com.hp.nonstop.net.impl.server.message;

import com.hp.nonstop.net.impl.common.Message;

public final class OutputMessage extends Message
{
	/**
	 * The addressing fields start at -1, and that value shows in toString when they were never
	 * set.
	 */
	public short cpu = -1;
	public short pin = -1;	
	public short fileNumber = -1;	
	public short messageTag;
	
	public short errorCode;
	public int writeCount;

	public byte[] data;
	
	@Override
	public String toString() {
		StringBuffer info = new StringBuffer();
		info
		.append("OM:")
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
		.append("ERROR CODE[")
		.append(errorCode)
		.append("],")
		.append("WRITE COUNT[")
		.append(writeCount)
		.append("]");
		return info.toString();
	}
	
}
