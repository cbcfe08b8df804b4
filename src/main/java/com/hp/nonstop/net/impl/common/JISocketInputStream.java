/*
 * Turns a Channel into a blocking InputStream. The constructor registers the stream for
 * read-ready, read-closed and connected events, and onEvent turns those events into wake-ups on
 * two latches. read(byte[], int, int) first waits up to five seconds for a pending connection. If
 * no data is buffered, it reads SO_TIMEOUT from the SocketImpl or Socket and blocks on the
 * reusable latch until data arrives, the read side closes, or the timeout passes. It then reads
 * from the channel. The single-byte read also goes through that method.
 */
package com.hp.nonstop.net.impl.common;

import com.hp.nonstop.net.impl.server.Channel;
import com.hp.nonstop.net.impl.server.Constants;
import com.hp.nonstop.net.impl.server.event.ChannelDataCriteria;
import com.hp.nonstop.net.impl.server.event.EventListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JISocketInputStream extends InputStream implements EventListener {

    private Channel channel;

    private SocketImpl impl;

    private Socket socket;

    /**
     * Read timeout in milliseconds. Zero or less means reads wait with no limit.
     */
    private int timeout = 0;

    /**
     * Released by both read events. Each successful await closes it again, so it can be reused
     * across reads.
     */
    private ReusableLatch readLatch;

    /**
     * One-shot latch: once counted down by the connect event, later connect waits return at once.
     */
    private CountDownLatch connectLatch;
    
    public JISocketInputStream(Channel channel, SocketImpl impl) {
        this.channel = channel;
        this.impl = impl;
        readLatch = new ReusableLatch();
        connectLatch = new CountDownLatch(1);
        channel.addEventListener(this, ChannelDataCriteria.createReadReadyCriteria(), null, false);
        channel.addEventListener(this, ChannelDataCriteria.createReadChannelClosedCriteria(), null, false);
        channel.addEventListener(this, ChannelDataCriteria.createConnectReadyListener(), null, true);
    }

    public JISocketInputStream(Channel channel, Socket socket) {
        this(channel, (SocketImpl) null);
        this.socket = socket;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int result = read(b, 0, 1);

        if (result == -1)
            return -1;

        // If the array read returns 0, b[0] is still 0, so the call returns 0 rather than -1.
        if (result != 1 && JILogger.isLoggable(Constants.LOG_WARNING)) {
            JILogger.warning("Read returned 0 bytes");
        }

        // Masks to 0..255, so a data byte 0xFF returns 255 and is not taken for end of stream
        // (-1).
        return b[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (!channel.isOpen()) {
            if (channel.isConnectionPending()) {
                try {
                    connectLatch.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }

            if (channel.isConnectionPending())
                throw new IOException("Not able to establish connection. Try a while later !!!");

            if (!channel.isOpen()) {
                throw new IOException("Channel is not open yet");
            }
        }

        // Zero length returns 0 before the bounds check, so a bad offset goes unnoticed when
        // length is 0.
        if (length == 0)
            return 0;

        if (length <= 0 || offset < 0 || offset + length > buffer.length)
            throw new ArrayIndexOutOfBoundsException();

        // Buffered data is returned at once, skipping the timeout lookup and the wait.
        if (channel.isReadReady()) {
            return channel.read(buffer, offset, length);
        }

        // Looked up on every blocking read, so a changed SO_TIMEOUT applies to the next read. If
        // both impl and socket are null, the earlier value (initially 0) is kept.
        if (impl != null) {
            timeout = ((Integer) impl.getOption(SocketOptions.SO_TIMEOUT)).intValue();
        } else if (socket != null) {
            timeout = socket.getSoTimeout();
        }

        // Read side already closed: throwIfErrorOccurred gets the chance to raise a recorded
        // channel error before -1 signals end of stream.
        if (!channel.isReadable()) {
            channel.throwIfErrorOccurred();
            return -1;
        }

        boolean timedout = true;
        // Both conditions are checked again after every wake-up, since one latch serves both data
        // and close events. A release that came before await stays pending, so it is not lost.
        // Example: with a timeout of 200 ms and no event, await returns false and
        // SocketTimeoutException is thrown. An interrupt just goes back to waiting.
        while (!channel.isReadReady() && channel.isReadable()) {
            try {
                if (timeout <= 0) {
                    readLatch.await();
                } else {
                    timedout = readLatch.await(timeout, TimeUnit.MILLISECONDS);
                }
                // With no timeout the flag stays true, so this throw is reachable only on a timed
                // wait.
                if (timeout > 0 && !timedout) {
                    throw new SocketTimeoutException("Operation timedout");
                }
            } catch (InterruptedException e) {
            }
        }

        if (!channel.isReadable()) {
            channel.throwIfErrorOccurred();
            return -1;
        }

        return channel.read(buffer, offset, length);
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void mark(int readlimit) {
    }

    @Override
    public int available() throws IOException {
        return channel.available();
    }

    @Override
    public void close() throws IOException {
        // Closes only the read side. The write side belongs to the output stream.
        channel.closeReadChannel();
    }

    @Override
    public long skip(long n) {
        // Discards nothing and reports 0 bytes skipped. Callers must read to move forward.
        return 0;
    }

    @Override
    public void onEvent(Event evt) {

        // One release wakes one blocked read, which then checks the channel state again.
        switch (evt.getEventId()) {
        case Event.CHANNEL_READ_READY:
        case Event.READ_CHANNEL_CLOSED:
            readLatch.release();
            break;
        case Event.CHANNEL_CONNECTED:
            connectLatch.countDown();
            break;
        }
    }
}
