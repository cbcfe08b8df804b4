/*
 * Implements an asynchronous socket channel that carries connect, read and write over a JI Channel
 * when the configuration holds a client mapping for the target address, and otherwise defers to
 * the Unix superclass. Each connect or I/O call first tries to finish at once. If nothing can be
 * done yet, it saves the handler or a PendingFuture, sets a pending flag under updateLock and asks
 * the JISelectPort to poll. Channel events reach onEvent(Event), which updates the state bits and
 * notifies listeners. Polled readiness reaches onEvent(int, boolean), which goes through finishJI
 * to finishConnect, finishRead or finishWrite.
 */
package sun.nio.ch;

import com.hp.nonstop.net.impl.client.common.ProcessUtil;
import com.hp.nonstop.net.impl.client.common.SocketUtil;
import com.hp.nonstop.net.impl.client.event.ConnectEvent;
import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.Event;
import com.hp.nonstop.net.impl.common.JIBufferSize;
import com.hp.nonstop.net.impl.common.JIHelper;
import com.hp.nonstop.net.impl.common.JILogger;
import com.hp.nonstop.net.impl.common.ReusableLatch;
import com.hp.nonstop.net.impl.common.config.ClientMapping;
import com.hp.nonstop.net.impl.common.config.Configuration;
import com.hp.nonstop.net.impl.common.config.Mapping;
import com.hp.nonstop.net.impl.server.Channel;
import com.hp.nonstop.net.impl.server.Constants;
import com.hp.nonstop.net.impl.server.event.ChannelDataCriteria;
import com.hp.nonstop.net.impl.server.event.EventListener;
import com.hp.nonstop.net.impl.server.event.NIOEvent;
import com.hp.nonstop.net.mgmt.MgmtUtil;
import com.hp.nonstop.net.mgmt.metrics.CounterId;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.nio.channels.ConnectionPendingException;
import java.nio.channels.InterruptedByTimeoutException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import sun.security.action.GetPropertyAction;

/**
 * AsynchronousSocketChannel that performs its I/O over a JI channel when a
 * client mapping applies, and falls back to the native implementation
 * otherwise.
 */

class JIAsynchronousSocketChannelImpl extends UnixAsynchronousSocketChannelImpl implements
		JIChImpl, EventListener {
	/**
	 * Set by the connected constructor or by a CONNECT_SUCCESS event, and closed in implClose when
	 * present.
	 */
	Channel channel;
	/**
	 * The port cast to JISelectPort; it starts and cleans up polling and schedules the timeout
	 * tasks.
	 */
	private final JISelectPort port;
	int jistate = 0;
	/**
	 * Client mapping found in implConnect; the CONNECT_SUCCESS handler reads it to get the MTU
	 * used for buffer sizing.
	 */
	private Mapping mapping = null;

	/**
	 * Values getOption reports for a JI channel; only the two buffer sizes change, when a connect
	 * succeeds.
	 */
	private JISocketOptions options = new JISocketOptions();
	/**
	 * One listener slot per readiness kind. A new registration replaces the old one, and a slot is
	 * emptied after notifying when removeOnEvent is set.
	 */
	private ListenerData readReadyListener = null;
	private ListenerData writeReadyListener = null;
	private ListenerData connectReadyListener = null;
	/**
	 * Released on read-ready or read-closed events and on connect success or failure respectively.
	 */
	private ReusableLatch readLatch = new ReusableLatch();
	private ReusableLatch connectLatch = new ReusableLatch();
	/**
	 * Bit flags OR-ed into the inherited state by setState and cleared by resetState, so several
	 * may be set at once; isState tests them as masks.
	 */
	private static final int ST_CONNECTION_PENDING = 0x4;
	private static final int ST_CONNECT_FAILED = 0x8;
	/**
	 * Message from a CONNECT_FAILED event, appended to the IOException raised by checkConnected
	 * and implConnect.
	 */
	private String connectErrMsg = "";

	/**
	 * Fixed port passed with a host to JIHelper.getLocalSocketAddress to build the synthesized
	 * address of a JI connection.
	 */
	private static final int LPORT = 55555;

	/**
	 * Pairs a registered listener with whether its slot is emptied after the first notification.
	 */
	private class ListenerData {
		EventListener listener;
		boolean removeOnEvent = false;

		private ListenerData(EventListener listener, boolean removeOnEvent) {
			this.listener = listener;
			this.removeOnEvent = removeOnEvent;
		}
	}

	/**
	 * Defaults reported for a JI channel until a successful connect overwrites the two buffer
	 * sizes from the MTU.
	 */
	private class JISocketOptions {
		private int rcvBufSize = 30000;
		private int sendBufSize = 30000;
		private boolean keepAlive = false;
		private boolean reuseAddr = false;
		private int linger = -1;
		private boolean tcpNoDelay = true;
	}

	/**
	 * True once this channel uses a JI channel; every overridden I/O method branches on it to take
	 * the JI path or the superclass one.
	 */
	private boolean jichannel = false;

	/** Creates an unconnected AIO socket channel */
	JIAsynchronousSocketChannelImpl(Port port) throws IOException {
		super(port);
		// The port must be a JISelectPort, otherwise this cast throws ClassCastException.
		this.port = (JISelectPort) port;
	}

	/** Creates an AIO socket channel that is connected over the given JI channel */
	JIAsynchronousSocketChannelImpl(Port port, Channel channel,
			SocketAddress remote) throws IOException {
		super(port);
		// Starts directly in the connected state and on the JI path, so no connect step runs for
		// this channel.
		state = ST_CONNECTED;
		this.channel = channel;
		jichannel = true;

		// Read- and write-ready registrations make the channel's data events arrive at
		// onEvent(Event), which notifies this channel's own listeners.
		channel.addEventListener(this,
				ChannelDataCriteria.createReadReadyCriteria(), null, false);
		channel.addEventListener(this,
				ChannelDataCriteria.createWriteReadyCriteria(), null, false);

		this.port = (JISelectPort) port;
		// localAddress copies the given host and port, and remoteAddress is derived from that host
		// with LPORT.
		InetSocketAddress sa = Net.checkAddress(remote);
		localAddress = new InetSocketAddress(sa.getAddress(), sa.getPort());
		remoteAddress = JIHelper.getLocalSocketAddress(
				localAddress.getAddress(), LPORT);
	}

	/**
	 * Failure is tested first, so a failed connect reports its stored message even when other bits
	 * are set; without either bit the connection is reported as not established.
	 */
	private void checkConnected() throws IOException {
		if (isState(ST_CONNECT_FAILED))
			throw new IOException("connect failed: " + connectErrMsg);
		if (!isState(ST_CONNECTED))
			throw new IOException("Connection is not established");
	}

	/**
	 * Guards the three pending flags and the saved read and write targets. A completer clears the
	 * flag under this lock, so only the thread that clears it finishes that operation.
	 */
	private final Object updateLock = new Object();
	private boolean readPending;
	private boolean connectPending;
	private boolean writePending;
    private enum OpType {CONNECT, READ, WRITE};
	/**
	 * Builds the interest set from the pending flags and asks the port to poll for it; e.g. a
	 * pending read and write give OP_READ | OP_WRITE, and with nothing pending no poll starts.
	 * Callers must hold updateLock, as the assertion checks.
	 */
	private void updateJIEvents() {
		assert Thread.holdsLock(updateLock);
		int events = 0;
		if (readPending)
			events |= SelectionKey.OP_READ;
		if (connectPending)
			events |= SelectionKey.OP_CONNECT;
		if (writePending)
			events |= SelectionKey.OP_WRITE;
		if (events != 0)
			port.startPoll(this, events);
	}

	@Override
	void implClose() throws IOException {
        // Stops polling and closes the JI channel. It then runs finishJI with both directions
        // ready, so a pending read, write or connect is completed instead of left waiting, before
        // the superclass closes.
        port.cleanPoll(this);
		if (channel != null)
			channel.close();
		finishJI(false, true, true);
		super.implClose();
	}

	/**
	 * Acts only on a JI channel. It marks the channel connected and takes the remote address from
	 * pendingRemote, which implConnect must have set. The local address is built from that host
	 * and LPORT.
	 */
	public void setConnected() throws IOException {
		if (isJIChannel()) {
			synchronized (stateLock) {
				state = ST_CONNECTED;
				remoteAddress = (InetSocketAddress) pendingRemote;
				localAddress = JIHelper.getLocalSocketAddress(
						remoteAddress.getAddress(), LPORT);
			}
		}
	}

	/**
	 * Completes a pending JI connect for finishJI. checkConnected raises a recorded failure or a
	 * missing connection, and any error closes the channel before the outcome is delivered. With
	 * no handler the Future gets the result; otherwise the handler is called directly or
	 * dispatched indirectly, as invokeDirectly says.
	 */
	public void finishConnect(boolean invokeDirectly) {
		if (isJIChannel()) {
			Throwable exc = null;
			try {
				begin();
				checkConnected();
				setConnected();
			} catch (Throwable x) {
				// A closed channel is reported as AsynchronousCloseException, as on the read and
				// write completion paths.
				if (x instanceof ClosedChannelException)
					x = new AsynchronousCloseException();
				exc = x;
			} finally {
				end();
			}

			if (exc != null) {
				try {
					close();
				} catch (Throwable x) {
					exc.addSuppressed(x);
				}
			}
			// copy fields before result is set
			CompletionHandler<Void, Object> handler = connectHandler;
			Object att = connectAttachment;
			PendingFuture<Void, Object> future = connectFuture;

			// setResult/setFailure will release waiting thread, so handler
			// should be invoked here if there is one.
			if (handler == null) {
				future.setResult(null, exc);
			} else {
				if (invokeDirectly) {
					Invoker.invokeUnchecked(handler, att, null, exc);
				} else {
					Invoker.invokeIndirectly(this, handler, att, null, exc);
				}
			}
		}
	}

	/**
	 * Completion target saved by implConnect when the connect cannot finish at once; either the
	 * handler and attachment or the future is set.
	 */
	private CompletionHandler<Void, Object> connectHandler;
	private Object connectAttachment;
	private PendingFuture<Void, Object> connectFuture;
	/**
	 * Address given to implConnect, read back by setConnected.
	 */
	private SocketAddress pendingRemote;

	@Override
	<A> Future<Void> implConnect(SocketAddress remote, A attachment,
			CompletionHandler<Void, ? super A> handler) {
		// A closed channel fails at once, through a completed Future or through the handler.
		if (!isOpen()) {
			ClosedChannelException cce = new ClosedChannelException();
			if (handler == null)
				return CompletedFuture.withFailure(cce);
			Invoker.invoke(this, handler, attachment, null, cce);
			return null;
		}
		// The JI path is used only when a configuration exists and maps this address and port to a
		// client socket; otherwise control falls through to the native connect.
		Configuration config = Configuration.getConfiguration();
		if (config != null) {
			InetSocketAddress isa = Net.checkAddress(remote);
			mapping = config.getMapping(
					isa.getAddress(), isa.getPort(), Mapping.CLIENT_SOCKET);

			Throwable exc = null;
			if (mapping != null) {
				// The state checks and the move to ST_PENDING happen under stateLock, so of two
				// concurrent connects the second gets ConnectionPendingException.
				synchronized (stateLock) {
					if (state == ST_CONNECTED)
						throw new AlreadyConnectedException();
					if (state == ST_PENDING)
						throw new ConnectionPendingException();
					state = ST_PENDING;
					pendingRemote = remote;
				}
				try {
					begin();
					// Marked as JI before connecting, so later calls and polled events take the JI
					// branches.
					jichannel = true;
					// True means the connect finished here. False means it completes later through
					// a ConnectEvent, unless a failure has already been recorded, which is raised
					// below.
					boolean success = SocketUtil.getInstance().connect(this,
							(ClientMapping) mapping, null, true);
					remoteAddress = isa;
					localAddress = JIHelper.getLocalSocketAddress(
							remoteAddress.getAddress(), LPORT);
					if (success) {
						// On immediate success control falls through to the end of the method,
						// where exc is null and the caller gets a null result.
						setConnected();
					} else {
						if (isState(ST_CONNECT_FAILED)) {
							throw new IOException("connect failed: "
									+ connectErrMsg);
						}
						// Saves the Future or handler, marks connectPending and starts polling.
						// finishJI later treats writable readiness as the connect's completion
						// when no write is pending.
						PendingFuture<Void, Object> future = null;
						synchronized (updateLock) {
							if (handler == null) {
								future = new PendingFuture<Void, Object>(this,
										OpType.CONNECT);
								connectFuture = future;
							} else {
								connectHandler = (CompletionHandler<Void, Object>) handler;
								connectAttachment = attachment;
							}
							connectPending = true;
							updateJIEvents();
						}
						// Null when a handler was given, since the handler reports the outcome.
						return future;
					}
				} catch (IllegalArgumentException iae) {
					exc = iae;
				} catch (IOException ioe) {
					exc = ioe;
				} finally {
					end();
				}

				// Any error closes the channel, and a failure while closing is added as
				// suppressed.
				if (exc != null) {
					try {
						close();
					} catch (Throwable x) {
						exc.addSuppressed(x);
					}
				}
				if (handler == null)
					return CompletedFuture.withResult(null, exc);
				else
					Invoker.invoke(this, handler, attachment, null, exc);
				return null;
			}
		}
		// With no configuration or no mapping, the native connect handles the request.
		return super.implConnect(remote, attachment, handler);
	}

	/**
	 * Finishes JI asynchronous read operation. This method is invoked by the
	 * channel's onEvent method and when implRead uses sync mode
	 */
	protected void finishRead(boolean invokeDirectly) {
		// Runs after finishJI has cleared readPending. Handler, attachment, future and timer are
		// copied first, because completing the read clears the fields and a read started from the
		// handler would replace them.
		if (isJIChannel()) {
			Throwable exc = null;
			int n = -1;
			boolean scatteringRead = isScatteringRead;
			CompletionHandler<Number, Object> readHandler = this.readHandler;
			Object readAttachment = this.readAttachment;
			PendingFuture<Number, Object> readFuture = this.readFuture;
			Future<?> readTimer = this.readTimer;

			try {
				begin();
				// A result of 0 leaves the read pending. readPending is set again, and the return
				// passes through finally, which restarts polling.
				n = (int) jiRead(isScatteringRead, readBuffer, readBuffers);
				// Any error the JI channel has recorded is raised here and becomes the read's
				// failure.
				getChannel().throwIfErrorOccurred();
				if (n != 0) {

					readBuffer = null;
					readBuffers = null;
					this.readAttachment = null;
					enableReading();
				} else {
					// nothing read yet, wait for the next event
					synchronized (updateLock) {
						readPending = true;
					}
					return;
				}

			} catch (Throwable x) {
				// enable reading before propagating exception
				enableReading();
				if (x instanceof ClosedChannelException)
					x = new AsynchronousCloseException();
				exc = x;
			} finally {
				// Polling restarts for whatever is still pending, except after an asynchronous
				// close.
				if (!(exc instanceof AsynchronousCloseException)) {
					lockAndUpdateJIEvents();
				}
				end();
			}
			// A read that finished before its timeout cancels the timer. If the timer runs anyway,
			// it finds readPending false and does nothing.
			if (readTimer != null)
				readTimer.cancel(false);
			// Scattering reads report a Long and single-buffer reads an Integer, matching the
			// Future type each read returns; on error the result is null.
			Number result = (exc != null) ? null
					: (scatteringRead) ? (Number) Long.valueOf(n)
							: Integer.valueOf(n);
			// invoke completion handler
			if (readHandler == null) {
				readFuture.setResult(result, exc);
			} else {
				if (invokeDirectly) {
					Invoker.invokeUnchecked(readHandler, readAttachment,
							result, exc);
				} else {
					Invoker.invokeIndirectly(this, readHandler, readAttachment,
							result, exc);
				}
			}
		}
	}

	/**
	 * Scheduled by implRead when a positive timeout is given. It acts only if readPending is still
	 * set, and clears it under updateLock so finishJI can no longer complete the same read. It
	 * then fails the read with InterruptedByTimeoutException.
	 */
	private Runnable readTimeoutTask = new Runnable() {
		@Override
		public void run() {
			CompletionHandler<Number, Object> handler = null;
			Object att = null;
			PendingFuture<Number, Object> future = null;
			synchronized (updateLock) {
				if (!readPending) // already completed
					return;
				readPending = false;
				handler = readHandler;
				att = readAttachment;
				future = readFuture;
			}

			// make sure that the channel is cleaned up
			enableReading(true);

			// invoke the handler or set exception on Future

			InterruptedByTimeoutException exc = new InterruptedByTimeoutException();
			if (handler == null) {
				future.setFailure(exc);
			} else {
				Invoker.invokeIndirectly(
						JIAsynchronousSocketChannelImpl.this, handler, att,
						null, exc);
			}
		}
	};

	/**
	 * State of the one outstanding read, written by implRead under updateLock and consumed by
	 * finishRead and the timeout task.
	 */
	private ByteBuffer readBuffer;
	private ByteBuffer[] readBuffers;
	private CompletionHandler<Number, Object> readHandler;
	private Object readAttachment;
	private PendingFuture<Number, Object> readFuture;
	private Future<?> readTimer;
	/**
	 * Checks channel.isOpen every 5 ms for at most 1000 ms, so 1000 / 5 = 200 tries, and stops
	 * early once the channel opens; an interrupt does not end the wait.
	 */
	private void waitTillOpen() {
		int sleep = 1000;
		int sleepInt = 5;
		int count = sleep / sleepInt;
		for (int lcv = 0; lcv < count; lcv++) {
			try {
				Thread.sleep(sleepInt);
			} catch (InterruptedException ie) { /* ignore */
			}
			if (channel.isOpen())
				break;
		}
	}

	/**
	 * Copies min(available, remaining) bytes; e.g. 500 available into 200 remaining gives 200. An
	 * array-backed buffer takes one bulk read and advances its position by the count the channel
	 * returns; other buffers are filled byte by byte. Returns the computed count, or 0 when
	 * nothing is available.
	 */
	private int readAvailable(ByteBuffer dest) throws IOException {
		int n = 0;
		if (channel.available() > 0) {
			n = Math.min(channel.available(), dest.remaining());
			int pos = dest.position();
			if (dest.hasArray())
				dest.position(pos + channel.read(dest.array(),
						dest.arrayOffset() + dest.position(), n));
			else
				for (int lcv = 0; lcv < n; lcv++)
					dest.put((byte) channel.read());
		}
		return n;
	}

	/**
	 * Reads from the JI channel into the given buffer(s). Returns the number
	 * of bytes read, 0 if no data is available yet, or -1 if nothing can be
	 * read.
	 */
	protected long jiRead(boolean scattering, ByteBuffer dst,
			ByteBuffer[] dsts) throws IOException {
		// Fills the buffers in order until one yields 0. Example: reads of 100 then 0 give 100. If
		// the first buffer yields -1 the total is -1, while a -1 after earlier data ends the loop
		// and keeps that total. A buffer with no space left also yields -1.
		if (scattering) {
			if (dsts == null)
				return -1L;
			long total = 0L;
			int i = 0;
			long n;
			while (i < dsts.length
					&& (n = jiRead(false, dsts[i], null)) != 0L) {
				if (n != -1L) {
					total += n;
					i++;
					continue;
				}
				if (total == 0L)
					total = -1L;
				break;
			}
			return total;
		}
		// Null or full destinations give -1 rather than 0, so they never become a pending read.
		if (dst == null)
			return -1L;
		if (!dst.hasRemaining())
			return -1L;
		// A channel that is still connecting gets up to a second to open; after that the read
		// fails with an IOException.
		if (!channel.isOpen()) {
			if (channel.isConnectionPending())
				waitTillOpen();
			if (channel.isConnectionPending())
				throw new IOException(
						"Not able to establish connection. Try a while later !!!");
			if (!channel.isOpen())
				throw new IOException("Channel is not open yet");
		}
		// Waiting data is copied now. With none, a channel that is no longer readable gives -1,
		// and otherwise 0 tells the caller to wait for an event.
		if (channel.available() > 0)
			return readAvailable(dst);
		if (!channel.isReadable())
			return -1L;
		return 0L;
	}

	/**
	 * Initiates a read operation.
	 */
	@Override
	<V extends Number, A> Future<V> implRead(boolean isScatteringRead,
			ByteBuffer dst, ByteBuffer[] dsts, long timeout, TimeUnit unit,
			A att, CompletionHandler<V, ? super A> handler) {

		// The immediate attempt is skipped when disableSynchronousRead is set. Otherwise it always
		// runs without a handler; with a handler it runs only if the handler may be called
		// directly or the port's pool is not fixed.
		if (isJIChannel()) {
			Invoker.GroupAndInvokeCount myGroupAndInvokeCount = null;
			boolean invokedDirect = false;
			boolean attemptRead = false;

			if (!disableSynchronousRead) {
				if (handler == null) {
					attemptRead = true;
				} else {
					myGroupAndInvokeCount = Invoker.getGroupAndInvokeCount();
					invokedDirect = Invoker.mayInvokeDirect(
							myGroupAndInvokeCount, port);
					attemptRead = (invokedDirect) ? true : !port
							.isFixedThreadPool();
				}
			}

			// 0 means nothing read yet, so the read becomes pending
			int n = 0;
			Throwable exc = null;

			// attempt read if it should be attempted
			boolean readPending = false;
			// The local readPending shadows the field and tells finally not to re-enable reading
			// once the read has been made pending.
			try {
				begin();
				if (attemptRead) {
					n = (int) jiRead(isScatteringRead, dst, dsts);
					getChannel().throwIfErrorOccurred();
				}

				if (n != 0) {
					// either done already, an error of some sort
				} else {
					PendingFuture<Number, Object> result = null;
					// Records the buffers and either a new PendingFuture or the handler, clearing
					// the other, so finishRead and the timeout task see only the current target.
					synchronized (updateLock) {
						this.isScatteringRead = isScatteringRead;
						this.readBuffer = dst;
						this.readBuffers = dsts;

						if (handler == null) {
							this.readHandler = null;
							result = new PendingFuture<Number, Object>(this,
									OpType.READ);
							this.readFuture = result;
							this.readAttachment = null;

						} else {
							this.readHandler = (CompletionHandler<Number, Object>) handler;
							this.readAttachment = att;
							this.readFuture = null;

						}

						// Only a positive timeout schedules the timeout task.
						if (timeout > 0L)
							readTimer = port.schedule(readTimeoutTask,
									timeout, unit);

						// update events
						this.readPending = true;
						updateJIEvents();
						readPending = true;
						// Returns the new Future, or null when a handler was given.
						return (Future<V>) result;
					}
				}
			} catch (Throwable x) {
				// reset state on I/O error
				if (x instanceof ClosedChannelException)
					x = new AsynchronousCloseException();
				exc = x;
			} finally {
				// enable reading unless a read is pending
				if (!readPending)
					enableReading();
				end();
			}

			// done already?
			Number result = (exc != null) ? null
					: (isScatteringRead) ? (Number) Long.valueOf(n)
							: Integer.valueOf(n);
			// For an immediate completion, the handler is invoked directly only when
			// mayInvokeDirect allowed it, and is dispatched indirectly otherwise. With no handler,
			// a completed Future carries the result or the error.
			if (handler != null) {
				if (invokedDirect) {
					Invoker.invokeDirect(myGroupAndInvokeCount, handler, att,
							(V) result, exc);
				} else {
					Invoker.invokeIndirectly(this, handler, att, (V) result, exc);
				}
				return null;
			} else {
				return CompletedFuture.withResult((V) result, exc);
			}

		} else {

			return super.implRead(isScatteringRead, dst, dsts, timeout, unit,
					att, handler);
		}
	}
	/**
	 * Finishes JI asynchronous write operation. This method is invoked by the
	 * channel's onEvent method and when implWrite uses sync mode
	 */
	protected void finishWrite(boolean invokeDirectly) {
		// Mirrors finishRead for writes. It copies the handler, attachment, future and timer, then
		// writes what the channel accepts. On 0 the write stays pending; otherwise it completes.
		if (isJIChannel()) {
			Throwable exc = null;
			int n = -1;
			boolean gatheringWrite = isGatheringWrite;
			CompletionHandler<Number, Object> writeHandler = this.writeHandler;
			Object writeAttachment = this.writeAttachment;
			PendingFuture<Number, Object> writeFuture = this.writeFuture;
			Future<?> writeTimer = this.writeTimer;
			try {
				begin();
				// Gathering writes use writeBuffers and others use writeBuffer, as saved by
				// implWrite.
				if (gatheringWrite)
					n = jiWrite(writeBuffers);
				else
					n = jiWrite(writeBuffer);
				JILogger.debug("FINISHWRITE: " + n);

				if (n != 0) {

					writeBuffer = null;
					writeBuffers = null;
					this.writeAttachment = null;
					enableWriting();
				} else {
					// nothing written yet, wait for the next event
					synchronized (updateLock) {
						writePending = true;
					}
					return;
				}

			} catch (Throwable x) {
				// enable writing before propagating exception
				enableWriting();
				if (x instanceof ClosedChannelException)
					x = new AsynchronousCloseException();
				exc = x;
			} finally {
				if (!(exc instanceof AsynchronousCloseException)) {
					lockAndUpdateJIEvents();
				}
				end();
			}
			if (writeTimer != null)
				writeTimer.cancel(false);
			Number result = (exc != null) ? null
					: (gatheringWrite) ? (Number) Long.valueOf(n)
							: Integer.valueOf(n);
			// invoke completion handler
			if (writeHandler == null) {
				writeFuture.setResult(result, exc);
			} else {
				if (invokeDirectly) {
					Invoker.invokeUnchecked(writeHandler, writeAttachment,
							result, exc);
				} else {
					Invoker.invokeIndirectly(this, writeHandler,
							writeAttachment, result, exc);
				}
			}
		}
	}

	/**
	 * Writes every remaining byte of buf and returns the count. An array-backed buffer goes out in
	 * one call and its position advances by the full remaining count; other buffers are written a
	 * byte at a time. A null or empty buffer gives 0, but the writable check runs first and can
	 * still throw.
	 */
	private int writeInternal(ByteBuffer buf) throws IOException {
		// sanity checks
		int n = 0;
		if (!channel.isWritable())
			throw new IOException("Channel is not writable");
		if (buf == null)
			return 0;
		if (buf.hasRemaining()) {
			if (buf.hasArray()) {
				n = buf.remaining();
				int pos = buf.position();
				channel.write(buf.array(), buf.arrayOffset() + buf.position(), n);
				buf.position(pos + n);
			} else {
				while (buf.hasRemaining()) {
					n++;
					channel.write(buf.get());
				}
			}
		}
		return n;
	}

	/**
	 * On a bidirectional channel a write is capped at the send buffer size by narrowing the limit
	 * for the call. For example, 50000 remaining with a size of 30000 writes 30000, restores the
	 * limit and leaves 20000 for a later call. Unidirectional channels write everything. The
	 * channel is flushed unless it delays flushing.
	 */
	protected int jiWrite(ByteBuffer buf) throws IOException {
		int n = 0;
		if (!channel.isWritable())
			throw new IOException("The channel is not writable.");
		int maxBlocks = channel.getSendBufferSize();
		if ((channel.isBidirectional())
				&& (buf.remaining() > maxBlocks)) {
			// write at most maxBlocks bytes now
			int oldLimit = buf.limit();
			// The finally restores the caller's limit even when writing throws.
			buf.limit(buf.position() + maxBlocks);
			try {
				n = writeInternal(buf);
			} finally {
				// restore the original limit
				buf.limit(oldLimit);
			}
		} else {
			// unidirection file
			n = writeInternal(buf);
		}
		JILogger.debug("Flush: channel");
		if (!channel.isDelayFlush()) {
			channel.flush();
		}
		return n;
	}

	/**
	 * Writes buffers in order while the running total fits the send buffer size. The first buffer
	 * that would pass the cap is cut to the space left, and the loop stops. Example: two
	 * 20000-byte buffers with a size of 30000 write 20000 then 10000, returning 30000.
	 */
	protected int jiWrite(ByteBuffer[] buf) throws IOException {
		int n = 0;
		if (!channel.isWritable())
			throw new IOException("The channel is not writable.");
		int maxBlocks = channel.getSendBufferSize();
		for (int i = 0; i < buf.length; i++) {
			if ((channel.isBidirectional())
					&& (n + buf[i].remaining() > maxBlocks)) {
				// write only up to maxBlocks bytes in total
				int oldLimit = buf[i].limit();
				// maxBlocks - n is the space left under the cap for this call.
				buf[i].limit(buf[i].position() + maxBlocks - n);
				try {
					n += writeInternal(buf[i]);
				} finally {
					// restore the original limit
					buf[i].limit(oldLimit);
				}
				break;
			} else {
				// unidirection file
				n += writeInternal(buf[i]);
			}
		}
		if (!channel.isDelayFlush()) {
			channel.flush();
		}
		return n;
	}

	/**
	 * Works like readTimeoutTask for writes. It acts only if writePending is still set and clears
	 * it under updateLock, then fails the write with InterruptedByTimeoutException.
	 */
	private Runnable writeTimeoutTask = new Runnable() {
		@Override
		public void run() {
			CompletionHandler<Number, Object> handler = null;
			Object att = null;
			PendingFuture<Number, Object> future = null;
			synchronized (updateLock) {
				if (!writePending) // already completed
					return;
				writePending = false;
				handler = writeHandler;
				att = writeAttachment;
				future = writeFuture;
			}

			// make sure that the channel is cleaned up
			enableWriting(true);

			// invoke the handler or set exception on Future

			InterruptedByTimeoutException exc = new InterruptedByTimeoutException();
			if (handler != null) {
				Invoker.invokeIndirectly(
						JIAsynchronousSocketChannelImpl.this, handler, att,
						null, exc);
			} else {
				future.setFailure(exc);
			}
		}
	};

	/**
	 * isScatteringRead belongs to the read state. The other fields hold the one outstanding write;
	 * implWrite writes them under updateLock, and finishWrite and the timeout task consume them.
	 */
	private boolean isScatteringRead;
	private ByteBuffer writeBuffer;
	private ByteBuffer[] writeBuffers;
	private CompletionHandler<Number, Object> writeHandler;
	private Object writeAttachment;
	private PendingFuture<Number, Object> writeFuture;
	private Future<?> writeTimer;
	private boolean isGatheringWrite;

	/**
	 * Initiates a write operation.
	 */
   @Override
   <V extends Number,A> Future<V> implWrite(boolean isGatheringWrite,
                                    ByteBuffer src,
                                    ByteBuffer[] srcs,
                                    long timeout,
                                    TimeUnit unit,
                                    A att,
                                    CompletionHandler<V,? super A> handler)
    {

		// No property turns the immediate attempt off here. It runs when there is no handler, when
		// the handler may be called directly, or when the port's pool is not fixed.
		if (isJIChannel()) {
			Invoker.GroupAndInvokeCount myGroupAndInvokeCount = Invoker
					.getGroupAndInvokeCount();

			// check if write should be attempted immediately
			boolean invokedDirect = Invoker.mayInvokeDirect(
					myGroupAndInvokeCount, port);
			boolean attemptWrite = (handler == null || invokedDirect || !port
					.isFixedThreadPool());

			// 0 means nothing written yet, so the write becomes pending
			int n = 0;
			Throwable exc = null;

			// attempt write if it should be attempted
			boolean writePending = false;
			// The local writePending shadows the field and keeps finally from re-enabling writing
			// once the write is pending.
			try {
				begin();
				if (attemptWrite) {
					if (isGatheringWrite)
						n = jiWrite(srcs);
					else
						n = jiWrite(src);
				}

				if (n != 0) {
					// either done already, an error of some sort
				} else {
					PendingFuture<Number, Object> result = null;
					// Saves the write target as implRead does; a positive timeout also schedules
					// writeTimeoutTask.
					synchronized (updateLock) {

						this.isGatheringWrite = isGatheringWrite;
						this.writeBuffer = src;
						this.writeBuffers = srcs;

						if (handler == null) {
							this.writeHandler = null;
							result = new PendingFuture<Number, Object>(this,
									OpType.WRITE);
							this.writeFuture = result;
							this.writeAttachment = null;

						} else {
							this.writeHandler = (CompletionHandler<Number, Object>) handler;
							this.writeAttachment = att;
							this.writeFuture = null;

						}

						if (timeout > 0L)
							writeTimer = port.schedule(writeTimeoutTask,
									timeout, unit);

						// update events
						this.writePending = true;
						updateJIEvents();
						writePending = true;
						return (Future<V>) result;
					}
				}
			} catch (Throwable x) {
				// reset state on I/O error
				if (x instanceof ClosedChannelException)
					x = new AsynchronousCloseException();
				exc = x;
			} finally {
				// enable writing unless a write is pending
				if (!writePending)
					enableWriting();
				end();
			}

			// done already?
			Number result = (exc != null) ? null
					: (isGatheringWrite) ? (Number) Long.valueOf(n)
							: Integer.valueOf(n);
			// Long for gathering and Integer for single-buffer writes, null on error, delivered
			// the same way as an immediate read.
			if (handler != null) {
				if (invokedDirect) {
					Invoker.invokeDirect(myGroupAndInvokeCount, handler, att,
							(V) result, exc);
				} else {
					Invoker.invokeIndirectly(this, handler, att, (V) result, exc);
				}
				return null;
			} else {
				return CompletedFuture.withResult((V) result, exc);
			}

		} else {
			return super.implWrite(isGatheringWrite, src, srcs, timeout, unit,
					att, handler);
		}
	}

	/**
	 * Indicates whether this channel performs its I/O over a JI channel
	 */
	@Override
	public boolean isJIChannel() {
		return jichannel;
	}

	@Override
	public Channel getChannel() {
		return channel;
	}

	/**
	 * A connecting channel takes no part in accepting: it reports not ready, ignores startAccept
	 * and returns null from accept.
	 */
	@Override
	public boolean isAcceptReady() {
		return false;
	}

	@Override
	public void startAccept() {
	}

	@Override
	public SocketChannel accept(long timeout) throws IOException {
		return null;
	}

    //EventListener Interface.
	@Override
	public void addEventListener(EventListener listener, Criteria criteria,
			Object attachment, boolean removeOnEvent) {
		// Keeps one listener per criteria type, replacing any earlier one. If that kind of
		// readiness already holds, the new listener is notified at once; unknown types are
		// ignored.
		synchronized (stateLock) {
			switch (criteria.getCriteriaType()) {
			case Criteria.NIO_CONNECT_READY_CRITERIA:
				connectReadyListener = new ListenerData(listener, removeOnEvent);
				// A listener registered after the connect has succeeded or failed is notified at
				// once, so it does not miss the event.
				if (isState(ST_CONNECTED) || isState(ST_CONNECT_FAILED))
					intimateConnectReadyListeners();
				break;
			case Criteria.NIO_READ_READY_CRITERIA:
				readReadyListener = new ListenerData(listener, removeOnEvent);
				// Read and write readiness can only be checked once a JI channel exists.
				if ((channel != null) && (channel.isReadReady())) {
					intimateReadReadyListeners();
				}
				break;
			case Criteria.NIO_WRITE_READY_CRITERIA:
				writeReadyListener = new ListenerData(listener, removeOnEvent);
				if ((channel != null) && (channel.isWriteReady()))
					intimateWriteReadyListeners();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void removeEventListener(EventListener listener, Criteria criteria) {
		synchronized (stateLock) {
			// A null listener and null criteria together clear every slot. Otherwise the criteria
			// must be non-null and select one slot, whatever listener is passed.
			if (listener == null && criteria == null) {
				this.readReadyListener = null;
				this.writeReadyListener = null;
				this.connectReadyListener = null;
				return;
			}

			switch (criteria.getCriteriaType()) {
			case Criteria.NIO_CONNECT_READY_CRITERIA:
				connectReadyListener = null;
				break;
			case Criteria.NIO_READ_READY_CRITERIA:
				readReadyListener = null;
				break;
			case Criteria.NIO_WRITE_READY_CRITERIA:
				writeReadyListener = null;
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onEvent(Event event) {
		// Handles events from the JI layer under stateLock, so the state bits, the channel field
		// and listener notifications change together.
		synchronized (stateLock) {
			switch (event.getEventId()) {

			case ConnectEvent.CONNECT_FAILED:
				// On failure the message is kept for checkConnected, and the pending bit is
				// swapped for the failed bit before waiters and listeners are woken.
				connectErrMsg = ((ConnectEvent) event).getErrorMessage();
				resetState(ST_CONNECTION_PENDING);
				setState(ST_CONNECT_FAILED);
				connectLatch.release();
				intimateConnectReadyListeners();
				break;
			case ConnectEvent.CONNECT_SUCCESS:
				// The local shadows the field; from here on both refer to the channel carried by
				// the event.
				final Channel channel = ((ConnectEvent) event).getChannel();
				this.channel = channel;
				try {
					ClientMapping clientMap = (ClientMapping) mapping;
					int mtu = SocketUtil.getInstance().getMTUFromClientMapping(
							clientMap);
					JIBufferSize bufSize = JIBufferSize.getBufSize(ProcessUtil
							.getInstance().getDataProvider());
					// Each buffer size is the smaller of the MTU and the configured size, raised
					// to at least Constants.MIN_BUF_SIZE. For example, an MTU of 4000 with a
					// configured 8000 gives 4000 if that is not below the minimum.
					options.rcvBufSize = Math.max(Math.min(mtu,
							bufSize.getRcvBufSize()), Constants.MIN_BUF_SIZE);
					if (channel != null)
						channel.setReceiveBuffer(options.rcvBufSize);

					options.sendBufSize = Math.max(Math.min(mtu,
							bufSize.getSndBufSize()),
							Constants.MIN_BUF_SIZE);
					JILogger.info("MTU value set is " + options.sendBufSize);
					if (channel != null)
						channel.setSendBuffer(options.sendBufSize);
				} catch (IOException e) {
					e.printStackTrace(System.err);
				}

				// The read- and write-ready registrations send the new channel's data events back
				// to this method.
				channel.addEventListener(this,
						ChannelDataCriteria.createReadReadyCriteria(), null, false);
				channel.addEventListener(this,
						ChannelDataCriteria.createWriteReadyCriteria(), null,
						false);
				// A client channel tells of the server's close only through these two.
				channel.addEventListener(this,
						ChannelDataCriteria.createReadChannelClosedCriteria(), null, false);
				channel.addEventListener(this,
						ChannelDataCriteria.createWriteChannelClosedCriteria(), null, false);
				// The state moves from pending to connected before listeners are told, so a
				// listener sees it connected. Write readiness is also signalled, since the new
				// connection can be written.
				resetState(ST_CONNECTION_PENDING);
				setState(ST_CONNECTED);
				connectLatch.release();
				intimateConnectReadyListeners();
				intimateWriteReadyListeners();
				break;
			// A closed read side is treated like read readiness, so a waiting reader wakes and
			// reads again; the write side works the same way below.
			case Event.CHANNEL_READ_READY:
			case Event.READ_CHANNEL_CLOSED:
				readLatch.release();
				intimateReadReadyListeners();
				break;
			case Event.CHANNEL_WRITE_READY:
			case Event.WRITE_CHANNEL_CLOSED:
				intimateWriteReadyListeners();
				break;

			default:
				break;
			}

		}
	}

	/**
	 * Handles polled events for this channel
	 */
	@Override
	public void onEvent(int events, boolean mayInvokeDirect) {
		// Receives polled readiness from the port. An error or hang-up marks both directions
		// ready, so any pending operation runs and meets the failure; e.g. POLLHUP alone finishes
		// a pending read and a pending write. Non-JI channels use the superclass handler.
		if (isJIChannel()) {
			// convert error/hangup events to read/writable
			boolean readable = (events & Net.POLLIN) > 0;
			boolean writable = (events & Net.POLLOUT) > 0;
			if ((events & (Net.POLLERR | Net.POLLHUP)) > 0) {
				readable = true;
				writable = true;
			}
			finishJI(mayInvokeDirect, readable, writable);
		} else {
			super.onEvent(events, mayInvokeDirect);
		}
	}

	@Override
	public boolean isInErrorState() {
		// True once a connect has failed; only a CONNECT_FAILED event sets that bit.
		synchronized (stateLock) {

			return ((state & ST_CONNECT_FAILED) == ST_CONNECT_FAILED);
		}
	}

	private static final boolean disableSynchronousRead;
	static {
		// Read once per class. The property defaults to false. A value equal to true, ignoring
		// case, disables the immediate read attempt, and so does a value of length 0.
		String propValue = AccessController
				.doPrivileged(new GetPropertyAction(
						"sun.nio.ch.disableSynchronousRead", "false"));
		disableSynchronousRead = (propValue.length() == 0) ? true : Boolean
				.valueOf(propValue).booleanValue();
	}

	/**
	 * Takes updateLock for callers that do not already hold it.
	 */
	private void lockAndUpdateJIEvents() {
		synchronized (updateLock) {
			updateJIEvents();
		}
	}

	/**
	 * Finishes JI asynchronous connect/read/write
	 */
	private void finishJI(boolean invokeDirectly, boolean readable,
			boolean writable) {
		// Decides under updateLock which pending operations this readiness finishes, clearing each
		// flag so no other thread finishes them too, then runs them outside the lock. Writable
		// readiness finishes a pending write if there is one, otherwise a pending connect. When a
		// read and a write both finish, the write is dispatched indirectly first and the read may
		// be invoked directly; the method returns after the read.
		boolean finishRead = false;
		boolean finishWrite = false;
		boolean finishConnect = false;

		synchronized (updateLock) {
			if (readable) {
				if (readPending) {
					readPending = false;
					finishRead = true;
				}
			}
			if (writable) {
				if (writePending) {
					writePending = false;
					finishWrite = true;
				} else if (connectPending) {
					connectPending = false;
					finishConnect = true;
				}
			}
		}
		if (finishRead) {
			if (finishWrite) { // both read and write to be finished
				finishWrite(false);
			}
			finishRead(invokeDirectly);
			return;
		} else if (finishWrite) {
			finishWrite(invokeDirectly);
		}
		if (finishConnect)
			finishConnect(invokeDirectly);
	}

	@Override
	public <T> AsynchronousSocketChannel setOption(SocketOption<T> name,
			T value) throws IOException {

		// Names outside supportedOptions fail as in the superclass. On a JI channel no value is
		// applied: buffer sizes come from the MTU at connect and other options are ignored, though
		// a closed channel still raises ClosedChannelException.
		if (name == null)
			throw new NullPointerException();
		if (!supportedOptions().contains(name))
			throw new UnsupportedOperationException("'" + name
					+ "' not supported");

		if (isJIChannel()) {

			synchronized (stateLock) {
				if (!isOpen())
					throw new ClosedChannelException();

				// buffer sizes come from the MTU attribute; other options are ignored
				if (name.equals(StandardSocketOptions.SO_RCVBUF)
						&& value != null && value instanceof Integer) {
					JILogger.info("Value is set from MTU attribute");
				} else if (name.equals(StandardSocketOptions.SO_SNDBUF)) {
					JILogger.info("Value is set from MTU attribute");
				}

			}
			return this;
		} else {
			return super.setOption(name, value);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getOption(SocketOption<T> name) throws IOException {
		if (name == null)
			throw new NullPointerException();
		if (!supportedOptions().contains(name))
			throw new UnsupportedOperationException("'" + name
					+ "' not supported");

		if (isJIChannel()) {
			synchronized (stateLock) {
				if (!isOpen())
					throw new ClosedChannelException();

				// Buffer sizes are the MTU-derived values once connected; the other options report
				// the fixed values in JISocketOptions.
				if (name.equals(StandardSocketOptions.SO_RCVBUF))
					return (T) new Integer(options.rcvBufSize);
				if (name.equals(StandardSocketOptions.SO_SNDBUF))
					return (T) new Integer(options.sendBufSize);
				if (name.equals(StandardSocketOptions.SO_KEEPALIVE))
					return (T) new Boolean(options.keepAlive);
				if (name.equals(StandardSocketOptions.SO_REUSEADDR))
					return (T) new Boolean(options.reuseAddr);
				if (name.equals(StandardSocketOptions.SO_LINGER))
					return (T) new Integer(options.linger);
				if (name.equals(StandardSocketOptions.TCP_NODELAY))
					return (T) new Boolean(options.tcpNoDelay);
				if (name.equals(ExtendedSocketOption.SO_OOBINLINE))
					return (T) Boolean.FALSE; // always disabled
				if (name.equals(StandardSocketOptions.IP_TOS)) // always 0
					return (T) new Integer(0);
				// Any other supported option gives null.
				return null;
			}

		} else {
			return super.getOption(name);
		}
	}

	/**
	 * True only when every bit of the mask is set, so isState(-1) needs all bits.
	 */
	private boolean isState(int state) {
		synchronized (stateLock) {
			return (this.state & state) == state;
		}
	}

	/**
	 * Publishes the state to the management counter only when JMX is enabled and this is a
	 * JIAsyncSocketChannelMXImpl with a counter. The checks run in order and a later match
	 * overwrites an earlier one, so connected plus failed reports Connection Failed. The text is
	 * wrapped in bars, e.g. |Connected|, and with no match null is set.
	 */
	protected void updateJMXState() {
		MgmtUtil mgmtUtil = MgmtUtil.getInstance();
		if ((mgmtUtil.isJMXEnabled() == false)
				|| (this instanceof JIAsyncSocketChannelMXImpl == false)) {
			return;
		}

		JIAsyncSocketChannelMXImpl ch = (JIAsyncSocketChannelMXImpl) this;
		CounterId counterId = ch.getCounterId();
		if (counterId == null) {
			return;
		}
		String stateVal = "";
		if (isState(-1))
			stateVal = "Un-initialized";

		if (isState(ST_UNCONNECTED))
			stateVal = "Unconnected";

		if (isState(ST_CONNECTION_PENDING))
			stateVal = "Connection Pending";

		if (isState(ST_CONNECTED))
			stateVal = "Connected";

		if (isState(ST_CONNECT_FAILED))
			stateVal = "Connection Failed";

		if (stateVal.length() > 0)
			counterId.setState("|" + stateVal + "|");
		else
			counterId.setState(null);
	}

	/**
	 * ORs the bits in under stateLock, then refreshes the management state outside the lock.
	 */
	private void setState(int newState) {
		synchronized (stateLock) {
			state |= newState;
		}
		updateJMXState();
	}

	/**
	 * XOR clears the bits here because it runs only when all of them are set; e.g. with the
	 * pending bit set, XOR with 0x4 removes just that bit. A mask that is not fully set leaves the
	 * state unchanged.
	 */
	private void resetState(int newState) {
		if (isState(newState)) {
			synchronized (stateLock) {
				state ^= newState;
			}
		}
	}

	/**
	 * Sends an NIO_CONNECT_READY event with no event object to the registered listener, then
	 * empties the slot if it was registered with removeOnEvent. Every caller holds stateLock.
	 */
	private void intimateConnectReadyListeners() {
		if (connectReadyListener != null) {
			connectReadyListener.listener.onEvent(new NIOEvent() {
				@Override
				public Object getEventObject() {
					return null;
				}

				@Override
				public int getEventId() {
					return NIOEvent.NIO_CONNECT_READY;
				}
			});
			if (connectReadyListener.removeOnEvent)
				connectReadyListener = null;
		}
	}

	/**
	 * Same as the connect case, for NIO_READ_READY.
	 */
	private void intimateReadReadyListeners() {
		if (readReadyListener != null) {
			readReadyListener.listener.onEvent(new NIOEvent() {
				@Override
				public Object getEventObject() {
					return null;
				}

				@Override
				public int getEventId() {
					return NIOEvent.NIO_READ_READY;
				}
			});
			if (readReadyListener.removeOnEvent)
				readReadyListener = null;
		}
	}

	/**
	 * Same as the connect case, for NIO_WRITE_READY.
	 */
	private void intimateWriteReadyListeners() {
		if (writeReadyListener != null) {
			writeReadyListener.listener.onEvent(new NIOEvent() {
				@Override
				public Object getEventObject() {
					return null;
				}

				@Override
				public int getEventId() {
					return NIOEvent.NIO_WRITE_READY;
				}
			});
			if (writeReadyListener.removeOnEvent)
				writeReadyListener = null;
		}
	}

}
