package sun.nio.ch;

import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.JILogger;
import com.hp.nonstop.net.impl.server.event.EventListener;
import com.hp.nonstop.net.impl.server.event.NIOChannelCriteria;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.spi.AsynchronousChannelProvider;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

class JISelectPort extends SelectPort implements EventListener{
	Map<JISelectionKey, Boolean> map = new ConcurrentHashMap<JISelectionKey, Boolean>();
	Set<JISelectionKey> jikeys= Collections.newSetFromMap(map);

	Map<JISelectionKey, Boolean> selectedMap = new ConcurrentHashMap<JISelectionKey, Boolean>();
	Set<JISelectionKey> jiselectedKeys= Collections.newSetFromMap(selectedMap);
	private Object eventlock=new Object();
	// set by onEvent(), cleared by the poll pass it lets through
	private boolean notified;
	Criteria readCriteria=NIOChannelCriteria.createReadReadyCriteria();
	Criteria writeCriteria=NIOChannelCriteria.createWriteReadyCriteria();
	Criteria connectCriteria=NIOChannelCriteria.createConnectReadyCriteria();
	Criteria acceptCriteria=NIOChannelCriteria.createAcceptReadyCriteria();
	// unbounded: a pass queues an event for each ready key, however many
	private final LinkedBlockingQueue<Event> queue;
	/**
	 * Sentinels are compared by identity, so their null channel and zero events are never read.
	 * NEED_TO_POLL acts as a token: only the thread that takes it from the queue runs poll().
	 */
	private final Event NEED_TO_POLL = new Event(null, 0);
	private final Event EXECUTE_TASK_OR_SHUTDOWN = new Event(null, 0);
	private volatile boolean wakeup;
	// set by shutdownHandlerTasks(): every handler thread then leaves
	private volatile boolean shuttingDown;
	private boolean closed;

	JISelectPort(AsynchronousChannelProvider provider, ThreadPool pool)
			throws IOException {
		super(provider, pool);
		queue = new LinkedBlockingQueue<>();
		// The first handler thread to take from the queue gets the token and starts polling.
		queue.offer(NEED_TO_POLL);

	}

	@Override
	JISelectPort start() {
		super.start();
		startThreads(new JIEventHandlerTask());
		return this;
	}

	protected void implClose() {
		synchronized (this) {
			if (closed)
				return;
			closed = true;
		}
	}
	
	/**
	 * Each channel has at most one key, matched by reference. A repeat call ORs the new interest
	 * bits into it.
	 */
	void startPoll(PollableChannel channel, int events) {
		Object []keys=jikeys.toArray();
		int size=keys.length;
		for (int i=0;i<size;i++){
			JISelectionKey selectionKey = (JISelectionKey) keys[i];
			if(selectionKey.channel==channel){
				// under the lock that the poll pass holds while it clears reported bits
				synchronized(eventlock){
					selectionKey.events|= events;
				}
				registerListeners(selectionKey);
				return;
			}
		}
		JISelectionKey selectionKey=new JISelectionKey(channel,events,0);
		jikeys.add(selectionKey);
		registerListeners(selectionKey);



	}

	// interest bits: 1 read, 4 write, 8 connect, 16 accept
	void registerListeners(JISelectionKey selectionKey){
		// An accepting channel registers only the accept criteria.
		if(isInterested(selectionKey.events, SelectionKey.OP_ACCEPT)){
			registerForEvent(selectionKey.channel,acceptCriteria);
			return;
		}

		if(isInterested(selectionKey.events, SelectionKey.OP_CONNECT) && !isInterested(selectionKey.revents, SelectionKey.OP_CONNECT)){
			registerForEvent(selectionKey.channel,connectCriteria);
		}

		if(isInterested(selectionKey.events, SelectionKey.OP_READ)){
			registerForEvent(selectionKey.channel,readCriteria);
		}
		if(isInterested(selectionKey.events, SelectionKey.OP_WRITE)){
			registerForEvent(selectionKey.channel,writeCriteria);
		}



	}
	/**
	 * This is true only when every bit in ops is set in key.
	 */
	private boolean isInterested(int key, int ops) {
		return (key & ops) == ops;
	}

	private class JISelectionKey {
		Port.PollableChannel channel;
		int events;
		int revents;
		private JISelectionKey(PollableChannel channel,int events,int revents) {
			this.channel=channel;
			this.events=events;
			this.revents=revents;
		}
	}



	private void registerForEvent(PollableChannel channel, Criteria criteria){
		// Channels other than JIChImpl get no listener and are only logged. The listener stays
		// after it is told, since a late notice of data already read must not use it up.
		if(channel instanceof JIChImpl){
			JILogger.debug("Registering event " +criteria+" for channel "+channel);
			((JIChImpl)channel).addEventListener(this,criteria,null,false);
		}
		else
			JILogger.debug("Channel is not of type JIChImpl");
	}

	void cleanPoll(PollableChannel channel) {
		Object []keys=jikeys.toArray();
		int size=keys.length;
		for (int i=0;i<size;i++){
			JISelectionKey selectionKey = (JISelectionKey) keys[i];
			if(selectionKey.channel==channel){
				jikeys.remove(selectionKey);
				// dispatched keys stay in jiselectedKeys until their channel leaves the port
				jiselectedKeys.remove(selectionKey);
				removeListeners(selectionKey);
				return;
			}
		}




	}

	void removeListeners(JISelectionKey selKey){
		if(selKey.channel instanceof JIChImpl){

			JIChImpl chimpl=(JIChImpl)selKey.channel;
			if(isInterested(selKey.events, SelectionKey.OP_ACCEPT)){
				JILogger.debug("Removing event listeners for channel " +selKey.channel +" for event "+selKey.events);

				chimpl.removeEventListener(this, acceptCriteria);
				return;
			}else{
				if(isInterested(selKey.events, SelectionKey.OP_CONNECT)){
					JILogger.debug("Removing event listeners for channel " +selKey.channel +" for event "+selKey.events);

					chimpl.removeEventListener(this, connectCriteria);
				}
				if(isInterested(selKey.events, SelectionKey.OP_READ)){
					JILogger.debug("Removing event listeners for channel " +selKey.channel +" for event "+selKey.events);

					chimpl.removeEventListener(this, readCriteria);
				}
				if(isInterested(selKey.events, SelectionKey.OP_WRITE)){
					JILogger.debug("Removing event listeners for channel " +selKey.channel +" for event "+selKey.events);

					chimpl.removeEventListener(this, writeCriteria);
				}
			}


		}



	}

	@Override
	void executeOnHandlerTask(Runnable task) {
		synchronized (this) {
			if (closed)
				throw new RejectedExecutionException();
		}
		super.executeOnHandlerTask(task);
		// The flag is set after the task is queued, so the poll pass that this wakes can fetch the
		// task.
		wakeup = true;
		onEvent(null);

	}

	@Override
	void shutdownHandlerTasks() {
		super.shutdownHandlerTasks();
		shuttingDown = true;
		wakeup = true;
		onEvent(null);

	}

	// wake the thread waiting in poll()
	@Override
	public void onEvent(com.hp.nonstop.net.impl.common.Event event) {
		synchronized(eventlock){
			notified = true;
			eventlock.notifyAll();
		}

	}

	private class JIEventHandlerTask implements Runnable	{

		int doJISelect(){
			if (jikeys.isEmpty())
				return 0;
			int readyCount=0;

			Object []keys=jikeys.toArray();
			int size=keys.length;

			for (int i = 0; i < size; i++) {
				JISelectionKey selKey = (JISelectionKey) keys[i];
				PollableChannel ch = selKey.channel;
				if (isInterested(selKey.events, SelectionKey.OP_ACCEPT)) {
					if (((JIChImpl) ch).isAcceptReady()) {
						selKey.revents |= SelectionKey.OP_ACCEPT;
						jiselectedKeys.add(selKey);						
						// Reported interest bits are cleared, so readiness is reported once per
						// startPoll(). An accept-ready key skips all other checks.
						selKey.events &= ~(SelectionKey.OP_ACCEPT);
						++readyCount;
						continue;
					}
				}
				int newEvents = 0;
				if (isInterested(selKey.revents,SelectionKey.OP_CONNECT)){
					// connect readiness already reported
				}else if (isInterested(selKey.events, SelectionKey.OP_CONNECT)) {
					// Connect counts as ready as soon as the underlying channel exists and is
					// open, or once the connect has failed.
					if((((JIChImpl) ch).getChannel()!=null &&
							((JIChImpl) ch).getChannel().isOpen()) || ((JIChImpl) ch).isInErrorState())
						newEvents |= SelectionKey.OP_CONNECT;
				} 

				// A channel that is no longer readable is also reported, so the waiting operation
				// can complete instead of waiting forever.
				if (isInterested(selKey.events, SelectionKey.OP_READ)) {
					if(((JIChImpl) ch).getChannel()!=null &&
							(((JIChImpl) ch).getChannel().isReadReady() || !((JIChImpl) ch).getChannel().isReadable()))
						newEvents |= SelectionKey.OP_READ;
				} 
				if (isInterested(selKey.events, SelectionKey.OP_WRITE)) {
					if(((JIChImpl) ch).getChannel()!=null &&
							(((JIChImpl) ch).getChannel().isWriteReady() || !((JIChImpl) ch).getChannel().isWritable()))
						newEvents |= SelectionKey.OP_WRITE;
				} 
				if (newEvents != 0) {
					selKey.revents |= newEvents;
					if (!jiselectedKeys.contains(selKey))
						jiselectedKeys.add(selKey);
					// For example, events=5 (read and write) with only read ready gives
					// newEvents=1. Events becomes 4, and a POLLIN event is posted.
					selKey.events &= ~newEvents;
					++readyCount;
				}
			}
			return readyCount;
		}

		// wait for a JI event, queue the events of ready channels and return the next queued event
		private Event poll() throws InterruptedException {

			int readyCount;
			try {
				synchronized(eventlock){
					// This blocks until onEvent() has notified eventlock since the last pass, so a
					// notify while no thread waits is not lost. The wakeup flag is only examined
					// after that notify. After shutdown neither is cleared, so each handler thread
					// in turn gets the task marker and leaves.
					while (!notified)
						eventlock.wait();
					notified = shuttingDown;
					readyCount = doJISelect();
					// With no ready channels, the task marker is returned directly. Otherwise it
					// is queued ahead of the channel events built below.
					if (wakeup) {
						wakeup = shuttingDown;
						if (readyCount<=0) {
							return EXECUTE_TASK_OR_SHUTDOWN;
						} else {
							queue.offer(EXECUTE_TASK_OR_SHUTDOWN);
						}
					}
					if (readyCount > 0) {
						Object []keys=jiselectedKeys.toArray();
						int size=keys.length;
						for (int i = 0; i < size; i++) {
							JISelectionKey selKey = (JISelectionKey) keys[i];
							PollableChannel ch = selKey.channel;
							// Keys stay in jiselectedKeys after dispatch. Zero revents marks a key
							// whose events were already queued.
							if(selKey.revents==0){
								continue;
							}
							else{
								int newevents=0;
								if(isInterested(selKey.revents,SelectionKey.OP_ACCEPT)){
									selKey.revents &= ~(SelectionKey.OP_ACCEPT);
									queue.offer(new Event(ch, Net.POLLIN));
									continue;
								}
								else{								
									if(isInterested(selKey.revents,SelectionKey.OP_CONNECT)){
										// Connect and write readiness both map to POLLOUT. A key
										// with both set yields a single event.
										newevents |= Net.POLLOUT;
										selKey.revents &= ~(SelectionKey.OP_CONNECT);
									}
									if(isInterested(selKey.revents,SelectionKey.OP_WRITE)){
										newevents |= Net.POLLOUT;
										selKey.revents &= ~(SelectionKey.OP_WRITE);
									}
									if(isInterested(selKey.revents,SelectionKey.OP_READ)){
										newevents |= Net.POLLIN;
										selKey.revents &= ~(SelectionKey.OP_READ);
									}	
									Event ev = new Event(ch, newevents);
									queue.offer(ev);
								}
							}
						}
						return queue.poll();
					} else {
						Thread.yield();
					}							
				}
				return queue.poll();

			} finally {
				// The token goes back into the queue on every exit from poll(), including
				// interrupts, so the next free thread polls again.
				queue.offer(NEED_TO_POLL);
			}
		}


		@Override
		public void run() {
			Invoker.GroupAndInvokeCount myGroupAndInvokeCount =
					Invoker.getGroupAndInvokeCount();
			final boolean isPooledThread = (myGroupAndInvokeCount != null);
			boolean replaceMe = false;
			Runnable task;
			Event ev=null;
			try {
				for (;;) {
					// reset invoke count
					if (isPooledThread)
						myGroupAndInvokeCount.resetInvokeCount();
					try {
						replaceMe = false;
						ev = queue.take();
						if (ev == NEED_TO_POLL) {

							ev = poll();
						}
					} catch (InterruptedException x) {
						continue;
					}
					// no events then execute task
					if (ev == EXECUTE_TASK_OR_SHUTDOWN) {
						// A null task after shutdown means the port is shutting down, so this thread
						// leaves the loop. Before it, the select port's own poller may have run the
						// task.
						if ((task = pollTask()) == null) {
							if (shuttingDown)
								break;
							continue;
						}
						// If the task throws, this thread exits marked for replacement.
						replaceMe = true;
						task.run();
						continue;
					}

					// process event
					try {
						if (ev != null && ev.channel() != null)
							ev.channel().onEvent(ev.events(), isPooledThread);
					} catch (Error x) {
						replaceMe = true;
						throw x;
					} catch (RuntimeException x) {
						replaceMe = true;
						throw x;
					}

					// give other threads a chance
					Thread.yield();
				}
			} finally {
				// last handler to exit when shutdown releases
				int remaining = threadExit(this, replaceMe);
				// The last handler thread to exit after shutdown closes the port.
				if (remaining == 0 && isShutdown())
					implClose();
			}
		}

	}
}
