/*
 * A lighter system message that holds only an I/O type, a number and a tag, without the sender
 * fields of IOMessage. toString prints those three fields with no prefix.
 */
package com.hp.nonstop.net.impl.server.message;

import com.hp.nonstop.net.impl.common.Message;

public class SystemMessage extends Message {

	public short IOtype;
	public short number;
	public short messageTag;
	
	@Override
	public String toString() {
		StringBuffer info = new StringBuffer();
		info
		.append("IOtype[")
		.append(this.IOtype)
		.append("],")
		.append("TAG[")
		.append(this.messageTag)
		.append("],")
		.append("Number[")
		.append(this.number)
		.append("]");
		return info.toString();
	}
}
