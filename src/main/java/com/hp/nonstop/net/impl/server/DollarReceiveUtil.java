/*
 * Reads messages from a DataProvider on one background thread and hands each to a listener whose
 * Criteria matches it, or answers it directly when no listener claims it. getInstance creates the
 * single instance lazily under a lock. The constructor sets up the shared provider, the
 * opener-vetting handler and a default shutdown handler, then starts the reader thread. Listeners
 * live in four concurrent maps chosen by criteria type, and handleMessage searches them in a fixed
 * order per message kind. A close from the parent, or from the last ROUT opener, sets a static
 * flag that is checked after every message.
 */
package com.hp.nonstop.net.impl.server;

import com.hp.nonstop.ji.JIShutdownHandler;
import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.DataProvider;
import com.hp.nonstop.net.impl.common.Event;
import com.hp.nonstop.net.impl.common.JILogger;
import com.hp.nonstop.net.impl.common.Message;
import com.hp.nonstop.net.impl.server.event.EventGenerator;
import com.hp.nonstop.net.impl.server.event.EventListener;
import com.hp.nonstop.net.impl.server.event.IOEvent;
import com.hp.nonstop.net.impl.server.message.DataMessage;
import com.hp.nonstop.net.impl.server.message.DialogMessage;
import com.hp.nonstop.net.impl.server.message.IOMessage;
import com.hp.nonstop.net.impl.server.message.OpenSystemMessage;
import com.hp.nonstop.net.impl.server.message.OutputMessage;
import com.hp.nonstop.net.impl.server.message.RequesterSystemMessage;
import com.hp.nonstop.net.impl.server.message.SystemMessage;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public abstract class DollarReceiveUtil implements EventGenerator {

	private static EventGenerator instance = null;
	private static Thread readerthread;
	private static DataProvider provider;
	/**
	 * Elements 2 and 3 of the ancestor handle are what isMyParent compares against a message's cpu
	 * and pin.
	 */
	private static final MyInfo myinfo = DollarReceiveDataProvider.getInfo();
	private static final short ancestorCPU = myinfo.ancstPhandle[2];
	private static final short ancestorPIN = myinfo.ancstPhandle[3];
	private MiscMessageHandler miscMessageHandler;
	private JIShutdownHandler shutdownHandler;
	/**
	 * hnewdialog serves dialog-begin messages, hfileopen open messages, hmessage data and
	 * requester messages, and hgeneric generic criteria as the fallback.
	 */
	private ConcurrentHashMap<Criteria, ListenerData> hnewdialog = new ConcurrentHashMap<Criteria, ListenerData>();
	private ConcurrentHashMap<Criteria, ListenerData> hfileopen = new ConcurrentHashMap<Criteria, ListenerData>();
	private ConcurrentHashMap<Criteria, ListenerData> hmessage = new ConcurrentHashMap<Criteria, ListenerData>();
	private ConcurrentHashMap<Criteria, ListenerData> hgeneric = new ConcurrentHashMap<Criteria, ListenerData>();
	/**
	 * Goes up on each intercepted ROUT open and down on each ROUT close; reaching zero requests
	 * shutdown.
	 */
	private static int countRoutOpeners = 0;
	private static boolean shutdown = false;
	private static String LOCK_OBJECT = new String();

	/**
	 * The class is abstract, so an empty anonymous subclass is instantiated; the first call also
	 * starts the reader thread.
	 */
	public static EventGenerator getInstance() {
		synchronized (LOCK_OBJECT) {
			if (instance == null)
				instance = new DollarReceiveUtil() {
				};
		}
		return instance;
	}

	private DollarReceiveUtil() {
		initDataProvider();
		miscMessageHandler = new MiscMessageHandler();
		shutdownHandler = new DefaultShutdownHandler();
		startReaderThread();
	}

	/**
	 * provider is static and stays null until the first getInstance call runs the constructor.
	 */
	public static Message write(Message message) {
		return provider.write(message);
	}

	/**
	 * Throws ClassCastException unless the provider is a DollarReceiveDataProvider.
	 */
	public static void setTransactionContext(short[] transactionContext) {
		((DollarReceiveDataProvider) provider).setTransactionContext(transactionContext);
	}

	public void setShutdownHandler(JIShutdownHandler shutdownHandler) {
		this.shutdownHandler = shutdownHandler;
	}

	@Override
	public void addEventListener(EventListener listener, Criteria criteria, Object obj, boolean removeOnEvent) {
		ListenerData data = new ListenerData(listener, criteria, obj, removeOnEvent);
		// Generic criteria go only into hgeneric, whatever their type; a non-generic type outside
		// these four cases is stored in no map.
		if (criteria.isGenericCriteria()) {
			hgeneric.put(criteria, data);
			return;
		}
		switch (criteria.getCriteriaType()) {
		case Criteria.IO_DIALOG_CRITERIA:
			hnewdialog.put(criteria, data);
			break;
		case Criteria.IO_FILE_OPEN_CRITERIA:
			hfileopen.put(criteria, data);
			break;
		case Criteria.IO_MESSAGE_CRITERIA:
			hmessage.put(criteria, data);
			break;
		case Criteria.ACCEPT_CRITERIA:
			// listens for both new dialogs and file opens
			hnewdialog.put(criteria, data);
			hfileopen.put(criteria, data);
			break;
		}
		if (JILogger.isLoggable(Constants.LOG_DEBUG)) {
			JILogger.debug("Adding an event listener:" + listener + "," + criteria);
		}
	}

	@Override
	public void removeEventListener(EventListener listener, Criteria criteria) {
		ListenerData data = null;
		// Removal goes by criteria key, so the entry for an equal criteria is dropped.
		if (criteria == null)
			return;
		if (criteria.isGenericCriteria()) {
			data = hgeneric.remove(criteria);
			if (data != null && JILogger.isLoggable(Constants.LOG_DEBUG)) {
				JILogger.debug("Removed from hgeneric:" + criteria + "," + data.listener);
			}
			return;
		}

		switch (criteria.getCriteriaType()) {
		case Criteria.IO_DIALOG_CRITERIA:
			data = hnewdialog.remove(criteria);
			if (data != null && JILogger.isLoggable(Constants.LOG_DEBUG)) {
				JILogger.debug("Removed from hnewdialog:" + criteria + "," + data.listener);
			}
			break;
		case Criteria.IO_FILE_OPEN_CRITERIA:
			data = hfileopen.remove(criteria);
			if (data != null && JILogger.isLoggable(Constants.LOG_DEBUG)) {
				JILogger.debug("Removed from hfileopen:" + criteria + "," + data.listener);
			}
			break;
		case Criteria.IO_MESSAGE_CRITERIA:
			data = hmessage.remove(criteria);
			if (data != null && JILogger.isLoggable(Constants.LOG_DEBUG)) {
				JILogger.debug("Removed from hmessage:" + criteria + "," + data.listener);
			}
			break;
		case Criteria.ACCEPT_CRITERIA:
			// ACCEPT entries were put into both maps, so both must be cleared.
			data = hnewdialog.remove(criteria);
			if (data != null && JILogger.isLoggable(Constants.LOG_DEBUG)) {
				JILogger.debug("Removed from hnewdialog:" + criteria + "," + data.listener);
			}
			data = hfileopen.remove(criteria);
			if (data != null && JILogger.isLoggable(Constants.LOG_DEBUG)) {
				JILogger.debug("Removed from hfileopen:" + criteria + "," + data.listener);
			}
			break;
		}
	}

	public static String getProcessName() {
		return myinfo.getProcessName();
	}

	private void handleMessage(Message message) {
		ListenerData listenerData = null;
		DialogMessage dialogMessage = null;
		ConcurrentHashMap<Criteria, ListenerData> map = null;
		int eventId = 0;
		// Special openers are intercepted before any listener search and never reach listeners; a
		// ROUT-named open is counted even if it also comes from the parent.
		if (message instanceof OpenSystemMessage && miscMessageHandler.isROUT((OpenSystemMessage) message)) {
			miscMessageHandler.onEvent(IOEvent.createEvent(Event.PROCESS_OPEN, message, null));
			countRoutOpeners++;
			return;
		}
		if (message instanceof OpenSystemMessage && miscMessageHandler.isMyParent((OpenSystemMessage) message)) {
			miscMessageHandler.onEvent(IOEvent.createEvent(Event.PROCESS_OPEN, message, null));
			return;
		}

		if (message instanceof OpenSystemMessage && miscMessageHandler.isCONFIG((OpenSystemMessage) message)) {
			miscMessageHandler.onEvent(IOEvent.createEvent(Event.PROCESS_OPEN, message, null));
			return;
		}

		if (message instanceof DialogMessage) {
			dialogMessage = (DialogMessage) message;
			// A dialog begin tries hnewdialog, then hgeneric; a context-free dialog only hgeneric;
			// any other status is a request within a dialog and only searches hmessage.
			if (dialogMessage.dialogStatus == DialogMessage.DIALOG_BEGIN) {
				listenerData = searchListener(hnewdialog, dialogMessage);
				map = hnewdialog;
				if (listenerData == null) {
					listenerData = searchListener(hgeneric, dialogMessage);
					map = hgeneric;
				}
				eventId = Event.DIALOG_NEW;
			} else if (dialogMessage.dialogStatus == DialogMessage.CONTEXT_FREE) {
				listenerData = searchListener(hgeneric, dialogMessage);
				map = hgeneric;
				eventId = Event.DIALOG_CONTEXT_FREE;
			} else {
				listenerData = searchListener(hmessage, dialogMessage);
				map = hmessage;
				eventId = Event.REQUESTER_MESSAGE;
			}
		} else if (message instanceof OpenSystemMessage) {
			listenerData = searchListener(hfileopen, (OpenSystemMessage) message);
			map = hfileopen;
			if (listenerData == null) {
				listenerData = searchListener(hgeneric, (OpenSystemMessage) message);
				map = hgeneric;
			}
			eventId = Event.PROCESS_OPEN;
		} else if (message instanceof DataMessage) {
			DataMessage dataMessage = (DataMessage) message;
			listenerData = searchListener(hmessage, dataMessage);
			map = hmessage;
			eventId = Event.REQUESTER_MESSAGE;
		} else if (message instanceof RequesterSystemMessage) {
			RequesterSystemMessage requesterMessage = (RequesterSystemMessage) message;
			listenerData = searchListener(hmessage, requesterMessage);
			map = hmessage;
			eventId = Event.REQUESTER_SYSTEM_MESSAGE;
		}

		if (listenerData != null) {
			IOEvent event = IOEvent.createEvent(eventId, message, listenerData.obj);
			// The two-argument remove drops an entry only while it still maps to this same
			// ListenerData, so a newer registration under an equal criteria survives. Removal
			// happens before onEvent, so the listener may register again from inside its callback.
			if (listenerData.removeOnEvent) {
				map.remove(listenerData.criteria, listenerData);
				if (listenerData.criteria.getCriteriaType() == Criteria.ACCEPT_CRITERIA) {
					hfileopen.remove(listenerData.criteria, listenerData);
					hnewdialog.remove(listenerData.criteria, listenerData);
				}
			}
			listenerData.listener.onEvent(event);

		} else {
			handleUnsolicitedMessage(message);
		}
		// Checked after the reply has been written, so the closing process gets its answer before
		// the handler runs.
		if (shutdown)
			shutdownHandler.shutdown();

	}

	// Deals with $RECEIVE messages that no listener has claimed.
	private void handleUnsolicitedMessage(Message message) {
		// miscMessageHandler accepts unclaimed ROUT and parent openers and rejects the rest.
		if (message instanceof OpenSystemMessage) {
			IOEvent event = IOEvent.createEvent(Event.PROCESS_OPEN, message, null);
			miscMessageHandler.onEvent(event);
		} else if (message instanceof RequesterSystemMessage) {
			RequesterSystemMessage requesterMessage = (RequesterSystemMessage) message;
			// EAPP_UNSOLICITED unless the sender's node, cpu and pin match a recorded ROUT opener.
			int errorCode = Constants.EAPP_UNSOLICITED;
			if (miscMessageHandler.isROUT(requesterMessage))
				errorCode = 0;
			// Example: two ROUT opens raise the count to 2; the first close leaves 1, the second
			// reaches 0 and requests shutdown.
			if (requesterMessage.number == Constants.CLOSE_MESSAGE) {
				if (miscMessageHandler.isMyParent(requesterMessage)) {
					shutdown = true;
					errorCode = 0;
				} else {
					if (miscMessageHandler.isROUT(requesterMessage)) {
						countRoutOpeners--;
						if (countRoutOpeners == 0)
							shutdown = true;
					}
				}
			}
			reply(requesterMessage, null, 0, (short) errorCode);
		} else if (message instanceof IOMessage) {
			// Other requests get 0 when they come from a recorded ROUT process, otherwise
			// EAPP_UNSOLICITED.
			if (JILogger.isLoggable(Constants.LOG_DEBUG))
				JILogger.debug("An unsolicited IOMessage. There is no listener for this message");
			reply((IOMessage) message, null, 0, (short) (miscMessageHandler.isROUT((IOMessage) message) ? 0
					: Constants.EAPP_UNSOLICITED));
		} else if (message instanceof SystemMessage) {
			// A system message that is not an IOMessage is answered by tag alone, always with
			// error 0.
			reply(((SystemMessage) message).messageTag, null, 0, (short) 0);
		}
	}

	/**
	 * The first matching key wins. ConcurrentHashMap iteration has no defined order, so when
	 * several criteria match, which one is chosen is unspecified. A key removed concurrently makes
	 * get return null, and the message is then treated as unclaimed.
	 */
	private ListenerData searchListener(ConcurrentHashMap<Criteria, ListenerData> map, Message message) {
		Criteria criteria = null;
		Enumeration<Criteria> enums = map.keys();
		while (enums.hasMoreElements()) {
			criteria = enums.nextElement();
			if (criteria.matches(message))
				return map.get(criteria);
		}
		return null;
	}

	private void initDataProvider() {

		// The provider is static and set once; later calls keep the existing one.
		if (provider != null)
			return;
		provider = DataProvider.getDefaultDataProvider();
	}

	/**
	 * Routes the reply with the request's tag together with its cpu, pin and file number.
	 */
	private void reply(IOMessage message, byte[] data, int writeCount, short errorCode) {
		OutputMessage output = new OutputMessage();
		output.data = data;
		output.writeCount = writeCount;
		output.messageTag = message.messageTag;
		output.errorCode = errorCode;
		output.cpu = message.cpu;
		output.pin = message.pin;
		output.fileNumber = message.fileNumber;
		provider.write(output);
	}

	public static DataProvider getDataProvider() {
		return provider;
	}

	/**
	 * Carries only the tag, for messages that have no sender fields.
	 */
	private void reply(short messageTag, byte[] data, int writeCount, short errorCode) {
		OutputMessage message = new OutputMessage();
		message.data = data;
		message.writeCount = writeCount;
		message.messageTag = messageTag;
		message.errorCode = errorCode;
		provider.write(message);
	}

	private void startReaderThread() {
		// Guards against a second reader thread.
		if (readerthread != null)
			return;
		if (provider == null)
			initDataProvider();
		readerthread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					Message message = provider.read();
					try {
						handleMessage(message);
					} catch (Throwable t) {
						t.printStackTrace(System.err);
					}
				}
			}
		});
		readerthread.setName("ji-reader");
		// As a daemon the thread does not keep the JVM alive; priority 7 is above
		// Thread.NORM_PRIORITY.
		readerthread.setDaemon(true);
		readerthread.setPriority(7);
		readerthread.start();
	}

	/**
	 * One ACCEPT registration shares a single instance between hnewdialog and hfileopen, which is
	 * why removal compares by identity.
	 */
	private class ListenerData {
		private EventListener listener;
		private Criteria criteria;
		private Object obj;
		boolean removeOnEvent;

		private ListenerData(EventListener listener, Criteria criteria, Object obj, boolean removeOnEvent) {
			this.listener = listener;
			this.criteria = criteria;
			this.obj = obj;
			this.removeOnEvent = removeOnEvent;
		}
	}

	/**
	 * Exits the JVM with status 0; setShutdownHandler can replace it.
	 */
	private class DefaultShutdownHandler implements JIShutdownHandler {

		@Override
		public void shutdown() {
			System.exit(0);
		}
	}

	private class MiscMessageHandler implements EventListener {

		Pattern routPattern;
		String CONFIG_QUALIFIER = "CONFIG";
		/**
		 * Node number maps to a fixed 16-element list of pins indexed by cpu. Arrays.asList
		 * permits set but not resizing, so a cpu of 16 or more throws IndexOutOfBoundsException.
		 */
		Map<Integer, List<Integer>> routs = new HashMap<Integer, List<Integer>>();

		private MiscMessageHandler() {
			StringBuffer buffer = new StringBuffer();
			// For a prefix P, a name such as abc$P07:x matches. The prefix is inserted unescaped,
			// so any regex metacharacters in it take effect.
			buffer.append(".*").append("\\$").append(Constants.ROUT_PREFIX).append("[0-9]{2}").append(":").append(".*");
			routPattern = Pattern.compile(buffer.toString());
		}

		@Override
		public void onEvent(Event event) {
			// Non-IO events are logged and dropped without a reply.
			if (!(event instanceof IOEvent)) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("Did not expect an event of type ").append(event.getClass().getName());
				if (JILogger.isLoggable(Constants.LOG_WARNING))
					JILogger.warning(buffer.toString());
				return;
			}
			OpenSystemMessage osm;
			if (event.getEventId() == Event.PROCESS_OPEN) {
				if (event instanceof IOEvent) {
					osm = (OpenSystemMessage) ((IOEvent) event).getMessage();
					if (isCONFIG(osm)) {
						// The CONFIG setting is carried in qualifier2: "IT" or "IF" switches
						// inline logging, and "L3" splits into "" and "3" to give level 3. "LL3"
						// yields three parts and "L3x" fails to parse, so both give LOG_CRITICAL.
						switch (osm.qualifier2.isEmpty() ? 0 : osm.qualifier2.charAt(0)) {
						case 'I':
							if (osm.qualifier2.equals("IT"))
								Constants.INLINE_LOGGING = Boolean.TRUE;
							else if (osm.qualifier2.equals("IF"))
								Constants.INLINE_LOGGING = Boolean.FALSE;
							break;
						case 'L':
							int logLevel = Constants.LOG_CRITICAL;
							try {
								String parts[] = osm.qualifier2.split("L");
								if (parts != null && parts.length == 2)
									logLevel = Integer.parseInt(parts[1]);
							} catch (Exception e) {
								// falls back to level 4
							}
							Constants.LOG_LEVEL = logLevel;
							break;
						default:

						}
						// CONFIG opens are always rejected, including after a setting has been
						// applied.
						rejectOpener(osm);
						return;
					}
					if (osm.openerName == null) {
						rejectOpener(osm);
					} else {
						// A ROUT opener is accepted, and its pin is recorded under its node and
						// cpu so later requests can be recognised by isROUT(IOMessage).
						if (routPattern.matcher(osm.openerName).matches()) {
							acceptROUTOpener(osm);
							if (!routs.containsKey(osm.nodeNumber)) {
								routs.put(osm.nodeNumber, Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
							}
							routs.get(osm.nodeNumber).set(osm.cpu, new Integer(osm.pin));
						} else {
							if (isMyParent(osm))
								acceptOpener(osm);
							else
								rejectOpener(osm);
						}
					}
				}
				return;
			}
			// Non-open events are answered with EAPP_UNSOLICITED.
			IOMessage message = (IOMessage) ((IOEvent) event).getMessage();
			DollarReceiveUtil.this.reply(message, null, 0, Constants.EAPP_UNSOLICITED);
		}

		public boolean isROUT(OpenSystemMessage osm) {
			if (osm.openerName == null)
				return false;
			if (osm.openerName.length() == 0)
				return false;
			return routPattern.matcher(osm.openerName).matches();
		}

		public boolean isROUT(IOMessage message) {
			// A negative cpu would be an invalid list index, so it is ruled out first.
			if (message.cpu < 0)
				return false;
			if (!routs.containsKey(message.nodeNumber))
				return false;
			// Integer compared with short unboxes, so the comparison is numeric.
			return routs.get(message.nodeNumber).get(message.cpu) == message.pin;
		}

		public boolean isCONFIG(OpenSystemMessage message) {
			// Both qualifiers must be non-null, but only qualifier1 is compared.
			if (!(message.qualifier1 == null || message.qualifier2 == null))
				if (message.qualifier1.equals(CONFIG_QUALIFIER))
					return true;
			return false;
		}

		public boolean isMyParent(RequesterSystemMessage message) {
			// Node is not compared, only cpu and pin.
			return (message.cpu == ancestorCPU && message.pin == ancestorPIN);

		}

		private void rejectOpener(OpenSystemMessage osm) {
			DollarReceiveUtil.this.reply(osm, null, 0, Constants.EAPP_UNSOLICITED);
		}

		private void acceptOpener(OpenSystemMessage osm) {
			DollarReceiveUtil.this.reply(osm, null, 0, (short) 0);
		}

		private void acceptROUTOpener(OpenSystemMessage osm) {
			// Two big-endian shorts are written, and flip sets the limit to 4, so the reply
			// carries 4 bytes of the 10-byte array.
			ByteBuffer buffer = ByteBuffer.allocate(10);
			buffer.putShort(osm.number);
			buffer.putShort(Constants.ROUT_OPEN_LABEL);
			buffer.flip();
			DollarReceiveUtil.this.reply(osm, buffer.array(), buffer.limit(), (short) 0);
		}
	}
}
