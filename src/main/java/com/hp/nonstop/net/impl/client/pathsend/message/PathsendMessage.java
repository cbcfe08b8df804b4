/*
 * A request data message for Pathsend that adds a message kind and the target server class
 * identifier. The kind is DIALOG_BEGIN or SERVER_CLASS_SEND, and toString uses it to choose the
 * label. Both added fields can be changed after construction through their setters.
 */
package com.hp.nonstop.net.impl.client.pathsend.message;

import com.hp.nonstop.net.impl.client.common.message.RequestDataMessage;
import com.hp.nonstop.net.impl.client.pathsend.ServerClassIdentifier;

public class PathsendMessage extends RequestDataMessage {
  
  public final int getMessageType() {
    return messageType;
  }
  
  /**
   * messageType -1 matches neither constant, and svrClassidentifier stays null until it is set.
   */
  public PathsendMessage() {
    super();
    messageType = -1;
  
  }
  
  /**
   * messageType is the Pathsend kind. It is separate from the tag passed to the superclass.
   */
  public PathsendMessage(int messageType, ServerClassIdentifier svrClassidentifier,
                          int tag, byte[] data, int reqMsgSize, int resMsgSize) {
    super(tag, data, reqMsgSize, resMsgSize);
    this.messageType  = messageType;
    this.svrClassidentifier = svrClassidentifier;
  
  }
  
  public ServerClassIdentifier getSvrClassidentifier() {
    return svrClassidentifier;
  }

  public void setSvrClassidentifier(ServerClassIdentifier svrClassidentifier) {
    this.svrClassidentifier = svrClassidentifier;
  }
  
  public final void setMessageType(int messageType) {
    this.messageType = messageType;
  }
 
  public static final int DIALOG_BEGIN     = 0;  
  public static final int SERVER_CLASS_SEND = 1;


  @Override
  public String toString() {
    StringBuffer buff = new StringBuffer();
    
    // Any kind other than 0 or 1 prints as "UNKNOWN TYPE:".
    if (messageType == DIALOG_BEGIN) {
      buff.append("DIALOG_BEGIN:");
    } else if (messageType == SERVER_CLASS_SEND) {
      buff.append("SERVER_CLASS_SEND:");
    } else {
      buff.append("UNKNOWN TYPE:");
    }
    
    // Needs a non-null identifier; after the no-argument constructor, toString throws
    // NullPointerException until setSvrClassidentifier is called.
    buff.append(svrClassidentifier.toString()).append(" ");
    buff.append(getRequestDataMessageInfo());
    return buff.toString();
  }

//Internal Use;
  private int messageType = -1;
 //Internal Use
  private ServerClassIdentifier svrClassidentifier = null;

}
