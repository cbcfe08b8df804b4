/*
 * Server socket channel that skips super.bind and the native accept when the configuration holds a
 * server mapping for the bind address; connections then arrive as AcceptEvents from a shared
 * ServerSocketUtil, and without a mapping every override defers to ServerSocketChannelImpl. The
 * first accept or startAccept registers this channel as listener. onEvent queues each delivered
 * Channel in a bounded ArrayBlockingQueue sized from the bind backlog, and accept drains it,
 * wrapping each entry in a JISocketChannelImpl. onEvent, accept and close meet on lockobj, whose
 * objectNotified flag wakes a waiting accept. A management subscriber, registered after the first
 * returned connection, can rebind the mapping or close the channel.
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

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.nio.channels.AlreadyBoundException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetBoundException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Extension of ServerSocketChannelImpl that provides an accept through the
 * JI layer. Invoking the bind method on the channel makes it a JIChannel
 * if a mapping for the bind address is found in the configuration. Every
 * overridden method then takes the JI path; otherwise the default
 * implementation is used.
 */
class JIServerSocketChannelImpl extends ServerSocketChannelImpl implements
        JIChImpl, EventListener {

    /**
     * This flag is initialized to false. It is set to true, if the
     * ServerSocketChannel is bound to an address for which a mapping is found.
     */
    private boolean jichannel = false;
    /**
     * If jichannel == true, this reference has been set by bind
     */
    private ServerMapping mapping = null;

    /**
     * Monitor shared by accept, onEvent and close; it is handed to ServerSocketUtil as the event
     * object at registration, and onEvent locks the object it gets back from the event.
     */
    private LockObject lockobj = new LockObject();
    /**
     * Serializes bind, accept and startAccept, so ssutil is created and registered at most once
     * even when threads race.
     */
    private Object synclock = new Object();

    /**
     * Used for storing the accepted sockets and providing access to
     * the stored SocketChannels for the accept method.
     */
    private ArrayBlockingQueue<Channel> channels;
    /**
     * Null until the first accept or startAccept; implCloseSelectableChannel checks for that
     * before suspending.
     */
    private ServerSocketUtil ssutil;

    /**
     * Only rcvBufSize is read, by getOption in JI mode.
     */
    private JIServerSocketOptions options = new JIServerSocketOptions();
    /**
     * Set only in JI mode, by bind and by the subscriber on a connection change; isBound,
     * localAddress and getLocalAddress report it instead of the superclass state.
     */
    private InetSocketAddress localAddress;
    /**
     * Guards localAddress reads and the lazily created socket adaptor in JI mode.
     */
    private final Object stateLock = new Object();
    /**
     * Queue capacity used when bind gets a backlog below 1.
     */
    private static final int DEFAULT_BACKLOG = 20;
    private SelectorProvider provider = null;
    /**
     * Single accept-ready listener, set by addEventListener and cleared by removeEventListener;
     * onEvent reads it under lockobj.
     */
    private EventListener listener = null;
    private ServerSocket socket = null;
    /**
     * The channel's one management change subscriber, registered at its first accepted connection
     * and unregistered at close.
     */
    private Subscriber subscriber = null;
   

    /**
     * Creates the channel for the given provider.
     */
    JIServerSocketChannelImpl(SelectorProvider provider) throws IOException {
        super(provider);
        this.provider = provider;
    }

    /**
     * Only a non-null address with a server mapping takes the JI path: the mapping and address are
     * stored, the accept queue is allocated and the method returns without calling super.bind. A
     * null address, a missing configuration or no mapping falls through to super.bind. The open
     * and bound checks come first, so a closed or already bound channel fails before the
     * configuration lookup.
     */
    @Override
    public ServerSocketChannel bind(SocketAddress localAddr, int backlog)
            throws IOException {
        synchronized (synclock) {
            Configuration cf;
            if (localAddr != null) {
                if (!isOpen()) {
                    throw new ClosedChannelException();
                }
            	if (isBound()) {
            	    throw new AlreadyBoundException();
            	}
                InetSocketAddress checkedLocalAddr =
                    Net.checkAddress(localAddr);
                Mapping map = null;
                // Get Configuration object
                cf = Configuration.getConfiguration();
                if (cf != null) {
                    // Get ServerMapping for given localAddr. If null, continue.
                    map = cf.getMapping(checkedLocalAddr.getAddress(),
                            checkedLocalAddr.getPort(),
                            Mapping.SERVER_SOCKET);
                    if (map != null) { // Found a ServerMapping in map
                        // Store mapping for later use in 'accept'
                        this.mapping = (ServerMapping)map;
                        jichannel = true;
                        // Stores the address as passed in; from here isBound is true, because
                        // isJIChannel holds and this field is non-null.
                        this.localAddress = (InetSocketAddress) localAddr;
                        // A backlog of 0 or less gives capacity 20; a backlog of 50 lets up to 50
                        // connections wait for accept.
                        this.channels =
                            new ArrayBlockingQueue<Channel>
                            ((backlog < 1) ? DEFAULT_BACKLOG : backlog);
                        return this;
                    }
                }
            }
        }
        // jichannel stays false here, so every override takes the superclass path.
        super.bind(localAddr, backlog);
        return this;
    }

    @Override
    public SocketChannel accept() throws IOException {
        // A zero timeout means waiting without limit in JI mode.
        return accept(0);
    }

    /**
     * Overridden accept method.
     */
    @Override
    public SocketChannel accept(long timeout) throws IOException {
        // A non-JI channel leaves synclock and calls super.accept(), which takes no timeout.
        synchronized (synclock) {
	        if (isJIChannel()) {
			if (!isOpen()) {
			    throw new ClosedChannelException();
			}
			if (!isBound()) {
			    throw new NotYetBoundException();
			}	        		
			// The accept criteria come from the mapping saved by bind, and lockobj is passed as
			// the event object that onEvent later locks.
			if (ssutil == null) {
			    ssutil = (ServerSocketUtil) ServerSocketUtil.getInstanceForUnlimitedConnections();
			    ssutil.addEventListener(this, AcceptCriteria.createAcceptCriteria(mapping), lockobj, true);
			}
			
			synchronized (lockobj) {
			    // Waits only when the queue is empty; a queued Channel is taken at once.
			    if (channels.peek() == null) {
			        // Only a notification from onEvent or close, non-blocking mode, closing the
			        // channel, or a positive timeout running out ends the wait.
			        long end = System.currentTimeMillis() + timeout, left = timeout;
			        // With timeout 500, end is now plus 500 and left shrinks on each pass, so a
			        // wake with left at or below 0 throws; with timeout 0 the check is skipped and
			        // wait(0) blocks until notified.
			        while(!lockobj.objectNotified && isBlocking() && isOpen()) {
				    if (timeout > 0 && (left = end - System.currentTimeMillis()) <= 0)
				        throw new SocketTimeoutException("Accept timed out");
				    try {
				        lockobj.wait(left);
				    } catch (InterruptedException try_again) {
					    // An interrupt while still open loops back to waiting; after close the
					    // loop ends.
					    if (!isOpen()) break; 
				    }
			        }
			    }
			    // Clears the flag so the next accept waits for a new notification; several events
			    // can set it before it is cleared, which is why the queue is checked before
			    // waiting.
			    lockobj.objectNotified = false;
			}

			// Null when the queue is empty, as in non-blocking mode or after close woke the wait.
			JISocketChannelImpl sc = createSocketChannel();
			PropertySubject subject = (PropertySubject) Init.getSubject();
			// The subscriber is created at most once, and only after a connection was actually
			// returned and a PropertySubject exists.
			if (sc != null && subject != null && subscriber == null) {
			    initFileWatchServiceForJI(subject);
			}
			return sc;
	        }
        } // synchronized
        return super.accept();
    }

    /**
     * Overridden socket method.
     */
    @Override
    public ServerSocket socket() {
    	// In JI mode one JIServerSocketAdaptor is created lazily and cached under stateLock.
    	if (isJIChannel()) {
	        synchronized (stateLock) {
	            if (socket == null)
	                socket = JIServerSocketAdaptor.create(this);
	            return socket;
	        }
    	} else {
    		return super.socket();
    	}
    }

    /**
     * Overridden getLocalAddress method.
     */
    @Override
    public SocketAddress getLocalAddress() throws IOException {
    	if (isJIChannel()) {
	        synchronized (stateLock) {
	            if (!isOpen())
	                throw new ClosedChannelException();
	            return localAddress;
	        }
    	} else {
    		return super.getLocalAddress();
    	}
    }

    /**
     * Overridden isBound method.
     */
    @Override
    public boolean isBound() {
    	if (isJIChannel()) {
	        synchronized (stateLock) {
	            // Bound in JI mode means bind stored an address, whatever the superclass thinks.
	            return localAddress != null;
	        }
    	} else {
    		return super.isBound();
    	}
    }

    /**
     * Overridden localAddress method.
     */
    @Override
    public InetSocketAddress localAddress() {
    	if (isJIChannel()) {
	        synchronized (stateLock) {
	            return localAddress;
	        }
    	} else {
    		return (InetSocketAddress) super.localAddress();
    	}
    }

    /**
     * Overridden setOption method.
     */
     public <T> 
     ServerSocketChannel setOption(SocketOption<T> name, T value)
	    throws IOException
    {
        if ( name==null ) {
            throw new NullPointerException();
        }
        // Checked before the mode branch, so an unsupported option fails the same way in both
        // modes.
        if (!(this.supportedOptions().contains(name))) {
            throw new UnsupportedOperationException("'" + name + "' not supported");
        }

    	// Nothing is stored in JI mode, so getOption keeps returning its fixed values afterwards.
    	if (isJIChannel()) {
    		
    		synchronized (stateLock) {
	            if (!isOpen())
	                throw new ClosedChannelException();
	            
	            // SO_RCVBUF is accepted here but not applied
	            if (name.equals(StandardSocketOptions.SO_RCVBUF)
	            		&& (value != null) && (value instanceof Integer)) {
	            }
    		}
    		return this;    		
    	} else {
    		return super.setOption(name, value);
    	}
    }

    /**
     * Overridden getOption method.
     */
    @SuppressWarnings("unchecked")	// Because of the unchecked cast
     public <T> 
     T getOption(SocketOption<T> name) throws IOException
    {
        if ( name==null ) {
            throw new NullPointerException();
        }
        if (!(this.supportedOptions().contains(name))) {
            throw new UnsupportedOperationException("'" + name + "' not supported");
        }

    	if (isJIChannel()) {
    		
    		synchronized (stateLock) {
    			
	            if (!isOpen())
	                throw new ClosedChannelException();
	            
	            // JI-mode values are fixed: SO_RCVBUF gives rcvBufSize (30000), SO_REUSEADDR
	            // false, any other supported option null.
	            if (name.equals(StandardSocketOptions.SO_RCVBUF)) {
	            	return (T) (new Integer(options.rcvBufSize)); 
	            } else if (name.equals(StandardSocketOptions.SO_REUSEADDR)) {
	            	return (T) (Boolean.FALSE);
	            } else {
	            	return null;
	            }
    		}
    	} else {
    		return super.getOption(name);
    	}
    }
    
    /**
     * Overridden translateReadyOps method.
     */
    @Override
    public boolean translateReadyOps(int ops, int initialOps, SelectionKeyImpl sk) {
    	if (isJIChannel()) {
    		// In JI mode the selector sets the ready ops itself.
    		return true;
    	} else {
    		return super.translateReadyOps(ops, initialOps, sk);
    	}
    }

    public boolean isInErrorState() {
        return false;
    }


    /**
     * Overridden implCloseSelectableChannel method.
     */
    @Override
    protected void implCloseSelectableChannel() throws IOException {
    	if (isJIChannel()) {
    		// Stop accepting and drop the listener and the subscriber first, then close connections
    		// that were queued but never accepted. Last, wake any waiting accept so it sees the
    		// closed state.
    		synchronized (lockobj) {
    			if (ssutil != null) {
    			    ssutil.suspendAccepting();
    			    ssutil.removeEventListener(null, null);
    			}
    			if (subscriber != null) {
    			    Init.getSubject().unregister(subscriber);
    			}
    			
    			Channel ch;
    			
    			// Queued channels were never handed out by accept, so this channel closes each of
    			// them itself.
    			while ((ch = channels.poll()) != null) {
    			    ch.close();
    			}
    			
    			// After the queue is emptied, a woken accept finds no Channel and returns null.
    			lockobj.objectNotified = true;
    			lockobj.notifyAll();
    		}
    	}
    	// Runs in both modes, so the superclass releases its own resources too.
    	super.implCloseSelectableChannel();
    }
    
    /**
     * @see JIChImpl#isJIChannel()
     */
    public boolean isJIChannel() {
        return jichannel;
    }

    /**
     * @see JIChImpl#startAccept()
     */
    public void startAccept() {
        // Same lazy registration as accept, so accepting can begin before the first accept call;
        // synclock keeps the two from registering twice.
        synchronized (synclock) {
	        if (ssutil == null) {
	            ssutil = (ServerSocketUtil) ServerSocketUtil.getInstanceForUnlimitedConnections();
	            ssutil.addEventListener(this, AcceptCriteria.createAcceptCriteria(mapping), lockobj, true);
	        }
        }
    }

    /**
     * @see EventListener#onEvent(Event)
     */
    public void onEvent(Event event) {
    	// Events other than ACCEPT_SUCCESS are ignored.
    	if (event.getEventId() == AcceptEvent.ACCEPT_SUCCESS) {
    	
	        AcceptEvent e = (AcceptEvent) event; 
	        EventListener eventListener = null;
	        LockObject lObject = (LockObject) e.getEventObject();
	        
	        synchronized (lObject) {
	            Channel channel = e.getChannel();

	            // Suspends when one slot is left, before adding, so the incoming Channel takes the
	            // last slot; with capacity 20 the suspend happens as the 20th is queued, and
	            // createSocketChannel resumes when it takes from a full queue.
	            if (this.channels.remainingCapacity() == 1) {
	        	    ssutil.suspendAccepting();
	            }

	            try {
	        	    this.channels.add(channel);
	        	    if (listener != null) {
	        		    eventListener = listener;
	        	    }
	            } catch (IllegalStateException ise) {
	                try {
	                    channel.close();
	                    if (JILogger.isLoggable(Constants.LOG_WARNING)) {
	                	  JILogger.warning("QUEUE FULL:CAPACITY[" + channels.size() +
	                        "], PORT[" +
	                        this.localAddress.getPort() + "]"); 
	                   }
	                } catch (IOException ioe) {
	                  ioe.printStackTrace(System.err);
	                }
	            } finally {
	        	    lObject.objectNotified = true;
	        	    lObject.notifyAll();
	            }
	        }
	        
	        // The listener is called after the monitor is released, using the value read under it,
	        // so its callback never runs while lObject is held.
	        if (eventListener != null) {
            		eventListener.onEvent(new NIOEvent() {
            
            		public Object getEventObject() {
            	    		return null;
            		}
            
            		public int getEventId() {
            	    		return NIOEvent.NIO_ACCEPT_READY;
            		}
                		});
            		}
    	}    		
    }
    
    public Channel getChannel() {
        return null;
    }
    
    /**
     * @see JIChImpl#isAcceptReady()
     */
    public boolean isAcceptReady() {
    	// True only once bind made a queue and at least one Channel waits; a non-JI channel has a
    	// null queue and gets false.
    	return ((channels != null) && (channels.peek() != null));
    }

    /**
     * Takes the head Channel and wraps it, returning null when the queue is empty. Resuming when
     * the queue was full undoes the suspend from onEvent. The MX variant is built only when JMX is
     * enabled and this is a JIServerSocketChannelMXImpl, so accepted connections share the
     * server's counter id. If wrapping throws, the Channel is closed and the exception propagates.
     */
    private JISocketChannelImpl createSocketChannel() throws IOException {
        JISocketChannelImpl sc = null;
	    
	    if (channels.peek() != null) {
    		if (channels.remainingCapacity() == 0) {
    			ssutil.continueAccepting();
    		}
    		
    		Channel ch = channels.poll();
    		try {
    			if ((MgmtUtil.getInstance().isJMXEnabled()) &&
    				(this instanceof JIServerSocketChannelMXImpl)) {
	    				sc = new JISocketChannelMXImpl
	    				(((JIServerSocketChannelMXImpl)this).getCounterId(), provider, ch, true, generateConnectAddress(localAddress));
    			} else {
    				sc = new JISocketChannelImpl(provider, ch, true, generateConnectAddress(localAddress));
    			}
	    		// Copies the mapping's propagate-transaction setting onto the accepted
	    		// connection's channel.
	    		sc.channel.setProperty("propagate_transaction",
	    			new Boolean(mapping.isPropagateTransaction()));
	    	} catch (IOException io_e) { ch.close(); throw io_e; }
	    }
    
	    return sc;
    }
    
    private InetSocketAddress generateConnectAddress(InetSocketAddress localAddress) {
    	InetSocketAddress connectAddress = null;
    	
    	if (!localAddress.getAddress().isAnyLocalAddress()) {
    		connectAddress = new InetSocketAddress(localAddress.getAddress(), localAddress.getPort());
    	} else {
    		connectAddress = JIHelper.getLocalSocketAddress(localAddress.getAddress(), localAddress.getPort());
    	}
    	return connectAddress;
    }
    
    /**
     * Only a listener with NIO_ACCEPT_READY_CRITERIA is stored, replacing any earlier one. If
     * connections are already queued, l is sent an accept-ready event at once, because onEvent
     * signals only on later arrivals.
     */
    public void addEventListener(EventListener l, Criteria criteria, Object eventObject, boolean firstListener) {
	    synchronized(lockobj) {
     		if (criteria.getCriteriaType() == Criteria.NIO_ACCEPT_READY_CRITERIA) {
    		    listener = l; 
	    	}
	    }
	    if (isAcceptReady()) {
	        l.onEvent(new NIOEvent() {
            
	            public Object getEventObject() {
    		        return null;
    	        }
        
  		        public int getEventId() {
        		    return NIOEvent.NIO_ACCEPT_READY;
    		    }
	    	});
    	}
    }

    /**
     * Clears the single listener whatever arguments are passed.
     */
    public void removeEventListener(EventListener l, Criteria c) {
        synchronized(lockobj) {
	        listener = null; 
        }
    }

    /**
     * Registers one subscriber with the subject and attaches the subject to it. A change acts only
     * on a server-side connection whose host equals this channel's host name and whose port equals
     * its port. A modification that keeps the host moves localAddress, re-registers the accept
     * criteria from the new mapping when the configuration has one, and resumes accepting; a host
     * change is refused with a warning. A removal closes the channel. Exceptions are printed, not
     * rethrown.
     */
    private void initFileWatchServiceForJI(PropertySubject subject) {
	    // Subscriber notified by the subject when a connection is modified or removed
	    subscriber = new Subscriber("JI-NIO") {
	        public void update(ChangeObject co) {
	            ChangeObject.Type ev = co.getEventType();
	            ConnectionMXBeanRO oldCon = (ConnectionMXBeanRO) (co.getOldValue());
	            ConnectionMXBeanRO newCon = (ConnectionMXBeanRO) (co.getNewValue());
	       
	            try {
	        	    if (ev.equals(ChangeObject.Type.CONNECTION_MODIFIED)) {
	                    if (!oldCon.isClientSocketType()
	                            && oldCon.getHost().equalsIgnoreCase(localAddress.getAddress().getHostName())
	                            && oldCon.getPort() == localAddress.getPort()) {
	                        JILogger.debug("Updating the connection: " + newCon.getHost() + ":" + newCon.getPort());
	                        if (oldCon.getHost().equalsIgnoreCase(newCon.getHost())) {
	                        InetAddress inetAddr = InetAddress.getByName(newCon.getHost());
	                        int newPort = newCon.getPort();		
	                        localAddress = new InetSocketAddress(InetAddress.getByName(newCon.getHost()), newCon.getPort());
	                        // Accepting stays suspended and the listener removed while the
	                        // criteria are swapped; the new condition uses the new mapping, or the
	                        // old one if none is found.
	                        ssutil.suspendAccepting();
	        			    ssutil.removeEventListener(JIServerSocketChannelImpl.this, AcceptCriteria.createAcceptCriteria(mapping));
	                        Mapping map;
	                        Configuration cf;
	                        // Get Configuration object
	                        cf = Configuration.getConfiguration();
	                        if (cf != null) {
	                            // Get ServerMapping for given localAddr. If null, continue.
	                            map = cf.getMapping(inetAddr, newPort, Mapping.SERVER_SOCKET);
	                            if (map != null)
	                              mapping = (ServerMapping)map;
	                        }
	        			    ssutil.setCondition((AcceptCriteria) AcceptCriteria.createAcceptCriteria(mapping));
	                        ssutil.continueAccepting();
	                     } else {
	                         JILogger.warning("Hostname cannot be changed");
	                     }
	                    }
	            } else if (ev.equals(ChangeObject.Type.CONNECTION_REMOVED)) {
	                if (!oldCon.isClientSocketType() 
	                    && oldCon.getHost().equalsIgnoreCase(localAddress.getAddress().getHostName())
	                    && oldCon.getPort() == localAddress.getPort()) {
	                    JILogger.debug("Removing the connection: " + oldCon.getHost() + ":" + oldCon.getPort());
	                    // Closing runs implCloseSelectableChannel, which also unregisters this
	                    // subscriber.
	                    JIServerSocketChannelImpl.this.close();
	                }
	            }
    	        } catch (Exception e) { e.printStackTrace(System.err); }
	        }
	    };
	    subject.register(subscriber); 
	    subscriber.attach(subject);
    }	

    /**
     * Wake-up flag set by onEvent and close and cleared by accept, each under this object's
     * monitor.
     */
    private class LockObject {
        boolean objectNotified = false;
    }

    /**
     * Fixed option values that getOption reports in JI mode.
     */
    private class JIServerSocketOptions {
    	private int rcvBufSize = 30000;
    }

}
