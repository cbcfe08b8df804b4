/*
 * Adds management metrics to the socket input stream. Each read and close builds a TimedCounter
 * for the stream's CounterId and posts it to MgmtUtil twice: once after start, and again in
 * finally after stop, with the final byte count. An IOException's message is attached to the
 * counter before the exception is rethrown. An end-of-stream result of -1 is recorded as a count
 * of 0.
 */
package com.hp.nonstop.net.impl.common;

import com.hp.nonstop.net.impl.server.Channel;
import com.hp.nonstop.net.mgmt.MgmtUtil;
import com.hp.nonstop.net.mgmt.metrics.CounterId;
import com.hp.nonstop.net.mgmt.metrics.OpType;
import com.hp.nonstop.net.mgmt.metrics.TimedCounter;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketImpl;

/**
 * Socket Input Stream that provides Management access.
 * 
 */
public class JISocketInputStreamMX extends JISocketInputStream {

    private CounterId counterId = null;

    public JISocketInputStreamMX(CounterId id, Channel channel, SocketImpl impl) {
        super(channel, impl);
        counterId = id;
    }

    public JISocketInputStreamMX(CounterId id, Channel channel, Socket socket) {
        super(channel, socket);
        counterId = id;
    }

    @Override
    public int read() throws IOException {
        int bytesRead = 0;
        // Created with count 0, since nothing is read yet. The first post marks the start of the
        // operation.
        TimedCounter counter = new TimedCounter(counterId, OpType.Read, bytesRead);
        try {
            counter.start();
            MgmtUtil.getInstance().postMetric(counter);

            // The base read() would count the byte again through the overridden array read.
            byte[] b = new byte[1];
            bytesRead = super.read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
        } catch (IOException e) {
            counter.setMessage(e);
            throw e;
        } finally {
            counter.stop();
            // bytesRead holds the byte value here, not a count, so a byte of 0 still counts as 1.
            counter.setCount(bytesRead == -1 ? 0 : 1);
            MgmtUtil.getInstance().postMetric(counter);
        }

        return bytesRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int bytesRead = 0;
        TimedCounter counter = new TimedCounter(counterId, OpType.Read, bytesRead);
        try {
            counter.start();
            MgmtUtil.getInstance().postMetric(counter);

            // Also reached from the inherited single-byte path when called directly, since the
            // base class calls the array read. Each call is counted once here.
            bytesRead = super.read(buffer, offset, length);
        } catch (IOException e) {
            counter.setMessage(e);
            throw e;
        } finally {
            counter.stop();
            // finally runs on both success and exception, so the stop time and count are always
            // posted.
            counter.setCount(bytesRead == -1 ? 0 : bytesRead);
            MgmtUtil.getInstance().postMetric(counter);
        }

        return bytesRead;
    }

    @Override
    public void close() throws IOException {
        TimedCounter counter = new TimedCounter(counterId, OpType.Close, 1);
        try {
            counter.start();
            MgmtUtil.getInstance().postMetric(counter);

            super.close();
        } catch (IOException e) {
            counter.setMessage(e);
            throw e;
        } finally {
            counter.stop();
            MgmtUtil.getInstance().postMetric(counter);
        }
    }

    /**
     * Calls the base three-argument read directly, so this counter is the only one posted for the
     * call.
     */
    @Override
    public int read(byte[] buffer) throws IOException {
        int bytesRead = 0;
        TimedCounter counter = new TimedCounter(counterId, OpType.Read, bytesRead);
        try {
            counter.start();
            MgmtUtil.getInstance().postMetric(counter);

            bytesRead = super.read(buffer, 0, buffer.length);
        } catch (IOException e) {
            counter.setMessage(e);
            throw e;
        } finally {
            counter.stop();

            counter.setCount(bytesRead == -1 ? 0 : bytesRead);
            MgmtUtil.getInstance().postMetric(counter);
        }

        return bytesRead;
    }

}
