/*
 * Routes responses read from the native process data provider to registered event listeners.
 * Callers register a listener under a Criteria, and it is filed in one of four maps by criteria
 * type. The first call to getInstance builds the shared instance, which sets up the static
 * provider and starts one daemon reader thread. That thread blocks on provider reads and passes
 * each non-null response to handleMessage. handleMessage fires an IOEvent on the first listener
 * whose criteria matches, and drops the listener first if it was registered with removeOnEvent.
 */
package com.hp.nonstop.net.impl.client.common;

import com.hp.nonstop.net.impl.client.common.message.ResponseDataMessage;
import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.DataProvider;
import com.hp.nonstop.net.impl.common.Event;
import com.hp.nonstop.net.impl.common.Message;
import com.hp.nonstop.net.impl.server.event.EventGenerator;
import com.hp.nonstop.net.impl.server.event.EventListener;
import com.hp.nonstop.net.impl.server.event.IOEvent;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process Util is used to get the information required to connect the process
 */
public abstract class ProcessUtil implements EventGenerator {

	/**
	 * Each map is keyed by the registration criteria, so registering again with an equal criteria
	 * replaces the earlier listener.
	 */
	private ConcurrentHashMap<Criteria, ListenerData> pathsendConnect = new ConcurrentHashMap<Criteria, ListenerData>();
	private ConcurrentHashMap<Criteria, ListenerData> csExpDialogBegin = new ConcurrentHashMap<Criteria, ListenerData>();
	private ConcurrentHashMap<Criteria, ListenerData> serverResponse = new ConcurrentHashMap<Criteria, ListenerData>();
	private ConcurrentHashMap<Criteria, ListenerData> serverReplyRead = new ConcurrentHashMap<Criteria, ListenerData>();
	private static ProcessUtil instance = null;
	private static Object createlock = new Object();
	private static Thread readerthread;
	private static DataProvider provider;

	/**
	 * returns the reference of ProcessUtil used singleton design pattern
	 * 
	 * @return the shared ProcessUtil instance
	 */
	public static ProcessUtil getInstance() {
		// ProcessUtil is abstract with a private constructor, so the single instance is an empty
		// anonymous subclass built under this lock.
		synchronized (createlock) {
			if (instance == null) {
				instance = new ProcessUtil() {};
			}
		}
		return instance;
	}

	private ProcessUtil() {
		initDataProvider();
		startReaderThread();
	}

	public ProcessDataProvider getDataProvider() {
		return (ProcessDataProvider) provider;
	}

	@Override
	public void addEventListener(EventListener listener, Criteria criteria,
			Object obj, boolean removeOnEvent) {
		ListenerData listenerData = new ListenerData(listener, criteria, obj,
				removeOnEvent);

		// A criteria type outside these four is not stored, so its listener never fires.
		if (criteria.getCriteriaType() == Criteria.PATHSEND_CONNECT_CRITERIA) {
			pathsendConnect.put(criteria, listenerData);
		} else if (criteria.getCriteriaType() == Criteria.SERVER_REPLY_READ_CHANNEL_CRITERIA) {
			serverReplyRead.put(criteria, listenerData);
		} else if (criteria.getCriteriaType() == Criteria.SERVER_RESPONSE_MESSAGE_CRITERIA) {
			serverResponse.put(criteria, listenerData);
		} else if (criteria.getCriteriaType() == Criteria.CONTEXT_SENSITIVE_EXPLICIT_DIALOG_BEGIN_CRITERIA) {
			csExpDialogBegin.put(criteria, listenerData);
		}
	}

	@Override
	public void removeEventListener(EventListener listener, Criteria criteria) {
		// Entries are found by criteria alone. Any type other than the first three is removed from
		// the dialog-begin map.
		if (criteria == null) {
			return;
		}

		if (criteria.getCriteriaType() == Criteria.PATHSEND_CONNECT_CRITERIA) {
			pathsendConnect.remove(criteria);
		} else if (criteria.getCriteriaType() == Criteria.SERVER_REPLY_READ_CHANNEL_CRITERIA) {
			serverReplyRead.remove(criteria);
		} else if (criteria.getCriteriaType() == Criteria.SERVER_RESPONSE_MESSAGE_CRITERIA) {
			serverResponse.remove(criteria);
		} else {
			csExpDialogBegin.remove(criteria);
		}
	}

	private void handleMessage(ResponseDataMessage respmsg) {
		ConcurrentHashMap<Criteria, ListenerData> map = null;
		IOEvent event = null;
		ListenerData data = null;
		int eventtype = 0;
		// Maps are searched in a fixed order: pathsend connect, dialog begin, server response,
		// then reply read. A response matching keys in two maps goes only to the first. A response
		// with no match is discarded.
		if ((data = searchListener(pathsendConnect, respmsg)) != null) {
			map = pathsendConnect;
			eventtype = Event.PATHSEND_CONNECT_MESSAGE;
		}

		else if ((data = searchListener(csExpDialogBegin, respmsg)) != null) {
			map = csExpDialogBegin;
			eventtype = Event.CONTEXT_SENSITIVE_EXPLICIT_DIALOG_BEGIN_MESSAGE;
		} else if ((data = searchListener(serverResponse, respmsg)) != null) {
			map = serverResponse;
			eventtype = Event.SERVER_RESPONSE_MESSAGE;
		} else if ((data = searchListener(serverReplyRead, respmsg)) != null) {
			map = serverReplyRead;
			eventtype = Event.SERVER_REPLY_READ_CHANNEL_MESSAGE;
		}
		else {
			return;
		}

		event = IOEvent.createEvent(eventtype, respmsg, data.obj);
		// Removal happens before the callback, so a listener that registers again inside onEvent
		// keeps its new entry.
		if (data.removeOnEvent) {
			map.remove(data.criteria);
		}
		data.listener.onEvent(event);
	}

	private ListenerData searchListener(
			ConcurrentHashMap<Criteria, ListenerData> map, Message msg) {
		// The first key whose matches() accepts the message wins. Among keys in one map, the order
		// is whatever the map's enumeration yields.
		Enumeration<Criteria> keys = map.keys();
		Criteria criteria = null;
		while (keys.hasMoreElements()) {
			criteria = keys.nextElement();
			if (criteria.matches(msg)) {
				return map.get(criteria);
			}
		}
		return null;
	}

	private void initDataProvider() {
		// provider is static, so a second instance reuses the first provider.
		if (provider != null) {
			return;
		}
		provider = DataProvider.getProcessDataProvider();
	}

	private void startReaderThread() {
		if (readerthread != null) {
			return;
		}
		if (provider == null) {
			initDataProvider();
		}
		readerthread = new Thread(new Runnable() {
			@Override
			public void run() {
				// provider.read() blocks without a time limit and returns null on timeout. Every
				// Throwable is caught and printed, so one bad message does not stop the loop.
				while (true) {
					try {
						ResponseDataMessage msg = (ResponseDataMessage) provider
								.read();
						if (msg != null) {
							handleMessage(msg);
						}
					} catch (Throwable e) {
						
						e.printStackTrace(System.err);

					}
				}

			}
		});

		readerthread.setName("ji-client-socket-reader");
		// As a daemon, this thread does not keep the JVM running.
		readerthread.setDaemon(true);
		readerthread.start();
	}

	private class ListenerData {
		private EventListener listener;
		private Object obj;
		private Criteria criteria;
		/**
		 * When true, handleMessage removes the entry after its first event.
		 */
		boolean removeOnEvent;

		private ListenerData(EventListener listener, Criteria criteria,
				Object obj, boolean removeOnEvent) {
			this.listener = listener;
			this.criteria = criteria;
			this.obj = obj;
			this.removeOnEvent = removeOnEvent;
		}
	}


}
