package sun.nio.ch;

import java.io.IOException;
import java.nio.channels.spi.AsynchronousChannelProvider;
import java.util.concurrent.RejectedExecutionException;

/**
 * Stands in for the vendor JVM's sun.nio.ch.SelectPort, the asynchronous channel group that
 * JISelectPort extends, on JDK 17's Port: one internal thread of its own polls the group's plain
 * channels with epoll, hands their events to them, and runs the tasks queued for a fixed thread
 * pool (whose threads JISelectPort takes for its own). Only the members that JISelectPort uses are
 * here.
 */
class SelectPort extends Port {

	static class Event {
		private final PollableChannel channel;
		private final int events;

		Event(PollableChannel channel, int events) {
			this.channel = channel;
			this.events = events;
		}

		PollableChannel channel() {
			return channel;
		}

		int events() {
			return events;
		}
	}

	private static final int MAX_EVENTS = 64;
	private final int epfd;
	private final long address;
	// wakeup pipe: the poller reads sp[0], others write to sp[1]
	private final int[] sp;
	private volatile boolean shutdown;

	SelectPort(AsynchronousChannelProvider provider, ThreadPool pool) throws IOException {
		super(provider, pool);
		epfd = EPoll.create();
		address = EPoll.allocatePollArray(MAX_EVENTS);
		long fds = IOUtil.makePipe(false);
		sp = new int[] {(int) (fds >>> 32), (int) fds};
		EPoll.ctl(epfd, EPoll.EPOLL_CTL_ADD, sp[0], EPoll.EPOLLIN);
	}

	SelectPort start() {
		startPoller();
		return this;
	}

	private void startPoller() {
		ThreadPool.defaultThreadFactory().newThread(this::poll).start();
	}

	private void wakeup() {
		try {
			IOUtil.write1(sp[1], (byte) 0);
		} catch (IOException x) {
			throw new AssertionError(x);
		}
	}

	// the pipe is written only under this lock and before shutdown, so never after the poller closed it
	synchronized void executeOnHandlerTask(Runnable task) {
		if (shutdown)
			throw new RejectedExecutionException();
		offerTask(task);
		wakeup();
	}

	synchronized void shutdownHandlerTasks() {
		shutdown = true;
		wakeup();
	}

	void startPoll(int fd, int events) {
		if (EPoll.ctl(epfd, EPoll.EPOLL_CTL_MOD, fd, events | EPoll.EPOLLONESHOT) != 0)
			EPoll.ctl(epfd, EPoll.EPOLL_CTL_ADD, fd, events | EPoll.EPOLLONESHOT);
	}

	private void poll() {
		try {
			while (!shutdown) {
				int n = EPoll.wait(epfd, address, MAX_EVENTS, -1);
				while (n-- > 0) {
					long ev = EPoll.getEvent(address, n);
					int fd = EPoll.getDescriptor(ev);
					PollableChannel ch;
					fdToChannelLock.readLock().lock();
					try {
						ch = fdToChannel.get(fd);
					} finally {
						fdToChannelLock.readLock().unlock();
					}
					if (ch != null)
						ch.onEvent(EPoll.getEvents(ev), false);
					else if (fd == sp[0]) {
						IOUtil.drain(sp[0]);
						for (Runnable task; (task = pollTask()) != null; )
							task.run();
					}
				}
			}
		} catch (IOException x) {
			x.printStackTrace();
		} catch (RuntimeException | Error x) {
			// a handler threw: another thread takes over, as in the JDK's own ports
			startPoller();
			throw x;
		}
		synchronized (this) {
			try {
				FileDispatcherImpl.closeIntFD(epfd);
				FileDispatcherImpl.closeIntFD(sp[0]);
				FileDispatcherImpl.closeIntFD(sp[1]);
			} catch (IOException ignore) { }
		}
		EPoll.freePollArray(address);
	}
}
