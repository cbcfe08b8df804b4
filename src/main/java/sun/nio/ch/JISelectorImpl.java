package sun.nio.ch;

import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.Event;
import com.hp.nonstop.net.impl.server.event.EventListener;
import com.hp.nonstop.net.impl.server.event.NIOChannelCriteria;

import java.io.IOException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Selector over two kinds of channel: JI channels (isJIChannel true) are polled by the helper and
 * signal readiness through onEvent, and all others use the inherited select. A blocking select may
 * run the inherited select on a worker thread while the calling thread waits on eventlock.
 */
class JISelectorImpl extends SelectSelectorImpl implements EventListener {

	private JISelectorHelper helper;
	private boolean closed = false;
	private JISelectorImpl self;
	private LockObject eventlock = new LockObject();

	private ExecutorService executor = Executors.newFixedThreadPool(1,new DaemonThreadFactory("ji-selector"));
	private Future<String> future;
	private SelectCallable tcpSelect = new SelectCallable();

	private CyclicBarrier startBarrier;
	private CyclicBarrier endBarrier;
	
	JISelectorImpl(SelectorProvider sp) throws IOException {
			super(sp);
			helper = new JISelectorHelper();
			self = this;
	}

	@Override
	protected void implRegister(SelectionKeyImpl ski) {
		// Channels that are not JIChImpl, or report they are not JI, go to the inherited selector.
		// An unconnected socket or unbound server channel is also tracked by the helper with
		// registeredInTCP set, so helper.processDeregisterQueue can re-check it after connect or
		// bind.
		if (!(ski.channel() instanceof JIChImpl) || !((JIChImpl) ski.channel()).isJIChannel()) {
			 SelectableChannel channel = ski.channel();
			 if (channel instanceof JISocketChannelImpl) {
				 if (!((JISocketChannelImpl)channel).isConnected()) {
					 helper.addTcpKeys(ski);
				 }
			 } else if (channel instanceof JIServerSocketChannelImpl) {
				 if (!((JIServerSocketChannelImpl) channel).isBound()) {
					 helper.addTcpKeys(ski);
				 }
			 }

			super.implRegister(ski);
		} else {
			helper.register(ski);
		}
	}

	@Override
	protected void implClose() throws IOException{
		helper.close();
		super.implClose();
		executor.shutdown();
		closed = true;
	}

	@Override
	protected void implDereg(SelectionKeyImpl ski) throws IOException {
		if(!(ski.channel() instanceof JIChImpl) || !((JIChImpl) ski.channel()).isJIChannel())
			super.implDereg(ski);
		else {
			helper.deregister(ski);
			deregister(ski);
			SelectableChannel channel = ski.channel();
			if(!channel.isOpen() && !channel.isRegistered())
				((SelChImpl)channel).kill();
		}
	}

	@Override   
	public Selector wakeup() {
		// Add a virtual event. Let wait in select stop because of this event.
		synchronized (eventlock) {
			eventlock.who = eventlock.WHO_WAKEUP;
			eventlock.notifyAll();
		}
		return this;
	}

	@Override
	protected int doSelect(long timeout) throws IOException {
		if(closed)
			throw new ClosedSelectorException();

		// A negative timeout blocks: it becomes Integer.MAX_VALUE * 1000 = 2147483647000.
		long to = timeout;
		if(to < 0) {
			to = Integer.MAX_VALUE;
			to *= 1000;
		}
		int numKeysUpdated = 0;
		int keysUpdated = 0;
		
		processDeregisterQueue();
		helper.processDeregisterQueue();

		// A zero timeout polls both sides once, with no worker thread and no waiting.
		if (to == 0) {
			keysUpdated = helper.doSelect();
			numKeysUpdated = super.doSelect(to);
			return numKeysUpdated + keysUpdated;
		}

		if (to > 0) {

			// The worker runs only when the inherited selector holds more than one channel. With
			// parties 1, each barrier's await returns at once.
			if(super.totalChannels>1) {
				// The TCP select runs until it is woken up explicitly.
				tcpSelect.setTimeout(2147483647000L);
				startBarrier = new CyclicBarrier(2);
				endBarrier = new CyclicBarrier(2);
				future = executor.submit(tcpSelect);
			} else {
				startBarrier = new CyclicBarrier(1);
				endBarrier = new CyclicBarrier(1);
				future = null;
			}
			helper.registerListeners();
			int who;
			boolean interrupted = false;
			// The worker needs eventlock to set who and notify, so it cannot signal before this
			// thread enters wait(), which releases the lock. The poll before waiting catches JI
			// readiness that is already present.
			synchronized (eventlock) {
				try {
					startBarrier.await();
					keysUpdated = helper.doSelect();
					// A wakeup() that came before the wait keeps the wait from starting.
					if (keysUpdated == 0 && eventlock.who != eventlock.WHO_WAKEUP)
						eventlock.wait(to);
				} catch (BrokenBarrierException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					interrupted = true;
				} finally {
					// Records what ended the wait: the TCP select, a JI event or wakeup().
					who = eventlock.who;
				}
			}
			helper.removeListeners();
			
			// If the wake came from a JI event or wakeup(), the inherited select is woken so the
			// worker returns and reaches endBarrier.
			if (who != eventlock.WHO_TCP) {
				if (future != null) {
					super.wakeup();
				}
			}
			// For the case select return out of CyclicBarrier.await() while awake in other thread.
			try{
				// Waits until the worker has left its select and stored countTCP, so the keys below
				// are deregistered and polled by this thread alone, and the sum sees its final
				// value.
				endBarrier.await();
			}catch (Exception e){
				
			}
			processDeregisterQueue();
			// A JI event arrived after the first poll found nothing, so poll again.
			if (who == eventlock.WHO_JI && keysUpdated == 0) {
				keysUpdated = helper.doSelect();
			}
			// An interrupt that ended the wait stays set for the caller to see.
			if (interrupted)
				Thread.currentThread().interrupt();
		}

		IOException errorTCP = eventlock.errorTCP;
		int totalUpdated = keysUpdated + eventlock.countTCP;
		eventlock.reset();
		if (errorTCP != null)
			throw errorTCP;

		return totalUpdated;
	}


	@Override
	public void putEventOps(SelectionKeyImpl ski, int ops) {
		if(!(ski.channel() instanceof JIChImpl) || !((JIChImpl)ski.channel()).isJIChannel())
			super.putEventOps(ski, ops);
		else {
			// Holds eventlock so this does not interleave with the select's poll, which runs under
			// the same lock.
			synchronized (eventlock) {
				helper.putEventOps(ski, ops);
			}
		}
	}

	// Callback from JIChannel when event occurs,
	// notify waiting thread (waiting in select)
	@Override
	public void onEvent(Event event) {
		// Records a JI event as the reason for waking and releases a select waiting on eventlock.
		synchronized (eventlock) {
			eventlock.who = eventlock.WHO_JI;
			eventlock.notifyAll();
		}

	}

	class JISelectorHelper {

		/**
		 * Concurrent set; loops iterate over toArray snapshots, so entries can be added or removed
		 * during a pass.
		 */
		Map<JISelectionKey,Boolean> map = new ConcurrentHashMap<JISelectionKey,Boolean>();

		Set<JISelectionKey> jikeys = Collections.newSetFromMap(map);

		// Predefine the criteria since they will be used all the time.
		Criteria readCriteria = NIOChannelCriteria.createReadReadyCriteria();
		Criteria writeCriteria = NIOChannelCriteria.createWriteReadyCriteria();
		Criteria connectCriteria = NIOChannelCriteria.createConnectReadyCriteria();
		Criteria acceptCriteria = NIOChannelCriteria.createAcceptReadyCriteria();

		void register(SelectionKeyImpl ski) {

			if(isInterested(ski,SelectionKey.OP_ACCEPT)){
				((JIChImpl)ski.channel()).startAccept();
			}
			jikeys.add(new JISelectionKey(ski, false,false));
		}

		// Called when the channel is not bound,
		// indicate that SelectionKey is added to TCPChannel
		// Non JI channels are unbound until bind or connect
		void addTcpKeys(SelectionKeyImpl key){
			jikeys.add(new JISelectionKey(key,false,true));
			nonJiKeysCount++;

		}

		/**
		 * Counts keys added through addTcpKeys and not yet dropped. At zero, processDeregisterQueue
		 * returns at once.
		 */
		private int nonJiKeysCount = 0;

		// Checks whether the TCP channels have been bound or connected since they were registered.
		void processDeregisterQueue(){

			// when no non JI channel registered just ignore it.
			if(nonJiKeysCount ==0)
				return;

			for(Object o:jikeys.toArray()){ // thread safe iteration

				JISelectionKey jiKey = (JISelectionKey)o;
				JIChImpl jiChannel =  (JIChImpl)jiKey.key.channel();

				if(jiChannel instanceof JISocketChannelImpl) {
					JISocketChannelImpl jiSocketChannel = (JISocketChannelImpl) jiChannel;

					// Once connected, a TCP channel's key is no longer tracked here.
					if(jiSocketChannel.isConnected() && jiKey.registeredInTCP) {
						// Only entries whose channel is still not JI are dropped and uncounted. JI
						// channels keep theirs, which is then checked again on each select.
						if(jiSocketChannel.isJIChannel() == false) { // TCP channel
							nonJiKeysCount--;
							jikeys.remove(jiKey);
						}
					}
				} else if(jiChannel instanceof JIServerSocketChannelImpl) {
					JIServerSocketChannelImpl jiSSocketChannel = (JIServerSocketChannelImpl) jiChannel;

					// Once bound, a TCP channel's key is no longer tracked here.
					if(jiSSocketChannel.isBound() && jiKey.registeredInTCP) {
						if (jiSSocketChannel.isJIChannel() == false) { // TCP channel
							nonJiKeysCount--;
							jikeys.remove(jiKey);
						}
					}
				}
			}
		}

		void putEventOps(SelectionKeyImpl ski, int ops) {
			if((ops & SelectionKey.OP_ACCEPT)!= 0)
				((JIChImpl)ski.channel()).startAccept();
		}


		void registerListeners() {
					// Accept interest excludes the connect, read and write listeners, mirroring
					// removeListeners.
					for (Object o : jikeys.toArray()) { 

						JISelectionKey jiKey = (JISelectionKey) o;
						if (isInterested(jiKey.key, SelectionKey.OP_ACCEPT)){
							
							registerForEvent(jiKey.key, NIOChannelCriteria.createAcceptReadyCriteria());
							
						}
						else{
							if(isInterested(jiKey.key,SelectionKey.OP_CONNECT)){
								// operationDone is set once doSelect reports connect, so no
								// further connect listener is added.
								if(!jiKey.operationDone) 	// Register for connect readiness only once.
									registerForEvent(jiKey.key, NIOChannelCriteria.createConnectReadyCriteria());
							}
							if(isInterested(jiKey.key,SelectionKey.OP_READ))
								registerForEvent(jiKey.key, NIOChannelCriteria.createReadReadyCriteria());
							if(isInterested(jiKey.key,SelectionKey.OP_WRITE))
								registerForEvent(jiKey.key, NIOChannelCriteria.createWriteReadyCriteria());
						}
					}

		}

		void removeListeners(){

			for(Object o : jikeys.toArray()){
				JISelectionKey jiKey = (JISelectionKey)o;

				if(isInterested(jiKey.key, SelectionKey.OP_ACCEPT))
					((JIChImpl)jiKey.key.channel()).removeEventListener(self, acceptCriteria);
				else {
					if(isInterested(jiKey.key,SelectionKey.OP_CONNECT))
						((JIChImpl)jiKey.key.channel()).removeEventListener(self, connectCriteria);
					if(isInterested(jiKey.key,SelectionKey.OP_READ))
						((JIChImpl)jiKey.key.channel()).removeEventListener(self, readCriteria);
					if(isInterested(jiKey.key,SelectionKey.OP_WRITE))
						((JIChImpl)jiKey.key.channel()).removeEventListener(self, writeCriteria);

				}
			}
		}

		void deregister(SelectionKeyImpl ski) {
			remove(ski);

		}

		void close() {
			jikeys.clear();
		}
	// Checks for readiness for JI selection keys.
		int doSelect() throws IOException {
			if(jikeys.isEmpty())
				return 0;
			int updatedCount = 0;
			int ops = 0;
			for(Object o : jikeys.toArray()) {
				JISelectionKey ji = (JISelectionKey)o;
				SelectionKeyImpl ski = ji.key;
	
				// A stored channel error is thrown out of select as an IOException.
				if(ski.channel() instanceof JIChImpl && ((JIChImpl)ski.channel()).getChannel()!=null)
					((JIChImpl)ski.channel()).getChannel().throwIfErrorOccurred();
	
				// startAccept is called only once per key.
				if(isInterested(ski, SelectionKey.OP_ACCEPT) && !ji.operationDone){
					((JIChImpl)ski.channel()).startAccept();
					ji.operationDone = true;
	
				}
	
				if(	isInterested(ski, SelectionKey.OP_ACCEPT) && ((JIChImpl)ski.channel()).isAcceptReady()
						) {
					ski.nioReadyOps(SelectionKey.OP_ACCEPT);
					processReadyEvents(SelectionKey.OP_ACCEPT, ski, action);
					updatedCount++;
	
				} else {
					ops = 0;
	
					if(!ji.operationDone && isInterested(ski, SelectionKey.OP_CONNECT) &&
							((JIChImpl)ski.channel()).getChannel() != null &&
							((JIChImpl)ski.channel()).getChannel().isOpen()) {
						ops |= SelectionKey.OP_CONNECT;
						ji.operationDone = true;
					}
					// A channel that is no longer readable is reported ready, so the caller's read
					// runs and sees that state. Write readiness is handled the same way.
					if(isInterested(ski, SelectionKey.OP_READ)
							&& ((JIChImpl)ski.channel()).getChannel() != null
							&& (((JIChImpl)ski.channel()).getChannel().isReadReady() || !((JIChImpl)ski.channel()).getChannel().isReadable())) {
						ops |= SelectionKey.OP_READ;
					}
					if(isInterested(ski, SelectionKey.OP_WRITE)
							&& ((JIChImpl)ski.channel()).getChannel() != null
							&& (((JIChImpl)ski.channel()).getChannel().isWriteReady() || !((JIChImpl)ski.channel()).getChannel().isWritable())) {
						ops |= SelectionKey.OP_WRITE;
					}
					if(ops != 0) {
						ski.nioReadyOps(ops);
						// Each ready key is counted, even if it was already in selectedKeys.
						processReadyEvents(ops, ski, action);
						updatedCount++;
					}
				}
			}
			return updatedCount;
		}


		private void remove(SelectionKeyImpl ski) {
			JISelectionKey jiki = null;
			for(Iterator<JISelectionKey> iter = jikeys.iterator(); iter.hasNext();) {
				jiki = iter.next();
				if(jiki.key.equals(ski))
					break;
				jiki = null;
			}
			if(jiki != null) {
				// These keys were also registered with the inherited selector in implRegister, so
				// they are deregistered there too.
				if(jiki.registeredInTCP)
					try {
						doSuperImplDereg(ski);
					} catch (IOException e) {}

				jikeys.remove(jiki);
			}
		}

		


		/**
		 * All bits of op must be set in the interest set.
		 */
		private boolean isInterested(SelectionKeyImpl ski, int op) {
			return ((ski.nioInterestOps() &  op) == op);
		}

		private void registerForEvent(SelectionKeyImpl ski,Criteria criteria) {
			((JIChImpl)ski.channel()).addEventListener(self, criteria, null, true);
		}

		private class JISelectionKey {

			private JISelectionKey(SelectionKeyImpl key, boolean operationDone, boolean registeredInTCP) {
				this.key = key;
				this.operationDone = operationDone;
				this.registeredInTCP = registeredInTCP;
			}

			boolean operationDone = false;
			SelectionKeyImpl key;
			boolean registeredInTCP = false;
		}

	}

	private class LockObject {

		/**
		 * Only equality between these values is used.
		 */
		private final int UNKNOWN = 74564;
		private final int WHO_TCP = 74565;
		private final int WHO_JI = 74566;
		private final int WHO_WAKEUP = 74567;

		int who = UNKNOWN;
		int countTCP = 0;
		IOException errorTCP = null;


		private void reset() {
			who = UNKNOWN;
			countTCP = 0;
			errorTCP = null;
		}
	}

	private final class SelectCallable implements Callable<String> {

		public SelectCallable() {

		}

		private volatile long timeout = 2147483647000L;

		private long getTimeout() {
			return timeout;
		}

		private void setTimeout(long to) {
			timeout = to;
		}

		@Override
		public String call() {
			// Stays 0 if the barrier or the select throws, so countTCP then adds nothing; the
			// select's I/O error is thrown by the other thread.
			int selected = 0;
			try {
				// Wait with select for other thread to start running
				startBarrier.await();
				// The other thread holds eventlock through its first JI poll, so this select starts
				// after that poll and the two never process ready keys at once.
				synchronized (eventlock) {
				}
				selected = doSuperSelect(getTimeout());

			} catch (IOException e) {
				eventlock.errorTCP = e;
			} catch (Exception e) {
			} finally {
				// Always signals, even on failure, so the select thread is not left waiting out
				// its full timeout.
				synchronized (eventlock) {
					eventlock.countTCP = selected;
					eventlock.who = eventlock.WHO_TCP;
					eventlock.notifyAll();
				}
			}
			
			try {
				// Just make the other thread to wait before leaving this routine.
				endBarrier.await();
			} catch (Exception e) {}

			return "DONE";

		}

	}

		private static class DaemonThreadFactory implements ThreadFactory {
			private ThreadFactory parent = Executors.defaultThreadFactory();
			private String name;
			/**
			 * Shared by all factories, so thread names run ji-selector-1, ji-selector-2 and so on.
			 */
			private static int count = 1;

			private DaemonThreadFactory(String name) {
				this.name = name;
			}

			@Override
			public Thread newThread(Runnable r) {
				Thread t = parent.newThread(r);
				t.setDaemon(true);
				t.setName(String.format("%s-%d", name, count++));
				return t;
			}
	}

	/**
	 * Lets the worker thread and the helper reach the inherited implementations, bypassing this
	 * class's overrides.
	 */
	private int doSuperSelect(long timeout) throws IOException {
		return super.doSelect(timeout);
	}

	private void doSuperImplDereg(SelectionKeyImpl ski) throws IOException {
		super.implDereg(ski);
	}}
