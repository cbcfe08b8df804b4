/*
 * Ties a bidirectional channel to one Pathsend dialog, identified by an integer id. Each outgoing
 * chunk goes through the process data provider's dialogSend, and the dialog is ended or aborted
 * when the channel closes. The constructor sizes both buffers, then sends a dummy message and sets
 * the channel to connected and write-ready under the inherited statelock. send stores the latest
 * operation number in scsendOpNum, and every abort call passes it on with the channel id. Once the
 * dialog is torn down, dialogId is reset to -1; closeWriteChannel, closeC2SChannel and finalize
 * all test for -1 before acting, and the first two hold dialogLock while they do.
 */
package com.hp.nonstop.net.impl.client.pathsend;

import com.hp.nonstop.net.impl.client.common.BidirectionalChannel;
import com.hp.nonstop.net.impl.client.common.ProcessUtil;
import com.hp.nonstop.net.impl.client.pathsend.message.DialogSendMessage;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class PathSendBidirectionalChannel extends BidirectionalChannel {
    
  /**
   * Serialises teardown, so that closeWriteChannel and closeC2SChannel cannot both end or abort
   * the same dialog.
   */
  private Object dialogLock = new Object();
  /**
   * -1 means no open dialog; every teardown path tests for it first and sets it back to it.
   */
  private Integer dialogId = -1;
  /**
   * Operation number from the most recent successful dialogSend, or -1 before the first send; it
   * is passed to abortDialog.
   */
  private short scsendOpNum = -1;
  private ServerClassIdentifier svrClassIdentifier;

  public PathSendBidirectionalChannel(ServerClassIdentifier svrClassIdentifier, int newDialogId, short fileNumber, int newChannelId, int bufferSize) throws IOException {
    super(newChannelId, fileNumber);
   
    this.svrClassIdentifier = svrClassIdentifier;
    
    dialogId = newDialogId;
    
    setReceiveBuffer(bufferSize);
    setSendBuffer(bufferSize);
    
    synchronized(statelock){
      sendDummyMessage();
      setState(CONNECTED | WRITE_READY);
    }
  }  

  @Override
  public void send(int tag, byte[] data, int length, boolean endOfMessage) throws IOException {

    // The last argument is the response size (0), and length is the request size given to the
    // message superclass.
    DialogSendMessage  dialogsend = new DialogSendMessage(dialogId, tag, data, length, 0);
    
    try{
      // Transaction propagation follows the server class identifier, which defaults to true.
      Short sendOpNum =  ProcessUtil.getInstance().getDataProvider().dialogSend(dialogsend, svrClassIdentifier.isPropagateTransaction());
    
      // A null result becomes an IOException, so the catch below also aborts the dialog.
      if (sendOpNum == null){
        throw new IOException("Unknown error. dialogSend has returned NULL object.");
      }
      
      scsendOpNum = sendOpNum;
      
    } catch (IOException ioe) {
      // Any send failure tears the dialog down with a non-zero reply code, taking the abort path.
      closeWriteChannel(303);
      throw ioe;
    }
    
  }
  
  @Override
  protected void closeWriteChannel(int replyCode){
    synchronized(dialogLock){
      // Returns at once if the dialog is already torn down, so a repeated close does nothing.
      if (dialogId == -1) return;
      
      try{ 
        // Code 0 ends the dialog normally. Any other code aborts it, and falls back to endDialog
        // if the abort throws.
        if (replyCode == 0) {
          ProcessUtil.getInstance().getDataProvider().endDialog(dialogId);
        } else {
          try {
            ProcessUtil.getInstance().getDataProvider().abortDialog(dialogId, scsendOpNum, channelId);
          } catch ( IOException ioe ) {
            ProcessUtil.getInstance().getDataProvider().endDialog(dialogId);
          }
        }
      } catch (IOException ignore) {
      } finally {
        // Reset even if both provider calls failed, so no later close retries the dialog.
        dialogId = -1;
      }
      
      try {
        // Calls the superclass version directly, because the override would see dialogId -1 and
        // return without closing anything.
        super.closeC2SChannel();
      } catch (IOException ignore) {
      }
    
    }
  }


  
  @Override
  protected void closeC2SChannel() throws IOException {
    if(!isWriteReady()) {
      try {
        // Waits for write readiness before taking dialogLock, so the wait of up to 10 seconds
        // never blocks closeWriteChannel. An interrupt ends the wait early, and the close goes on.
        writeReadyLatch.await(10, TimeUnit.SECONDS);
      } catch ( InterruptedException ignore ) { }
    }
    
    synchronized(dialogLock){
      if (dialogId == -1) return;
      
      if( !isWriteReady() ) {  // If the write channel is not ready for even 10 seconds, then un-register the filter.
        unRegisterMessageListener( writeChannelCriteria );
        writeChannelCriteria = null;
      } 
      try {
        // Unlike closeWriteChannel, an abort failure reaches the caller, but the finally block
        // still resets the id and closes the channel.
        ProcessUtil.getInstance().getDataProvider().abortDialog(dialogId,scsendOpNum, channelId);
      } finally {
        dialogId = -1;
        super.closeC2SChannel();
      }
    }
  }
  


  @Override
  protected void finalize() throws Throwable {
    try {
      if (readFilenum != -1) ProcessUtil.getInstance().getDataProvider().close(readFilenum);
    } catch (IOException ignore) {
    }
    
    if (dialogId != -1) {
      try {
        ProcessUtil.getInstance().getDataProvider().abortDialog(dialogId,scsendOpNum, channelId);
      } catch ( IOException ioe ) {
        try {
          ProcessUtil.getInstance().getDataProvider().endDialog(dialogId);
        } catch (IOException ignore) {
        }
      }
    }
    
    
    super.finalize();
  }



}
