/*
 * Serves a server socket channel in two modes: when bind finds a server mapping for the address in
 * the configuration, connections come from a server socket utility's accept events instead of a
 * native socket, and otherwise most operations fall through to the Unix superclass. In mapped
 * mode, onEvent(Event) pushes each accepted connection into a bounded queue sized by the backlog.
 * implAccept records one pending accept with its handler or future, and onEvent(int, boolean),
 * which the selector thread calls, completes it by wrapping the queue head in a new asynchronous
 * socket channel. The accepting flag lets only one accept run at a time, and updateLock decides
 * who completes it. A management subscriber can move the channel to a new address or close it.
 */
package sun.nio.ch;

import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.Event;
import com.hp.nonstop.net.impl.common.JIHelper;
import com.hp.nonstop.net.impl.common.JILogger;
import com.hp.nonstop.net.impl.common.config.Configuration;
import com.hp.nonstop.net.impl.common.config.Mapping;
import com.hp.nonstop.net.impl.common.config.ServerMapping;
import com.hp.nonstop.net.impl.server.Channel;
import com.hp.nonstop.net.impl.server.Constants;
import com.hp.nonstop.net.impl.server.ServerSocketUtil;
import com.hp.nonstop.net.impl.server.event.AcceptCriteria;
import com.hp.nonstop.net.impl.server.event.AcceptEvent;
import com.hp.nonstop.net.impl.server.event.EventListener;
import com.hp.nonstop.net.impl.server.event.NIOEvent;
import com.hp.nonstop.net.mgmt.ChangeObject;
import com.hp.nonstop.net.mgmt.ConnectionMXBeanRO;
import com.hp.nonstop.net.mgmt.Init;
import com.hp.nonstop.net.mgmt.MgmtUtil;
import com.hp.nonstop.net.mgmt.PropertySubject;
import com.hp.nonstop.net.mgmt.Subscriber;
import com.hp.nonstop.net.mgmt.metrics.CounterId;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.StandardSocketOptions;
import java.nio.channels.AcceptPendingException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.nio.channels.NotYetBoundException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

class JIAsynchronousServerSocketChannelImpl
    extends UnixAsynchronousServerSocketChannelImpl implements JIChImpl, EventListener
{
    /**
     * Set only by bind when the configuration maps the address; most overridden operations test it
     * to choose between the mapped path and the superclass.
     */
    private boolean jichannel = false;
    /**
     * The server mapping found at bind; it builds the accept criteria, and a management update
     * replaces it when the new host and port are also mapped.
     */
    private ServerMapping mapping = null;
    /**
     * Given to the utility along with the listener registration, and used here to guard the
     * listener field and the notified flag.
     */
    private LockObject lockobj = new LockObject();
    private final Object stateLock = new Object();
    private boolean readConfig = false;
    /**
     * Connections delivered by accept events and not yet accepted; created at bind with the
     * backlog as capacity, so it stays null on an unmapped channel.
     */
    private ArrayBlockingQueue <Channel> channels;
    /**
     * Capacity used when bind gets a backlog below 1, e.g. backlog 0 gives a 20-slot queue.
     */
    private static final int DEFAULT_BACKLOG = 20;
    /**
     * True from the successful compareAndSet in implAccept until enableAccept clears it; a second
     * accept started in between gets AcceptPendingException.
     */
    private final AtomicBoolean accepting = new AtomicBoolean();
    /**
     * Obtained on first use by startAccept or accept(Port.PollableChannel, int); its accepting is
     * suspended as the queue fills and continued when a connection is taken.
     */
    private ServerSocketUtil ssutil;
    /**
     * The accept-ready listener; it is told NIO_ACCEPT_READY each time a connection is queued.
     */
    private EventListener listener = null;
    private JIServerSocketOptions options = new JIServerSocketOptions();
    /**
     * Guards acceptPending and the writes of the fields recorded with it; whoever turns
     * acceptPending from true to false owns completing that accept, so close and onEvent never
     * both complete it.
     */
    private final Object updateLock = new Object();
    // pending accept
    private boolean acceptPending;
    private CompletionHandler<AsynchronousSocketChannel, Object> acceptHandler;
    private Object acceptAttachment;
    private PendingFuture<AsynchronousSocketChannel, Object> acceptFuture;
    private AccessControlContext acceptAcc;
    /**
     * The superclass's port under its concrete type, so startPoll and cleanPoll can be called.
     */
    private final JISelectPort port;
    // the management subscriber, registered at the first accept that finds an agent
    private Subscriber subscriber;

    JIAsynchronousServerSocketChannelImpl(Port port) throws IOException {
        super(port);
        // Construction fails with ClassCastException unless the port is a JISelectPort.
        this.port = (JISelectPort) port;
    }

    /**
     * Called before a handler or future is completed, so the completion code may itself start the
     * next accept.
     */
    private void enableAccept() {
        accepting.set(false);
    }

    /**
    * Removes the channel from polling and stops its accepting before closing it; then fails a
    * pending accept and closes the connections queued but never accepted.
    */
    void implClose() throws IOException {
        port.cleanPoll(this);
        // ssutil is null until startAccept or accept(Port.PollableChannel, int) has registered
        // this channel.
        if (ssutil != null) {
            ssutil.suspendAccepting();
            ssutil.removeEventListener(null, null);
        }
        // The subscriber exists only if an accept found a management agent.
        if (subscriber != null)
            Init.getSubject().unregister(subscriber);
        super.implClose();

        // No event finishes the pending accept now, so it fails here, as the Unix channel's does.
        boolean pending;
        synchronized (updateLock) {
            pending = acceptPending;
            // Clearing the flag under the lock means a concurrent onEvent finds nothing pending
            // and returns without completing the accept.
            acceptPending = false;
        }
        if (pending) {
            AsynchronousCloseException x = new AsynchronousCloseException();
            // A null handler means the accept was started as a Future, so the failure goes to the
            // saved future.
            if (acceptHandler == null)
                acceptFuture.setFailure(x);
            else
                Invoker.invokeIndirectly(this, acceptHandler, acceptAttachment, null, x);
        }
        Channel queued;
        // Queued connections have no channel to own them once this one closes, so each is closed;
        // the null check covers an unmapped channel.
        while ((channels != null) && ((queued = channels.poll()) != null))
            queued.close();
    }

    /**
    * Invoked by selector thread to finish pending accept operation.
    */
    public void onEvent(int events, boolean mayNeedInvoke) {
        // Unmapped channels use the superclass's native completion below.
        if (this.isJIChannel() == true) {
            AsynchronousSocketChannel child = null;
            Throwable exc = null;

            // complete the accept
            synchronized (updateLock) {
                // Returns when no accept is pending, e.g. after close already failed it.
                if (!acceptPending)
                    return;
                acceptPending = false;
            }
            try {
                child = finishAccept(acceptAcc);
            } catch (Throwable x) {
                // Failures other than IOException and SecurityException are wrapped, so the
                // handler or future sees one of those two types.
                if (!((x instanceof IOException) || (x instanceof SecurityException)))
                    x = new IOException(x);
                exc = x;
            }

            // allow another accept before invoking handler
            CompletionHandler<AsynchronousSocketChannel, Object> handler = acceptHandler;
            // Handler, attachment and future are read into locals before enableAccept, since an
            // implAccept started after it may overwrite these fields.
            Object att = acceptAttachment;
            PendingFuture<AsynchronousSocketChannel, Object> future = acceptFuture;
            enableAccept();

            if (handler == null) {
                future.setResult(child, exc);
                // A cancelled future leaves the accepted child with no owner, so it is closed and
                // a failure to close is ignored.
                if ((child != null) && future.isCancelled()) {
                    try {
                        child.close();
                    } catch (IOException ce) { } 
                }
            } else {
                Invoker.invoke(this, handler, att, child, exc);
            }
            return;
        }

        super.onEvent(events, mayNeedInvoke);
    }

    public SocketAddress getLocalAddress() throws IOException {
        if (!isOpen())
            throw new ClosedChannelException();

        // For a mapped channel this is the address passed to bind (the wildcard one for null), or
        // the one set by a configuration update.
        return localAddress;
    }

    public <T> AsynchronousServerSocketChannel setOption(SocketOption<T> name,
        T value) throws IOException
    {
        if (name == null)
            throw new NullPointerException();
        // The superclass's option set decides what is supported, for mapped channels too.
        if (!supportedOptions().contains(name))
            throw new UnsupportedOperationException("'" + name + "' not supported");       

        if (this.isJIChannel() == true) {
            synchronized (stateLock) {
                if (!isOpen())
                    throw new ClosedChannelException();
                // A mapped channel stores no value: SO_RCVBUF with an Integer only logs a message,
                // any other supported option is ignored, and getOption keeps reporting its fixed
                // values.
                if ((name.equals(StandardSocketOptions.SO_RCVBUF)) &&
                    (value != null) && (value instanceof Integer)) {
                    JILogger.info("Value is set to the MTU attribute configured for the Client");
                }
            }

            return this;
        }

        return super.setOption(name, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOption(SocketOption<T> name) throws IOException {
        if (name == null)
            throw new NullPointerException();
        if (!supportedOptions().contains(name))
            throw new UnsupportedOperationException("'" + name + "' not supported");

        if (this.isJIChannel() == true) {
            // don't allow access if channel is closed
            synchronized (stateLock) {
                if (!isOpen())
                    throw new ClosedChannelException();

                // A mapped channel reports the fixed size held in options (30000), SO_REUSEADDR as
                // false, and null for any other supported option.
                if (name.equals(StandardSocketOptions.SO_RCVBUF))
                    return (T)Integer.valueOf(options.rcvBufSize);
                else if (name.equals(StandardSocketOptions.SO_REUSEADDR))
                    return (T)Boolean.valueOf(false);
                else
                    return null;
            }
        }

        return super.getOption(name);
    }

    /**
     * Wraps the queue head in a new socket channel whose connect address comes from
     * generateConnectAddress; when JMX is enabled and this is the MX subclass, the variant
     * carrying its counter id is built instead. Needs a non-null queue, so a mapped channel.
     */
    private AsynchronousSocketChannel finishAccept(AccessControlContext acc)
        throws IOException, SecurityException
    {
        @SuppressWarnings("unchecked")
        AsynchronousSocketChannel ch = null;

        // As in createSocketChannel: the poll below frees a slot of a full queue, so accepting
        // resumes.
        if (channels.remainingCapacity() == 0)
            ssutil.continueAccepting();

        if ((MgmtUtil.getInstance().isJMXEnabled() == true) &&
            (this instanceof JIAsyncServerSocketChannelMXImpl)) {
            CounterId counterId = ((JIAsyncServerSocketChannelMXImpl) this).getCounterId();
            ch = new JIAsyncSocketChannelMXImpl(counterId, port, channels.poll(),
                generateConnectAddress(super.localAddress));
        } else {
            ch = new JIAsynchronousSocketChannelImpl(port, channels.poll(),
                generateConnectAddress(super.localAddress));
        }

        return ch;
    }

    private InetSocketAddress generateConnectAddress(InetSocketAddress localAddress) {
        InetSocketAddress address = null;
        if (! localAddress.getAddress().isAnyLocalAddress())
            address = new InetSocketAddress(localAddress.getAddress(),localAddress.getPort());
        else
            address = JIHelper.getLocalSocketAddress(localAddress.getAddress(),
                localAddress.getPort());
        return address;
    }

    /**
     * Builds the same channel as finishAccept, but returns null on an empty queue and prints an
     * IOException from the constructor instead of throwing it.
     */
    private JIAsynchronousSocketChannelImpl createSocketChannel() {
        JIAsynchronousSocketChannelImpl ch = null;

        if (channels.peek() != null) {
            // A full queue means onEvent(Event) suspended accepting; the poll below frees a slot,
            // so accepting resumes.
            if (channels.remainingCapacity() == 0) {
                ssutil.continueAccepting();
            }

            try {
                if ((MgmtUtil.getInstance().isJMXEnabled() == true) &&
                    (this instanceof JIAsyncServerSocketChannelMXImpl)) {
                    CounterId counterId = ((JIAsyncServerSocketChannelMXImpl) this).getCounterId();
                    ch = new JIAsyncSocketChannelMXImpl(counterId, port, channels.poll(),
                        generateConnectAddress(super.localAddress));
                } else {
                    ch = new JIAsynchronousSocketChannelImpl(port, channels.poll(),
                        generateConnectAddress(super.localAddress));
                }
            } catch (IOException e) {
                e.printStackTrace(System.err);
            }
        }

        return ch;
    }

    /**
    * Initiates an operation to accept a connection.
    */
    Future<AsynchronousSocketChannel> implAccept(Object att,
    CompletionHandler<AsynchronousSocketChannel, Object> handler) {
        if (this.isJIChannel() == true) {
            Throwable exc = null;
            PendingFuture<AsynchronousSocketChannel, Object> future = null;;

            // A closed channel fails at once: the future form returns a completed failure, and the
            // handler form gets ClosedChannelException through the invoker.
            if (!isOpen()) {
                exc = new ClosedChannelException();
                if (handler == null)
                    return CompletedFuture.withFailure(exc);
                Invoker.invoke(this, handler, att, null, exc);
                return null;
            }

            // These checks throw before the accepting flag is taken, so they leave no accept
            // recorded.
            if (localAddress == null)
                throw new NotYetBoundException();

            if (isAcceptKilled())
                throw new RuntimeException("Accept not allowed due cancellation");

            // check and set flag to prevent concurrent accepting
            if (!accepting.compareAndSet(false, true))
                throw new AcceptPendingException();

            try {
                begin();
                // start asynchronous accept
                startAccept();

                // One subscriber is registered with the management agent, when an agent exists;
                // close unregisters it.
                PropertySubject mxAgent = (PropertySubject) Init.getSubject();
                if ((mxAgent != null) && (subscriber == null))
                    this.initFileWatchServiceForJI(mxAgent);

                // record the pending accept, completed later by the selector thread
                synchronized (updateLock) {
                    // A null handler means the caller wants a Future, so a PendingFuture is made
                    // and returned; otherwise the handler and attachment are saved.
                    if (handler == null) {
                        this.acceptHandler = null;
                        future = new PendingFuture<AsynchronousSocketChannel, Object>(this);
                        acceptFuture = future;
                    } else {
                        this.acceptHandler = handler;
                        this.acceptAttachment = att;
                    }
                    // The access control context is captured only when a security manager is
                    // installed.
                    acceptAcc = (System.getSecurityManager() == null) ? null : AccessController.getContext();
                    // Set last, and under the same lock that onEvent uses to test it, so onEvent
                    // finds the other fields already filled in.
                    acceptPending = true;
                }
                // register for connections
                port.startPoll(this, SelectionKey.OP_ACCEPT);
                // Polling is registered only after the accept is recorded, so an event that
                // arrives at once already finds it pending.
                return future;
            } catch (Throwable x) {
                // A ClosedChannelException from registration is reported as
                // AsynchronousCloseException.
                if (x instanceof ClosedChannelException)
                    x = new AsynchronousCloseException();
                exc = x;
            } finally {
                end();
            }

            // Only a failed registration reaches this point, with exc set, so that failure is what
            // the handler or future receives.
            AsynchronousSocketChannel child = null;
            if (exc == null) {
                try {
                child = finishAccept(null);
                } catch (Throwable x) {
                    exc = x;
                }
            }

            // re-enable accepting before invoking handler
            enableAccept();

            if (handler == null)
                return CompletedFuture.withResult(child, exc);
            Invoker.invokeIndirectly(this, handler, att, child, exc);
            return null;
        }

        return super.implAccept(att, handler);
    }

    public AsynchronousServerSocketChannel bind(SocketAddress local, int backlog) throws IOException {
        InetSocketAddress isa = null;

        try {
            begin();
            // A null address becomes the wildcard address with port 0; any other is checked by
            // Net.checkAddress.
            isa = (local == null) ? new InetSocketAddress(0) :
            Net.checkAddress(local);

            Configuration config = null;
            Mapping mapping = null;
            config = Configuration.getConfiguration();
            // The channel becomes mapped only when the configuration has a server-socket mapping
            // for this address and port; it then returns without a native bind, and otherwise the
            // superclass binds after end.
            if ((config != null) && ((mapping = config.getMapping(isa.getAddress(), isa.getPort(), Mapping.SERVER_SOCKET)) != null)) {
                this.mapping = (ServerMapping) mapping;
                jichannel = true;
                this.localAddress = isa;
                // The backlog sets the queue capacity, e.g. backlog 50 allows 50 queued
                // connections, while 0 or a negative value gives DEFAULT_BACKLOG.
                channels = new ArrayBlockingQueue<Channel>((backlog < 1) ? DEFAULT_BACKLOG : backlog);
                // Reads the superclass's SO_RCVBUF and passes it to setOption, which on a mapped
                // channel only logs, so options.rcvBufSize stays 30000.
                setOption(StandardSocketOptions.SO_RCVBUF, super.getOption(StandardSocketOptions.SO_RCVBUF));
                return this;
            }
        } finally {
            end();
        }

        return super.bind(local, backlog);
    }

    public boolean isJIChannel() {
        return this.jichannel;
    }

    /**
     * Registers this channel for inbound connections matching its mapping,
     * if not already registered.
     */
    public void startAccept() {
        // Later calls, such as each later implAccept, find ssutil set and do nothing, so the
        // registration lasts across accepts until close removes it.
        if (ssutil == null) {
            ssutil = (ServerSocketUtil) ServerSocketUtil.getInstanceForUnlimitedConnections();
            ssutil.addEventListener(this,
                AcceptCriteria.createAcceptCriteria(this.mapping),
                this.lockobj, true);
        }
    }

    /**
     * Only ACCEPT_SUCCESS events carry a connection to queue; all other events are ignored.
     */
    public void onEvent(Event e) {
        Channel channel = null;
        if (e.getEventId() == AcceptEvent.ACCEPT_SUCCESS) {
            channel = ((AcceptEvent) e).getChannel();

            // Accepting is suspended when this connection takes the last free slot, e.g. capacity
            // 20 with 19 queued; taking a connection out later resumes it.
            if (channels.remainingCapacity() == 1) {
                ssutil.suspendAccepting();
            }
            try {
                // add throws IllegalStateException when the queue is already full, e.g. for an
                // event arriving after suspension; the connection is then closed and a warning
                // logged.
                channels.add(channel);

                // The listener is told after the add, so isAcceptReady already returns true when
                // it reacts.
                if (listener != null) {
                    listener.onEvent(new NIOEvent() {
                        @Override
                        public Object getEventObject() {
                            return null;
                        }
                        @Override
                        public int getEventId() {
                            return NIOEvent.NIO_ACCEPT_READY;
                        }
                    });
                }
            } catch (IllegalStateException e1) {
                try {
                    channel.close();
                    if (JILogger.isLoggable(Constants.LOG_WARNING)) {
                        JILogger.warning("QUEUE FULL:CAPACITY[" + channels.size() +
                        "], PORT[" + this.localAddress.getPort() + "]");
                    }
                } catch (IOException e2) {
                    e2.printStackTrace(System.err);
                }
            }
        }
    }

    public Channel getChannel() {
        return null;
    }

    /**
     * Tells whether or not a connection is available to be accepted.
     *
     * @return <code>true</code> if accept() on this will proceed without
     *          waiting or false
    */
    public boolean isAcceptReady() {
        // False on an unmapped channel, whose queue was never created.
        return ((channels != null) && (channels.peek() != null));
    }

    /**
     * Not supported by this channel.
     *
     * @return always <code>null</code>
     */
    public SocketChannel accept(long timeout) throws IOException {
        return null;
    }

    /**
     * Ensures the channel is registered for inbound connections and reports
     * whether an accepted connection is available.
     *
     * @return 1 if a connection was taken from the queue, otherwise -2
     */
    public int accept(final Port.PollableChannel sc, int ops) throws IOException {
        if (!isOpen())
            throw new ClosedChannelException();

        // The same one-time registration as startAccept.
        if (ssutil == null) {
            ssutil = (ServerSocketUtil) ServerSocketUtil.getInstanceForUnlimitedConnections();
            ssutil.addEventListener(this,
                AcceptCriteria.createAcceptCriteria(this.mapping),
                this.lockobj, true);
        }

        // lockobj is the object given to the utility at registration, so this block is serialized
        // with listener changes.
        synchronized (lockobj) {
            lockobj.objectNotified = false;
            while (true) {
                if (lockobj.objectNotified) {
                    createSocketChannel();
                    return 1;
                }

                return -2;
            }
        }
    }

    /**
     * Only criteria type NIO_ACCEPT_READY_CRITERIA stores the listener. If a connection is already queued, the
     * listener is told at once so earlier arrivals are not missed.
     */
    public void addEventListener(EventListener listener, Criteria criteria,
        Object attachment, boolean retry) {
        synchronized (lockobj) {
            // Any other criteria type leaves the stored listener unchanged.
            switch (criteria.getCriteriaType()) {
            case Criteria.NIO_ACCEPT_READY_CRITERIA:
                this.listener = listener;
                break;

            default:
                break;
            }
        }

        // This check runs outside lockobj and notifies the listener argument, so it also runs when
        // the criteria type stored nothing.
        if (isAcceptReady() == true) {
            listener.onEvent(new NIOEvent() {
                @Override
                public Object getEventObject() {
                    return null;
                }
                @Override
                public int getEventId() {
                    return NIOEvent.NIO_ACCEPT_READY;
                }
            });
        }
    }

    public void removeEventListener(EventListener listener, Criteria criteria) {
        synchronized (lockobj) {
            // Clears the listener whatever listener or criteria is passed.
            this.listener = null;
        }
    }

    public boolean isInErrorState() {
        return false;
    }

    /**
     * Shared monitor for the utility registration and the listener; objectNotified is read by
     * accept(Port.PollableChannel, int).
     */
    private class LockObject {
        boolean objectNotified = false;
    }

    private class JIServerSocketOptions {
        /**
         * Reported by getOption as SO_RCVBUF for mapped channels; nothing in this class changes
         * it.
         */
        private int rcvBufSize = 30000;

        private JIServerSocketOptions() {
        }
    }

    /**
     * Creates the subscriber that follows connection changes from the management agent, then links
     * it both ways: registered with the agent and attached to it.
     */
    private void initFileWatchServiceForJI(PropertySubject mxAgent) {
        subscriber = new Subscriber("JI-NIO") {
            public void update(ChangeObject changeObject) {
                com.hp.nonstop.net.mgmt.ChangeObject.Type eventType = changeObject.getEventType();
                ConnectionMXBeanRO oldConnection = (ConnectionMXBeanRO) changeObject.getOldValue();
                ConnectionMXBeanRO newConnection = (ConnectionMXBeanRO) changeObject.getNewValue();

                try {
                    if (eventType.equals(ChangeObject.Type.CONNECTION_MODIFIED)) {
                        // A change applies only to a server-type connection whose host equals the
                        // host name of localAddress, ignoring case, and whose port equals the
                        // bound port.
                        if ((oldConnection.isClientSocketType() == false) &&
                            (oldConnection.getHost().equalsIgnoreCase(localAddress.getAddress().getHostName())) &&
                            (oldConnection.getPort() == localAddress.getPort())) {
                            JILogger.debug("Updating the connection: " + newConnection.getHost() + ":" + newConnection.getPort());
                            InetAddress addr = InetAddress.getByName(newConnection.getHost());
                            int port = newConnection.getPort();

                            // localAddress moves before re-registration, so getLocalAddress and
                            // the connect address of later accepted channels use the new host and
                            // port.
                            localAddress = new InetSocketAddress(InetAddress.getByName(newConnection.getHost()),
                                newConnection.getPort());

                            // Accepting is suspended and this listener removed under the old
                            // mapping's criteria before the mapping is replaced.
                            ssutil.suspendAccepting();
                            ssutil.removeEventListener(JIAsynchronousServerSocketChannelImpl.this,
                                AcceptCriteria.createAcceptCriteria(mapping));

                            Configuration config = Configuration.getConfiguration();
                            if (config != null) {
                                Mapping m = null;
                                // If the new address has no mapping, the old mapping stays and its
                                // criteria are installed again.
                                if ((m = config.getMapping(addr, port, Mapping.SERVER_SOCKET)) != null)
                                    mapping = (ServerMapping) m;
                            }
                            ssutil.setCondition((AcceptCriteria) AcceptCriteria.createAcceptCriteria(mapping));
                            ssutil.continueAccepting();
                        }
                    } else if (eventType.equals(ChangeObject.Type.CONNECTION_REMOVED)) {
                        if ((oldConnection.isClientSocketType() == false) &&
                            (oldConnection.getHost().equalsIgnoreCase(localAddress.getAddress().getHostName())) &&
                            (oldConnection.getPort() == localAddress.getPort())) {
                            JILogger.debug("Removing the connection: " + oldConnection.getHost() + ":" + oldConnection.getPort());
                            // A removed connection closes the whole channel, and implClose
                            // unregisters this subscriber.
                            JIAsynchronousServerSocketChannelImpl.this.close();
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as an unknown host name, is printed and the update is
                    // dropped.
                    e.printStackTrace(System.err);
                }
            }
        };
        mxAgent.register(subscriber);
        subscriber.attach(mxAgent);
    }
}
