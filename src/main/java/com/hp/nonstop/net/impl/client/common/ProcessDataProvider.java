package com.hp.nonstop.net.impl.client.common;

import com.hp.nonstop.net.impl.client.common.message.ResponseDataMessage;
import com.hp.nonstop.net.impl.client.fs.message.FSMessage;
import com.hp.nonstop.net.impl.client.fs.message.FSOpenMessage;
import com.hp.nonstop.net.impl.client.pathsend.message.DialogBeginStatusMessage;
import com.hp.nonstop.net.impl.client.pathsend.message.DialogSendMessage;
import com.hp.nonstop.net.impl.client.pathsend.message.PathsendMessage;
import com.hp.nonstop.net.impl.common.DataProvider;
import com.hp.nonstop.net.impl.common.JILogger;
import com.hp.nonstop.net.impl.common.Message;
import com.hp.nonstop.net.impl.server.Constants;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Provider for dataflow to/from Process(fastsystemcalls / pathsend).
 */
public final class ProcessDataProvider extends DataProvider {

	/**
	 * Read only by the static initializer, so this level reaches the native library once, at class
	 * load.
	 */
	private static short logLevel = 4;

	private static ProcessDataProvider process;

	static {
		/** Loading library libji.so */
		System.loadLibrary("ji");
		// A null or non-zero result, or an IOException from jniInit, throws a RuntimeException
		// here. That fails class initialization, and every later use of this class then fails too.
		try {
			Short initResult = jniInit();
			// The null check comes first so that unboxing cannot throw a NullPointerException; a
			// null result counts as a failed init.
			if (initResult == null || initResult.shortValue() != 0) {
				throw new RuntimeException("Unable to initialize ji library.");
			} else {
				// The log level is set only after a successful init.
				jniSetLogLevel(logLevel);
			}
		} catch (IOException ex) {
			throw new RuntimeException("Unable to initialize ji library."
					+ ex.getMessage());
		}
		process = null;
	}

	private ProcessDataProvider() {
		// private constructor
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance. It locks the same
	 * class object as the static synchronized jniSetLogLevel.
	 */
	public static synchronized ProcessDataProvider getInstance() {
		if (process == null) {
			process = new ProcessDataProvider();
		}
		return process;
	}

	/**
	 * This method is used to return the Class Object for a Fully Qualified Name
	 * 
	 * 
	 * @param className
	 *            - Fully Qualified Class Name
	 * @return The Class Instance associated with the className
	 * @throws ClassNotFoundException
	 */
	public static Class<?> getClass(String className)
			throws ClassNotFoundException {
		// The context loader is tried first, so classes visible to the calling thread are found.
		// This class's own loader is used only when none is set.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = ProcessDataProvider.class.getClassLoader();
		}

		return cl.loadClass(className);
	}

	/**
	 * This methods will be used to create a open file against the given
	 * fully/qualified process name.
	 * 
	 * 
	 * @param msg
	 *            - FSOpenMessage to open the process file
	 * @return Short - result of the open
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public Short open(FSOpenMessage msg) throws IllegalArgumentException,
			IOException {
		String qualifiedProcName = msg.getQualifiedProcessName();
		if (JILogger.isLoggable(Constants.LOG_INFO)) {
			JILogger.info(msg);
		}
		// These are fixed open options. The third native argument is the literal 0, not the static
		// logLevel field.
		short exclusiveMode = 0;
		short waitOption = 1;
		// The length is the Java char count of the name. A null name throws NullPointerException
		// before the native call.
		return jniOpen(qualifiedProcName, qualifiedProcName.length(), (short) 0,
				exclusiveMode, waitOption, msg
						.isPropagateTransaction());
	}

	/**
	 * This methods will write data to the process
	 * 
	 * @param msg
	 *            - FSMessage, message contents include request buffer.
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public void writeToProcess(FSMessage msg) throws IllegalArgumentException,
			IOException {
		if (JILogger.isLoggable(Constants.LOG_INFO)) {
			JILogger.info(msg);
		}
		// Nothing is returned here; any reply has to be collected through read().
		jniWrite(msg.getFileNum(), msg.getTag(), msg.getData(),
				msg.getReqMsgSize(), msg.getResMsgSize());
	}

	/**
	 * This methods will be used to begin a dialog with a server class
	 * 
	 * @param msg
	 *            - PathsendMessage.
	 * @return DialogBeginStatusMessage - status of the dialog begin
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public DialogBeginStatusMessage beginDialog(PathsendMessage msg)
			throws IllegalArgumentException, IOException {
		if (JILogger.isLoggable(Constants.LOG_INFO)) {
			JILogger.info(msg);
		}
		// getSvrClassidentifier() must not return null, since it is dereferenced three times.
		return jniBeginDialog(msg.getSvrClassidentifier().getQualifiedPmonName(),
				msg.getSvrClassidentifier().getServerclassName(), msg
						.getTag(), msg.getData(), msg.getReqMsgSize(), msg
						.getResMsgSize(), msg.getSvrClassidentifier()
						.isPropagateTransaction());
	}

	/**
	 * This methods will used to send a general request message to the dialog
	 * 
	 * @param msg
	 *            - DialogSendMessage
	 * @param propagateTransaction 
	 * @return Short - result of the send
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public Short dialogSend(DialogSendMessage msg, boolean propagateTransaction) 
			throws IllegalArgumentException, IOException {
		if (JILogger.isLoggable(Constants.LOG_INFO)) {
			JILogger.info(msg);
		}
		// Transaction propagation comes from the parameter here. beginDialog and serverClassSend
		// take it from the server class identifier instead.
		return jniDialogSend(msg.getDialogId(), msg.getTag(),
				msg.getData(), msg.getReqMsgSize(), msg.getResMsgSize(), propagateTransaction);
	}

	/**
	 * This methods will used to end a dialog
	 * 
	 * @param dialogId
	 * @throws IOException
	 */
	public void endDialog(int dialogId) throws IOException {
		if (JILogger.isLoggable(Constants.LOG_INFO)) {
			JILogger.info("Ending dialog " + dialogId);
		}
		jniEndDialog(dialogId);
	}

	/**
	 * This methods will used to abort a dialog
	 * 
	 * @param dialogId
	 * @param reason
	 * @param code
	 * @throws IOException
	 */
	public void abortDialog(int dialogId, short reason, int code)
			throws IOException {
		if (JILogger.isLoggable(Constants.LOG_INFO)) {
			JILogger.info("Aborting dialog " + dialogId);
		}
		jniAbortDialog(dialogId, reason, code);
	}

	/**
	 * Method to perform a Pathsend request. Provides a byte array which is
	 * transferred to the server class.
	 * 
	 * @param msg
	 *            - PathsendMessage carrying the process and server class names.
	 * @return Short
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public Short serverClassSend(PathsendMessage msg)
			throws IllegalArgumentException, IOException {
		if (JILogger.isLoggable(Constants.LOG_INFO)) {
			JILogger.info(msg);
		}

		return jniServerclassSend(msg.getSvrClassidentifier()
				.getQualifiedPmonName(), msg.getSvrClassidentifier()
				.getServerclassName(), msg.getTag(), msg.getData(), msg
				.getReqMsgSize(), msg.getResMsgSize(), msg
				.getSvrClassidentifier().isPropagateTransaction());
	}



	/**
	 * This methods will perform a cancel on the process identified by file number
	 * 
	 * @param fileNum
	 *            - unique number assigned to the process.
	 * @param tag
	 *            - this identifies the operation linked with a open and write.
	 * @throws IOException
	 */
	public void cancel(short fileNum, int tag) throws IOException {
		jniCancel(fileNum, tag);
	}

	/**
	 * This methods will be used to close the process
	 * 
	 * @param fileNum
	 *            - The filenum of the process
	 * @throws IOException
	 */
	public void close(short fileNum) throws IOException {
		if (JILogger.isLoggable(Constants.LOG_INFO)) {
			JILogger.info("Closing the filenum " + fileNum);
		}
		jniClose(fileNum);
	}
	
	/**
	 * Unlike cancel, this declares no checked exception and does not log.
	 */
	public void cancelRequest(short fileNum, int tag){
		jniCancelRequest(fileNum, tag);
	}

	/**
	 * This methods will be used to read the next response, waiting without a
	 * time limit.
	 * 
	 * @return ResponseDataMessage, or null on timeout
	 */
	@Override
	public ResponseDataMessage read() {
		// -1 requests an unbounded wait, as the Javadoc says.
		int timeout = -1;
		ResponseDataMessage resMessage = null;

		try {
			// A TimeoutException leaves resMessage null, so callers must treat null as "nothing
			// read" and call again.
			resMessage = jniReadAny(timeout);
			if (JILogger.isLoggable(Constants.LOG_INFO)) {
				// Skips logging when the read timed out and returned null.
				if (resMessage != null) {
					JILogger.info(resMessage);
				}
			}
		} catch (TimeoutException e) {
			// no need to log this statement.
		}
		return resMessage;
	}

	/**
	 * This methods will get you the process handle
	 * 
	 * @return String - process handle 
	 * @throws IOException
	 */
	public String getProcessHandle() throws IOException {
		return jniGetProcessHandle();
	}

	@Override
	public Message write(Message msg) {
		return null;
	}

	@Override
	public boolean largeTransferAvailable() {
			// Asks the native layer on every call; the answer is not cached.
			return jnilargeTransferAvail();
	}

	private static native Short jniInit() throws IOException;

	private static native ResponseDataMessage jniReadAny(int timeout)
	 throws TimeoutException;

	private static native Short jniOpen(String procName, int len,
			short logLevel, short exclusiveMode, short waitopen, boolean transaction)
			throws IOException, IllegalArgumentException;

	private static native void jniWrite(short fileNum, int tag, byte[] data,
			int bufferSiz, int readReplySize) throws IOException,
			IllegalArgumentException;

	private static native DialogBeginStatusMessage jniBeginDialog(
			String procName, String svrClassName, int tag, byte[] data,
			int bufferSiz, int readReplySize, boolean transaction) throws IOException,
			IllegalArgumentException;

	private static native Short jniDialogSend(int dialogId, int tag,
			byte[] data, int bufferSiz, int readReplySize, boolean transaction)
			throws IOException, IllegalArgumentException;

	private static native void jniEndDialog(int dialogId) throws IOException;

	private static native void jniAbortDialog(int dialogId, short reason,
			int abortcode) throws IOException;

	private static native Short jniServerclassSend(String procName,
			String svrClassName, int tag, byte[] buffer, int bufferSiz,
			int readReplySize, boolean transaction) throws IOException,
			IllegalArgumentException;

	private static native void jniClose(short fileNum) throws IOException;
	
	private static native void jniCancelRequest(short fileNum, int tag);

	private static native void jniCancel(short fileNum, int tag)
			throws IOException;

	private static native String jniGetProcessHandle() throws IOException;

	/**
	 * Static synchronized, so calls serialize on the class object.
	 */
	private static synchronized native void jniSetLogLevel(short level);

	private static native boolean jnilargeTransferAvail();


}
