/*
 * A request data message that also records the dialog id it belongs to;
 * PathSendBidirectionalChannel builds one for each send.
 */
package com.hp.nonstop.net.impl.client.pathsend.message;

import com.hp.nonstop.net.impl.client.common.message.RequestDataMessage;

public class DialogSendMessage extends RequestDataMessage {
 
  private int dialogId = -1;

  public DialogSendMessage() {
    super();
    dialogId = -1;
  }
  
  /**
   * The request and response sizes are passed to the superclass unchanged.
   */
  public DialogSendMessage(int dialogId, int tag, byte[] data, int reqMsgSize, int resMsgSize) {
    super(tag, data, reqMsgSize, resMsgSize);
    this.dialogId  = dialogId;
  }
  
  public final int getDialogId() {
    return dialogId;
  }
  public final void setDialogId(int dialogId) {
    this.dialogId = dialogId;
  } 

  @Override
  public String toString() {
    StringBuffer buff = new StringBuffer();
    buff.append("DIALOG_SEND:").append(getDialogSendMessageInfo());
    return buff.toString();
  }

  /**
   * For example, dialog 7 gives "DIALOG_ID[7]," followed by the superclass info, and toString adds
   * a "DIALOG_SEND:" prefix.
   */
  public final String getDialogSendMessageInfo(){
    StringBuffer buff = new StringBuffer();
    buff.append("DIALOG_ID[").append(dialogId).append("],").
    append(getRequestDataMessageInfo());  
    return buff.toString();
  }

}
