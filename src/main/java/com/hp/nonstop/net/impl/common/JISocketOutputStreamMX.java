/*
 * Adds management metrics to the socket output stream. Each write and close builds a TimedCounter
 * for the stream's CounterId, posts it after start, and posts it again in finally after stop. An
 * IOException's message is attached before the exception is rethrown. The count is the requested
 * length, since the base write returns no byte count.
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
 * Socket Output Stream that provides Management access.
 */
public class JISocketOutputStreamMX extends JISocketOutputStream {

    private CounterId counterId = null;

    public JISocketOutputStreamMX(CounterId id, Channel channel, SocketImpl impl) {
        super(channel, impl);
        counterId = id;
    }

    /**
     * The socket argument is not passed on or kept.
     */
    public JISocketOutputStreamMX(CounterId id, Channel channel, Socket socket) {
        super(channel, (SocketImpl) null);
        counterId = id;
    }

    /**
     * The inherited single-byte write calls this override through dynamic dispatch, so it is
     * counted as a write of length 1.
     */
    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        TimedCounter counter = new TimedCounter(counterId, OpType.Write, 0);
        try {
            counter.start();
            MgmtUtil.getInstance().postMetric(counter);

            super.write(buffer, offset, length);
        } catch (IOException e) {
            counter.setMessage(e);
            throw e;
        } finally {
            counter.stop();

            // Set even when the write failed, so the posted count is the number of bytes
            // attempted.
            counter.setCount(length);
            MgmtUtil.getInstance().postMetric(counter);
        }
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
     * Calls the base three-argument write directly, so this counter is the only one posted for the
     * call.
     */
    @Override
    public void write(byte[] buffer) throws IOException {
        TimedCounter counter = new TimedCounter(counterId, OpType.Write, 0);
        try {
            counter.start();
            MgmtUtil.getInstance().postMetric(counter);

            super.write(buffer, 0, buffer.length);
        } catch (IOException e) {
            counter.setMessage(e);
            throw e;
        } finally {
            counter.stop();

            counter.setCount(buffer.length);
            MgmtUtil.getInstance().postMetric(counter);
        }

    }

}
