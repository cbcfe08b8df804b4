/*
 * Turns a Channel into an OutputStream. Every write ends in write(byte[], int, int). If the
 * channel is still connecting, it polls for up to about one second for it to open. It then checks
 * state and arguments and passes the bytes to channel.write. flush and close go to the channel,
 * and close shuts only the write side. The Socket constructor keeps only the channel.
 */
package com.hp.nonstop.net.impl.common;

import com.hp.nonstop.net.impl.server.Channel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketImpl;

public class JISocketOutputStream extends OutputStream {

    Channel channel;
    
    SocketImpl impl;
    
    public JISocketOutputStream(Channel channel, SocketImpl impl) {
        this.channel = channel;
        this.impl = impl;
    }
    
    public JISocketOutputStream(Channel channel, Socket socket) {
        this(channel, (SocketImpl) null);
    }
    
    @Override
    public void write(int b) throws IOException {
        byte[] buf = new byte[1];
        // The cast keeps the low 8 bits. For example, 0x1FF writes 0xFF.
        buf[0] = (byte) b;
        write(buf, 0, 1);
    }
    
    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // waitTillOpen returns silently whether or not the channel opened, so the state is checked
        // again here and an exception is thrown if it is still not open.
        if (!channel.isOpen()) {
            if (channel.isConnectionPending()) {
                waitTillOpen();
            }

            if (channel.isConnectionPending())
                throw new IOException("Not able to establish connection. Try a while later !!!");

            if (!channel.isOpen())
                throw new IOException("Channel is not open yet");
        }

        // Checked before the zero-length case, so a null buffer throws even when length is 0.
        if (buffer == null)
            throw new NullPointerException();

        if (length == 0)
            return;

        if (length <= 0 || offset < 0 || offset + length > buffer.length)
            throw new ArrayIndexOutOfBoundsException();

        channel.write(buffer, offset, length);
    }

    @Override
    public void flush() throws IOException {
        channel.flush();
    }
    
    @Override
    public void close() throws IOException {
        channel.closeWriteChannel();
    }

    private void waitTillOpen() {
        int waitTime = 1000; // One second
        int sleepInterval = 10; // 10 milli seconds
        // 1000 / 10 gives 100 attempts. The loop stops early once the channel is open, or on an
        // interrupt, whose status is kept for the caller.
        int maxAttempts = waitTime / sleepInterval;

        for (int i = 0; i < maxAttempts; i++) {
            try {
                Thread.sleep(sleepInterval);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }

            if (channel.isOpen())
                break;
        }

    }    
}
