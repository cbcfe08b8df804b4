/*
 * A data message that adds dialog status and a transaction model, and prints its summary with a
 * "DIALOG_MESSAGE:" prefix instead of "DM:".
 */
package com.hp.nonstop.net.impl.server.message;

public class DialogMessage extends DataMessage{
	public static final int CONTEXT_FREE = 0x0000;
	public static final int DIALOG_BEGIN = 0x0001;
	public static final int DIALOG_SEND = 0x0002;
	public static final int DIALOG_ABORT = 0x0003;
	
	public short dialogStatus;
	public short transactionModel;	
	
	@Override
	public String toString() {
		StringBuffer info = new StringBuffer();
		info
		.append("DIALOG_MESSAGE:")
		.append(this.getDataMessageInfo());
		return info.toString();
	}
}
