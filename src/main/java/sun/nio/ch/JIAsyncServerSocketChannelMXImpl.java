/*
 * Adds metrics to the JI asynchronous server channel: the constructor registers a monitor keyed by
 * the channel's hash code, bind and close post timed counters around the inherited work, and
 * finalize removes the monitor. Each timed counter is posted twice, once after start and once
 * after stop, the second time with the failure message when the call throws.
 */
package sun.nio.ch;

import com.hp.nonstop.net.mgmt.MgmtUtil;
import com.hp.nonstop.net.mgmt.metrics.Counter;
import com.hp.nonstop.net.mgmt.metrics.CounterId;
import com.hp.nonstop.net.mgmt.metrics.OpType;
import com.hp.nonstop.net.mgmt.metrics.TimedCounter;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.AsynchronousServerSocketChannel;

public class JIAsyncServerSocketChannelMXImpl extends JIAsynchronousServerSocketChannelImpl {

    /**
     * Set once in the constructor; accepted channels take its id as their parent id.
     */
    private CounterId counterId = null;

    /**
     * Creates the channel and registers its monitor. Each accepted channel posts its Accept here
     * when it is made, and its Disconnect when it closes.
     */
    JIAsyncServerSocketChannelMXImpl(Port port) throws IOException {
        super(port);
        counterId = new CounterId(super.hashCode());
        Counter counter = new Counter(counterId, OpType.AsyncServerSocketChannel, 1L);
        MgmtUtil.getInstance().createMonitor(counter);
    }

    public CounterId getCounterId() {
        return counterId;
    }

    @Override
    void implClose() throws IOException {
        TimedCounter counter = new TimedCounter(counterId, OpType.Close, 1L);
        try {
            counter.start();
            MgmtUtil.getInstance().postMetric(counter);
            super.implClose();
        } catch (IOException e) {
            counter.setMessage(e);
            throw e;
        } finally {
            counter.stop();
            MgmtUtil.getInstance().postMetric(counter);
        }
    }

    @Override
    public AsynchronousServerSocketChannel bind(SocketAddress localAddr, int backlog)
            throws IOException {
        TimedCounter counter = new TimedCounter(counterId, OpType.Bind, 1L);
        try {
            counter.start();
            MgmtUtil.getInstance().postMetric(counter);
            AsynchronousServerSocketChannel bind = super.bind(localAddr, backlog);
            // localAddress is read only after super.bind succeeds; the counter with a null type
            // carries just the new end point.
            counterId.setEndPoint(localAddress);
            MgmtUtil.getInstance().postMetric(new Counter(counterId, null, 0L));
            return bind;
        } catch (IOException e) {
            counter.setMessage(e);
            throw e;
        } finally {
            counter.stop();
            MgmtUtil.getInstance().postMetric(counter);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Drops the monitor when the channel is collected, whether or not it was closed.
        MgmtUtil.getInstance().removeMonitor(OpType.AsyncServerSocketChannel, counterId);
        super.finalize();
    }
}
