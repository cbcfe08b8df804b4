package com.hp.nonstop.net.impl.server;

import java.nio.ByteBuffer;

/**
 * Class used to keep the message buffer and a indicator which indicates whether a complete 
 * message was recieved. 
 */
@Deprecated
public class ChannelData {

	/**
	 * buffer stays null until setBuffer is called, and messageComplete starts false.
	 */
	ByteBuffer buffer;
	boolean messageComplete;
	public ByteBuffer getBuffer() {
		return buffer;
	}
	public void setBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}
	public boolean isMessageComplete() {
		return messageComplete;
	}
	public void setMessageComplete(boolean messageComplete) {
		this.messageComplete = messageComplete;
	}
	
	
}
