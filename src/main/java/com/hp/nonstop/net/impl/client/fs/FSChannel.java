package com.hp.nonstop.net.impl.client.fs;

import com.hp.nonstop.net.impl.client.common.ClientChannel;
import com.hp.nonstop.net.impl.client.common.ProcessUtil;
import com.hp.nonstop.net.impl.client.common.message.ResponseDataMessage;
import com.hp.nonstop.net.impl.client.event.SocketCriteria;
import com.hp.nonstop.net.impl.client.fs.message.FSMessage;
import com.hp.nonstop.net.impl.common.Event;
import com.hp.nonstop.net.impl.server.event.IOEvent;

import java.io.IOException;

public class FSChannel extends ClientChannel
{
    private short filenum;

    public FSChannel(short filenum)
    {
        super();

        this.filenum = filenum;
        setState(CONNECTED | WRITE_READY);
    }

     /**
      * The reply listener is registered before the send so that an early reply still finds it. The
      * empty send is marked as ending the message.
      */
     public void sendDummyMessage() throws IOException
    {
        int tag = channelId;

        writeChannelCriteria = SocketCriteria.createServerResponseMessageCriteria(tag);
        registerAsMessageListener(writeChannelCriteria, null);

        send(tag, new byte[0], 0, true);
    }

    public void send(int tag, byte[] data, int numbytes, boolean endOfMessage) throws IOException
    {

        // A partial send asks for no reply data (replySize 0). Only the final piece requests up to
        // recvBufSize bytes back.
        int replySize = recvBufSize;

        if(!endOfMessage)
            replySize = 0;

        //During sending continuous data or writing to the channel, first we reset the flag
        //and then if there is a need we will set the flag
        resetState(WRITE_READY);

        FSMessage msg = new FSMessage(filenum, tag, data, numbytes, replySize);
        ProcessUtil.getInstance().getDataProvider().writeToProcess(msg);
    }

    public void onEvent(Event event)
    {
        if(event == null)
            return;

        if(event.getEventId() == Event.SERVER_RESPONSE_MESSAGE) {
            ResponseDataMessage responseDataMessage;
            responseDataMessage = (ResponseDataMessage)((IOEvent)event).getMessage();

            // Errors are handed off before any state changes.
            if(responseDataMessage.isErrorMessage()) {
                handleErrorMessage(responseDataMessage, true);
                return;
            }

	    synchronized(statelock) {

                // Without MESSAGE_SEND_COMPLETE the reply's data is ignored: the pending reply is
                // cleared, waiting writers are released, and no listeners are told.
                if(!isState(MESSAGE_SEND_COMPLETE)) {
                    resetState(WRITE_CHANNEL_PENDING_REPLY);
                    writeReadyLatch.countDown();
                    return;
                }

            }

            if(responseDataMessage.getReplyCode() == 70) {
                // There could be still more data to be read if the reply filled the
                // receive buffer; in this case do not change to end of message.
                synchronized(statelock) {
                    // Append the response to the appropriate buffer
                    handleReceiveData(responseDataMessage.getData());

                    // A reply that exactly fills the buffer (for example, 4096 of 4096 bytes) sets
                    // READ_READY with READ_CHANNEL_PENDING_REPLY and keeps the latch closed instead of
                    // ending the message.
                    if(responseDataMessage.getData().length < this.recvBufSize) {
                        setState(READ_READY | WRITE_READY);
			resetState(WRITE_CHANNEL_PENDING_REPLY | MESSAGE_SEND_COMPLETE);
			writeReadyLatch.countDown();
                    } else {
                        setState(READ_READY | READ_CHANNEL_PENDING_REPLY);
                    }
		}
            } else  {
                // Only code 0 reaches here, and it always ends the message.
                synchronized(statelock) {
		    // Append the response to the appropriate buffer
		    handleReceiveData(responseDataMessage.getData());
                    setState(READ_READY | WRITE_READY);
		    resetState(WRITE_CHANNEL_PENDING_REPLY | MESSAGE_SEND_COMPLETE);
		    writeReadyLatch.countDown();
                }
            }

            intimateReadReadyListeners();

            // Writers are told only if WRITE_READY was set again, since send() clears it.
            if (isState(WRITE_READY))
                intimateWriteReadyListeners();
        }
    }

    protected void closeC2SChannel() throws IOException
    {
        // The write listener is dropped only when the channel is not write-ready. This happens
        // before the file is closed.
        if(!isWriteReady()) {
            unRegisterMessageListener(writeChannelCriteria);
            writeChannelCriteria = null;
        }

        ProcessUtil.getInstance().getDataProvider().close(filenum);

        super.closeC2SChannel();
    }

}
