/*
 * Provides a SocketChannel that works in one of two modes, chosen per instance by isJIChannel. The
 * plain mode hands every call to the inherited native SocketChannelImpl. The JI mode carries data
 * through a Channel object instead of an operating-system socket. An instance enters JI mode in
 * one of two ways: it is built around an existing Channel, or connect finds a client mapping for
 * the destination in the Configuration. In JI mode, connection progress is held as bit flags in
 * state, guarded by stateLock. Channel events reach onEvent, which updates those flags, releases
 * connectLatch or readLatch to wake blocked finishConnect and read calls, and notifies the one
 * registered read, write or connect listener. Reads are serialized on readlock and writes on
 * writelock.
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
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyBoundException;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ConnectionPendingException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.concurrent.TimeUnit;

/**
 * Almost every public operation tests isJIChannel first and falls through to the superclass when
 * it is false, so the native path keeps its normal behaviour.
 */
public class JISocketChannelImpl extends SocketChannelImpl implements JIChImpl, EventListener {
	/**
	 * Bit set of the ST_ flags below, so several can be set at once. For example, OPEN|UNCONNECTED
	 * is 3. The UNCONNECTED bit is never cleared, so callers consult the CONNECTED and
	 * CONNECTION_PENDING bits to learn the connection phase.
	 */
	private int state = 0;
	private Mapping mapping =null;
	Channel channel;
	boolean block;
	private final Object readlock = new Object() ;
	private final Object writelock = new Object() ;
	
	/**
	 * Each flag is a distinct power of two, so the flags combine in state without overlapping.
	 */
	private static final int ST_OPEN = 1;
	private static final int ST_UNCONNECTED = 2;
	private static final int ST_CONNECTION_PENDING = 4;
	private static final int ST_CONNECTED = 8;
	private static final int ST_CLOSED = 16;
	private static final int ST_CONNECT_FAILED = 32;

	/**
	 * Timeout in milliseconds, read only by the blocking path of finishConnect. Zero or a negative
	 * value means wait without limit.
	 */
	private long connectTimeout = 0;
	/**
	 * Filled from the CONNECT_FAILED event and appended to the IOException that finishConnect
	 * throws.
	 */
	private String connectErrMsg = "";
	private InetSocketAddress localAddress;
	private InetSocketAddress remoteAddress;
	private final Object stateLock = new Object();
	
	private JISocketOptions options = new JISocketOptions();
	
	/**
	 * Selects JI mode. It is set true only by the package constructor and by connect when a
	 * mapping is found, and nothing here sets it back to false.
	 */
	private boolean jichannel = false;
	private Socket socket =null;
	
	/**
	 * One slot per readiness kind. A later addEventListener for the same kind replaces the earlier
	 * listener.
	 */
	private ListenerData readReadyListener=null;
	private ListenerData writeReadyListener=null;
	private ListenerData connectReadyListener=null;
	
	/**
	 * readLatch is released on read-ready or read-closed events and on close; a blocking read
	 * waits on it. connectLatch is released on connect success, connect failure or close;
	 * finishConnect waits on it.
	 */
	private ReusableLatch readLatch = new ReusableLatch();
	private ReusableLatch connectLatch = new ReusableLatch();
	
	/**
	 * Wraps a Channel that is already established, so the state goes straight to OPEN|CONNECTED
	 * and connect is never run. An IOException from configureBlocking or from listener
	 * registration is swallowed, and construction goes on.
	 */
	JISocketChannelImpl(SelectorProvider paramSelectorProvider, Channel channel, boolean block, SocketAddress remote) throws IOException {
	    super(paramSelectorProvider);
        try{
    		this.channel = channel;
    		configureBlocking(block);
    		channel.addEventListener(this,ChannelDataCriteria.createReadReadyCriteria(),null,false);
    		channel.addEventListener(this,ChannelDataCriteria.createWriteReadyCriteria(),null,false);
        } catch (IOException e) {
      	  //Nothing
        }
    	// Assigned again after the try because the try may have been left before configureBlocking
    	// ran.
    	this.block = block;
    	this.jichannel = true;
        InetSocketAddress remoteaddr = Net.checkAddress(remote);
        this.localAddress = new InetSocketAddress(remoteaddr.getAddress(),remoteaddr.getPort());
        this.remoteAddress = JIHelper.getLocalSocketAddress(localAddress.getAddress(),55555);
        setState(ST_OPEN);
        setState(ST_CONNECTED);
	}

	/**
	 * Starts in the native mode with state OPEN|UNCONNECTED. It switches to JI mode only if
	 * connect finds a mapping.
	 */
	public JISocketChannelImpl(SelectorProvider paramSelectorProvider) throws IOException {
		super(paramSelectorProvider);
		block = true;
		setState(ST_OPEN);
		setState(ST_UNCONNECTED);
	}
	
    // -- Socket-specific operations --

    public SocketAddress getLocalAddress() throws IOException {
    	// In JI mode the addresses are fields set by the constructor or by connect. They are not
    	// queried from a socket.
    	if(isJIChannel()) {
    		synchronized (this.stateLock) {
    	    	if(!isOpen())
    	    		throw new ClosedChannelException();
    			return localAddress;
    		}
    	}
    	return super.getLocalAddress();
    }
    
    public InetSocketAddress localAddress(){
    	if(isJIChannel()) {
    		synchronized (this.stateLock) {
    			return localAddress;
    		}
    	}
    	return (InetSocketAddress) super.localAddress();
    }
    
    public SocketAddress getRemoteAddress() throws IOException {
    	if(isJIChannel()) {
    		synchronized (this.stateLock) {
    	    	if(!isOpen())
    	    		throw new ClosedChannelException();
    			return remoteAddress;
    		}
    	}
    	return super.getRemoteAddress();
    }
    
    public SocketAddress remoteAddress() {
    	if(isJIChannel()) {	
	    	synchronized (this.stateLock) {
	    		return remoteAddress;
	    	}
    	}
    	return super.remoteAddress();
	}

    public SocketChannel bind(SocketAddress paramSocketAddress) throws IOException {
    	// A JI channel counts as bound once it exists or has connected, so binding it is refused.
    	// Before connect, jichannel is false and binding goes to the native path.
    	if(isJIChannel())
    		throw new AlreadyBoundException();
    	return super.bind(paramSocketAddress);
    }    
    
    public <T> SocketChannel setOption(SocketOption<T> paramSocketOption,
			T value) throws IOException {
		if (paramSocketOption == null)
			throw new NullPointerException();
		// The supported-option check runs before the mode branch, so both modes reject the same
		// unknown options.
		if (!this.supportedOptions().contains(paramSocketOption))
			throw new UnsupportedOperationException("'" + paramSocketOption
					+ "' not supported");
		// In JI mode only the open check applies and the value is not stored. getOption keeps
		// answering from options.
		if(isJIChannel()) {
			synchronized (this.stateLock) {
				if(!isOpen())
					throw new ClosedChannelException();   
				
				if((paramSocketOption.equals(StandardSocketOptions.SO_RCVBUF) && value != null && (value instanceof Integer)) || paramSocketOption.equals(StandardSocketOptions.SO_SNDBUF)) {
					//Ignore the errors for now 
					return this;
				}
			}
			return this;
		}
		return super.setOption(paramSocketOption, value);
	}

	public <T> T getOption(SocketOption<T> paramSocketOption)
			throws IOException {
		if (paramSocketOption == null)
			throw new NullPointerException();
		if (!this.supportedOptions().contains(paramSocketOption))
			throw new UnsupportedOperationException("'" + paramSocketOption
					+ "' not supported");
		if(isJIChannel()) {
			synchronized (this.stateLock) {
				if(!isOpen())
					throw new ClosedChannelException(); 
				// Values come from the options object. SO_OOBINLINE and IP_TOS always report fixed
				// values, and any other supported option yields null.
				if(paramSocketOption.equals(StandardSocketOptions.SO_RCVBUF))
					return (T)new Integer(options.rcvBufSize);
				if(paramSocketOption.equals(StandardSocketOptions.SO_SNDBUF))
					return (T)new Integer(options.sendBufSize);
				if(paramSocketOption.equals(StandardSocketOptions.SO_KEEPALIVE))
					return (T)new Boolean(options.keepAlive);
				if(paramSocketOption.equals(StandardSocketOptions.SO_REUSEADDR))
					return (T)new Boolean(options.reuseAddr);
				if(paramSocketOption.equals(StandardSocketOptions.SO_LINGER))
					return (T)new Integer(options.linger);
				if(paramSocketOption.equals(StandardSocketOptions.TCP_NODELAY)) 
					return (T)new Boolean(options.tcpNoDelay);
				if(paramSocketOption.equals(ExtendedSocketOption.SO_OOBINLINE)) 
					return (T)Boolean.FALSE;
				if(paramSocketOption.equals(StandardSocketOptions.IP_TOS)) 
					return (T) new Integer(0);
				return null;
			}
		}
		return super.getOption(paramSocketOption);
	}
	
    public SocketChannel shutdownInput() throws IOException {
    	// These checks use the overridden isConnected, so in JI mode they test the CONNECTED bit.
    	if (!isOpen())	throw new ClosedChannelException();
    	if (!isConnected())	throw new NotYetConnectedException();
    	if(isJIChannel()) {
    		synchronized (this.stateLock) {
    			channel.closeReadChannel();
    		}
    		return this;
    	}
    	return super.shutdownInput();
    }
    
    
    public SocketChannel shutdownOutput() throws IOException {
    	if (!isOpen())	throw new ClosedChannelException();
    	if (!isConnected())	throw new NotYetConnectedException();
    	if(isJIChannel()) {
    		synchronized (this.stateLock) {
    			channel.closeWriteChannel();
    		}
    		return this;
    	}
    	return super.shutdownOutput();
    }
    
    public Socket socket() {
        // The adaptor is created once under stateLock and the same Socket is returned afterwards.
        // It captures the channel field as it is at the first call.
        synchronized (stateLock) {
            if (socket == null)
                socket = JISocketAdaptor.create(this,channel);
            return socket;
        }
    }
    
	public void setConnectTimeout(long timeout) {
		// Takes effect only if it is set before a blocking finishConnect starts waiting.
		connectTimeout = timeout;
	}
	
    public boolean isConnected() {
    	if(isJIChannel()) {	
    		return(isState(ST_CONNECTED));
    	}
    	return super.isConnected();
    }
    
    public boolean isConnectionPending() {
    	if(isJIChannel()) {	
    		return isState(ST_CONNECTION_PENDING);
    	}
        return super.isConnectionPending();
    }
    
    public boolean connect(SocketAddress paramSocketAddress)
    throws IOException
    {
    	// Both checks read the JI state bits, and they run before the mode is decided.
    	ensureOpen();
    	ensureUnconnected();
    	boolean connected = false; 
		final Configuration configuration = Configuration.getConfiguration();
		// The JI path is taken only when a Configuration exists and has a CLIENT_SOCKET mapping
		// for this address and port. Otherwise the native connect handles the call.
		if(configuration != null) {
		    InetSocketAddress isa = Net.checkAddress(paramSocketAddress);
			mapping = configuration.getMapping(isa.getAddress(),isa.getPort(),Mapping.CLIENT_SOCKET);
			if(mapping != null) {
				jichannel = true;
		    	connected = SocketUtil.getInstance().connect(this, (ClientMapping) mapping,null,true);
		        remoteAddress = Net.checkAddress(paramSocketAddress);
		        localAddress = JIHelper.getLocalSocketAddress(remoteAddress.getAddress(),55555);
		        // A true result from SocketUtil means the connection completed at once. Otherwise
		        // it stays pending until onEvent receives CONNECT_SUCCESS or CONNECT_FAILED.
		        if(connected)
		        	setState(ST_CONNECTED);
		        else
		        	setState(ST_CONNECTION_PENDING);
		        // A blocking channel waits in finishConnect, which returns true or throws. A
		        // non-blocking channel returns the pending result, which is false unless already
		        // connected.
		        if(isBlocking())
		        	connected = finishConnect(); 
		        return connected;
			}
		}
    	return super.connect(paramSocketAddress);
    }
    
    
    public boolean finishConnect() throws IOException{
    	// The checks run in this order: a native channel delegates; CONNECTED returns true;
    	// CONNECT_FAILED throws; a non-blocking channel returns false and lets the selector's
    	// connect-ready event prompt the next call; only a blocking channel waits.
    	if(!isJIChannel())
    		return super.finishConnect();
	    if(isState(ST_CONNECTED))
	    	return true;
	    if(isState(ST_CONNECT_FAILED))
	    	throw new IOException("connect failed: "+connectErrMsg);
	    if(!isBlocking())
	    	return false;
	    try {
	    	boolean success = true;
	    	// For example, with connectTimeout 5000 and no connect event within 5 s, await returns
	    	// false and a SocketTimeoutException follows. Close also releases the latch; the state
	    	// is then not CONNECTED, and the IOException below is thrown.
	    	if(connectTimeout > 0)
	    		success = connectLatch.await(connectTimeout,TimeUnit.MILLISECONDS);
	    	else
	    		connectLatch.await();
	    		
	    	if (!success) {
	    		throw new SocketTimeoutException();
	    	}
	    	if(!isState(ST_CONNECTED))
	    		throw new IOException("connect failed: "+connectErrMsg);
	    	return true;
		} catch (InterruptedException e) {
			// Interruption is surfaced as an IOException that carries the InterruptedException as
			// its cause.
			throw new IOException(e);
		}	    
	}
    
    public int read(ByteBuffer paramByteBuffer) throws IOException {
    	if(isJIChannel()) {
    		synchronized (readlock) {
    			// A null buffer or a buffer with no room returns 0 before the channel is touched.
    			if(paramByteBuffer == null)
    				return 0;
    			if(!paramByteBuffer.hasRemaining())
    				return 0;
	    		// A channel whose connection is still pending gets up to one second to open. After
	    		// that, a pending or still-closed channel raises an IOException.
	    		if (!channel.isOpen()) {
	    			if (channel.isConnectionPending())
	    				waitTillOpen();
	    			
	    			if (channel.isConnectionPending()) {
	    				throw new IOException("Not able to establish connection. Try a while later !!!");
	    			} else if (!channel.isOpen()) {
	    				throw new IOException("Channel is not open yet");
	    			}
	    		}
	    		
	    		// Data already buffered is returned at once without waiting, even on a blocking
	    		// channel.
	    		if(channel.available() > 0)
	    			return readAvailable(paramByteBuffer);
	    		
	    		// A channel that is no longer readable means end of stream. A recorded channel
	    		// error is rethrown first; otherwise the result is -1.
	    		if(!channel.isReadable()) {
    				channel.throwIfErrorOccurred();
    				return -1;
    			}
	    		// A non-blocking read with nothing buffered returns 0 and lets the selector's
	    		// read-ready event prompt the next attempt.
	    		if(!isBlocking())
	    			return 0;
	    		// The wait is repeated because a release may come before data is ready. Interrupts
	    		// are ignored, and the loop re-checks. It ends when data is ready or when the read
	    		// side is no longer readable.
	    		do {
		    		try {
		    			readLatch.await();
		    		} catch (InterruptedException e) {
		    			//Nothing
		    		}
	    		} while(channel.isReadable() && !channel.isReadReady());
	    		if(!channel.isReadable()) {
    				channel.throwIfErrorOccurred();
    				return -1;
    			}
	    		return readAvailable(paramByteBuffer);
			}
    	}
    	return super.read(paramByteBuffer);
    }


    public long read(ByteBuffer[] paramArrayOfByteBuffer,int offset, int length) throws IOException {
    	if(isJIChannel()) {
    		// A null array returns 0 before readlock is taken.
    		if(paramArrayOfByteBuffer == null)
    			return 0;
    		synchronized (readlock) {
	    		// For example, suppose buffer A is full, buffer B has 10 bytes of room and 4 bytes
	    		// are available. A is skipped, B receives 4, bytesRead becomes 4, and with nothing
	    		// left available the loop ends and returns 4.
	    		long bytesRead = 0;
	    		int result=0;
	    		int index = offset;
	    		// Full buffers are passed over. Stops at the first buffer that yields 0 bytes, or once
	    		// something was read and no more is available, so it never blocks after a read. An end
	    		// of stream returns -1 only if nothing was read yet, otherwise the count so far.
	    		// readlock is reentrant, so the nested read calls can take it again.
	    		while(index<offset+length && index < paramArrayOfByteBuffer.length && (bytesRead == 0 || channel.available() > 0)) {
	    			if(!paramArrayOfByteBuffer[index].hasRemaining()) {
	    				index++;
	    				continue;
	    			}
	    			if((result=read(paramArrayOfByteBuffer[index])) == 0)
	    				break;
	    			if(result != -1) {
	    				bytesRead += result;
	    				index++;
	    			}else {
	    				if(bytesRead == 0) //If there was no data available previously , return EOF
	    					bytesRead = -1;
	    				break;
	    			}
	    		}
	    		return bytesRead;
    		}
    	}
    	return super.read(paramArrayOfByteBuffer, offset, length);
    }


    public int write(ByteBuffer paramByteBuffer) throws IOException {
    	if(isJIChannel()) {
    		synchronized (writelock) {
    			// Writability is checked before anything is written or the buffer is modified.
    			if(!channel.isWritable())
    				throw new IOException("The channel is not writable.");
    			int totalSizeSent =0;
    			int sendBufferSize = channel.getSendBufferSize();
    			// A non-blocking write over a bidirectional channel sends at most one send buffer
    			// per call. For example, with sendBufferSize 30000 and 50000 remaining from
    			// position 0, the limit becomes 30000, 30000 bytes are sent and the limit goes
    			// back to 50000. The position is then 30000, and the rest is left for the next
    			// call.
    			if(channel.isBidirectional() && !isBlocking() && paramByteBuffer.remaining() > sendBufferSize) {
					int rem = paramByteBuffer.limit();
    				paramByteBuffer.limit(paramByteBuffer.position()+sendBufferSize);
    				try {
    					totalSizeSent = writeInternal(paramByteBuffer);
    				}finally {
    					// The finally restores the caller's limit even if the write throws.
    					// Without it, the buffer would keep the shortened limit.
    					paramByteBuffer.limit(rem);
    				}
    			} else {
    				totalSizeSent = writeInternal(paramByteBuffer);
    			}
    			// Unless the channel delays flushing, each write is flushed before it returns.
    			if(!channel.isDelayFlush())
    				channel.flush();
    			return totalSizeSent; 
    		}
    	}
    	return super.write(paramByteBuffer);
    }
    
    public long write(ByteBuffer[] paramArrayOfByteBuffer, int offset, int length) throws IOException {
    	if (isJIChannel()) {
			synchronized (writelock) {
	    		
	    		if(!channel.isWritable())
	    			throw new IOException("The channel is not writable.");
	    		int size = 0;
	    		int sendBufferSize = channel.getSendBufferSize();
    			for (int i = offset; i < offset + length;) {
    				// The same cap is applied across all the buffers, using the running size. For
    				// example, with a cap of 30000 and buffers of 20000 and 15000, the first is
    				// sent whole and the second sends only 10000 bytes, for a total of 30000; the
    				// loop then stops.
    				if(channel.isBidirectional() && !isBlocking() && size+paramArrayOfByteBuffer[i].remaining() > sendBufferSize) {
    					int rem = paramArrayOfByteBuffer[i].limit();
	    				paramArrayOfByteBuffer[i].limit(paramArrayOfByteBuffer[i].position()+sendBufferSize-size);
	    				try {
	    					size += writeInternal(paramArrayOfByteBuffer[i]);
	    				}finally {
	    					paramArrayOfByteBuffer[i].limit(rem);
	    				}
	    				// The loop stops after the partial buffer, so later buffers are untouched
	    				// and their positions show they were not sent.
	    				break;
	    			} else {
	    				size += writeInternal(paramArrayOfByteBuffer[i++]);
	    			}
    			}
    			if(!channel.isDelayFlush())
    				channel.flush();
    			return size;
    		}
		}
    	return super.write(paramArrayOfByteBuffer,offset,length);
	}

    
    protected void implCloseSelectableChannel() throws IOException {
    	// CLOSED is set before anything else so that state checks see the close at once. OPEN is
    	// left set, which is why ensureOpen tests both bits.
    	setState(ST_CLOSED);
    	if(isJIChannel()) {
    		if(channel != null)
    			channel.close();
    		// Both latches are released so that threads blocked in finishConnect or read wake up
    		// and re-check the state.
    		connectLatch.release();
    		readLatch.release();
    	}
        super.implCloseSelectableChannel();
    }
    
    public boolean translateReadyOps(int ops, int initialOps, SelectionKeyImpl sk) {
        if(isJIChannel()) {
        	// For a JI channel the selector sets the ready ops itself; they are not translated
        	// from poll events as they are for a native socket.
        	return true;
        }
        return super.translateReadyOps(ops, initialOps, sk);
    }
    
    
    protected void implConfigureBlocking(boolean block) throws IOException {
    	// block is mirrored under stateLock before the superclass switches the mode.
    	synchronized (stateLock) {
    		this.block = block;
		}
    	super.implConfigureBlocking(block);
    }    
    
    
    public boolean isJIChannel() {
    	return jichannel;
    }

    public void onEvent(Event paramEvent) {
		// All event handling runs under stateLock, so state changes and listener notifications do
		// not interleave with addEventListener, removeEventListener or toString.
		synchronized (stateLock) {
			if(paramEvent.getEventId() == ConnectEvent.CONNECT_SUCCESS) {
				Channel ch =((ConnectEvent)paramEvent).getChannel();			
				// The Channel from the connect event replaces the field, so later reads and writes
				// go through it.
				this.channel = ch;
	      		try {
	      			int mtu = SocketUtil.getInstance().getMTUFromClientMapping((ClientMapping)mapping);
	      			JIBufferSize size = JIBufferSize.getBufSize(ProcessUtil.getInstance().getDataProvider());
	      			// Each buffer size is the smaller of the mapping's MTU and the configured
	      			// size, raised to at least Constants.MIN_BUF_SIZE. For example, with an MTU of
	      			// 1500 and a configured 30000, the size is 1500 unless MIN_BUF_SIZE is larger.
	      			options.rcvBufSize = Math.max(Math.min(mtu, size.getRcvBufSize()),Constants.MIN_BUF_SIZE);
      				if(ch != null)
      					ch.setReceiveBuffer(options.rcvBufSize);
      				options.sendBufSize = Math.max(Math.min(mtu, size.getSndBufSize()),Constants.MIN_BUF_SIZE);
      				if(ch != null)
      					ch.setSendBuffer(options.sendBufSize);
    				JILogger.info("MTU is set to "+options.sendBufSize);
	      		} catch (IOException e) {
					e.printStackTrace(System.err);
				}
				// The read-ready, write-ready and close listeners are registered on the new
				// channel so that readLatch and the NIO listeners follow it.
				ch.addEventListener(this,ChannelDataCriteria.createReadReadyCriteria(),null,false);
				ch.addEventListener(this,ChannelDataCriteria.createReadChannelClosedCriteria(),null,false);
				ch.addEventListener(this,ChannelDataCriteria.createWriteChannelClosedCriteria(),null,false);
				ch.addEventListener(this,ChannelDataCriteria.createWriteReadyCriteria(),null,false);
				// The state is changed before the latch is released, so a woken finishConnect sees
				// CONNECTED. Write-ready listeners are also notified because a freshly connected
				// channel can accept writes.
				resetState(ST_CONNECTION_PENDING);
				setState(ST_CONNECTED);
				connectLatch.release();
				intimateConnectReadyListeners();
				intimateWriteReadyListeners();
			}
			else if(paramEvent.getEventId() == ConnectEvent.CONNECT_FAILED) {
				// The message is stored before the latch is released, so the exception from
				// finishConnect includes it.
				connectErrMsg = ((ConnectEvent)paramEvent).getErrorMessage();
				resetState(ST_CONNECTION_PENDING);
				setState(ST_CONNECT_FAILED);
				connectLatch.release();
				intimateConnectReadyListeners();
			}
			else if (paramEvent.getEventId() == Event.CHANNEL_READ_READY || paramEvent.getEventId() == Event.READ_CHANNEL_CLOSED) {
				// A read-side close also releases readLatch, so a blocked read wakes up, finds the
				// channel unreadable and returns -1.
				readLatch.release();
				intimateReadReadyListeners();
			}
			else if (paramEvent.getEventId() == Event.CHANNEL_WRITE_READY || paramEvent.getEventId() == Event.WRITE_CHANNEL_CLOSED) {
				intimateWriteReadyListeners();
			}
		}
	}
    
    public Channel getChannel() {
    	return channel;
    }
    
    public boolean isAcceptReady() {
    	// A socket channel never has an accept pending.
    	return false;
    }
    

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.getClass().getSuperclass().getName());
        sb.append('[');
        if (!isOpen())
            sb.append("closed");
        else {
            synchronized (stateLock) {
                // Connected is preferred over pending, and pending over unconnected. The raw bits
                // can hold several flags at once, so this picks a single label.
                switch (isConnected() ? ST_CONNECTED : isConnectionPending() ? ST_CONNECTION_PENDING : ST_UNCONNECTED) {
                case ST_UNCONNECTED:
                    sb.append("unconnected");
                    break;
                case ST_CONNECTION_PENDING:
                    sb.append("connection-pending");
                    break;
                case ST_CONNECTED:
                    sb.append("connected");
                    break;
                }
                if (localAddress() != null) {
                    sb.append(" local=");
                    sb.append(localAddress().toString());
                }
                if (remoteAddress() != null) {
                    sb.append(" remote=");
                    sb.append(remoteAddress().toString());
                }
            }
        }
        sb.append(']');
        sb.append('@');
        sb.append(hashCode());
        return sb.toString();
    }
    
	public boolean isInErrorState() {
		synchronized (stateLock) {
			// True only after a CONNECT_FAILED event has set the flag.
			return ((state & ST_CONNECT_FAILED) == ST_CONNECT_FAILED);
		}
	}

	//####################################### Private Methods ############################################
	private int readAvailable(ByteBuffer paramByteBuffer) throws IOException {
		// Copies min(available, remaining) bytes. For example, with 100 available and 40 of room,
		// 40 bytes are read. An array-backed buffer is filled in one bulk read at arrayOffset plus
		// position, and the position moves by the count the channel returns. Other buffers are
		// filled one byte at a time.
		if(channel.available() > 0) {
			int len = Math.min(channel.available(),paramByteBuffer.remaining());
			int pos = paramByteBuffer.position();
			if(paramByteBuffer.hasArray()) {
				paramByteBuffer.position(pos+channel.read(paramByteBuffer.array(),paramByteBuffer.arrayOffset()+pos,len));
			} else {
				for(int i=0;i<len;i++)
					paramByteBuffer.put((byte)channel.read());
			}
			return len;
		}
		return 0;
	}
	
	private int writeInternal(ByteBuffer paramByteBuffer) throws IOException {
				
		int bytesSent =0; 

		// The writability check comes before the null check, so an unwritable channel throws even
		// for a null buffer.
		if(!channel.isWritable())
			throw new IOException("Channel is not writable");
		if(paramByteBuffer == null)
			return 0;
		// Sends every remaining byte and leaves the position at the limit. An array-backed buffer
		// is sent in one channel.write call; any other buffer is sent a byte at a time.
		if(paramByteBuffer.hasRemaining()) {
			if(paramByteBuffer.hasArray()) {
				bytesSent = paramByteBuffer.remaining();
				int pos = paramByteBuffer.position(); 
				channel.write(paramByteBuffer.array(), paramByteBuffer.arrayOffset()+pos,bytesSent);
				paramByteBuffer.position(pos+bytesSent);
			} else {
				while (paramByteBuffer.hasRemaining()) {
					channel.write(paramByteBuffer.get());
					bytesSent++;
				}
			}
		}		
		return bytesSent;
	}
	
    //####################################### State Manipulation ############################################
	private boolean isState(int state) {
		// True only when every bit of the argument is set. All callers pass a single flag.
		synchronized (stateLock) {
			return ((this.state & state) == state);
		}
	}
    //####################################################################################################	

	private void setState(int state) {
		synchronized (stateLock) {
			// The JMX label is updated after the lock is released. isState takes stateLock again
			// for each bit it reads.
			this.state = this.state | state;
		}
		updateJMXState();
	}
	private void updateJMXState() {
		// Applies only when JMX is enabled, the object is a JISocketChannelMXImpl and it has a
		// counter id.
		if(MgmtUtil.getInstance().isJMXEnabled() && this instanceof JISocketChannelMXImpl) {
	        CounterId id=  ((JISocketChannelMXImpl) this).getCounterId();
	        if (null != id) {
				String stateVal = "";
				// Later checks overwrite earlier ones, so the label names the highest set flag.
				// For example, OPEN|UNCONNECTED|CONNECTED yields "Connected".
				if(isState(ST_OPEN))
					stateVal = "Open";
				if(isState(ST_UNCONNECTED))
					stateVal = "Unconnected";
				if(isState(ST_CONNECTION_PENDING))
					stateVal = "Connection Pending";
				if(isState(ST_CONNECTED))
					stateVal = "Connected";
				if(isState(ST_CLOSED))
					stateVal = "Closed";
				if(isState(ST_CONNECT_FAILED))
					stateVal = "Connection Failed";
				if(stateVal.length() > 0)
					id.setState("|"+stateVal+"|");
				else
					id.setState(null);
	        }
		}	
	}
	//####################################################################################################	
	
	private void resetState(int state) {
		// The XOR clears exactly the given bits, and only when all of them are set; otherwise
		// state is unchanged. No JMX update is made here. In onEvent each call is followed by
		// setState, which makes one.
		synchronized (stateLock) {
			if((this.state & state) == state)
				this.state = this.state ^ state;
		}
	}

	private void ensureOpen() throws IOException {
		// Both tests are needed because closing sets CLOSED without clearing OPEN.
		if(!isState(ST_OPEN))
			throw new ClosedChannelException();
		if(isState(ST_CLOSED))
			throw new ClosedChannelException();
	}
	
	private void ensureUnconnected() throws IOException {
		// These checks read only the JI bits. CONNECTED raises AlreadyConnectedException, and
		// CONNECTION_PENDING raises ConnectionPendingException.
		if(isState(ST_CONNECTED)) {
			throw new AlreadyConnectedException();
		}
		if(isState(ST_CONNECTION_PENDING)){
			throw new ConnectionPendingException();
		}
	}
	
	// Polls for up to one second until the underlying channel is open
	private void waitTillOpen() {
		int maxTime = 1000 ;
		int pauseTime = 5; 
		// This gives 1000 / 5 = 200 sleeps of 5 ms, ending early as soon as the channel opens.
		// Interrupts are ignored. On timeout the method returns quietly, and read then decides
		// which exception to throw.
		int loop = maxTime/pauseTime;
		for(int i=0;i<loop;i++) {
			try {
				Thread.sleep(pauseTime);
			} catch (InterruptedException e) {
				//Nothing
			}
			if(channel.isOpen())
				break;
		}
	}
	
	public void addEventListener(EventListener paramEventListener,Criteria paramCriteria, Object paramObject, boolean paramRemoveOnEvent) {
		synchronized (stateLock) {
			// If the readiness already holds when the listener registers, the listener is notified
			// at once, so a readiness that arrived earlier is not missed. Criteria of any other
			// type are ignored.
			if(paramCriteria.getCriteriaType() == Criteria.NIO_READ_READY_CRITERIA) {
				readReadyListener = new ListenerData(paramEventListener,paramRemoveOnEvent);
				if(channel != null && channel.isReadReady())
					intimateReadReadyListeners();
			}
			else if(paramCriteria.getCriteriaType() == Criteria.NIO_WRITE_READY_CRITERIA) {
				writeReadyListener = new ListenerData(paramEventListener,paramRemoveOnEvent);
				if(channel != null && channel.isWriteReady())
					intimateWriteReadyListeners();
			}
			else if(paramCriteria.getCriteriaType() == Criteria.NIO_CONNECT_READY_CRITERIA) {
				connectReadyListener = new ListenerData(paramEventListener,paramRemoveOnEvent);
				if(isState(ST_CONNECTED))
					intimateConnectReadyListeners();
			}
		}
	}
	
	public void removeEventListener(EventListener paramEventListener,Criteria paramCriteria) {
		synchronized (stateLock) {
			// Passing null for both arguments clears all three slots. Otherwise the slot for the
			// criteria type is cleared whatever listener was passed.
			if(paramEventListener == null && paramCriteria == null) {
				readReadyListener = null;
				writeReadyListener = null;
				connectReadyListener = null;
				return;
			}
			if(paramCriteria.getCriteriaType() == Criteria.NIO_READ_READY_CRITERIA) {
				readReadyListener = null;
			}
			else if(paramCriteria.getCriteriaType() == Criteria.NIO_WRITE_READY_CRITERIA) {
				writeReadyListener = null;
			}
			else if(paramCriteria.getCriteriaType() == Criteria.NIO_CONNECT_READY_CRITERIA) {
				connectReadyListener = null;
			}
		}
	}
	
	/**
	 * Accepting does not apply to a connected socket channel: startAccept does nothing and accept
	 * returns null.
	 */
	public void startAccept() {}
	
	public SocketChannel accept(long timeout) { return null; }
	
	private void  intimateConnectReadyListeners() {
		// Sends an event that carries no object. A one-shot listener is dropped after its first
		// delivery. Every caller holds stateLock, so the slot cannot change during delivery.
		if(connectReadyListener != null) {
			connectReadyListener.listener.onEvent(new NIOEvent() {
				public Object getEventObject() {
					return null;
				}
				public int getEventId() {
					return NIOEvent.NIO_CONNECT_READY;
				}});
			if(connectReadyListener.removeOnEvent)
				connectReadyListener = null;
		}
	}

	private void  intimateReadReadyListeners() {
		if(readReadyListener != null) {
			readReadyListener.listener.onEvent(new NIOEvent() {
				public Object getEventObject() {
					return null;
				}
				public int getEventId() {
					return NIOEvent.NIO_READ_READY;
				}});
			if(readReadyListener.removeOnEvent)
				readReadyListener = null;
		}
	}

	private void  intimateWriteReadyListeners() {
		if(writeReadyListener != null) {
			writeReadyListener.listener.onEvent(new NIOEvent() {
				public Object getEventObject() {
					return null;
				}
				public int getEventId() {
					return NIOEvent.NIO_WRITE_READY;
				}});
			if(writeReadyListener.removeOnEvent)
				writeReadyListener = null;
		}
	}

	
	/**
	 * Pairs a listener with its one-shot flag.
	 */
	private class ListenerData {
		EventListener listener;
		private ListenerData(EventListener listener, boolean removeOnEvent) {
			this.listener = listener;
			this.removeOnEvent = removeOnEvent;
		}
		boolean removeOnEvent = false;
	}

	/**
	 * Defaults that getOption reports in JI mode. onEvent replaces both buffer sizes when a
	 * connection succeeds.
	 */
	private class JISocketOptions {
		private int rcvBufSize = 30000;
		private int sendBufSize = 30000;
		private boolean keepAlive = false;
		private boolean reuseAddr = false;
		private int linger = -1;
		private boolean tcpNoDelay = true;
	}
	
}
