/*
 * Sends each whole message as one server-class send and gets one reply back. send refuses partial
 * data and clears WRITE_READY. It then sends a PathsendMessage asking for up to recvBufSize reply
 * bytes and records the operation number the data provider returns. When the reply event arrives,
 * onEvent stores its data, releases writers waiting on writeReadyLatch, and makes the channel
 * readable and writable again; error replies go to handleErrorMessage. On close, a send still
 * waiting for its reply is cancelled by that operation number.
 */
package com.hp.nonstop.net.impl.client.pathsend;

import com.hp.nonstop.net.impl.client.common.ClientChannel;
import com.hp.nonstop.net.impl.client.common.ProcessUtil;
import com.hp.nonstop.net.impl.client.common.message.ResponseDataMessage;
import com.hp.nonstop.net.impl.client.pathsend.message.PathsendMessage;
import com.hp.nonstop.net.impl.common.Event;
import com.hp.nonstop.net.impl.server.event.IOEvent;

import java.io.IOException;

public class ContextFreeChannel extends ClientChannel
{

    public ContextFreeChannel(ServerClassIdentifier serverClass)
    {
        super();

        svrClassIdentifier = serverClass;
        setState(CONNECTED | WRITE_READY);
    }

    public void send(int tag, byte[] data, int numbytes, boolean endOfMessage)
        throws IOException
    {
        // A piece that does not end the message is refused with an IOException before any state
        // changes.
        if(!endOfMessage)
            throw new IOException("Internal buffer is full. Can not send partial data to the server in context free mode.");

        synchronized(statelock) {
            resetState(WRITE_READY);
        }

        PathsendMessage msg = new PathsendMessage(
                                   PathsendMessage.SERVER_CLASS_SEND,
							svrClassIdentifier,
                                   tag, data, numbytes, recvBufSize);

        Short value;
        try {
            value = ProcessUtil.getInstance().getDataProvider().serverClassSend(msg);

            if (value != null) {
                // Kept so closeC2SChannel can cancel this exact send.
                scsendOpNum = value;
            } else {
                throw new IOException("Unknown error. serverClassSend has returned NULL object.");
            }
        } catch (IOException ex) {
            // Both a thrown error and a null result end up here. The client-to-server side is
            // closed through the base class, skipping this class's cancel step, and the error is
            // rethrown.
            super.closeC2SChannel();
            throw ex;
        }
    }

    public void onEvent(Event event)
    {
        if(event == null)
            return;

        if(event.getEventId() == Event.SERVER_RESPONSE_MESSAGE) {

            ResponseDataMessage respMessage = (ResponseDataMessage)((IOEvent)event).getMessage();

            if(respMessage.isErrorMessage()) {
                handleErrorMessage(respMessage, true);
                return;
            }

            synchronized(statelock) {
                // The data is stored before the state turns to READ_READY, so a reader reacting to
                // that state finds it in the buffer.
                handleReceiveData(respMessage.getData());

                // on reply receipt unblock waiting threads for this channel.

                writeReadyLatch.countDown();
                resetState(WRITE_CHANNEL_PENDING_REPLY | MESSAGE_SEND_COMPLETE);
                setState(READ_READY | WRITE_READY);
            }

            // Listeners are told after statelock is released.
            intimateReadReadyListeners();
            // Writers are always told here, without the WRITE_READY check.
            intimateWriteReadyListeners();
        }
    }

    protected void closeC2SChannel() throws IOException
    {
        // A send whose reply is still to come (WRITE_CHANNEL_PENDING_REPLY) is cancelled, so that
        // its late reply cannot reach a later channel given the same id.
        if (isState(WRITE_CHANNEL_PENDING_REPLY)) {
            unRegisterMessageListener(writeChannelCriteria);
            writeChannelCriteria = null;

            ProcessUtil.getInstance().getDataProvider().cancelRequest(scsendOpNum, channelId);
        }

        super.closeC2SChannel();
    }

    /**
     * Operation number of the latest send; 0 until a send succeeds.
     */
    private short scsendOpNum;
    private ServerClassIdentifier svrClassIdentifier;
}
