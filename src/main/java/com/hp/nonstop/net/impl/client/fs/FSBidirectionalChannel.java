/*
 * Writes through one file number and reads through another. The read file number goes to the
 * BidirectionalChannel base, and the write one is kept here. Construction sizes both buffers, then
 * sends a first empty message and marks the channel connected and write-ready. send wraps the data
 * in an FSMessage and hands it to the data provider. closeC2SChannel closes the write file once
 * and sets its number to -1.
 */
package com.hp.nonstop.net.impl.client.fs;

import com.hp.nonstop.net.impl.client.common.BidirectionalChannel;
import com.hp.nonstop.net.impl.client.common.ProcessUtil;
import com.hp.nonstop.net.impl.client.fs.message.FSMessage;

import java.io.IOException;

public class FSBidirectionalChannel extends BidirectionalChannel
{

    public FSBidirectionalChannel(short writeFilenum, short readFilenum,
                               int bufsize) throws IOException
    {
        super(readFilenum);

        this.writeFilenum = writeFilenum;
        // Both buffers are sized before the first message goes out.
        this.setReceiveBuffer(bufsize);
        this.setSendBuffer(bufsize);

        // The dummy send and the state change share one hold of statelock, so no thread that takes
        // the lock sees the state between them.
        synchronized(statelock) {
            sendDummyMessage();
            setState(CONNECTED | WRITE_READY);
        }
    }

    public void send(int tag, byte[] data, int numbytes,
                     boolean endOfMessage) throws IOException
    {
        // endOfMessage is ignored and reply size 0 asks for no reply data on this write, unlike
        // FSChannel, which asks for recvBufSize on the last piece.
        FSMessage msg = new FSMessage(writeFilenum.shortValue(), tag, data,
                                      numbytes, 0);
        ProcessUtil.getInstance().getDataProvider().writeToProcess(msg);
    }

    protected void closeC2SChannel() throws IOException
    {
        // Close the write file only once
        synchronized(writeFilenumLock) {
            // -1 means the write file is already closed, so a second call returns at once.
            if(writeFilenum.shortValue() == -1)
                return;

            // Without WRITE_READY a write is still out, so its reply listener is dropped before
            // the file closes.
            if(!isWriteReady()) {
                unRegisterMessageListener(writeChannelCriteria);
                writeChannelCriteria = null;
            }

            try {
                ProcessUtil.getInstance().getDataProvider().close(writeFilenum);
            } finally {
                // Set in finally, so a failing close still marks the file closed and a later call
                // does not retry it.
                writeFilenum = (short)-1;
            }

            super.closeC2SChannel();
        }
    }

    /**
     * Boxed write file number, -1 once closed; closeC2SChannel reads and resets it under
     * writeFilenumLock.
     */
    Short writeFilenum = Short.valueOf((short)-1);
    // Object used for holding lock while closing the write file
    Object writeFilenumLock = new Object();
}
