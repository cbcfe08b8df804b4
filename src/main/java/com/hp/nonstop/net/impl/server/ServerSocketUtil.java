/*
 * Accepts incoming client connections by registering with DollarReceiveUtil for accept criteria
 * and turning the open system messages and dialog messages it receives into a ReceiveChannel,
 * which it hands to the caller's listener. Each registration carries a Data object that collects
 * the messages of one pending connection across several onEvent calls. A connection can be a C2S
 * open followed by an S2C open, or a dialog message followed by an S2C open. In unlimited mode the
 * first registration is kept as a template condition, and a fresh copy is registered each time a
 * client starts connecting, so the next client can also be accepted. suspendAccepting and
 * continueAccepting pause and resume that re-registration.
 */
package com.hp.nonstop.net.impl.server;

import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.Event;
import com.hp.nonstop.net.impl.server.event.AcceptCriteria;
import com.hp.nonstop.net.impl.server.event.AcceptEvent;
import com.hp.nonstop.net.impl.server.event.EventGenerator;
import com.hp.nonstop.net.impl.server.event.EventListener;
import com.hp.nonstop.net.impl.server.event.IOEvent;
import com.hp.nonstop.net.impl.server.message.DialogMessage;
import com.hp.nonstop.net.impl.server.message.IOMessage;
import com.hp.nonstop.net.impl.server.message.OpenSystemMessage;
import com.hp.nonstop.net.impl.server.message.OutputMessage;
import com.hp.nonstop.net.impl.server.message.RequesterSystemMessage;

import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ServerSocketUtil implements EventGenerator, EventListener {
	
	/**
	 * Shared instance returned by getInstance; LOCK_OBJECT guards only its creation.
	 */
	private static EventGenerator instance = null;
	private Logger log = Logger.getLogger(ServerSocketUtil.class.getName());
	StringManager sm = StringManager.getManager("com.hp.nonstop.net.impl.server");

	private static Object LOCK_OBJECT = new Object();
	
	/**
	 * True only for instances from getInstanceForUnlimitedConnections; it enables the condition
	 * template and automatic re-registration.
	 */
	private boolean unlimited = false;
	/**
	 * Template that registerForNextAccept copies; only the first addEventListener sets it, and
	 * only in unlimited mode, otherwise it stays null.
	 */
	private Data condition;
	/**
	 * While true, registerForNextAccept registers nothing, so connections already pending still
	 * complete but no new client is waited for.
	 */
	private boolean suspended = false;

	/**
	 * Private, so the only instances are the anonymous subclasses created by the two factory
	 * methods.
	 */
	private ServerSocketUtil(boolean unlimited) {
		super();
		this.unlimited = unlimited;			
	}
	
	/**
	 * Lazily creates one limited instance; every caller gets the same object, so registrations
	 * from all callers run through one listener.
	 */
	@Deprecated
	public static EventGenerator getInstance() {
		synchronized (LOCK_OBJECT) {
			if (instance == null) {
				instance = new ServerSocketUtil(false) {};
			}
		}

		return instance;
	}
	
	/**
	 * Returns a new instance on every call, each with its own condition and suspended flag.
	 */
	public static EventGenerator getInstanceForUnlimitedConnections() {
		return new ServerSocketUtil(true) {};
	}

	@Override
	public void addEventListener(EventListener listener, Criteria criteria, Object obj,
			boolean removeOnEvent) throws IllegalArgumentException {
		// Only accept criteria are supported
		if (criteria.getCriteriaType() != Criteria.ACCEPT_CRITERIA) {
			throw new IllegalArgumentException(sm.getString("criteria.not.accept"));
		}
		
		// A second call on an unlimited instance throws IllegalStateException, so each such
		// instance serves one accept criteria. The template is a separate object from the Data
		// registered below, so message slots filled for the first client never reach later copies.
		if (unlimited) {
			if (condition != null) {
				throw new IllegalStateException("Condition for accept events is already set");
			}
			condition = new Data(listener, (AcceptCriteria) criteria, obj, removeOnEvent);
		}
		
		Data data = new Data(listener, (AcceptCriteria) criteria, obj, removeOnEvent);
		
	    // Registers this object rather than the caller's listener; the caller is reached later
	    // through data.listener in generateAcceptEvent.
	    DollarReceiveUtil.getInstance().
	    addEventListener(this, data.criteria, data, removeOnEvent);
	}
	
	/**
	 * Ignores both arguments and removes the listener for the stored condition's criteria; in
	 * limited mode condition is null, so nothing happens.
	 */
	@Override
	public void removeEventListener(EventListener listener, Criteria criteria) {
		if (condition != null) {
			DollarReceiveUtil.getInstance().removeEventListener(this,
					condition.criteria);	
		}
	}
	
	@Override
	public void onEvent(Event event) {
		
		if (!(event instanceof IOEvent)) {
			return;
		}
		
		// qualifier2 of the open decides the file's role: "C2S", "S2C", or anything else,
		// including null, for a single self-contained file.
		if (event.getEventId() == Event.PROCESS_OPEN) {
			// Open system message
			OpenSystemMessage openSystemMessage = (OpenSystemMessage) ((IOEvent) event).getMessage();
			
			Data data = (Data) event.getEventObject();
			
			// Assign
			if (openSystemMessage.qualifier2 == null)
				data.SCOSM = openSystemMessage;
			else if (openSystemMessage.qualifier2.equals("C2S"))
				data.C2SOSM = openSystemMessage;
			else if (openSystemMessage.qualifier2.equals("S2C"))
				data.S2COSM = openSystemMessage;
			else
				data.SCOSM = openSystemMessage; // Just as another representation for no qualifier2
			
			// Cases are tried in order. The later S2C open lands in the same Data as the earlier
			// C2S open or dialog, so the second and third cases complete a connection whose first
			// half was stored before. Re-registration happens only on a connection's first
			// message, so it is not repeated here.
			if (data.SCOSM != null) {
				// Self contained open. No C2S or S2C dedicated files will be used.
				registerForNextAccept(condition);
				generateAcceptEvent(data, false);
			} else if (data.C2SOSM != null && data.S2COSM != null) {
				// Both C2S and S2C files are open
				generateAcceptEvent(data, false);
			} else if (data.DMSG != null && data.S2COSM != null) {
				// Dialog message followed by the S2C open
				generateAcceptEvent(data, false);
			} else if (data.S2COSM != null) {
				// S2C open without a preceding C2S open or dialog message: reject it
				reply(data.S2COSM, (short) 12);
				data.S2COSM = null;
				// An S2C open with nothing before it gets error 12 and its slot is cleared; for a
				// one-shot registration a fresh Data is registered so the accept is not lost.
				if (data.removeOnEvent) {
					Data newData = new Data(data.listener, data.criteria, data.obj, data.removeOnEvent);
					DollarReceiveUtil.getInstance().
					addEventListener(this, newData.criteria, newData, newData.removeOnEvent);
				}
			} else if (data.C2SOSM != null) {
				// Remote has opened C2S only. So wait for the S2C open from it.
				registerForNextAccept(condition);
				// Waits for the S2C open from the same process and qualifier1, sharing this Data
				// so both opens meet in one object.
				DollarReceiveUtil.getInstance().
				addEventListener(this, Criteria.createFileOpenCriteria(
						openSystemMessage.procHandle,
						openSystemMessage.qualifier1, "S2C"), data, true);
				// Also listens for data messages on the C2S file before the connection completes.
				// The criteria is kept so generateAcceptEvent can remove the listener.
				data.c2smessagecriteria = Criteria.createMessageCriteria(data.C2SOSM.procHandle,
				        data.C2SOSM.fileNumber);
				DollarReceiveUtil.getInstance().
				addEventListener(this, data.c2smessagecriteria, data, true);
				// Reply 0 lets the C2S open complete.
				reply(data.C2SOSM, (short) 0);
			}
		} else if (event.getEventId() == Event.DIALOG_NEW) {
			// Dialog message
			IOEvent ioEvent = (IOEvent) event;
			DialogMessage dialogMessage = (DialogMessage) ioEvent.getMessage();
			Data data = (Data) ioEvent.getEventObject();
			// Expected prefix from the accept criteria, UTF-8 encoded so it can be compared byte
			// by byte.
			byte[] dialogBytes = data.criteria.getDialogMessage().getBytes(Charset.forName("UTF-8"));
			data.DMSG = dialogMessage;

			// An exact match accepts with oneFile false. A prefix followed by ':' and fewer than
			// 50 bytes in total beyond the prefix is parsed as the two-file handshake. Anything
			// else, including a non-matching dialog, is accepted as one file. Example: with prefix
			// "HELLO" (5 bytes), "HELLO:1,2,3,4,5,6,7,8,9,10:ABC" splits into three parts and
			// takes the handshake path.
			if (beginsWith(dialogMessage.data, dialogBytes)) {
				if (dialogMessage.data.length == dialogBytes.length) {
					registerForNextAccept(condition);
					generateAcceptEvent(data, false);			
				} else if (dialogMessage.data[dialogBytes.length] == ':' && dialogMessage.data.length < (dialogBytes.length + 50)) {
					// Format: <dialog message>:<process handle>:<qualifier1>
					String parts[] = dialogMessage.getData(Charset.forName("UTF-8")).split(":");
					short[] processHandle;
					
					// parts[1] must parse as ten comma-separated numbers and parts[2] must pass
					// isValidQualifier1; if either check fails, the dialog falls back to a
					// one-file accept.
					if (parts.length == 3 && isValidQualifier1(parts[2]) && (processHandle = getProcessHandle(parts[1])) != null) {
						registerForNextAccept(condition);
						DollarReceiveUtil.getInstance().
						addEventListener(this, Criteria.createFileOpenCriteria(
								processHandle, parts[2],
								"S2C"), data, true);
						data.c2smessagecriteria = Criteria.createMessageCriteria(dialogMessage.procHandle,
								dialogMessage.fileNumber);
						DollarReceiveUtil.getInstance().
						addEventListener(this, data.c2smessagecriteria, data, true);
						// The reply carries this process's name, encoded with the platform default
						// charset, and EFECONTINUE, so the dialog stays open while the client
						// opens its S2C file.
						reply(dialogMessage, getProcessName().getBytes(), Constants.EFECONTINUE);		
					} else {
						registerForNextAccept(condition);
						generateAcceptEvent(data, true);			
					}
				} else {
				    registerForNextAccept(condition);
				    generateAcceptEvent(data, true);			
				}
			} else {
				registerForNextAccept(condition);
				generateAcceptEvent(data, true);
			}
		} else if (event.getEventId() == Event.DIALOG_CONTEXT_FREE) {
			// A context-free dialog is always accepted as a one-file connection.
			registerForNextAccept(condition);
			IOEvent ioEvent = (IOEvent) event;
			DialogMessage dialogMessage = (DialogMessage) ioEvent.getMessage();
			Data data = (Data) ioEvent.getEventObject();
			data.CFDMSG = dialogMessage;
			generateAcceptEvent(data, true);			
		} else if (event.getEventId() == Event.REQUESTER_MESSAGE) {
			// Arrives through the message listener registered while waiting for the S2C open.
			IOMessage ioMessage = (IOMessage) ((IOEvent) event).getMessage();
			Data data = (Data) event.getEventObject();

			// A message from the pending C2S or dialog requester is answered with
			// ESECURITYVIOLATION, using the stored message's tag.
			if (data.C2SOSM != null && isSameRequester(data.C2SOSM, ioMessage)) {
				reply(data.C2SOSM, Constants.ESECURITYVIOLATION);
                // Listens again for further messages on the C2S file.
                DollarReceiveUtil.getInstance().addEventListener(this, data.c2smessagecriteria, data, data.removeOnEvent);
			} else if (data.DMSG != null && isSameRequester(data.DMSG, ioMessage)) {
				reply(data.DMSG, Constants.ESECURITYVIOLATION);
				// For a dialog, a fresh Data for the accept criteria is registered instead.
				Data newData = new Data(data.listener, data.criteria, data.obj, data.removeOnEvent);
				DollarReceiveUtil.getInstance().addEventListener(this, newData.criteria, newData, newData.removeOnEvent);
			} else {
				log.log(Level.WARNING, "Unexpected message. Do not know where it came from. This message will not be replied to");
			}
		} else if (event.getEventId() == Event.REQUESTER_SYSTEM_MESSAGE) {
			// Requester system message
			RequesterSystemMessage requesterSystemMessage = (RequesterSystemMessage) ((IOEvent) event).getMessage();
			Data data = (Data) event.getEventObject();
			
			// System messages from the pending requester get reply 0; others get no reply.
			if ((data.C2SOSM != null && isSameRequester(data.C2SOSM, requesterSystemMessage)) ||
					(data.DMSG != null && isSameRequester(data.DMSG, requesterSystemMessage))) {
				reply(requesterSystemMessage, (short) 0);
			}
		}
	}

	/**
	 * Only stops future re-registration; registrations already placed stay active.
	 */
	public void suspendAccepting() {
		suspended = true;
	}

	/**
	 * Registers at once, because clients that started connecting while suspended registered no
	 * successor.
	 */
	public void continueAccepting() {
		suspended = false;
		registerForNextAccept(condition);
	}

	/**
	 * Replaces the criteria of the internal condition for accepting clients. This is only applicable when
	 * {@link ServerSocketUtil} is instantiated with {@code unlimited} set to {@code true}.
	 * 
	 * @param newCriteria The condition to be set for acceptance of connection.
	 */
	public void setCondition(AcceptCriteria newCriteria) {
		condition.criteria = newCriteria;
	}

	/**
	 * unlimited is tested first, so in limited mode the null condition is never read. Each call
	 * registers a new copy, so each client's message slots start empty.
	 */
	private void registerForNextAccept(Data condition) {
		if (unlimited && !suspended) {
			Data newData = new Data(condition.listener, condition.criteria, condition.obj, condition.removeOnEvent);
			DollarReceiveUtil.getInstance().addEventListener(this, newData.criteria, newData, newData.removeOnEvent);
		}
	}

	/**
	 * Accepts a non-null string of at most 7 characters that starts with a letter: "ABC" passes,
	 * while "1AB" and "ABCDEFGH" fail.
	 */
	private boolean isValidQualifier1(String qualifier1) {
		if (qualifier1 == null)
			return false;
		
		if (qualifier1.length() > 7)
			return false;
		
		if (!Character.isLetter(qualifier1.charAt(0))) {
			return false;
		}
		
		return true;
	}

	/**
	 * Requesters match when the file numbers are equal and the process handles are equal element
	 * by element.
	 */
	private boolean isSameRequester(IOMessage ioMessage1, IOMessage ioMessage2) {
		if (ioMessage1.fileNumber != ioMessage2.fileNumber)
			return false;

		return isSameRequester(ioMessage1.procHandle, ioMessage2.procHandle);
	}

	private boolean isSameRequester(short[] procHandle1, short[] procHandle2) {
		if (procHandle1.length != procHandle2.length)
			return false;
		
		for (int i = 0; i < procHandle1.length; i++) {
			if (procHandle1[i] != procHandle2[i])
				return false;
		}
		
		return true;
	}

	/**
	 * The message tag is copied from the stored message so the reply answers that request; no data
	 * is written.
	 */
	private void reply(IOMessage ioMessage, short errorCode) {
		OutputMessage outputMessage = new OutputMessage();
		outputMessage.data = null;
		outputMessage.errorCode = errorCode;
		outputMessage.messageTag = ioMessage.messageTag;
		outputMessage.writeCount = 0;
		DollarReceiveUtil.write(outputMessage);
	}

	/**
	 * writeCount follows the data length, or is 0 for null.
	 */
	private void reply(IOMessage ioMessage, byte[] data, short errorCode) {
		OutputMessage outputMessage = new OutputMessage();
		outputMessage.data = data;
		outputMessage.errorCode = errorCode;
		outputMessage.messageTag = ioMessage.messageTag;
		outputMessage.writeCount = (data == null) ? 0 : data.length;
		DollarReceiveUtil.write(outputMessage);
	}

	private String getProcessName() {
		return DollarReceiveUtil.getProcessName();
	}

	/**
	 * Expects exactly ten comma-separated integers, each cast to short, so a last part of "65537"
	 * becomes 1. A wrong count or any unparsable part, including one with spaces, returns null.
	 */
	private short[] getProcessHandle(String qualifier) {
		short[] procHandle = new short[10];
		String[] parts = qualifier.split(",");
		
		if (parts.length != 10)
			return null;
		
		try {
			for (int i = 0; i < 10; i++)
				procHandle[i] = (short) Integer.parseInt(parts[i]);
		} catch (NumberFormatException e) {
			return null;
		}
		
		return procHandle;
	}

	/**
	 * Creates the receive channel from the messages collected so far and notifies the listener with an
	 * accept event.
	 * 
	 * @param data
	 * @param oneFile
	 */
	private void generateAcceptEvent(Data data, boolean oneFile) {
		
		ReceiveChannel clientChannel = null; 
		
        // Priority order: self-contained open, C2S plus S2C opens, dialog plus S2C open,
        // context-free dialog, dialog alone. oneFile reaches only the last two.
        if (data.SCOSM != null) {
        	// Self contained. No C2S or S2C dedicated files.
        	clientChannel = new ReceiveChannel(data.SCOSM, data.criteria.getMapping());
        } else if (data.C2SOSM != null && data.S2COSM != null) {
			clientChannel = new ReceiveChannel(data.C2SOSM, data.S2COSM, data.criteria.getMapping());
		} else if (data.DMSG != null && data.S2COSM != null) {
			clientChannel = new ReceiveChannel(data.DMSG, data.S2COSM, data.criteria.getMapping());
		} else if (data.CFDMSG != null) {
			clientChannel = new ReceiveChannel(data.CFDMSG, oneFile, data.criteria.getMapping());
		} else if (data.DMSG != null) {
			clientChannel = new ReceiveChannel(data.DMSG, oneFile, data.criteria.getMapping());
		}
		
		// Drops the listener that rejected early data on the C2S file, now that the connection is
		// complete.
		if (data.c2smessagecriteria != null) {
            DollarReceiveUtil.getInstance().removeEventListener(this, data.c2smessagecriteria);
		}
		
		data.listener.onEvent(new AcceptEventImpl(clientChannel, data.obj, AcceptEvent.ACCEPT_SUCCESS));
	}

	/**
	 * Prefix test: an empty compareWith gives true, and an original shorter than compareWith gives
	 * false.
	 */
	private boolean beginsWith(byte[] original, byte[] compareWith) {
		if (original.length < compareWith.length) {
			return false;
		}

		for (int i = 0; i < compareWith.length; i++) {
			if (original[i] != compareWith[i]) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Per-connection state, shared by every listener registered for the same pending connection:
	 * the registration fields copied from addEventListener, plus message slots filled as events
	 * arrive.
	 */
	private class Data {

		public Data(EventListener listener, AcceptCriteria criteria,
				Object obj, boolean removeOnEvent) {
			this.listener = listener;
			this.criteria = criteria;
			this.obj = obj;
			this.removeOnEvent = removeOnEvent;
		}

		private EventListener listener;
		private AcceptCriteria criteria;
		private Object obj;
		private boolean removeOnEvent;
		
		
		/**
		 * Slots for the C2S open, S2C open, self-contained open, dialog and context-free dialog.
		 */
		private OpenSystemMessage C2SOSM = null;
		private OpenSystemMessage S2COSM = null;
		private OpenSystemMessage SCOSM = null;
		private DialogMessage DMSG = null;
		private DialogMessage CFDMSG = null;
		private Criteria c2smessagecriteria;
	}
}
