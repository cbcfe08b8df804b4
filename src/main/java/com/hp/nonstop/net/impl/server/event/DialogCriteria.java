/*
 * Matches dialog messages either for any dialog or for one exact dialog text. The no-argument
 * constructor builds the wildcard form and the text constructor builds the specific form. For the
 * wildcard, matches accepts both begin and context-free dialogs. For the specific form, it accepts
 * only begin dialogs whose whole UTF-8 data equals the text, and compareTo orders the two forms.
 */
package com.hp.nonstop.net.impl.server.event;

import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.Message;
import com.hp.nonstop.net.impl.server.message.DialogMessage;

import java.nio.charset.Charset;

/***
 * DialogCriteria represents Criteria for Dialog events. When a dialog event is
 * fired from the Event Dispatcher, the event is matched for this criteria
 * 
 */
public class DialogCriteria extends Criteria implements Comparable<DialogCriteria>{

	String text;
	
	String rep;

	boolean anydialog;

	public DialogCriteria() {
		super.setCriteriaType(IO_DIALOG_CRITERIA);
		this.text = null;
		this.anydialog = true;

	}

	public DialogCriteria(String text) {
		this.text = text;
		this.anydialog = false;

	}

	@Override
	public int compareTo(DialogCriteria ocrit) {
		// Two wildcard or two specific criteria compare equal regardless of text. Otherwise the
		// texts are compared when both are non-null, and -1 is returned if either is null.
		if (this.isGenericCriteria() == ocrit.isGenericCriteria()) {
			return 0;
		} else {
			if (this.getText() != null && ocrit.getText() != null) {
				return this.getText().compareTo(ocrit.getText());
			} else {
				return -1;
			}
		}
	}

	public String getText() {
		return text;
	}

	@Override
	public boolean isGenericCriteria() {
		return anydialog;
	}

	@Override
	public boolean matches(Message msg) {
		boolean match = false;
		if (msg instanceof DialogMessage) {
			DialogMessage dmsg = (DialogMessage) msg;
			if (dmsg.dialogStatus == DialogMessage.DIALOG_BEGIN
					|| dmsg.dialogStatus == DialogMessage.CONTEXT_FREE) {
				if (isGenericCriteria()) {
					match = true;
				} else {
					// Whole-data equality, not a prefix: text "PAY" matches data "PAY" but not
					// "PAY:x". Context-free dialogs match only the wildcard form.
					if (dmsg.dialogStatus == DialogMessage.DIALOG_BEGIN) {
						if (getText() != null && getText().equals(dmsg
								.getData(Charset.forName("UTF-8")))) {
							match = true;
						}
					}
				}
			}

		}
		return match;
	}
	
	public String toString() {
		
		if (rep != null) {
			return rep;
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append("DIALOG CRITERIA:");
		if(anydialog){
			sb.append("ANY DIALOG");
		}else{
			sb.append("DIALOG MESSAGE=").append(text);
		}
		
		// The hash code keeps otherwise identical criteria distinguishable in the cached text.
		sb.append(",").append(hashCode());
		rep = sb.toString();
		return rep;
	}
}
