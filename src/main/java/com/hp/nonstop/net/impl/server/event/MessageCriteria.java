/*
 * Selects IO messages by sender process handle and file number. matches accepts only IOMessage
 * instances and delegates to the private overload. That overload checks the file number first and
 * then each element of the stored handle. The criteria is never generic.
 */
package com.hp.nonstop.net.impl.server.event;

import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.Message;
import com.hp.nonstop.net.impl.server.message.IOMessage;

/***
 * MessageCriteria represents Criteria for IO messages. A message matches when
 * it comes from the given process handle and file number
 * 
 */
public class MessageCriteria extends Criteria {
	
	short[] phandle;
	
	short  filenum;
	
	String rep;
	

	public MessageCriteria(short[] phandle, short filenum) {
		
		super.setCriteriaType(IO_MESSAGE_CRITERIA);
		
		this.phandle = phandle;
		
		this.filenum = filenum;
	}

	@Override
	public boolean isGenericCriteria() {
		return false;
	}

	@Override
	public boolean matches(Message msg) {
		
		if(msg instanceof IOMessage){
			IOMessage ioMsg = (IOMessage)msg;
			return matches(ioMsg.procHandle, ioMsg.fileNumber);
			
		}
		return false;
		

	}
	
	/**
	 * Only the stored handle's length is walked, so the incoming handle must be at least that long
	 * and any extra elements are ignored. For the same file number, stored {1,2} matches {1,2,7}.
	 */
	private boolean matches(short[] phandle,short filenum){
		
		if(this.filenum != filenum){
			return false;
		}
		
		for(int i=0;i<this.phandle.length;i++){
			if(this.phandle[i] != phandle[i]){
				return false;
			}
		}
		return true;
		
	}

	
	public String toString() {
		
		// The text is built once and reused, since phandle and filenum are set only in the
		// constructor.
		if (rep != null) {
			return rep;
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append("MESSAGE CRITERIA:");
		sb.append("FILENUM=").append(filenum).append(",PHANDLE=")
				.append(convertPhandleToString(phandle));
		
		sb.append(",").append(hashCode());
		rep = sb.toString();
		return rep;
		
	}

	/**
	 * Dot-suffixed format, e.g. {4,5} gives "4.5.".
	 */
	private String convertPhandleToString(short[] phandle) {

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < phandle.length; i++) {
			sb.append(phandle[i]).append(".");
		}
		return (sb.toString());

	}
	
	
}
