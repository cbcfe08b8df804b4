/*
 * Adds management metrics to the JI server socket channel: each bind, accept and close is wrapped
 * in a TimedCounter that is posted when started and again when stopped, with any IOException
 * attached before it is rethrown. The constructor creates a monitor keyed by a CounterId built
 * from the hash code, and finalize removes it. After each of these operations and each
 * blocking-mode change, updateState writes a state string onto the counter id.
 */
package sun.nio.ch;

import com.hp.nonstop.net.mgmt.MgmtUtil;
import com.hp.nonstop.net.mgmt.metrics.Counter;
import com.hp.nonstop.net.mgmt.metrics.CounterId;
import com.hp.nonstop.net.mgmt.metrics.OpType;
import com.hp.nonstop.net.mgmt.metrics.TimedCounter;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;

public class JIServerSocketChannelMXImpl extends JIServerSocketChannelImpl {
	
    private CounterId counterId = null;

    /**
     * Creates the channel and registers its monitor.
     */
    JIServerSocketChannelMXImpl(SelectorProvider provider) throws IOException {
        super(provider);
        // Keys the monitor; createSocketChannel passes the same id to each accepted
        // JISocketChannelMXImpl through getCounterId.
        counterId = new CounterId(super.hashCode());
        Counter counter = new Counter(counterId, OpType.ServerSocketChannel, 1L);
        MgmtUtil.getInstance().createMonitor(counter);
        // Records the initial state as soon as the monitor exists.
        updateState();
    }    
    
    public CounterId getCounterId() {
    	return counterId;
    }    
    
    /**
     * Overridden implConfigureBlocking() method.
     */
    @Override
    protected void implConfigureBlocking(boolean b) throws IOException {
    	// Refreshes the state after the mode change, so the Blocking flag stays current.
    	super.implConfigureBlocking(b);
		updateState(); 
    }
    
    /**
     * Overridden implCloseSelectableChannel() method. 
     */
    @Override
    protected void implCloseSelectableChannel() throws IOException {
    	TimedCounter counter = new TimedCounter(counterId, OpType.Close, 1L);
    	try {
    		counter.start();
    		MgmtUtil.getInstance().postMetric(counter);
    		super.implCloseSelectableChannel();
    	} catch (IOException e) {
    		counter.setMessage(e);
    		throw e;
    	} finally {
    		counter.stop();
    		MgmtUtil.getInstance().postMetric(counter);
    		// Runs in finally, so the reported state loses Open even when closing throws.
    		updateState();
    	}
    }
    
    /**
     * Overridden bind() method. 
     */
    @Override
    public ServerSocketChannel bind(SocketAddress localAddr, int backlog)
    		throws IOException {
    	ServerSocketChannel bind = null;
    	TimedCounter counter = new TimedCounter(counterId, OpType.Bind, 1L);
    	try {
    		counter.start();
    		MgmtUtil.getInstance().postMetric(counter);
			bind = super.bind(localAddr, backlog);
			// The endpoint is recorded only after super.bind succeeds, as the address bound.
			counterId.setEndPoint(localAddress());
			// Posts a counter with no operation type that carries the id with its new endpoint.
			MgmtUtil.getInstance().postMetric(new Counter(counterId, null, 0L));
			return bind;
    	} catch (IOException e) {
    		counter.setMessage(e);
    		throw e;
    	} finally {
    		counter.stop();
    		MgmtUtil.getInstance().postMetric(counter);
    		updateState();
    	} 
    }
    
    /**
     * Overridden accept method.
     */
    @Override
    public SocketChannel accept(long millisecs) throws IOException {
		SocketChannel socketChannel = null; 
        TimedCounter counter = new TimedCounter(counterId, OpType.Accept, 1L);
		try {
    		counter.start();
    		MgmtUtil.getInstance().postMetric(counter);
    		// One timed Accept metric is posted for every call, including calls that return null.
    		socketChannel = super.accept(millisecs);
    		return socketChannel;
    	} catch (IOException e) {
    		counter.setMessage(e);
    		throw e;
    	} finally {
    		counter.stop();
    		MgmtUtil.getInstance().postMetric(counter);
    		updateState();
    	}		
    }
    
    /**
     * Override finalize
     */
    @Override
    protected void finalize() throws Throwable {
    	// Removes the monitor created in the constructor.
    	MgmtUtil.getInstance().removeMonitor(OpType.ServerSocketChannel,
    		counterId);
    	super.finalize();
    }
    
    private void updateState() {
    	String s = "";
    	// Every state that holds is reported, in the order Bound, Accept Ready, Open, Blocking. An
    	// open, blocking, bound channel reports "|Bound|Open|Blocking|".
    	if (super.isBound()) {
    		s += "|Bound";
    	} 
    	// True only for a JI channel with a queued connection.
    	if (super.isAcceptReady()) {
    		s += "|Accept Ready";
    	}
    	if (super.isOpen()) {
    		s += "|Open";
    	}
    	if (super.isBlocking()) {
    		s += "|Blocking";
    	}
    	if (s.length() > 0) {
	    	s = s + "|";
	    	counterId.setState(s);
    	} else {
    		// A channel with none of the four states is given a null state.
    		counterId.setState(null);
    	}
    }
    
}
