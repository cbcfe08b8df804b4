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
        setState(34);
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

        // A partial send asks for no reply data (naws 0). Only the final piece requests up to
        // recvBufSize bytes back.
        int naws = recvBufSize;

        if(!endOfMessage)
            naws = 0;

        //During sending continuous data or writing to the channel, first we reset the flag
        //and then if there is a need we will set the flag
        resetState(32);

        FSMessage msg = new FSMessage(filenum, tag, data, numbytes, naws);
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

                // Without state bit 2048 the reply's data is ignored: bit 8 is cleared, waiting
                // writers are released, and no listeners are told.
                if(!isState(2048)) {
                    resetState(8);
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
                    // state 20 and keeps the latch closed instead of ending the message.
                    if(responseDataMessage.getData().length < this.recvBufSize) {
                        setState(48);
			resetState(2056);
			writeReadyLatch.countDown();
                    } else {
                        setState(20);
                    }
		}
            } else  {
                // Only code 0 reaches here, and it always ends the message.
                synchronized(statelock) {
		    // Append the response to the appropriate buffer
		    handleReceiveData(responseDataMessage.getData());
                    setState(48);
		    resetState(2056);
		    writeReadyLatch.countDown();
                }
            }

            intimateReadReadyListeners();

            // Writers are told only if bit 32 was set again, since send() clears it.
            if (isState(32))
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
