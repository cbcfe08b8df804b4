/*
 * Opens client connections to file-system processes or server classes, as described by a
 * ClientMapping, and reports each outcome to a listener as a ConnectEvent. connect() turns the
 * mapping's attributes into an FSOpenMessage or a ServerClassIdentifier, sizes the receive buffer,
 * and for file-system and request-response server-class destinations raises the event at once. For
 * a bidirectional server class it registers itself under a criteria built from a unique tag,
 * begins a dialog and stores the dialog id in a PathSendData. onEvent later waits on that object
 * until the id is set, opens the read file named in the server's reply, and raises the event.
 * Opens, closes and dialog calls go through the data provider of ProcessUtil's single instance.
 */
package com.hp.nonstop.net.impl.client.common;

import com.hp.nonstop.net.impl.client.common.message.ResponseDataMessage;
import com.hp.nonstop.net.impl.client.event.ConnectEvent;
import com.hp.nonstop.net.impl.client.event.SocketCriteria;
import com.hp.nonstop.net.impl.client.fs.FSBidirectionalChannel;
import com.hp.nonstop.net.impl.client.fs.FSChannel;
import com.hp.nonstop.net.impl.client.fs.message.FSOpenMessage;
import com.hp.nonstop.net.impl.client.pathsend.ContextFreeChannel;
import com.hp.nonstop.net.impl.client.pathsend.ContextSensitiveChannel;
import com.hp.nonstop.net.impl.client.pathsend.PathSendBidirectionalChannel;
import com.hp.nonstop.net.impl.client.pathsend.ServerClassIdentifier;
import com.hp.nonstop.net.impl.client.pathsend.message.DialogBeginStatusMessage;
import com.hp.nonstop.net.impl.client.pathsend.message.PathsendMessage;
import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.Event;
import com.hp.nonstop.net.impl.common.JILogger;
import com.hp.nonstop.net.impl.common.config.ClientMapping;
import com.hp.nonstop.net.impl.common.config.Mapping;
import com.hp.nonstop.net.impl.server.Channel;
import com.hp.nonstop.net.impl.server.event.EventGenerator;
import com.hp.nonstop.net.impl.server.event.EventListener;
import com.hp.nonstop.net.impl.server.event.IOEvent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Abstract with a private constructor, so the only instance is the anonymous subclass created in
 * getInstance.
 */
public abstract class SocketUtil implements EventGenerator, EventListener {
	/**
	 * Created lazily on the first getInstance call and never replaced afterwards.
	 */
	private static SocketUtil instance = null;
	private static Object createlock = new Object();
	/**
	 * The server pairs a process's S2C open with its C2S open by the open qualifier, so a process
	 * opens one pair at a time.
	 */
	private static Object openlock = new Object();

	private SocketUtil() { }
	
	/**
	 * The check and the creation both run under createlock, so concurrent first callers all
	 * receive the same object.
	 */
	public static SocketUtil getInstance() {
		synchronized (createlock){
			if (instance == null) {
				instance = new SocketUtil() { };
			}
		}
		return instance;
	}
	
	private Object createFSOpenMessage(Map<String, Object> destinationAttributes, int destinationType, boolean isPropagateTransaction) throws IllegalArgumentException {
		// NAMED_PROCESS opens by process name. Any other type read here opens by cpu, pin and
		// sequence number, and these must be present Integers or unboxing throws.
		if (destinationType == Mapping.NAMED_PROCESS) {
			String node = (String) destinationAttributes.get("node");
			String process_name = (String) destinationAttributes.get("process_name");
			String qualifier = (String) destinationAttributes.get("open_qualifier");
			// The second qualifier is left null here; for bidirectional mode, connect sets it to
			// C2S and then S2C on this same message.
			FSOpenMessage msg = new FSOpenMessage(node, process_name, -1L, qualifier, null);
			msg.setPropagateTransaction(isPropagateTransaction);
			return msg;
		} else {
			String node = (String) destinationAttributes.get("node");
			int cpu = (Integer) destinationAttributes.get("cpu");
			int pin = (Integer) destinationAttributes.get("pin");
			int seq_no = (Integer) destinationAttributes.get("seq_no");
			String qualifier = (String) destinationAttributes.get("open_qualifier");
			FSOpenMessage msg = new FSOpenMessage(node, cpu, pin, seq_no);
			msg.setPropagateTransaction(isPropagateTransaction);
			return msg;
		}
	}
	
	private Object createServerClassIdentifier(Map<String, Object> destinationAttributes, boolean isPropagateTransaction) throws IllegalArgumentException {
		ServerClassIdentifier identifier = null;
		
		String server_class = (String) destinationAttributes.get("serverclass");
		String domain = (String) destinationAttributes.get("domain");

		// A domain selects the two-argument identifier (domain and server class); without one, the
		// node, pathmon and server class are used, and any of these may be null if absent from the
		// map.
		if (domain != null) {
			identifier = new ServerClassIdentifier(domain, server_class);
		}
		else {
			String node = (String) destinationAttributes.get("node");
			String pathmon = (String) destinationAttributes.get("pathmon");

			identifier = new ServerClassIdentifier(node, pathmon, server_class);
		}
		
		identifier.setPropagateTransaction(isPropagateTransaction);

		return identifier;
	}
	
	private Object createMessage(int destinationType, HashMap<String, Object> destinationAttributes, boolean isPropagateTransaction) throws IllegalArgumentException {
		// NAMED_PROCESS and UNNAMED_PROCESS are file-system destinations and SERVER_CLASS a server
		// class. Any other type is rejected.
		if (destinationType == Mapping.NAMED_PROCESS || destinationType == Mapping.UNNAMED_PROCESS)
			return createFSOpenMessage(destinationAttributes, destinationType, isPropagateTransaction);
		else if (destinationType == Mapping.SERVER_CLASS)
			return createServerClassIdentifier(destinationAttributes, isPropagateTransaction);
		else 
			throw new IllegalArgumentException("Unknown socket type.");
	}
	
	/**
	 * The mode was already normalised by connect, so only BI_DIRECTIONAL and REQUEST_RESPONSE
	 * reach this method. Bidirectional mode wraps both file numbers, and request-response mode
	 * uses only the C2S file.
	 */
	private void generateFSConnectEvent(FSData data) throws IOException {		
		ClientChannel channel = null;	
		if (data.getMode().equalsIgnoreCase("BI_DIRECTIONAL"))
			try {
				channel = new FSBidirectionalChannel(data.getC2sFilenum(), data.getS2cFilenum(), data.getReceiveBuffer());
			} catch (IOException e) {
				// The channel has closed its read file; the write file is closed here.
				ProcessUtil.getInstance().getDataProvider().close(data.getC2sFilenum());
				throw e;
			}
		else 
			channel = new FSChannel(data.getC2sFilenum());
		
		ConnectEventImpl event = new ConnectEventImpl(channel, data.obj, ConnectEvent.CONNECT_SUCCESS);
		data.listener.onEvent(event);
		// FSData built by connect has null criteria, so this call reaches removeEventListener and
		// stops at its null check.
		if (data.removeOnEvent)
			removeEventListener(data.listener, data.criteria);
	}
	
	/**
	 * Raises the connect event for a server-class destination. With success false, or when the
	 * channel cannot be built, it raises CONNECT_FAILED carrying the error text instead of
	 * CONNECT_SUCCESS.
	 */
	private void generatePathSendConnectEvent(PathSendData data, boolean success, String error) {		
		ClientChannel channel = null;	
		// Starts as success and is switched to CONNECT_FAILED only by a failed reply or a channel
		// that cannot be built.
		int eventId = ConnectEvent.CONNECT_SUCCESS;
		String mode = data.getMode();
		String dialog_msg = data.getDialogMsg();
		
		if (success) {			
			try {
				if (mode.equalsIgnoreCase("BI_DIRECTIONAL")) {
					channel = new PathSendBidirectionalChannel(data.getIdentifier(), data.getDialogId(), data.getFilenum(), data.getTag(), data.getReceiveBuffer());
				}
				else {
					// "**CONTEXT-FREE**" selects a context-free channel and
					// "**CONTEXT-SENSITIVE**" a context-sensitive one with no message. Any other
					// text is passed as the dialog message of a context-sensitive channel.
					if (dialog_msg.equalsIgnoreCase("**CONTEXT-FREE**"))
						channel = new ContextFreeChannel(data.getIdentifier());
					else if (dialog_msg.equalsIgnoreCase("**CONTEXT-SENSITIVE**"))
						channel = new ContextSensitiveChannel(data.getIdentifier());
					else
						channel = new ContextSensitiveChannel(data.getIdentifier(), data.getDialogMsg());
				}
			} catch (IOException ie) {					
				// A channel that fails to build turns a success into a CONNECT_FAILED event. Its
				// read file is closed by the channel; the dialog is aborted here.
				try {
					ProcessUtil.getInstance().getDataProvider().abortDialog(data.getDialogId(), data.getScsendOpNum(), data.getTag());
				} catch (IOException e) { /* Ignoring this error */}
				eventId = ConnectEvent.CONNECT_FAILED;
				error = "Error in creating read channel. " + ie.getMessage();
			}
		}
		else 
			eventId = ConnectEvent.CONNECT_FAILED; 
		
		ConnectEventImpl event = new ConnectEventImpl(channel, data.obj, eventId);
		if (eventId == ConnectEvent.CONNECT_FAILED) {
			event.setErrorMessage(error);
			// Only bidirectional mode took a tag from UniqueIdGenerator in connect, so only that
			// mode releases it here for reuse.
			if (mode.equalsIgnoreCase("BI_DIRECTIONAL"))
				UniqueIdGenerator.cancelId(data.getTag());
		}
		
		data.listener.onEvent(event);
		if (data.removeOnEvent)
			removeEventListener(data.listener, data.criteria);		
	}
	
	/**
	 * Returns a size in bytes: the mtu attribute, in kilobytes, is clamped and then multiplied by
	 * 1024. For example, "16" rises to 32 (32768 bytes). "4096" becomes 2048 (2097152) when large
	 * transfers are available and 32 when they are not, and any in-range value also falls to 32
	 * without large transfers. With no mtu or no mapping, a 32-bit JVM gets 32 and any other JVM
	 * gets 2048. Non-numeric text makes parseInt throw NumberFormatException.
	 */
	public int getMTUFromClientMapping(ClientMapping clientMapping) throws IOException {		
		String mtu = null;		
		if (clientMapping != null)
			mtu = (String) clientMapping.getDestinationAttributes().get("mtu");
		
		int maxMTU;
		if (mtu != null) {
			maxMTU = Integer.parseInt(mtu);			
			boolean largeTransferAvailable = ProcessUtil.getInstance().getDataProvider().largeTransferAvailable();
			if (maxMTU < 32)
				maxMTU = 32;
			else if (maxMTU > 2048) {
				if(largeTransferAvailable) 
					maxMTU = 2048;
				else 
					maxMTU = 32;
			}
			else if(!largeTransferAvailable)
				maxMTU = 32;
		} else {
			Properties props = System.getProperties();
			String sysArch = props.getProperty("sun.arch.data.model");
			if (sysArch.equals("32"))
				maxMTU = 32;
			else
				maxMTU = 2048;
		}
		
		return maxMTU * 1024;
	}
	 
	/**
	 * Returns true when the connect event has already been raised on this thread. Returns false
	 * for a bidirectional server class, where the event arrives later through onEvent.
	 */
	public boolean connect(EventListener listener, ClientMapping clientMapping, Object obj, boolean removeOnEvent) throws IllegalArgumentException, IOException {
		boolean eventGenerated = false;
		
		// The cast requires the mapping to hold its attributes in a HashMap.
		HashMap<String, Object> destinationAttributes  = (HashMap<String, Object>) clientMapping.getDestinationAttributes();
		
		/*
		 * Get mode
		 */
		String mode = (String)destinationAttributes.get("mode");
		
		/*
		 *  create message
		 */
		Object msg = createMessage(clientMapping.getDestinationType(), destinationAttributes, clientMapping.isPropagateTransaction());
		
		/*
		 *  Get MTU size
		 */
		int receiveBufferSize = getMTUFromClientMapping(clientMapping);
		
		if (msg instanceof FSOpenMessage) {
			FSData data = new FSData(listener, null, obj, removeOnEvent);		
			FSOpenMessage sendMessage;
			// Stays -1 in request-response mode, where only the C2S file is opened.
			short s2cFilenum = -1;
			short c2sFilenum = -1;
			
			if (mode.equalsIgnoreCase("REQUEST_RESPONSE"))
				c2sFilenum = ProcessUtil.getInstance().getDataProvider().open((FSOpenMessage) msg);
			else { 
				// Any mode other than REQUEST_RESPONSE is treated as BI_DIRECTIONAL after logging
				// a warning.
				if (!mode.equalsIgnoreCase("BI_DIRECTIONAL")) {
					JILogger.warning("Mode is incorrectly set as " + mode + " , setting it as BI_DIRECTIONAL");
					mode = "BI_DIRECTIONAL";
				}
				sendMessage = (FSOpenMessage) msg;
				synchronized (openlock) {
					// The same message object is reused for both opens, with only its second
					// qualifier changed. C2S must be opened before S2C, and both changes must stay
					// inside the lock.
					sendMessage.setQualifier2("C2S");
					c2sFilenum = ProcessUtil.getInstance().getDataProvider().open(sendMessage);
					sendMessage.setQualifier2("S2C");
					try {
						s2cFilenum = ProcessUtil.getInstance().getDataProvider().open(sendMessage);
					} catch (IOException e) {
						// Closes the C2S file so that a failed S2C open leaves neither half of the
						// pair open.
						ProcessUtil.getInstance().getDataProvider().close(c2sFilenum);
						throw e;
					}
				}
			}
			
			data.setC2sFilenum(c2sFilenum);
			data.setS2cFilenum(s2cFilenum);
			data.setMode(mode);
			data.setReceiveBuffer(receiveBufferSize);
			// If the bidirectional channel cannot be built, this call closes the C2S file before
			// rethrowing.
			generateFSConnectEvent(data);
			eventGenerated = true;
		}
		else if (msg instanceof ServerClassIdentifier) {
			ServerClassIdentifier identifier = (ServerClassIdentifier) msg;
			String dialog_msg = (String) destinationAttributes.get("pathsend_qualifier");			
			
			if (mode.equalsIgnoreCase("BI_DIRECTIONAL")) {				
				// Takes the lowest free id. The same number serves as the criteria key and the
				// dialog tag, and it is released on every failure path.
				int uniqueId = UniqueIdGenerator.getId();
				Criteria criteria = SocketCriteria.createPathSendConnectCriteria(uniqueId);
				PathSendData data = new PathSendData(listener, criteria, obj, removeOnEvent);
				data.setIdentifier(identifier);
				data.setMode(mode);
				data.setTag(uniqueId);
				// Registers before beginDialog, so a reply that arrives before beginDialog returns
				// still finds this listener. The PathSendData travels as the event object and is
				// removed after one event.
				addEventListener(this, data.criteria, data, true);
				// The server receives this qualifier inside the dialog message, and onEvent later
				// uses it as the open qualifier of the S2C read file.
				String qualifier1 = "b" + MessageTagGenerator.getMessageTag();
				data.setQualifier1(qualifier1);			
				String processHandle = String.valueOf(ProcessUtil.getInstance().getDataProvider().getProcessHandle());
				// Joins three parts with colons: a qualifier "Q", process handle 5 and qualifier1
				// "b7" give "Q:5:b7". It is encoded with the platform default charset.
				String concatedDialogMsg = dialog_msg + ":" + processHandle + ":" + qualifier1;
				
				PathsendMessage pathSendMsg = new PathsendMessage(PathsendMessage.DIALOG_BEGIN, identifier, uniqueId, concatedDialogMsg.getBytes(), concatedDialogMsg.getBytes().length, receiveBufferSize);
				
				try {
					DialogBeginStatusMessage dialogBeginStatusMessage = ProcessUtil.getInstance().getDataProvider().beginDialog(pathSendMsg);
					
					// Publishes the dialog id and wakes any onEvent thread that is already waiting
					// on this object for it to leave -1.
					synchronized(data) {
						data.setDialogId(dialogBeginStatusMessage.getDialogID());
						data.setReceiveBuffer(receiveBufferSize);
						data.setScsendOpNum(dialogBeginStatusMessage.getScsendOpnum());
						data.notifyAll();
					}
				} catch(IOException ie) {
					// Undoes the registration and releases the tag before rethrowing. The
					// IllegalArgumentException branch below does the same.
					removeEventListener(this, data.criteria);
					UniqueIdGenerator.cancelId(uniqueId);
					throw ie;
				} catch (IllegalArgumentException iae) {
					removeEventListener(this, data.criteria);
					UniqueIdGenerator.cancelId(uniqueId);
					throw iae;
				}
			} else {//REQUEST_RESPONSE
				// Null criteria, since no listener is registered for request-response.
				PathSendData data = new PathSendData(listener, null, obj, removeOnEvent);	
				
				// Any mode other than BI_DIRECTIONAL is treated as REQUEST_RESPONSE after logging
				// a warning.
				if (!mode.equalsIgnoreCase("REQUEST_RESPONSE")) {
					JILogger.warning("Mode is incorrectly set as " + mode + " , setting it as REQUEST_RESPONSE");
					mode = "REQUEST_RESPONSE";					
				}			
				
				data.setIdentifier(identifier);
				data.setMode(mode);
				data.setDialogMsg(dialog_msg);	
				data.setReceiveBuffer(receiveBufferSize);
				//generate ConnectEvent
				generatePathSendConnectEvent(data, true, "");
				eventGenerated = true;
			}
		}
		
		return eventGenerated;
	}
	
	@Override
	public void addEventListener(EventListener listener, Criteria criteria, Object obj, boolean removeOnEvent) throws IllegalArgumentException {
		ProcessUtil.getInstance().addEventListener(listener, criteria, obj, removeOnEvent);
	}
	
	@Override
	public void removeEventListener(EventListener listener, Criteria criteria) {
		// FSData and request-response PathSendData carry null criteria, so nothing is passed on
		// for them.
		if (criteria != null)
			ProcessUtil.getInstance().removeEventListener(listener, criteria);
	}

	@Override
	public void onEvent(Event event) {
		boolean success = true;
		String error = null;
		// Events that are not IOEvents are ignored.
		if (!(event instanceof IOEvent)) return;
		
		// Only PATHSEND_CONNECT_MESSAGE is handled. It carries the reply to the dialog begun in
		// connect(), and its event object is the PathSendData registered there.
		if (event.getEventId() == Event.PATHSEND_CONNECT_MESSAGE) {		
			ResponseDataMessage msg = (ResponseDataMessage)((IOEvent)event).getMessage();			
			PathSendData eventObject = (PathSendData) event.getEventObject();
			/*
			 * In case of Bi-directional, write channel creation is asynchronous.
			 * Checking if dialog id is set and if not waiting on event object till we set the dialog id.
			 */		
			synchronized (eventObject) {
				// Waits until connect has stored the dialog id. An interrupt leaves the loop
				// early, so the id may still be -1 afterwards.
				while (eventObject.getDialogId() == -1) {					
					try {
						eventObject.wait();
						continue;
					} catch (InterruptedException e) { }
					break;
				}
			}
			
			// Reply code 70 carries text of the form node.process, split at the first '.'. For
			// example, "XA.YB" gives node "A" and process "B". Text with no '.' makes substring
			// throw, which the catch below turns into a failure.
			if (msg.getReplyCode() == 70) {				
				try {
					String msgData = new String(msg.getData());
					int index = msgData.indexOf('.');							
					String nodeName = msgData.substring(0, index);
					String processName = msgData.substring(index+1);
					/* 
					 * The reply contains the node and process name of the server.
					 * The leading character of each is stripped before opening the socket.
					 */
					FSOpenMessage readOpenMsg = new FSOpenMessage(nodeName.substring(1), processName.substring(1), -1L, eventObject.getQualifier1(), "S2C");
					readOpenMsg.setPropagateTransaction(eventObject.getIdentifier().isPropagateTransaction());
					// Stores the S2C read file number that generatePathSendConnectEvent passes to
					// PathSendBidirectionalChannel.
					eventObject.setFilenum(ProcessUtil.getInstance().getDataProvider().open(readOpenMsg));					
				} catch(Exception ex) {					
					error = "Error in creating the read channel. " + ex.getMessage();
					success = false;
					try {
						ProcessUtil.getInstance().getDataProvider().abortDialog(eventObject.getDialogId(), eventObject.getScsendOpNum(), eventObject.getTag());
					} catch (IOException e) { /* Ignoring this error */}
				}
			} else if (msg.getReplyCode() == 0) { //dialog ended by the server
				// The dialog is ended rather than aborted, because the server has already ended
				// it.
				try {
					ProcessUtil.getInstance().getDataProvider().endDialog(eventObject.getDialogId());
				} catch (IOException e) { /* Ignoring this error */}
				success = false;	
				error = "Error in creating the write channel. The server has ended the dialog.";
			} else {
				// Any reply code other than 70 or 0 aborts the dialog, and the error text comes
				// from the reply.
				try {
					ProcessUtil.getInstance().getDataProvider().abortDialog(eventObject.getDialogId(), eventObject.getScsendOpNum(), eventObject.getTag());
				} catch (IOException e) { /* Ignoring this error */}
				success = false;		
				error = "Error in creating the write channel. " + msg.getErrorMessage();
			}	
			// On failure, this call also releases the tag taken in connect.
			generatePathSendConnectEvent(eventObject, success,error);
		}
	}

	/**
	 * The channel is null on failure. The event object is the caller's obj from connect, not the
	 * internal data record.
	 */
	class ConnectEventImpl extends ConnectEvent {
		private Channel channel;
		private Object eventObject;
		private int eventId;
		/**
		 * Stays null unless the event is CONNECT_FAILED.
		 */
		private String errorMessage = null;
		
		public ConnectEventImpl(Channel channel, Object eventObject, int eventId) {
			this.channel = channel;
			this.eventObject = eventObject;
			this.eventId = eventId;
		}
		
		@Override
		public Channel getChannel() {
			return channel;
		}
		
		@Override
		public int getEventId() {
			return eventId;
		}
		
		@Override
		public Object getEventObject() {
			return eventObject;
		}

		@Override
		public String getErrorMessage() {
			return errorMessage;
		}
		
		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}
	}
	
	/**
	 * Holds the listener to notify and the caller's object. Criteria is set only for bidirectional
	 * server-class connects.
	 */
	private class Data {
		protected EventListener listener;
		protected Criteria criteria;
		protected Object obj;		
		protected boolean removeOnEvent;
		
		public Data(EventListener listener, Criteria criteria, Object obj, boolean removeOnEvent) {
			this.listener = listener;
			this.criteria = criteria;
			this.obj = obj;				
			this.removeOnEvent = removeOnEvent;
		}
	}
	
	private class FSData extends Data {
		String mode;
		/**
		 * Holds -1 in request-response mode.
		 */
		short c2sFilenum;
		short s2cFilenum;	
		int recvBufSize;
		
		public FSData(EventListener listener, Criteria criteria, Object obj, boolean removeOnEvent) {
			super(listener, criteria, obj, removeOnEvent);
		}
		
		public String getMode() {
			return mode;
		}
		public void setMode(String mode) {
			this.mode = mode;
		}
		public short getC2sFilenum() {
			return c2sFilenum;
		}
		public void setC2sFilenum(short c2sFilenum) {
			this.c2sFilenum = c2sFilenum;
		}
		public short getS2cFilenum() {
			return s2cFilenum;
		}
		public void setS2cFilenum(short s2cFilenum) {
			this.s2cFilenum = s2cFilenum;
		}

		public void setReceiveBuffer(int receiveBufferSize) {
			this.recvBufSize = receiveBufferSize;
		}
		
		public int getReceiveBuffer() {
			return recvBufSize;
		}
	}

	/**
	 * Also serves as the monitor shared by connect and onEvent for passing the dialog id between
	 * threads.
	 */
	private class PathSendData extends Data {
		private ServerClassIdentifier identifier;
		private String mode;
		private String dialogMsg;
		/**
		 * Set by onEvent from the S2C open. Unset for request-response.
		 */
		private short filenum;
		private int tag;
		private short scsendOpNum;
		/**
		 * -1 until connect stores the id that beginDialog returns. onEvent waits while it is -1.
		 */
		private int dialogId = -1;
		private String qualifier1;
		private int recvBufSize;
		
		public PathSendData(EventListener listener, Criteria criteria, Object obj, boolean removeOnEvent) {
			super(listener, criteria, obj, removeOnEvent);
		}
		
		public short getScsendOpNum() {
			return scsendOpNum;
		}
		public void setScsendOpNum(short scsendOpNum) {
			this.scsendOpNum = scsendOpNum;
		}
		public int getDialogId() {
			return dialogId;
		}
		/**
		 * connect calls this while holding this object's monitor, followed by notifyAll.
		 */
		public void setDialogId(int dialogId) {
			this.dialogId = dialogId;
		}
		public ServerClassIdentifier getIdentifier() {
			return identifier;
		}
		public void setIdentifier(ServerClassIdentifier identifier) {
			this.identifier = identifier;
		}
		public String getMode() {
			return mode;
		}
		public void setMode(String mode) {
			this.mode = mode;
		}
		public String getDialogMsg() {
			return dialogMsg;
		}
		public void setDialogMsg(String dialogMsg) {
			this.dialogMsg = dialogMsg;
		}
		public short getFilenum() {
			return filenum;
		}
		public void setFilenum(short filenum) {
			this.filenum = filenum;
		}
		public String getQualifier1() {
			return qualifier1;
		}
		public void setQualifier1(String qualifier1) {
			this.qualifier1 = qualifier1;
		}
		
		public void setTag(int tag) {
			this.tag = tag;
		}
		
		public int getTag() {
			return tag;
		}

		public void setReceiveBuffer(int receiveBufferSize) {
			this.recvBufSize = receiveBufferSize;
		}
		
		public int getReceiveBuffer() {
			return recvBufSize;
		}
	}
}
