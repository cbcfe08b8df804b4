/*
 * Holds an error code and its raw message bytes, with no behaviour.
 */
package com.hp.nonstop.net.impl.server.message;

import com.hp.nonstop.net.impl.common.Message;

public final class ErrorMessage extends Message
{

	
	public short error;
	public byte[] message;
	
}
