package com.hp.nonstop.net.impl.server;

import com.hp.nonstop.net.impl.common.DataProvider;
import com.hp.nonstop.net.impl.common.JILogger;
import com.hp.nonstop.net.impl.common.Message;
import com.hp.nonstop.net.impl.server.message.ErrorMessage;
import com.hp.nonstop.net.impl.server.message.OutputMessage;

/**
 * Class which has all the native functions which are used by the library to communicate with the
 * $RECEIVE process. It also has the static variables to hold the 
 * information of the socket, IP address and port. 
 */
public class DollarReceiveDataProvider extends DataProvider {
	
	static {
		// Static initializers run in text order. The library must load here before jniInit runs on
		// the next field, so moving myInfo above this block would call an unloaded native method.
		System.loadLibrary("ji");
	}
	
	private static final MyInfo myInfo = jniInit();
	
	static { 
		// The native log level is fixed at LOG_ERROR (3) when the class loads, separately from
		// Constants.LOG_LEVEL.
		jniSetLogLevel(Constants.LOG_ERROR);
	}
	
	private DollarReceiveDataProvider () {
		
	}

	private static DollarReceiveDataProvider receive = null;
	
	/**
	 * A new String instance rather than a literal, so no other code can hold the same lock by
	 * sharing an interned string.
	 */
	private static final String LOCK_OBJECT = new String();
	
	/**
	 * This function is used to get the singleton object of DollarReceiveDataProvider. If the 
	 * object is not created this function will create the singleton object. It also ensures multiple
	 * threads don't do duplicate creation. 
	 * @return the singleton object of this class. 
	 */
	public static DollarReceiveDataProvider getInstance() {
		
		// The check and the open run under one lock, so only one thread opens $RECEIVE.
		synchronized (LOCK_OBJECT) {
			if (receive == null) {
				receive = new DollarReceiveDataProvider();
				DollarReceiveOpenOptions dollarReceiveOpenOptions = new DollarReceiveOpenOptions();
				dollarReceiveOpenOptions.receiveDepth = Constants.RECEIVE_DEPTH;
				Message openMessage = jniOpen(dollarReceiveOpenOptions);
				if ( openMessage != null) {
					if (openMessage instanceof ErrorMessage) {
						// Clearing the singleton lets a later call retry the open, and the Error
						// reaches the caller. A null reply counts as success.
						receive=null;
						ErrorMessage error = (ErrorMessage) openMessage;
						throw new Error(new String(error.message));
					}
				}
				
			}
		}
		return receive;
	}
	
	private native static synchronized MyInfo jniInit();
	
	private native static synchronized Message jniOpen(DollarReceiveOpenOptions options);
	
	/**
	 * Unlike the other native methods, read and write are not synchronized.
	 */
	private native static Message jniRead();
	
	private native static  Message jniWrite(OutputMessage outmessage);
	
	private native static synchronized void jniInterruptRead();
	
	private native static synchronized void jniSetLogLevel(int logLevel);
	
	private native static int jniSetTransactionContext(short[] transactionIds);
	
	@Override
	/**
	 * This is a blocking read call on $RECEIVE. 
	 */
	public Message read() {
		Message result =  jniRead();
		if (JILogger.isLoggable(Constants.LOG_INFO)) {
			JILogger.info(result);
		}
		return result;
	}

	@Override
	/**
	 * This is a blocking write call on $RECEIVE. 
	 */
	public Message write(Message msg) {
		// Only OutputMessage is accepted, and any other type raises Error. A null msg throws
		// NullPointerException at getClass.
		if (msg instanceof OutputMessage) {
			if (JILogger.isLoggable(Constants.LOG_INFO)) {
				JILogger.info(msg);
			}
			return jniWrite((OutputMessage) msg);
		}
		throw new Error("Unexpected input object:" + msg.getClass().getName());
	}
	
	
	/**
	 * This function is used to set the transactionids on $receive.
	 * @param transactionIds - the transactionids value that needs to be set
	 */
	public void setTransactionContext(short[] transactionIds) {
		// A nonzero error is only logged, at WARNING level, and never reaches the caller.
		int error = jniSetTransactionContext(transactionIds);
		if (error != 0 && JILogger.isLoggable(Constants.LOG_WARNING)) {
			JILogger.warning(String.format("Setting the transaction context for message failed with error %d", error));
		}
	}
	
	@Override
	/**
	 * This function is used to check if there is parameter space
	 * to handle a large receive
	 */
	public boolean largeTransferAvailable() {
		return jnilargeTransferAvail();
	}

	private native static boolean jnilargeTransferAvail();
	
	static MyInfo getInfo () {
		return myInfo;
	}
}
