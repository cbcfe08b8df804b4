/*
 * Routes socket operations either over channels for endpoints that the configuration maps, or to
 * the wrapped platform SocketImpl, chosen on each call by the jiSocket flag. A server socket
 * enters channel mode when bind finds a server mapping, and a client enters it when connect finds
 * a client mapping; in any other case each call falls back to the platform implementation.
 * Channels arrive through onEvent: accepted channels are queued in channels, and connect results
 * set channel and state, while connect and accept block on lockobj until woken. accept then takes
 * a queued channel and fills in the accepted JISocketImpl directly, and state reads and writes go
 * through statelock. With JMX enabled, counters track each socket's state and timings, and change
 * subscribers let management edits move or close an accepted socket's server.
 */
package java.net;

import com.hp.nonstop.net.impl.client.common.ProcessDataProvider;
import com.hp.nonstop.net.impl.client.common.ProcessUtil;
import com.hp.nonstop.net.impl.client.common.SocketUtil;
import com.hp.nonstop.net.impl.client.event.ConnectEvent;
import com.hp.nonstop.net.impl.common.DataProvider;
import com.hp.nonstop.net.impl.common.Event;
import com.hp.nonstop.net.impl.common.JIBufferSize;
import com.hp.nonstop.net.impl.common.JIHelper;
import com.hp.nonstop.net.impl.common.JILogger;
import com.hp.nonstop.net.impl.common.JISocketInputStream;
import com.hp.nonstop.net.impl.common.JISocketInputStreamMX;
import com.hp.nonstop.net.impl.common.JISocketOutputStream;
import com.hp.nonstop.net.impl.common.JISocketOutputStreamMX;
import com.hp.nonstop.net.impl.common.config.ClientMapping;
import com.hp.nonstop.net.impl.common.config.Configuration;
import com.hp.nonstop.net.impl.common.config.Mapping;
import com.hp.nonstop.net.impl.common.config.ServerMapping;
import com.hp.nonstop.net.impl.server.Channel;
import com.hp.nonstop.net.impl.server.Constants;
import com.hp.nonstop.net.impl.server.DollarReceiveUtil;
import com.hp.nonstop.net.impl.server.ServerSocketUtil;
import com.hp.nonstop.net.impl.server.event.AcceptCriteria;
import com.hp.nonstop.net.impl.server.event.AcceptEvent;
import com.hp.nonstop.net.impl.server.event.EventListener;
import com.hp.nonstop.net.mgmt.ChangeObject;
import com.hp.nonstop.net.mgmt.ConnectionMXBeanRO;
import com.hp.nonstop.net.mgmt.Init;
import com.hp.nonstop.net.mgmt.MgmtUtil;
import com.hp.nonstop.net.mgmt.PropertySubject;
import com.hp.nonstop.net.mgmt.Subscriber;
import com.hp.nonstop.net.mgmt.metrics.Counter;
import com.hp.nonstop.net.mgmt.metrics.CounterId;
import com.hp.nonstop.net.mgmt.metrics.OpType;
import com.hp.nonstop.net.mgmt.metrics.TimedCounter;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Socket implementation that carries a socket over a channel when the Configuration has a mapping
 * for its address, and defers to the platform SocketImpl otherwise; jiSocket selects the path in
 * every override. The factory tells it whether it serves a ServerSocket.
 */
public class JISocketImpl extends DelegatingSocketImpl implements EventListener {

	/**
	 * True for an impl made for a ServerSocket; only such an impl can enter channel mode in bind,
	 * and it picks the ServerSocket monitor type and the local address in getInetAddress.
	 */
	private final boolean server;

	/**
	 * Wraps a new platform impl of the same kind, so every call outside channel mode can be passed
	 * through to it.
	 */
	JISocketImpl(boolean server) {
		super(SocketImpl.createPlatformSocketImpl(server));
		this.server = server;
	}

	/**
	 * Connection states kept in state; updateJMXState turns each one into a counter label, and any
	 * other value clears the label.
	 */
	private static final int VOID = 0;
	private static final int CONNECTED = 1;
	private static final int TIMEOUT = 3;
	private static final int CONNECT_FAILED = 4;
	private static final int CLOSED = 5;

	/**
	 * Option values that channel mode answers in place of the platform's.
	 */
	private sock_options options = new sock_options();
	/**
	 * Chooses the path in every override; bind, jiConnect or accept set it, and reset and close
	 * leave it set.
	 */
	private boolean jiSocket = false;
	/**
	 * Monitor that connect and accept wait on and that close and event delivery notify; it also
	 * guards lazy stream creation.
	 */
	private Object lockobj = new String("WAITER");
	/**
	 * Guards state; close and onEvent hold it while they change the channel queue, so a channel is
	 * either queued before close drains the queue or closed on arrival.
	 */
	final private Object statelock = new Object();
	/**
	 * Server mapping found by bind, or taken over from the server by an accepted socket; it builds
	 * the accept criteria.
	 */
	private ServerMapping mapping = null;
	/**
	 * Error text of the last failed connect event, appended to the ConnectException.
	 */
	private String connectErrMsg = "";
	/**
	 * isState and setState access it under statelock; accept, close and reset also write it
	 * directly.
	 */
	int state = VOID;
	private class sock_options {

		/**
		 * Defaults that stay in place until connect or accept recompute them from the configured
		 * buffer sizes.
		 */
		private int rcvBufSize = 30000;
		private int sndBufSize = 30000;
		/**
		 * SO_TIMEOUT in milliseconds; zero makes accept wait without limit.
		 */
		private int timeout;
	}

	/**
	 * Accept event source of a server socket, created on the first accept and suspended by close.
	 */
	ServerSocketUtil util = null;
	/**
	 * On an accepted socket, the util of the server that accepted it.
	 */
	ServerSocketUtil serverUtil = null;
	/**
	 * An accepted socket's change subscriber and the server socket that accepted it. The last
	 * socket that a server accepted, and one that a changed port has moved off its server's local
	 * port, keep their subscribers after they close, so that a changed mapping still moves or
	 * closes the server.
	 */
	private Subscriber fileSubscriber = null;
	/**
	 * acceptor is set only on accepted sockets, and lastAccepted only on their server.
	 */
	private JISocketImpl acceptor = null, lastAccepted = null;
	/**
	 * Channels delivered by accept events and not yet taken by accept; onEvent may add while
	 * accept removes, hence a concurrent queue.
	 */
	Queue<Channel> channels = new ConcurrentLinkedQueue<Channel> ();
	/**
	 * Channel this socket reads and writes, set by a connect event or by the server's accept.
	 */
	Channel channel = null;
	/**
	 * Created by jiConnect or accept, or on first use by the stream getters.
	 */
	InputStream inputStream;
	OutputStream outputStream;
	/**
	 * external_address is the peer side and local_address this side; in channel mode the address
	 * getters and SO_BINDADDR read them.
	 */
	InetSocketAddress external_address,
	                  local_address;
	/**
	 * Key of this socket's JMX counter; an accepted socket's id also names its server's counter as
	 * parent.
	 */
	private CounterId counterId = null;

	@Override
	public void setOption(int parm, Object val) throws SocketException {
		// In channel mode no option reaches the platform impl, and options that neither switch
		// names are ignored.
		if(isJISocket()) {
			switch (parm) {
				/* switch for options */
				/* SO_RCVBUF || SO_SNDBUF */
			case SocketOptions.SO_RCVBUF:
			case SocketOptions.SO_SNDBUF:
				// An IOException from the change is rethrown as a SocketException, the only
				// checked type this method declares.
				if(val instanceof Integer && val != null) {
					try {
						triggerOptionChange(parm, (Integer)val);
					} catch(IOException e) {
						throwSocketException(e);
					}
				}
				break;
			// A channel socket gets its address from the mapping, so binding again is refused.
			case SocketOptions.SO_BINDADDR:
				throw new SocketException("Cannot re-bind socket");
			default:
				break;
			}
			// A second switch, so SO_TIMEOUT validation runs apart from the buffer cases above.
			switch (parm) {
				/* switch for options */
				/* SO_TIMEOUT */
			case SocketOptions.SO_TIMEOUT:
				if (val == null || (!(val instanceof Integer))) {
					throw new SocketException("Bad parameter for SO_TIMEOUT");
				}

				int timeout = ((Integer) val).intValue();
				if (timeout < 0) {
					// A negative value fails with an unchecked exception, while a null or
					// non-Integer value fails with a SocketException.
					throw new IllegalArgumentException("timeout < 0");
				}
				options.timeout = timeout;
				break;
			default:
				break;
			}
		} else {
			super.setOption(parm, val);
		}
	}

	@Override
	protected FileDescriptor getFileDescriptor() {
		// A channel socket has no operating system descriptor, so callers get null.
		if(isJISocket()) {
			return null;
		} else {
			return super.getFileDescriptor();
		}
	}

	@Override
	protected void create(boolean stream) throws IOException {
		// Channel mode needs no platform socket, so this branch creates nothing.
		if(isJISocket()) {
		} else {
			super.create(stream);
		}
	}

	/**
	 * Only a server impl whose host and port match a server mapping skips the platform bind; it
	 * records the address and, with JMX enabled, registers a ServerSocket monitor in the VOID
	 * state. Every other case, including every client impl, binds the platform socket.
	 */
	protected void bind(InetAddress host, int port) throws IOException {
		if (server) {
			Configuration configuration = Configuration.getConfiguration();
			if(configuration != null) {
				Mapping vMapping = null;
				if((vMapping = configuration.getMapping(host,port,Mapping.SERVER_SOCKET)) != null) {
					mapping = (ServerMapping)vMapping;
					setJISocket(true);
					local_address = new InetSocketAddress(host, port);

					if (MgmtUtil.getInstance().isJMXEnabled()) {
						counterId = new CounterId(hashCode());
						Counter counter = new Counter (counterId, OpType.ServerSocket, 1l);
						counter.getId().setEndPoint(local_address);
						updateJMXState(counterId, state);
						MgmtUtil.getInstance().createMonitor(counter);
					}
					return;
				}
			}
		}

		// make the normal call...
		super.bind(host, port);
		return;
	}

	protected void listen(int backlog) throws IOException {
		// In channel mode connections come from the accept events registered in accept, so there
		// is no platform listen.
		if(isJISocket()) {
			// Nothing to do.
			return;
		} else {
			super.listen(backlog);
		}
	}

	/**
	 * Called on an accepted socket; reacts to management changes to the server endpoint it came
	 * from, matched by the host name and port of its local address.
	 */
	private void initFileWatchServiceForAccept(PropertySubject subject) {
		// Both branches act only on server-socket entries whose old host matches this socket's
		// local host name and whose old port equals its local port; any other change is ignored.
		fileSubscriber = new Subscriber("JI-NET-ACCEPT"){

			public void update(ChangeObject co) {
				ChangeObject.Type type = co.getEventType();
				final ConnectionMXBeanRO oval = (ConnectionMXBeanRO)co.getOldValue();
				final ConnectionMXBeanRO nval = (ConnectionMXBeanRO)co.getNewValue();
				try {
					if(type.equals(ChangeObject.Type.CONNECTION_MODIFIED)) {
						if(oval.isClientSocketType())
							return;
						if(!(oval.getHost().equalsIgnoreCase(local_address.getAddress().getHostName())))
							return;
						if(oval.getPort() != getLocalPort())
							return;
						JILogger.debug("Updating the connection: " + nval.getHost()+":"+nval.getPort());

						// Only the port may change: the server's util stops accepting, drops this
						// socket as listener, takes criteria from the mapping found for the new
						// address, or keeps the old mapping if none is found, and then resumes.
						if(oval.getHost().equalsIgnoreCase(nval.getHost())) {
							InetAddress nhost = Inet4Address.getByName(nval.getHost());
							int nport = nval.getPort();
							local_address = new InetSocketAddress(nhost, nport);
							// serverUtil is the server's util set by accept.
							ServerSocketUtil util = serverUtil;
							util.suspendAccepting();
							util.removeEventListener(JISocketImpl.this, AcceptCriteria.createAcceptCriteria(mapping));
							Configuration configuration = Configuration.getConfiguration();
							if(configuration != null) {
								Mapping vMapping = null;
								if((vMapping = configuration.getMapping(nhost,nport,Mapping.SERVER_SOCKET)) != null) {
									mapping = (ServerMapping)vMapping;
								}
							}

							util.setCondition((AcceptCriteria) AcceptCriteria.createAcceptCriteria(mapping));
							util.continueAccepting();
						} else {
							JILogger.warning("Hostname cannot be changed");
						}
						return;
					}
					if(type.equals(ChangeObject.Type.CONNECTION_REMOVED)) {
						if(oval.isClientSocketType())
							return;
						if(!(oval.getHost().equalsIgnoreCase(local_address.getAddress().getHostName())))
							return;
						if(oval.getPort() != getLocalPort())
							return;
						JILogger.debug("Removing the connection: " + oval.getHost()+":"+oval.getPort());
						// With the server's util, close() also suspends and deregisters it.
						util = serverUtil;
						close();
						return;
					}
				} catch(Exception e) {
					// A failure while handling a change is printed to standard error and not
					// rethrown.
					e.printStackTrace(System.err);
				}
			}

		};

		// close later unregisters this subscriber through Init.getSubject().
		subject.register(fileSubscriber);
		fileSubscriber.attach(subject);
	}

	/**
	 * Returns -1 when no client mapping covers the address, which tells the caller to use the
	 * platform connect; otherwise it returns 0 once the channel is ready, or throws. An
	 * IOException while starting the connect becomes a ConnectException.
	 */
	private int jiConnect(InetAddress address, int port, int timeout) throws IOException {
		boolean eventGenerated = false;
		Configuration configuration = Configuration.getConfiguration();
		Mapping vMapping = null;
		if(configuration == null ||
		   (vMapping = configuration.getMapping(address, port,Mapping.CLIENT_SOCKET)) == null) {
			return -1;
		} else {
			try {
				// When this returns true no wait is made, and channel is used as it stands.
				eventGenerated = SocketUtil.getInstance().connect(this, (ClientMapping) vMapping, lockobj, true);
			} catch (IOException io) {
				throw new ConnectException(io.getMessage());
			}
		}

		TimedCounter timedCounter = null;
		// A connect timer starts only when no counter id exists yet.
		if(counterId == null && MgmtUtil.getInstance().isJMXEnabled()) {
			counterId = new CounterId(hashCode());
			timedCounter = new TimedCounter(counterId, OpType.Connect, 1l);
			timedCounter.start();
		}

		if(eventGenerated == false) { // we will wait for the event

			// Deadline for a positive timeout; with zero, time stays unused and wait(0) blocks
			// until notified.
			long time = 0;
			if (timeout > 0) {
				time = System.currentTimeMillis() + timeout;
			}

			synchronized (lockobj) {
				// Loops while onEvent has not moved state off VOID. With timeout 3000 each wait
				// lasts up to 3000 ms; a wake before the deadline waits again, and one at or past
				// it sets TIMEOUT.
				while (isState(VOID)) {
					try {
						lockobj.wait(timeout);
					} catch (InterruptedException e) {
						throw new IOException(e);
						//should throw this as
						// IOException
					}
					if (timeout > 0) {
						if (System.currentTimeMillis() < time) {
							continue;
						}
						setState(TIMEOUT);
						break;
					}
				}

				// On timeout this socket is removed as a SocketUtil listener before the exception
				// is thrown.
				if (isState(TIMEOUT)) {
					SocketUtil.getInstance().removeEventListener(this, null);
					throw new SocketTimeoutException();
				}

				// CONNECT_FAILED, or any other state that is not connected, ends the connect with
				// the error text from the failed event.
				if (!isState(CONNECTED)) {
					throw new ConnectException("connect failed. " + connectErrMsg);
				}
			}
		}

		// The MX streams carry the counter id, so reads and writes are counted.
		inputStream = MgmtUtil.getInstance().isJMXEnabled ()
			? new JISocketInputStreamMX(counterId, channel, this)
			: new JISocketInputStream(channel, this);

		outputStream = MgmtUtil.getInstance().isJMXEnabled() ?
			new JISocketOutputStreamMX(counterId, channel, this) :
			new JISocketOutputStream(channel, this);

		// Channel mode starts only after the streams exist, so later overrides find a usable
		// channel.
		jiSocket = true;

		ProcessDataProvider pdp = ProcessUtil.getInstance().getDataProvider();
		int mtu = SocketUtil.getInstance().getMTUFromClientMapping((ClientMapping)vMapping);
		JILogger.info("MTU value is "+mtu);
		// Each buffer is capped by the mapping's MTU: with MTU 1500 and a configured receive size
		// of 30000, rcvBufSize becomes 1500 and the channel gets the same.
		options.rcvBufSize = Math.min(mtu, JIBufferSize.getBufSize(pdp).getRcvBufSize());
		channel.setReceiveBuffer(options.rcvBufSize);

		options.sndBufSize = Math.min(mtu, JIBufferSize.getBufSize(pdp).getSndBufSize());
		channel.setSendBuffer(options.sndBufSize);

		// Copies the platform socket's SO_TIMEOUT into options; jiSocket is already true, so
		// setOption stores it in options.timeout instead of passing it back.
		setOption(SocketOptions.SO_TIMEOUT, super.getOption(SocketOptions.SO_TIMEOUT));

		external_address = new InetSocketAddress(address,port);
		local_address = JIHelper.getLocalSocketAddress(address,55555);

		// Registers the monitor for this socket, then posts the connect timing.
		if (MgmtUtil.getInstance().isJMXEnabled()) {
			timedCounter.stop ();
			Counter counter = new Counter (counterId, server ? OpType.ServerSocket : OpType.Socket, 1l);
			counter.getId().setEndPoint(local_address);
			updateJMXState(counterId, state);
			MgmtUtil.getInstance().createMonitor(counter);
			MgmtUtil.getInstance().postMetric(timedCounter);
			updateJMXState(counterId, state);
		}
		return 0;

	}

	protected void connect(String host, int port) throws UnknownHostException,
	IOException
	{
		// Resolves the name first, so an unknown host fails before any mapping lookup; a zero
		// timeout makes jiConnect wait without limit.
		InetAddress address = InetAddress.getByName(host);
		if(jiConnect(address, port, 0) != 0) {
			super.connect(host, port);
		}
	}

	protected void connect(InetAddress address, int port) throws IOException
	{
		// Any non-zero result from jiConnect means no mapping, so the platform connects instead.
		if(jiConnect(address, port, 0) != 0) {
			super.connect(address, port);
		}
	}

	protected void connect(SocketAddress remoteAddr, int timeout) throws IOException {
		// Only a resolved InetSocketAddress goes on; an unresolved one throws UnknownHostException
		// with its host name, and null or any other type throws IllegalArgumentException.
		if(remoteAddr != null && remoteAddr instanceof InetSocketAddress) {
			InetSocketAddress rmtAddr = (InetSocketAddress)remoteAddr;
			if(rmtAddr.isUnresolved()) {
				throw new UnknownHostException(rmtAddr.getHostName());
			}
			if(jiConnect(rmtAddr.getAddress(), rmtAddr.getPort(), timeout) != 0) {
				super.connect(remoteAddr, timeout);
			}
		} else {
			throw new IllegalArgumentException("unsupported address type");
		}
	}


	/**
	 * For a JISocketImpl target on a channel-mode server, takes the next queued channel, waiting
	 * on lockobj if there is none, and turns the target into a connected channel socket. A plain
	 * server hands the target's delegate to the platform accept and leaves the target in plain
	 * mode, and a target of another type goes to the platform as given.
	 */
	protected void accept(SocketImpl newImp) throws IOException
	{
		if((newImp instanceof JISocketImpl)) {
			JISocketImpl accepted = (JISocketImpl)newImp;
			if(isJISocket()) {
				TimedCounter timedCounter = null;
				if(MgmtUtil.getInstance().isJMXEnabled()) {
					timedCounter = new TimedCounter(counterId, OpType.Accept, 1l);
					timedCounter.start();
					MgmtUtil.getInstance().postMetric(timedCounter);
					updateJMXState(counterId, state);
				}

				// Wait limit: an SO_TIMEOUT of 0 waits without end, while 2000 gives 7000 ms, that
				// is 5000 ms beyond the timeout.
				long tvalue = (Integer) getOption(SocketOptions.SO_TIMEOUT);
				if(tvalue == 0) {
					tvalue = Long.MAX_VALUE;
				} else {
					tvalue += 5000;
				}

				// The event listener is registered once, on the first accept, with criteria from
				// the bound mapping; onEvent then queues each accepted channel.
				if (util == null) {
					util = (ServerSocketUtil)ServerSocketUtil.getInstanceForUnlimitedConnections();
					util.addEventListener(this, AcceptCriteria.createAcceptCriteria(mapping), lockobj, true);
				}
				synchronized (lockobj) {
					Channel chan = null;
					// A channel already in the queue is taken at once, with no wait.
					if(channels.peek() != null) {
						chan = channels.remove();
					} else {
						try {
							long starttime = System.currentTimeMillis();
							// Waits until a channel is queued or the socket closes; an elapsed
							// time of at least tvalue is treated as a timeout.
							while(channels.peek() == null && !isState(CLOSED)) {
								lockobj.wait(tvalue);
								if(System.currentTimeMillis() - starttime >= tvalue) {
									throw new SocketTimeoutException();
								}
							}
						} catch (InterruptedException ie) {
							throw new IOException(ie);
							//should throw this
							//as IOException
						}
						// close sets CLOSED and notifies lockobj, so a waiting accept ends here
						// with Socket closed.
						if(isState(CLOSED))
							throw new SocketException("Socket closed");
						chan = channels.poll();
						// A wake that finds the queue empty and the socket neither timed out nor
						// closed gives up: the listener is removed and a timeout is thrown.
						if (chan == null) {
							// trigger timeout Exception
							if(JILogger.isLoggable(Constants.LOG_WARNING))
								JILogger.warning("I was expecting a timeout event but have not received one. Do not know what to do. This is a problem. Contact NonStop support");
							util.removeEventListener (this, null);
							throw new SocketTimeoutException();
						}
					}
					// The accepted impl is filled in directly; serverUtil lets its change subscriber
					// reach this server's util.
					accepted.jiSocket = true;
					accepted.state = CONNECTED;
					accepted.channel = chan;
					accepted.serverUtil = util;
					accepted.mapping = mapping;
					accepted.acceptor = this;

					// Buffer sizes come from the receive data provider; a channel that already has
					// a positive size keeps it.
					DataProvider dProvider = DollarReceiveUtil.getDataProvider();
					accepted.options.rcvBufSize = JIBufferSize.getBufSize(dProvider).getRcvBufSize();
					if (accepted.channel.getReceiveBufferSize() <= 0)
						accepted.channel.setReceiveBuffer(accepted.options.rcvBufSize);

					accepted.options.sndBufSize = JIBufferSize.getBufSize(dProvider).getSndBufSize();
					if (accepted.channel.getSendBufferSize() <= 0)
						accepted.channel.setSendBuffer(accepted.options.sndBufSize);

					// A wildcard bind is replaced with a concrete local address for the accepted
					// socket; otherwise the server's address and port are copied.
					if(local_address.getAddress().isAnyLocalAddress()) {
						accepted.local_address = JIHelper.getLocalSocketAddress(local_address.getAddress(), local_address.getPort());
					} else {
						accepted.local_address = new InetSocketAddress(local_address.getAddress(), local_address.getPort());
					}
					accepted.external_address = JIHelper.getLocalSocketAddress(accepted.local_address.getAddress(), 55555);

					// The accepted counter names the server's counter as parent, so close can post
					// a Disconnect to it; the server id is made here if bind did not make one.
					if (MgmtUtil.getInstance().isJMXEnabled()) {
						//Creating a Counter just so that we can pass the Parent
						// Object
						if (counterId == null) {
							counterId = new CounterId(hashCode());
							counterId.setEndPoint(this.local_address);
							updateJMXState(counterId, state);
						}
						CounterId acceptedCounterId = new CounterId(accepted.hashCode(), counterId.getId());
						Counter counter = new Counter(acceptedCounterId, OpType.Socket, 1l);
						counter.getId().setEndPoint(accepted.local_address);
						accepted.counterId = acceptedCounterId;
						updateJMXState(accepted.counterId, accepted.state);
						MgmtUtil.getInstance().createMonitor(counter);
						accepted.inputStream = new JISocketInputStreamMX(acceptedCounterId, chan, accepted);
						accepted.outputStream = new JISocketOutputStreamMX(acceptedCounterId, chan, accepted);
					} else {
						accepted.inputStream = new JISocketInputStream(chan, accepted);
						accepted.outputStream = new JISocketOutputStream(chan, accepted);
					}

					// Without a management subject no change subscriber is made.
					PropertySubject subject = (PropertySubject) Init.getSubject();
					if (subject != null) {
						accepted.initFileWatchServiceForAccept(subject);
						// The socket accepted before keeps its subscriber only while it is open or moved.
						JISocketImpl previous = lastAccepted;
						lastAccepted = accepted;
						if(previous != null && previous.isState(CLOSED) && previous.getLocalPort() == getLocalPort())
							subject.unregister(previous.fileSubscriber);
					}
					if(MgmtUtil.getInstance().isJMXEnabled()) {
						timedCounter.stop ();
						MgmtUtil.getInstance().postMetric(timedCounter);
						updateJMXState(counterId, state);
					}
				} // lockobj
				} else {
				super.accept(accepted.delegate);
			}
		} else {
			super.accept(newImp);
		}
	}

	protected InputStream getInputStream() throws IOException
	{
		// Needs channel set, and the channel must be open or connecting. A stream made by connect
		// or accept is returned; otherwise one without metrics is made once, checked again under
		// lockobj so that concurrent callers share it.
		if(isJISocket()) {
			if(!((channel.isConnectionPending()) || (channel.isOpen()))) {
				throw new IOException("Channel not in a state to create InputStream");
			}
			// reuse the stream once it has been created
			if(inputStream != null)
				return inputStream;
			synchronized (lockobj) {
				if(inputStream == null) {
					inputStream = new JISocketInputStream(channel, this);
				}
			}
			return inputStream;
		} else {
			return super.getInputStream();
		}
	}

	protected OutputStream getOutputStream() throws IOException
	{
		// Same rules as getInputStream, for the output side.
		if(isJISocket()) {
			if(!((channel.isConnectionPending()) || (channel.isOpen()))) {
				throw new IOException("Channel not in a state to create OutputStream");
			}
			// reuse the stream once it has been created
			if(outputStream != null)
				return outputStream;
			synchronized (lockobj) {
				if(outputStream == null) {
					outputStream = new JISocketOutputStream(channel, this);
				}
			}
			return outputStream;
		} else {
			return super.getOutputStream();
		}
	}

	protected InetAddress getInetAddress()
			{
		if(isJISocket()) {
			// Requires external_address, set by jiConnect or accept; a server socket answers with the
			// address it is bound to.
			return (server ? local_address : external_address).getAddress();
		} else {
			return super.getInetAddress();
		}
			}

	protected int getPort() {
		// Falls back to the platform port when no peer address was recorded, as on a server
		// socket.
		if(isJISocket() && external_address != null) {
			return external_address.getPort();
		} else {
			return super.getPort();
		}
	}

	public Object getOption(int option) throws SocketException {
		// Channel mode answers from options and local_address and gives fixed values for options a
		// channel lacks; options not listed still go to the platform impl.
		if(isJISocket()) {
			switch (option) {
			case SocketOptions.SO_TIMEOUT:
				return new Integer(options.timeout);

			case SocketOptions.SO_LINGER:
				return Boolean.FALSE;
			case SocketOptions.SO_RCVBUF:
				return new Integer(options.rcvBufSize);
			case SocketOptions.SO_SNDBUF:
				return new Integer(options.sndBufSize);
			case SocketOptions.SO_BINDADDR:
				// Needs local_address, which bind, jiConnect or accept sets.
				return local_address.getAddress();

			case SocketOptions.IP_TOS:
				return new Integer(0);
			case SocketOptions.SO_REUSEADDR:
				return Boolean.FALSE;
			case SocketOptions.SO_KEEPALIVE:
				return Boolean.FALSE;
			case SocketOptions.TCP_NODELAY:
				return Boolean.FALSE;
			case SocketOptions.SO_OOBINLINE:
				return Boolean.FALSE;
			default:
				return super.getOption(option);
			}
		} else {
			return super.getOption(option);
		}
	}

	protected int getLocalPort() {
		if(isJISocket()) {
			// On an accepted socket, a port change made by its management subscriber shows here.
			return local_address.getPort();
		} else {
			return super.getLocalPort();
		}
	}

	/**
	 * Reads state under statelock, so a value written by setState or close on another thread is
	 * seen.
	 */
	private boolean isState(int expected) {
		boolean c = false;
		synchronized (statelock) {
			c = (state == expected);
		}
		return c;
	}

	private void setState(int newState) {
		synchronized (statelock) {
			state = newState;
		}
		// The JMX label is updated after the lock is released.
		updateJMXState(counterId, state);
	}

	/**
	 * Does nothing while JMX is off or no counter id exists yet, as before bind or connect creates
	 * one.
	 */
	private void updateJMXState(CounterId cId, int nstate) {
		if(MgmtUtil.getInstance().isJMXEnabled()) {
			if(cId == null)
				return;
			switch(nstate) {
			case VOID:
				cId.setState("|Void|");
				break;
			case CONNECTED:
				cId.setState("|Connected|");
				break;
			case TIMEOUT:
				cId.setState("|Timeout|");
				break;
			case CONNECT_FAILED:
				cId.setState("|ConnectionFailed|");
				break;
			case CLOSED:
				cId.setState("|Closed|");
				break;
			default:
				cId.setState(null);
				break;
			}
		}
	}

	protected void close() throws IOException {
		if(isJISocket()) {
			// Channel-mode close releases the channel, every queued channel and the accept
			// listener under statelock, so onEvent cannot queue a channel in between; it then
			// wakes waiters and unregisters subscribers.
			synchronized (statelock) {
				if(channel != null)
					channel.close();

				if(channels != null) {
					Channel chan = null;
					while((chan = channels.poll()) != null) {
						chan.close();
					}
				}

				// On an accepted socket util is normally null; the remove branch of the subscriber
				// sets it to the server's util, so this also stops the server accepting.
				if(util != null) {
					util.suspendAccepting();
					util.removeEventListener (null, null);
				}

				state = CLOSED;

				if(MgmtUtil.getInstance().isJMXEnabled()) {
					// Only an accepted socket has a parent id; its server's counter gets -1 for
					// the disconnect.
					int parentId = counterId.getParentId();
					if(parentId != -1) {
						CounterId pID = new CounterId(parentId);
						Counter counter = new Counter(pID, OpType.Disconnect, -1l);
						MgmtUtil.getInstance().postMetric(counter);
						updateJMXState(counterId, state);
					}
				}
			}

			// Wakes an accept waiting on lockobj, which then finds the socket closed.
			synchronized (lockobj) {
				lockobj.notifyAll();
			}
			// A closed socket drops its change subscriber, unless it is the last one that its open
			// server accepted or a move took it off its server's port; a closing server drops the last.
			if(fileSubscriber != null && (acceptor.lastAccepted != this && getLocalPort() == acceptor.getLocalPort() || acceptor.isState(CLOSED)))
				Init.getSubject().unregister(fileSubscriber);
			if(lastAccepted != null && lastAccepted.isState(CLOSED))
				Init.getSubject().unregister(lastAccepted.fileSubscriber);
		}
		// Closes the platform impl in both modes.
		super.close();
	}

	void reset() {
		// Channel mode goes back to VOID and discards the channel, ignoring close errors; jiSocket
		// and the queue stay as they are.
		if(isJISocket()) {
			state = VOID;
			try {
				if(channel != null)
					channel.close();
			} catch (IOException e) {
			}
			channel = null;
		} else {
			super.reset();
		}
	}

	public void onEvent (Event e) {
		// Handles accept and connect results: an accepted channel is queued, a connect success
		// sets channel, and a failure records its message and state.
		if(e.getEventId() == AcceptEvent.ACCEPT_SUCCESS) {
			Channel chan = ((AcceptEvent)e).getChannel();
			// statelock makes the closed check and the add atomic against close draining the
			// queue; a channel arriving after close is closed at once.
			synchronized (statelock) {
				if(isState(CLOSED)) {
					try {
						chan.close();
					} catch(IOException io) {}
				} else {
					channels.add(chan);
				}
			}
		} else if(e.getEventId() == ConnectEvent.CONNECT_SUCCESS) {
			channel = ((ConnectEvent) e).getChannel();
		} else if(e.getEventId() == ConnectEvent.CONNECT_FAILED) {
			connectErrMsg = ((ConnectEvent)e).getErrorMessage();
			setState(CONNECT_FAILED);
		}
		// Once a channel is available, size its buffers and mark it connected.
		if (channel != null) {
			try {
				ProcessDataProvider pdp = ProcessUtil.getInstance()
				.getDataProvider();
				channel.setReceiveBuffer(JIBufferSize.getBufSize(pdp)
						.getRcvBufSize());
				channel.setSendBuffer(JIBufferSize.getBufSize(pdp).getSndBufSize());
			} catch (IOException e1) {
				;
			}
			setState(JISocketImpl.CONNECTED);
		}

		// Wakes every thread waiting on the event's object; jiConnect and accept wait on lockobj.
		Object eventObj = e.getEventObject();
		synchronized (eventObj) {
			eventObj.notifyAll();
		}


	}

	boolean isJISocket() {
		return jiSocket;
	}

	void setJISocket(boolean flag) {
		jiSocket = flag;
	}

	private void triggerOptionChange(int optionName, Integer optionValue) throws IOException {
		switch(optionName) {
		case SocketOptions.SO_TIMEOUT:
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps the original stack trace on the SocketException.
	 */
	private void throwSocketException(IOException ie) throws SocketException {
		SocketException se = new SocketException(ie.getMessage());
		se.setStackTrace(ie.getStackTrace());
		throw se;
	}

	protected void finalize() throws Throwable {
		// Removes the monitor, registered under OpType.ServerSocket for a server socket.
		if (counterId != null && MgmtUtil.getInstance().isJMXEnabled())
			MgmtUtil.getInstance().removeMonitor(server ? OpType.ServerSocket : OpType.Socket, counterId);
		super.finalize();
	}

}
