/*
 * Creates asynchronous channel groups backed by JISelectPort and opens server and client socket
 * channels on them. Each group is built from a thread pool (a thread count with a factory, or a
 * wrapped executor) and started before it is returned. A channel opened without a group uses one
 * default port, created and started on first need and then shared by every such channel in the
 * JVM. Each open checks JMX at call time and returns the MX variant when it is enabled.
 */
package sun.nio.ch;

import com.hp.nonstop.net.mgmt.MgmtUtil;

import java.io.IOException;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.IllegalChannelGroupException;
import java.nio.channels.spi.AsynchronousChannelProvider;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Opens the JI asynchronous channels in JISelectPort groups. Installed with
 * -Djava.nio.channels.spi.AsynchronousChannelProvider=sun.nio.ch.JIAsynchronousChannelProvider.
 */
public class JIAsynchronousChannelProvider extends AsynchronousChannelProvider {
	/**
	 * Static and volatile so that the double-checked locking in defaultPort publishes the started
	 * port to other threads without them taking the lock.
	 */
	private static volatile JISelectPort defaultPort;

	public JIAsynchronousChannelProvider() {
	}

	private JISelectPort defaultPort() throws IOException {
		if (defaultPort == null) {
			synchronized (JIAsynchronousChannelProvider.class) {
				// Rechecked under the lock so that two threads racing past the first check do not
				// both create and start a port.
				if (defaultPort == null)
					defaultPort = new JISelectPort(this, ThreadPool.getDefault()).start();
			}
		}
		return defaultPort;
	}

	@Override
	public AsynchronousChannelGroup openAsynchronousChannelGroup(int nThreads, ThreadFactory factory)
			throws IOException {
		return new JISelectPort(this, ThreadPool.create(nThreads, factory)).start();
	}

	@Override
	public AsynchronousChannelGroup openAsynchronousChannelGroup(ExecutorService executor, int initialSize)
			throws IOException {
		return new JISelectPort(this, ThreadPool.wrap(executor, initialSize)).start();
	}

	private Port toPort(AsynchronousChannelGroup group) throws IOException {
		if (group == null)
			return defaultPort();
		if (!(group instanceof JISelectPort))
			throw new IllegalChannelGroupException();
		return (Port) group;
	}

	@Override
	public AsynchronousServerSocketChannel openAsynchronousServerSocketChannel(AsynchronousChannelGroup group)
			throws IOException {
		// With JMX enabled, the MX variants are returned; otherwise the plain JI channels.
		if (MgmtUtil.getInstance().isJMXEnabled())
			return new JIAsyncServerSocketChannelMXImpl(toPort(group));
		return new JIAsynchronousServerSocketChannelImpl(toPort(group));
	}

	@Override
	public AsynchronousSocketChannel openAsynchronousSocketChannel(AsynchronousChannelGroup group)
			throws IOException {
		if (MgmtUtil.getInstance().isJMXEnabled())
			return new JIAsyncSocketChannelMXImpl(toPort(group));
		return new JIAsynchronousSocketChannelImpl(toPort(group));
	}
}
