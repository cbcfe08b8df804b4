/*
 * An I/O message that carries a system message number; toString prints "SM:", then the I/O
 * summary, then the number.
 */
package com.hp.nonstop.net.impl.server.message;

public class RequesterSystemMessage extends IOMessage {
	public short number;
	
	@Override
	public String toString() {
		StringBuffer info = new StringBuffer();
		info
		.append("SM:")
		.append(this.getIOMessageInfo())
		.append(",NUMBER[")
		.append(number)
		.append("]");
		return info.toString();
	}
}
