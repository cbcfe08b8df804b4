/*
 * Wraps the JI asynchronous socket channel with metrics. A channel accepted by a monitored server
 * is built with the server's CounterId: it records that id as its parent, registers its own
 * monitor and posts an Accept to the parent, and on close posts a Disconnect with count -1 to the
 * parent. A channel opened directly has no parent. Connect, close, reads and writes post a
 * TimedCounter at start and again after stop, the second time with its result.
 */
package sun.nio.ch;

import com.hp.nonstop.net.impl.server.Channel;
import com.hp.nonstop.net.mgmt.MgmtUtil;
import com.hp.nonstop.net.mgmt.metrics.Counter;
import com.hp.nonstop.net.mgmt.metrics.CounterId;
import com.hp.nonstop.net.mgmt.metrics.OpType;
import com.hp.nonstop.net.mgmt.metrics.TimedCounter;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;
import java.util.concurrent.Future;

/**
 * JIAsynchronousSocketChannelImpl with a metrics bean. Reads and writes are counted where the
 * bytes move over the JI channel (jiRead, jiWrite).
 */
public class JIAsyncSocketChannelMXImpl extends JIAsynchronousSocketChannelImpl {
	private CounterId counterId = null;

	JIAsyncSocketChannelMXImpl(CounterId cid, Port port, Channel channel, SocketAddress remote)
			throws IOException {
		super(port, channel, remote);

		// The hash code keys this monitor, as in the server channel, and cid's id becomes the
		// parent id.
		counterId = new CounterId(hashCode(), cid.getId());
		Counter counter = new Counter(counterId, OpType.AsyncSocketChannel, 1);
		counterId.setEndPoint(localAddress);
		MgmtUtil.getInstance().createMonitor(counter);
		// A fresh CounterId with the parent's id is enough, since MgmtUtil finds a bean by its
		// decimal key.
		MgmtUtil.getInstance().postMetric(new Counter(new CounterId(cid.getId()), OpType.Accept, 1));
	}

	JIAsyncSocketChannelMXImpl(Port port) throws IOException {
		super(port);

		// -1 means no parent, so closing posts no Disconnect.
		counterId = new CounterId(hashCode(), -1);
		Counter counter = new Counter(counterId, OpType.AsyncSocketChannel, 1);
		MgmtUtil.getInstance().createMonitor(counter);
	}

	public CounterId getCounterId() {
		return counterId;
	}

	@Override
	void implClose() throws IOException {
		final TimedCounter timedCounter = new TimedCounter(counterId, OpType.Close, 1);
		try {
			timedCounter.start();
			MgmtUtil.getInstance().postMetric(timedCounter);
			super.implClose();
		} catch (IOException ioe) {
			timedCounter.setMessage(ioe);
			throw ioe;
		} finally {
			timedCounter.stop();
			MgmtUtil.getInstance().postMetric(timedCounter);
		}

		// Reached only when the inherited close did not throw, since the catch rethrows.
		int parentId = counterId.getParentId();
		if (parentId != -1) {
			final CounterId counterId = new CounterId(parentId);
			final Counter disconnectCounter = new Counter(counterId, OpType.Disconnect, -1);
			MgmtUtil.getInstance().postMetric(disconnectCounter);
		}
	}

	@Override
	<A> Future<Void> implConnect(SocketAddress remote, A attachment,
			CompletionHandler<Void, ? super A> handler) {
		// Times the start of the connect; a pending connect completes later.
		final TimedCounter timedCounter = new TimedCounter(counterId, OpType.Connect, 1);
		try {
			timedCounter.start();
			MgmtUtil.getInstance().postMetric(timedCounter);
			Future<Void> result = super.implConnect(remote, attachment, handler);
			// localAddress is read once the connect has been started.
			counterId.setEndPoint(localAddress);
			MgmtUtil.getInstance().postMetric(new Counter(counterId, null, 0));
			return result;
		} finally {
			timedCounter.stop();
			MgmtUtil.getInstance().postMetric(timedCounter);
		}
	}

	@Override
	protected long jiRead(boolean scattering, ByteBuffer dst, ByteBuffer[] dsts) throws IOException {
		// A scattering read calls back here for each buffer, and those calls are counted.
		if (scattering)
			return super.jiRead(scattering, dst, dsts);
		// Starts at 0, so a failed read posts a count of 0 along with its message.
		long read = 0;
		final TimedCounter timedCounter = new TimedCounter(counterId, OpType.Read, read);
		try {
			timedCounter.start();
			MgmtUtil.getInstance().postMetric(timedCounter);
			read = super.jiRead(scattering, dst, dsts);
		} catch (IOException ioe) {
			timedCounter.setMessage(ioe);
			throw ioe;
		} finally {
			timedCounter.stop();
			// End of stream, -1, is counted as 0 bytes.
			timedCounter.setCount(read < 0 ? 0 : read);
			MgmtUtil.getInstance().postMetric(timedCounter);
		}
		return read;
	}

	@Override
	protected int jiWrite(ByteBuffer buf) throws IOException {
		int written = 0;
		final TimedCounter timedCounter = new TimedCounter(counterId, OpType.Write, written);
		try {
			timedCounter.start();
			MgmtUtil.getInstance().postMetric(timedCounter);
			written = super.jiWrite(buf);
		} catch (IOException ioe) {
			timedCounter.setMessage(ioe);
			throw ioe;
		} finally {
			timedCounter.stop();
			timedCounter.setCount(written);
			MgmtUtil.getInstance().postMetric(timedCounter);
		}
		return written;
	}

	@Override
	protected int jiWrite(ByteBuffer[] bufs) throws IOException {
		int written = 0;
		final TimedCounter timedCounter = new TimedCounter(counterId, OpType.Write, written);
		try {
			timedCounter.start();
			MgmtUtil.getInstance().postMetric(timedCounter);
			written = super.jiWrite(bufs);
		} catch (IOException ioe) {
			timedCounter.setMessage(ioe);
			throw ioe;
		} finally {
			timedCounter.stop();
			timedCounter.setCount(written);
			MgmtUtil.getInstance().postMetric(timedCounter);
		}
		return written;
	}

	@Override
	protected void finalize() throws Throwable {
		// Drops the monitor when the channel is collected.
		MgmtUtil.getInstance().removeMonitor(OpType.AsyncSocketChannel, counterId);
		super.finalize();
	}
}
