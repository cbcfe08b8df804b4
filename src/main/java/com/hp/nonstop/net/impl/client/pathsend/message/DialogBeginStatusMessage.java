/*
 * Carries the send operation number and dialog id produced by a dialog begin; both are -1 until
 * set.
 */
package com.hp.nonstop.net.impl.client.pathsend.message;

import com.hp.nonstop.net.impl.common.Message;

/**
 * DialogBeginStatusMessage is just a Placeholder class to share the details of
 * dialogbegin.
 * 
 */
public class DialogBeginStatusMessage extends Message {

  public DialogBeginStatusMessage(short opnum, int dialogId) {
    this.scsendOpnum = opnum;
    this.dialogID = dialogId;
  }
  
  /**
   * Leaves both fields at the -1 sentinel, the same as their initialisers.
   */
  public DialogBeginStatusMessage() {
    this.scsendOpnum = -1;
    this.dialogID = -1;
  }

  public final short getScsendOpnum() {
    return scsendOpnum;
  }  
  
  public final void setScsendOpnum(short scsendOpnum) {
    this.scsendOpnum = scsendOpnum;
  }
  
  public final int getDialogID() {
    return dialogID;
  }
  
  public final void setDialogID(int dialogID) {
    this.dialogID = dialogID;
  }
  
//Internal Use;
  volatile short scsendOpnum = -1;
  //Internal Use;
  private int dialogID = -1;
}
