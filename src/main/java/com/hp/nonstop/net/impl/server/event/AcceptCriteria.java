/*
 * Decides whether an incoming dialog message or open system message should be accepted under one
 * server mapping. The private constructor reads the mapping's dialog and open attribute maps once.
 * It turns each qualifier into either a wildcard flag or a value to compare, and matches then
 * tests each message kind against those fields. Instances come only from createAcceptCriteria,
 * which wraps the constructor in an empty anonymous subclass.
 */
package com.hp.nonstop.net.impl.server.event;

import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.Message;
import com.hp.nonstop.net.impl.common.config.ServerMapping;
import com.hp.nonstop.net.impl.server.message.DialogMessage;
import com.hp.nonstop.net.impl.server.message.OpenSystemMessage;

import java.nio.charset.Charset;
import java.util.Map;

/***
 * AcceptCriteria represents Criteria for accept events. When an event is fired
 * from the Event Dispatcher, the accept events are matched to see if it meets
 * this criteria
 * 
 */
public  abstract class AcceptCriteria extends Criteria {

	/**
	 * Cached result of toString, built on the first call and returned unchanged after that.
	 */
	String rep;
	
	private	boolean anydialog = false;

	private	boolean anyopen = false;

	private	String dialogMessage = null;

	/**
	 * UTF-8 bytes of dialogMessage, kept so matches can compare raw message data without decoding
	 * it.
	 */
	private byte[] dialogbytes = null;

	private	String qualifier1 = null; /* 1st part of filename */

	private ServerMapping mapping;

	private AcceptCriteria(ServerMapping smap) {

		super.setCriteriaType(ACCEPT_CRITERIA);

		// Either attribute map may be absent; its fields then stay null and false, so that message
		// kind can only fail to match.
		if (smap.getDialogAttributes() != null) {
			Map dialogAttrs = smap.getDialogAttributes();
			if (dialogAttrs.get("pathsend_qualifier").equals("**ANY-DIALOG**"))
				anydialog = true;
			this.dialogMessage = (String) dialogAttrs.get("pathsend_qualifier");
			this.dialogbytes = this.dialogMessage.getBytes(Charset
					.forName("UTF-8"));
		}
		
		if (smap.getOpenAttributes() != null) {
			Map openAttrs = smap.getOpenAttributes();
			if (openAttrs.get("open_qualifier").equals("**ANY-QUALIFIER**"))
				anyopen = true;
			this.qualifier1 = (String) openAttrs.get("open_qualifier");
		}
		
		// Kept so getMapping returns the ServerMapping this criteria was built from.
		this.mapping = smap;
	}

	/**
	 * The class is abstract with a private constructor, so this empty anonymous subclass is the
	 * only way to get an instance.
	 */
	public static Criteria createAcceptCriteria(ServerMapping smap) {
		return new AcceptCriteria(smap) {

		};
	}

	public ServerMapping getMapping() {
		return mapping;
	}

	/**
	 * True when either the dialog qualifier or the open qualifier is a wildcard.
	 */
	public boolean isGenericCriteria() {

		return (isAcceptAnyDialog() || isAcceptAnyOpen() ? true : false);

	}

	public boolean matches(Message msg) {

		boolean match = false;

		if (msg instanceof DialogMessage) {

			DialogMessage dmsg = (DialogMessage) msg;

			if (dmsg.dialogStatus == DialogMessage.DIALOG_BEGIN) {

				if (isAcceptAnyDialog() == true) {
					match = true;
				} else {
					// Dialog data must start with the qualifier, optionally followed by ':'
					if (dmsg.data != null
							&& this.dialogbytes != null
							&& beginsWith(dmsg.data,
									this.dialogbytes) == true) {
						match = true;
						// Data of exactly the prefix length matches, and longer data matches only
						// with ':' right after the prefix. With qualifier "PAY", data "PAY" and
						// "PAY:x" match but "PAYROLL" does not.
						if (dmsg.data.length > this.dialogbytes.length) {
							if (dmsg.data[this.dialogbytes.length] != ':') {
								match = false;
							}
						}
					}

				}
			} else if (dmsg.dialogStatus == DialogMessage.CONTEXT_FREE) {

				// A context-free dialog carries no data that is tested here, so only a wildcard
				// criteria accepts it.
				if (isAcceptAnyDialog() == true)
					match = true;

			}

		}

		if (msg instanceof OpenSystemMessage) {
			OpenSystemMessage osmsg = (OpenSystemMessage) msg;
			/***
			 * Opens with qualifier2 "S2C" are never accepted.
			 */
			if ((osmsg.qualifier2 != null)
					&& (osmsg.qualifier2.equals("S2C"))) {
				return false;
			}

			if (isAcceptAnyOpen() == true) {
				match = true;
			} else {
				// Open qualifiers compare ignoring case, unlike the byte-exact dialog prefix.
				if (this.getQualifier1() != null
						&& this.getQualifier1().equalsIgnoreCase(
								osmsg.qualifier1)) {
					match = true;
				}

			}

		}

		return match;
	}

	public boolean isAcceptAnyDialog() {
		return anydialog;
	}

	public boolean isAcceptAnyOpen() {
		return anyopen;
	}

	public String getDialogMessage() {
		return dialogMessage;
	}

	public String getQualifier1() {
		return qualifier1;
	}

	public String toString() {
		
		if (rep != null) {
			return rep;
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append("ACCEPT CRITERIA:");
		if (anydialog) {
			sb.append("ANY DIALOG,");
		} else {
			sb.append("DIALOG MESSAGE=").append(dialogMessage).append(",");
		}

		if (anyopen)
			sb.append("ANY OPEN,");
		else
			sb.append("QUALIFIER1=").append(qualifier1).append(",");

		sb.append(hashCode());
		rep = sb.toString();
		return rep;
	}

	/**
	 * Byte-wise prefix test; data shorter than the prefix fails before the loop, so indexing stays
	 * in range.
	 */
	private boolean beginsWith(byte[] messageData, byte[] dialogbytes) {

		if (messageData.length < dialogbytes.length)
			return false;

		for (int i = 0; i < dialogbytes.length; i++) {

			if (messageData[i] != dialogbytes[i])
				return false;
		}

		return true;

	}
}
