/*
 * Abstract client channel that keeps its connection and half-close status as bit flags in one int
 * guarded by statelock. Incoming bytes are queued by handleReceiveData and counted in
 * readAvailable. read drains that queue under the lock and may then ask the server for more
 * through getPendingDataFromServer and sendDummyMessage. Outgoing bytes collect in sendbuf. When
 * it fills, or on flush, flushInternal registers a one-time reply listener, marks a write reply
 * pending and arms writeReadyLatch before the subclass send. The next send blocks in
 * waitTillWriteReady until the reply handler counts the latch down.
 */
package com.hp.nonstop.net.impl.client.common;

import com.hp.nonstop.net.impl.client.common.message.ResponseDataMessage;
import com.hp.nonstop.net.impl.client.event.SocketCriteria;
import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.Event;
import com.hp.nonstop.net.impl.common.JIBufferSize;
import com.hp.nonstop.net.impl.server.Channel;
import com.hp.nonstop.net.impl.server.event.EventListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public abstract class ClientChannel extends Channel implements EventListener {

	protected Logger log = Logger.getLogger(ClientChannel.class.getName());

	/**
	 * Guards state, errMsg and the consumption of recvq; the lock is reentrant, so isState and
	 * setState can be called while it is held.
	 */
	protected Object statelock = new Object();

	/**
	 * flushInternal passes its eom flag as the last argument; it is true only when called from
	 * flush.
	 */
	public abstract void send(int channelId, byte[] data, int len, boolean wait)
			throws IOException;

	// Channel states
	private static final int INITIAL = 1 << 19;
	/**
	 * Each flag is a separate bit and state can hold several at once; for example, CONNECTED plus
	 * READ_READY is 2 + 16 = 18.
	 */
	private static final int CONNECTION_IN_PROGRESS = 1 << 0;
	protected static final int CONNECTED = 1 << 1;

	/**
	 * getPendingDataFromServer sends a new read request only while READ_CHANNEL_PENDING_REPLY is
	 * set and clears it afterwards; WRITE_CHANNEL_PENDING_REPLY is set for the time between a send
	 * and its reply.
	 */
	protected static final int READ_CHANNEL_PENDING_REPLY = 1 << 2;
	protected static final int WRITE_CHANNEL_PENDING_REPLY = 1 << 3;

	protected static final int READ_READY = 1 << 4;
	protected static final int WRITE_READY = 1 << 5;

	/**
	 * Once set, draining the queue to zero marks the read side closed.
	 */
	protected static final int MESSAGE_RECEIVE_COMPLETE = 1 << 6;
	protected static final int CHANNEL_CLOSED = 1 << 7;

	protected static final int C2S_CHANNEL_CLOSED = 1 << 8;
	protected static final int S2C_CHANNEL_CLOSED = 1 << 9;
	protected static final int RR_EOM_INDICATED = 1 << 10;

	protected static final int MESSAGE_SEND_COMPLETE = 1 << 11;

	protected static final int ERROR = 1 << 12;

	protected String errMsg = null;
	protected int channelId = -1;
	protected Criteria writeChannelCriteria = null;
	protected Criteria readChannelCriteria = null;

	/**
	 * CONNECTED is not set here, so read, write and flush throw until something sets it.
	 */
	private int state = INITIAL;

	protected boolean bidirectionalChannel = false;

	private ListenerData readReadyListener = null;
	private ListenerData readChannelClosedListener = null;
	private ListenerData writeChannelClosedListener = null;
	private ListenerData writeReadyListener = null;

	/**
	 * With a count of zero the first await returns at once; flushInternal swaps in a latch of
	 * count one for each send.
	 */
	protected CountDownLatch writeReadyLatch = new CountDownLatch(0);

	/**
	 * The sizes read here serve both as the starting buffer sizes and as the caps for
	 * setSendBuffer and setReceiveBuffer.
	 */
	private JIBufferSize jbs = JIBufferSize.getBufSize(ProcessUtil
			.getInstance().getDataProvider());

	protected int recvBufSize = jbs.getRcvBufSize();
	protected int sendBufSize = jbs.getSndBufSize();

	/**
	 * Total unread bytes across every buffer in recvq.
	 */
	protected AtomicInteger readAvailable = new AtomicInteger(0);
	protected Queue<ByteBuffer> recvq = new ConcurrentLinkedQueue<ByteBuffer>();
	/**
	 * Allocated on first write with sendBufSize bytes.
	 */
	protected ByteBuffer sendbuf = null;

	protected byte[] CLOSE_CONN = new byte[] { 0x2, 0x3, 0x4, 0x5 };

	public ClientChannel() {
		channelId = UniqueIdGenerator.getId();
	}

	public ClientChannel(int channelId) {
		this.channelId = channelId;
	}

	/**
	 * Called by getPendingDataFromServer while it holds statelock.
	 */
	protected void sendDummyMessage() throws IOException {
		// required by sub class only
	}

	@Override
	public boolean isOpen() {
		synchronized (statelock) {
			return !isState(CHANNEL_CLOSED) && isState(CONNECTED);
		}
	}

	@Override
	public boolean isConnectionPending() {
		return isState(CONNECTION_IN_PROGRESS);
	}

	@Override
	public boolean isClosed() {
		return isState(CHANNEL_CLOSED);
	}

	@Override
	public boolean isWritable() {
		return !isState(C2S_CHANNEL_CLOSED);
	}

	@Override
	public boolean isReadable() {
		return !isState(S2C_CHANNEL_CLOSED);
	}

	@Override
	public boolean isWriteReady() {
		synchronized (statelock) {
			// Both conditions are checked under one lock, so a reply cannot land between the two
			// tests.
			return isState(WRITE_READY) && !isState(WRITE_CHANNEL_PENDING_REPLY);
		}
	}

	@Override
	public boolean isReadReady() {
		return isState(READ_READY);
	}

	@Override
	public int read() throws IOException {
		byte b[] = new byte[1];
		// Masking with 0xFF turns a byte such as 0xFF into 255, so only the no-data case returns
		// -1.
		return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int copied = 0;
		throwIfNotConnected();
		throwIfClosed();
		synchronized (statelock) {
			// With nothing queued, read returns -1 instead of blocking. It also marks the read
			// side closed if the whole message has arrived, clears READ_READY and throws if an
			// error was recorded. Bytes queued before an error can still be read.
			if (readAvailable.get() == 0) { // no data available.
				if (isState(MESSAGE_RECEIVE_COMPLETE)) {
					setState(S2C_CHANNEL_CLOSED);
				}
				resetState(READ_READY);
				throwIfErrorOccurred();
				return -1;
			} else {
				// A zero-length request returns 0 only while data is queued; with nothing queued
				// it returns -1.
				if (len == 0) {
					return 0;
				}
			}
			// For example, with 5 bytes available and len 10, read copies 5 bytes and returns 5.
			if (len > readAvailable.get()) {
				len = readAvailable.get();
			}
			// The receive queue is only consumed while holding statelock.
			ByteBuffer src = recvq.peek();
			// Spent buffers are dropped only when the next copy needs data. For example, with
			// buffers of 3 and 4 bytes and len 5, read copies 3, polls the first buffer, then
			// copies 2 and leaves the second buffer at the head with 2 bytes left.
			while (copied < len) {
				if (!src.hasRemaining()) {
					recvq.poll();
					src = recvq.peek();
					continue;
				}
				int remaining = len - copied;
				if (remaining > src.remaining()) { // copy everything from src to
                                           // b
					remaining = src.remaining();
				}
				src.get(b, off + copied, remaining);
				copied += remaining;
			}
			// The count is lowered only after the copy, so it never falls below what the queue
			// holds.
			readAvailable.addAndGet(-copied);
			// Freed space may bring the backlog under recvBufSize, which lets a new request go
			// out.
			getPendingDataFromServer();
			if (readAvailable.get() == 0) { // none left
				if (isState(MESSAGE_RECEIVE_COMPLETE)) {
					setState(S2C_CHANNEL_CLOSED);
				}
				resetState(READ_READY);
			}
		}
		return len;
	}

	@Override
	public void write(int b) throws IOException {
		throwIfClosed();
		throwIfNotConnected();
		throwIfC2SClosed();
		// A new buffer is made when none exists, or when the buffer is empty and smaller than a
		// since-raised sendBufSize.
		if (sendbuf == null
				|| (sendbuf.position() == 0 && sendbuf.capacity() < sendBufSize)) {
			sendbuf = ByteBuffer.allocate(sendBufSize);
		}
		// A full buffer goes out only after the previous send's reply, with eom false, and is then
		// cleared for reuse.
		if (!sendbuf.hasRemaining()) {
			waitTillWriteReady();
			flushInternal(sendbuf, sendbuf.position(), false);
			sendbuf.clear();
		}
		sendbuf.put((byte) b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		throwIfClosed();
		throwIfNotConnected();
		throwIfC2SClosed();
		if (sendbuf == null
				|| (sendbuf.position() == 0 && sendbuf.capacity() != sendBufSize)) {
			sendbuf = ByteBuffer.allocate(sendBufSize);
		}
		int copied = 0;
		// toCopy is computed before a flush, so the pass that finds the buffer full sends it and
		// copies nothing. For example, with a size of 4 and len 10, the passes copy 4, 0, 4, 0 and
		// 2. The last 2 bytes stay buffered until flush.
		while (copied < len) {
			int remaining = sendbuf.remaining();
			int toCopy = Math.min(remaining, len - copied);
			if (!sendbuf.hasRemaining()) {
				waitTillWriteReady();
				flushInternal(sendbuf, sendbuf.position(), false);
				sendbuf.clear();
			}
			sendbuf.put(b, off + copied, toCopy);
			copied += toCopy;
		}
	}

	protected void flushInternal(ByteBuffer buf, int len, boolean eom)
			throws IOException {
		// One time listener
		int channelId = this.channelId;
		writeChannelCriteria = SocketCriteria
				.createServerResponseMessageCriteria(channelId);
		registerAsMessageListener(writeChannelCriteria, null);
		// Pending before the send, so a reply that comes at once releases this latch.
		synchronized (statelock) {
			setState(WRITE_CHANNEL_PENDING_REPLY);
			// A fresh latch for each send; the reply handler counts it down.
			writeReadyLatch = new CountDownLatch(1);
		}
		try {
			send(channelId, buf.array(), len, eom);
		} catch (IOException e) {
			unRegisterMessageListener(writeChannelCriteria);
			writeChannelCriteria = null;
			synchronized (statelock) {
				resetState(WRITE_CHANNEL_PENDING_REPLY);
				writeReadyLatch.countDown();
			}
			throw e;
		}
	}

	@Override
	public void flush() throws IOException {
		// With nothing buffered, flush returns before any state check, so it does not throw on a
		// closed channel.
		if (sendbuf == null || sendbuf.position() <= 0) {
			return;
		}
		throwIfClosed();
		throwIfNotConnected();
		throwIfC2SClosed();
		waitTillWriteReady();
		synchronized (statelock) {
			// eom true marks the end of the message, after which MESSAGE_SEND_COMPLETE is set.
			flushInternal(sendbuf, sendbuf.position(), true);
			setState(MESSAGE_SEND_COMPLETE);
		}
		sendbuf.clear();
	}

	@Override
	public int available() throws IOException {
		synchronized (statelock) {
			if (isState(CHANNEL_CLOSED)) {
				throw new IOException("Channel is closed");
			}
			return readAvailable.get();
		}
	}

	@Override
	public void close() throws IOException {
		// close runs in this order: read side, write side (which may flush buffered bytes), the
		// closed flag, then the id release.
		if (isState(CHANNEL_CLOSED)) { // if already closed.
			return;
		}
		closeReadChannel();
		closeWriteChannel();
		setState(CHANNEL_CLOSED);
		removeChannelId();
	}

	protected void removeChannelId() {
		// The -1 marker stops the id from being released twice, by close and then by finalize.
		if (channelId != -1) {
			UniqueIdGenerator.cancelId(channelId);
			channelId = -1;
		}
	}

	@Override
	public void closeReadChannel() throws IOException {
		if (!isState(S2C_CHANNEL_CLOSED)) {
			closeS2CChannel();
		}
	}

	@Override
	public void closeWriteChannel() throws IOException {
		// Buffered bytes are flushed only when isWriteReady holds. Otherwise the latch is
		// released, and a writer blocked in waitTillWriteReady wakes and throws, because it sees
		// the closed write side or the still-set pending flag. finally marks the write side closed
		// even if flush throws.
		if (!isState(C2S_CHANNEL_CLOSED)) {
			try {
				if (!isWriteReady()) {
					writeReadyLatch.countDown();
				} else {
					flush();
				}
			} finally {
				closeC2SChannel();
			}
		}
	}

	@Override
	public void setSendBuffer(int size) {
		// Sizes above the maximum are ignored; a new send size takes effect at the next allocation
		// in write, when the buffer is empty.
		if (size > getMaxSendBufSize()) {
			return;
		}
		sendBufSize = size;
	}

	@Override
	public void setReceiveBuffer(int size) {
		// recvBufSize is the backlog threshold in getPendingDataFromServer.
		if (size > getMaxRecvBufSize()) {
			return;
		}
		recvBufSize = size;
	}

	@Override
	public int getSendBufferSize() {
		return sendBufSize;
	}

	@Override
	public int getReceiveBufferSize() {
		return recvBufSize;
	}

	@Override
	public void addEventListener(EventListener el, Criteria criteria,
			Object data, boolean oneTime) {
		// One listener slot per criteria type; a newer registration replaces the older one.
		// CHANNEL_CONNECTED_CRITERIA is accepted without storing anything, and any other type throws.
		if (criteria.getCriteriaType() == Criteria.CHANNEL_READ_READY_CRITERIA) {
			readReadyListener = new ListenerData(el, data, oneTime);
		} else if (criteria.getCriteriaType() == Criteria.READ_CHANNEL_CLOSED_CRITERIA) {
			readChannelClosedListener = new ListenerData(el, data, oneTime);
		} else if (criteria.getCriteriaType() == Criteria.WRITE_CHANNEL_CLOSED_CRITERIA) {
			writeChannelClosedListener = new ListenerData(el, data, oneTime);
		} else if (criteria.getCriteriaType() == Criteria.CHANNEL_WRITE_READY_CRITERIA) {
			writeReadyListener = new ListenerData(el, data, oneTime);
		} else if (criteria.getCriteriaType() == Criteria.CHANNEL_CONNECTED_CRITERIA) {
			// accepted, but no listener is kept for this type
		} else {
			throw new InvalidParameterException("Unknown criteria type:"
					+ criteria.getCriteriaType());
		}
		// A listener registered after data has already arrived is still told about that data at
		// once.
		if (isReadReady() && readAvailable.get() > 0) {
			intimateReadReadyListeners();
		}
	}

	@Override
	public void removeEventListener(EventListener el, Criteria c) {
		// Only the read-ready slot is cleared, and only when its listener equals el; the criteria
		// is not consulted.
		if (readReadyListener != null && readReadyListener.listener.equals(el)) {
			readReadyListener = null;
		}
	}

	protected int getMaxSendBufSize() {
		return jbs.getSndBufSize();
	}

	protected int getMaxRecvBufSize() {
		return jbs.getRcvBufSize();
	}

	/**
	 * Runs at most once per channel: it sets the flag, tells the write-closed listener and drops
	 * any pending reply listener.
	 */
	protected void closeC2SChannel() throws IOException {
		if (!isState(C2S_CHANNEL_CLOSED)) {
			setState(C2S_CHANNEL_CLOSED);
			intimateWriteChannelClosedListeners();
			if (writeChannelCriteria != null) {
				unRegisterMessageListener(writeChannelCriteria);
			}
		}
	}

	/**
	 * Subclasses override this to release their own resources before calling it.
	 */
	protected void closeS2CChannel() throws IOException {
		setState(S2C_CHANNEL_CLOSED);
		intimateReadChannelClosedListeners();
	}

	/**
	 * Marks both directions closed but notifies only the read-closed listener.
	 */
	@Deprecated
	protected void closeChannel() {
		synchronized (statelock) {
			setState(C2S_CHANNEL_CLOSED | S2C_CHANNEL_CLOSED);
		}
		if (readChannelClosedListener != null) {
			readChannelClosedListener.listener
					.onEvent(createReadChannelClosedEvent(readChannelClosedListener.data));
		}
	}

	protected boolean isState(int i) {
		synchronized (statelock) {
			// Every bit of i must be set. For example, with state 18, CONNECTED|READ_READY is true
			// and CONNECTED|ERROR is false.
			return (state & i) == i;
		}
	}

	protected void setState(int i) {
		synchronized (statelock) {
			state |= i;
		}
	}

	protected void resetState(int i) {
		synchronized (statelock) {
			// Bits are cleared only if all are present. For example, with state 18, resetting
			// READ_READY|ERROR leaves 18 unchanged.
			if ((state & i) == i) {
				state ^= i;
			}
		}
	}

	protected void waitTillWriteReady() throws IOException {
		try {
			writeReadyLatch.await();
		} catch (InterruptedException e) {
			// An interrupt restores the thread's flag and falls through to the checks. A reply
			// still pending then yields an IOException instead of a wait.
			Thread.currentThread().interrupt();
		}
		throwIfClosed();
		throwIfC2SClosed();
		if (isState(WRITE_CHANNEL_PENDING_REPLY)) {
			throw new IOException("Channel is not writable.");
		}
	}

	private void throwIfClosed() throws IOException {
		if (isState(CHANNEL_CLOSED)) {
			throw new IOException("Channel closed");
		}
	}

	protected void throwIfNotConnected() throws IOException {
		if (!isState(CONNECTED)) {
			throw new IOException("Channel not connected");
		}
	}

	@Override
	public void throwIfErrorOccurred() throws IOException {
		synchronized (statelock) {
			if (isState(ERROR)) {
				if (errMsg != null) {
					throw new IOException(errMsg);
				} else {
					throw new IOException("The channel is in error state.");
				}
			}
		}
	}

	private void throwIfC2SClosed() throws IOException {
		if (isState(C2S_CHANNEL_CLOSED)) {
			throw new IOException("Write channel is closed");
		}
	}

	/**
	 * setError already closes the read side; the write side is closed only on request, and its
	 * failure is ignored.
	 */
	protected void handleErrorMessage(ResponseDataMessage msg,
			boolean closeWriteChannel) {
		setError("Error: " + msg.getErrorMessage());
		if (closeWriteChannel) {
			try {
				closeWriteChannel();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	protected void setError(String s) {
		synchronized (statelock) {
			setState(ERROR);
			// A later error replaces the message of an earlier one.
			errMsg = s;
		}
		try {
			closeReadChannel();
		} catch (IOException e) {
			// ignored
		}
	}

	protected void handleReceiveData(byte[] data) {
		// Null and empty arrays are skipped, so each queued buffer holds at least one byte.
		if (data == null) {
			return;
		}
		if (data.length == 0) {
			return;
		}
		// wrap shares the caller's array rather than copying it.
		ByteBuffer buf = ByteBuffer.wrap(data);
		// Queued before it is counted, so a reader never counts bytes it cannot find.
		recvq.add(buf);
		readAvailable.addAndGet(data.length);
	}

	protected void getPendingDataFromServer() throws IOException {

		synchronized (statelock) {
			// For example, with recvBufSize 4096 and 5000 bytes unread, no request goes out; after
			// reads bring the backlog to 1000, one does.
			if (readAvailable.get() > recvBufSize
					|| !isState(READ_CHANNEL_PENDING_REPLY)
					|| isState(MESSAGE_RECEIVE_COMPLETE)) {
				return;
			}
			sendDummyMessage();
			// The flag clears only after sendDummyMessage returns; if it throws, the flag stays
			// set.
			resetState(READ_CHANNEL_PENDING_REPLY);
		}
	}

	protected void intimateReadReadyListeners() {
		// Listeners run on the thread that triggers the notification, inside any lock that thread
		// holds.
		if (readReadyListener != null) {
			readReadyListener.listener
					.onEvent(createReadReadyEvent(readReadyListener.data));
		}
	}

	protected void intimateWriteReadyListeners() {
		if (writeReadyListener != null) {
			writeReadyListener.listener
					.onEvent(createWriteReadyEvent(writeReadyListener.data));
		}
	}

	protected void intimateReadChannelClosedListeners() {
		if (readChannelClosedListener != null) {
			readChannelClosedListener.listener
					.onEvent(createReadChannelClosedEvent(readChannelClosedListener.data));
		}
	}

	protected void intimateWriteChannelClosedListeners() {
		if (writeChannelClosedListener != null) {
			writeChannelClosedListener.listener
					.onEvent(createWriteChannelClosedEvent(writeChannelClosedListener.data));
		}
	}

	/**
	 * Holds a listener, the caller's data object (returned as the event object) and the one-time
	 * flag given at registration.
	 */
	private class ListenerData {
		EventListener listener;
		Object data;
		boolean removeOnEvent;

		private ListenerData(EventListener el, Object data, boolean removeOnEvent) {
			this.listener = el;
			this.data = data;
			this.removeOnEvent = removeOnEvent;
		}
	}

	protected void registerAsMessageListener(Criteria c, Object data) {
		// Each message registration is one-time with the ProcessUtil instance, so flushInternal
		// and sendDummyMessage register again for every send.
		ProcessUtil.getInstance().addEventListener(this, c, data, true);
	}

	protected void unRegisterMessageListener(Criteria c) {
		ProcessUtil.getInstance().removeEventListener(this, c);
	}

	protected boolean matches(byte[] b1, byte[] b2) {
		// A null array never matches, even when both are null.
		if ((b1 == null) || (b2 == null)) {
			return false;
		}
		if (b1.length != b2.length) {
			return false;
		}
		for (int i = 0; i < b1.length; i++) {
			if (b1[i] != b2[i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Each event carries the listener's registration data as its event object.
	 */
	private Event createReadReadyEvent(final Object data) {
		return new Event() {

			@Override
			public int getEventId() {
				return Event.CHANNEL_READ_READY;
			}

			@Override
			public Object getEventObject() {
				return data;
			}
		};
	}

	private Event createWriteReadyEvent(final Object data) {
		return new Event() {

			@Override
			public int getEventId() {
				return Event.CHANNEL_WRITE_READY;
			}

			@Override
			public Object getEventObject() {
				return data;
			}
		};
	}

	private Event createWriteChannelClosedEvent(final Object data) {
		return new Event() {

			@Override
			public int getEventId() {
				return Event.WRITE_CHANNEL_CLOSED;
			}

			@Override
			public Object getEventObject() {
				return data;
			}
		};
	}

	private Event createReadChannelClosedEvent(final Object data) {
		return new Event() {

			@Override
			public int getEventId() {
				return Event.READ_CHANNEL_CLOSED;
			}

			@Override
			public Object getEventObject() {
				return data;
			}
		};
	}

	@Override
	public boolean isBidirectional() {
		return bidirectionalChannel;
	}

	@Override
	public void setDelayFlush(boolean delayFlush) {
		this.delayFlush = false; // delay flush is always disabled.
	}

	@Override
	public boolean isDelayFlush() {
		return this.delayFlush;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Releases the id if the channel was never closed.
		removeChannelId();
		super.finalize();
	}

}
