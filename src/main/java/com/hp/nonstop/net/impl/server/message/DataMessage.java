/*
 * Holds the bytes of a data request with the inherited I/O fields, turns them into text in a
 * charset the caller picks, and prints a summary prefixed "DM:".
 */
package com.hp.nonstop.net.impl.server.message;

import java.nio.charset.Charset;

public class DataMessage extends IOMessage
{
		
	public short[] transId = null;

	public byte[] data = null;

	public long readCount;

	public String getData(Charset charset){
		// Throws NullPointerException while data is still null.
		return new String(data, charset);
}
	
	@Override
	public String toString() {
		StringBuffer info = new StringBuffer();
		info.append("DM:").append(this.getDataMessageInfo());
		return info.toString();
	}
	
	protected String getDataMessageInfo(){
		StringBuffer info = new StringBuffer();
		info
			.append(super.getIOMessageInfo())
			.append(",BYTES_READ[")
			.append(readCount).append("]");
		return info.toString();
	}
}
