/*
 * Wraps bind, connect, read, write and close of the superclass socket channel with metrics posted
 * to the MgmtUtil singleton. Each channel builds one CounterId, registers a SocketChannel monitor
 * for it at construction, and removes that monitor on finalization. Every wrapped operation
 * creates a TimedCounter, starts it and posts it before calling super. If super throws an
 * IOException, it stores the exception as the counter's message and rethrows. It then stops the
 * counter and posts it again in a finally block, so each call posts twice.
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
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;

public class JISocketChannelMXImpl extends JISocketChannelImpl {
	/**
	 * Shared by every wrapped operation, so all metrics of one channel are posted against the same
	 * id.
	 */
	private CounterId counterId = null;

	JISocketChannelMXImpl(CounterId cid, SelectorProvider sp, Channel channel, boolean bound,
			SocketAddress localAddress) throws IOException {
		super(sp, channel, bound, localAddress);

		// The first id is this channel's hashCode(); the second comes from the cid supplied by the
		// caller.
		counterId = new CounterId(hashCode(), cid.getId());
		Counter counter = new Counter(counterId, OpType.SocketChannel, 1);
		// Records the local address already known after the super constructor; the public
		// constructor sets no endpoint until connect succeeds.
		counterId.setEndPoint(super.localAddress());
		MgmtUtil.getInstance().createMonitor(counter);
	}

	public JISocketChannelMXImpl(SelectorProvider sp) throws IOException {
		super(sp);

		// -1 is the value implCloseSelectableChannel checks for, via getParentId(), to skip
		// posting a Disconnect metric.
		counterId = new CounterId(hashCode(), -1);
		Counter counter = new Counter(counterId, OpType.SocketChannel, 1);
		MgmtUtil.getInstance().createMonitor(counter);
	}

	public CounterId getCounterId() {
		return counterId;
	}

	@Override
	protected void implCloseSelectableChannel() throws IOException {
		// Posted once right after start so a listener sees the close begin, and again in finally
		// with the elapsed time.
		final TimedCounter timedCounter = new TimedCounter(counterId, OpType.Close, 1);
		try {
			timedCounter.start();
			MgmtUtil.getInstance().postMetric(timedCounter);
			super.implCloseSelectableChannel();
		} catch (IOException ioe) {
			timedCounter.setMessage(ioe);
			throw ioe;
		} finally {
			timedCounter.stop();
			MgmtUtil.getInstance().postMetric(timedCounter);
		}

		// Reached only when the close did not throw, because the catch block rethrows.
		int parentId = counterId.getParentId();
		if (parentId != -1) {
			// This local shadows the field; it carries only the parent id, so the -1 disconnect
			// count is posted against the parent.
			final CounterId counterId = new CounterId(parentId);
			final Counter disconnectCounter = new Counter(counterId, OpType.Disconnect, -1);
			MgmtUtil.getInstance().postMetric(disconnectCounter);
		}
	}

	@Override
	public SocketChannel bind(SocketAddress local) throws IOException {
		SocketChannel result = null;
		final TimedCounter timedCounter = new TimedCounter(counterId, OpType.Bind, 1);
		try {
			timedCounter.start();
			MgmtUtil.getInstance().postMetric(timedCounter);
			result = super.bind(local);
		} catch (IOException ioe) {
			timedCounter.setMessage(ioe);
			throw ioe;
		} finally {
			timedCounter.stop();
			MgmtUtil.getInstance().postMetric(timedCounter);
		}
		return result;
	}

	@Override
	public boolean connect(SocketAddress remote) throws IOException {
		boolean result = false;
		final TimedCounter timedCounter = new TimedCounter(counterId, OpType.Connect, 1);
		try {
			timedCounter.start();
			MgmtUtil.getInstance().postMetric(timedCounter);
			result = super.connect(remote);
			// Connecting may assign a local address, so the endpoint is refreshed and posted
			// through a Counter with null type and count 0.
			counterId.setEndPoint(super.localAddress());
			MgmtUtil.getInstance().postMetric(new Counter(counterId, null, 0));
		} catch (IOException ioe) {
			timedCounter.setMessage(ioe);
			throw ioe;
		} finally {
			timedCounter.stop();
			MgmtUtil.getInstance().postMetric(timedCounter);
		}
		return result;
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		int read = 0;
		// Created with a count of 0; the real byte count is set in finally, after super returns.
		final TimedCounter timedCounter = new TimedCounter(counterId, OpType.Read, read);
		try {
			timedCounter.start();
			MgmtUtil.getInstance().postMetric(timedCounter);
			read = super.read(dst);
		} catch (IOException ioe) {
			timedCounter.setMessage(ioe);
			throw ioe;
		} finally {
			timedCounter.stop();
			// A -1 end-of-stream result is posted as 0 bytes, and a thrown exception leaves the
			// count at 0.
			timedCounter.setCount(read < 0 ? 0 : read);
			MgmtUtil.getInstance().postMetric(timedCounter);
		}
		return read;
	}

	@Override
	public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
		long read = 0;
		final TimedCounter timedCounter = new TimedCounter(counterId, OpType.Read, read);
		try {
			timedCounter.start();
			MgmtUtil.getInstance().postMetric(timedCounter);
			read = super.read(dsts, offset, length);
		} catch (IOException ioe) {
			timedCounter.setMessage(ioe);
			throw ioe;
		} finally {
			timedCounter.stop();
			// Same clamping as the single-buffer read: a negative result is posted as 0.
			timedCounter.setCount(read < 0 ? 0 : read);
			MgmtUtil.getInstance().postMetric(timedCounter);
		}
		return read;
	}

	@Override
	public int write(ByteBuffer src) throws IOException {
		int written = 0;
		final TimedCounter timedCounter = new TimedCounter(counterId, OpType.Write, written);
		try {
			timedCounter.start();
			MgmtUtil.getInstance().postMetric(timedCounter);
			written = super.write(src);
		} catch (IOException ioe) {
			timedCounter.setMessage(ioe);
			throw ioe;
		} finally {
			timedCounter.stop();
			// Unlike read, the result is posted without clamping.
			timedCounter.setCount(written);
			MgmtUtil.getInstance().postMetric(timedCounter);
		}
		return written;
	}

	@Override
	public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
		long written = 0;
		final TimedCounter timedCounter = new TimedCounter(counterId, OpType.Write, written);
		try {
			timedCounter.start();
			MgmtUtil.getInstance().postMetric(timedCounter);
			written = super.write(srcs, offset, length);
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
		// Unregisters the monitor created in the constructor, using the same type and id.
		MgmtUtil.getInstance().removeMonitor(OpType.SocketChannel, counterId);
		super.finalize();
	}
}
