package com.hp.nonstop.net.impl.server;

import com.hp.nonstop.net.impl.common.JISignalGenerator;
import com.hp.nonstop.net.impl.common.JISignalHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import sun.misc.Signal;

/**
 * Class containing all the public Constants of the libraries. 
 * This file also loads the values for the configuration parameters like
 *  JI_SIGNALS, LOG_LEVEL, INLINE_LOGGING and LOG_BUFFER_SIZE. 
 */
public class Constants {
	/**
	 * Error code that is thrown when a Channel operation is performed on a Channel 
	 * that is already closed.
	 */
	public static final short ENOERR = 0;
	
	/**
	 * Error code is thrown when a read is done on a socket that is locally closed.
	 */
	public static final short EFEEOF = 1;
	
	/**
	 * This error is thrown when ZLAILIB Open failed to open the $AP
	 * process.
	 */
	public static final short EGUARDIANOPEN = 12;

	/**
	 * Security is violated.
	 */
	public static final short ESECURITYVIOLATION = 48;


	/**
	 * Error returned when remote side closes its end of connection
	 */
	public static final short EFECONTINUE = 70;

	/**
	 * Application error internal to the JI library
	 */
	private static final short EAPP = 300;

	/**
	 * An attempt has been made to send a message which does not have all the fields initialized
	 */
	public static final short EAPP_INVALID_DIALOG_CONNECTION_MESSAGE = EAPP + 1;

	/**
	 * An attempt has been made to send a message which does not have all the fields initialized
	 */
	public static final short EAPP_INVALID_MESSAGE = EAPP + 2;

	/**
	 * This error is returned when a read is attempted on a socket already closed locally. 
	 * It is similar to EFEEOF but differentiated to make debugging easy
	 */
	public static final short EAPP_SOCKET_CLOSED = EAPP + 3;

	/**
	 * This error is returned when a an unsolicited message is received by the library. This
	 * error is an indication that the server application has some bugs in logic or has got a 
	 * very bad read on some received message. Examples are a 51505 message which specifies 
	 * UNSOLICTED problem code and a client sending a response to a close socket message sent by 
	 * server. This error is not returned to the client unless the error is non recoverable
	 */
	public static final short EAPP_UNSOLICITED = EAPP + 4;

	/**
	 * This is a code that is used by the client to close the socket. 
	 */
	public static final short CLOSE_MESSAGE = -104;

	/**
	 * Mask to be set on TCP file number when open is done on $AP to buffer the interrupt
	 */
	public static final short OPEN_MESSAGE = -103;
	
	/**
	 * This code is set as problem code when aborting connection with the client
	 */
	public static final short DIALOG_ABORT_MESSAGE = -121;

	/**
	 * The label that is used to open RIN 
	 */
	public static final short ROUT_OPEN_LABEL = 9999;
	
	/**
	 * Interrupted error number with which a read on RIN is interrupted
	 */
	public static final int INTERRUPTED_ERROR_NUMBER = 9696;

	/**
	 * The receive depth for the $RECEIVE which the library uses. 
	 */
	public static final short RECEIVE_DEPTH = 4000;
	
	/**
	 * The Prefix with which the ROUT is opened. The remaining 4 characters are used 
	 * to make it unique. 
	 */
	public static final String ROUT_PREFIX = "ZL";
	
	
	/**
	 * The access mode in which the $RECEIVE is opened. This is set to zero, as per the 
	 * manual. Other values are not supported. 
	 */
	public static final short ACCESS_MODE = 0;
	
	/**
	 * The exclusion mode in which the $RECEIVE is opened. This is set to zero, as per the 
	 * manual. Other values are not supported. 
	 */
	public static final short EXCLUSION_MODE = 0;
	
	/**
	 * The NOWAIT DEPTH should always be 1 per the manual.
	 */
	public static final short NOWAIT_DEPTH = 1;
	
	/**
	 * Define for debug log level for the JI Library. This level is for all debug messages
	 * that the JI library wants to print. 
	 */
	public static final short LOG_DEBUG = 0;
	
	/**
	 * Define for info log level message for the JI Library. This level is for all info messages
	 * that the JI library wants to print. 
	 */
	public static final short LOG_INFO = 1;

	/**
	 * Define for warning log level message for the JI Library. This level is for all warning messages
	 * that the JI library wants to print. 
	 */
	public static final short LOG_WARNING = 2;

	/**
	 * Define for error log level message for the JI Library. This level is for all error messages
	 * that the JI library wants to print. 
	 */
	public static final short LOG_ERROR = 3;
	
	/**
	 * Define for Critica log level message for the JI Library. This level is for all critical messages
	 * that the JI library wants to print. 
	 */
	public static final short LOG_CRITICAL = 4;
	
	/**
	 * Maximum size of the send buffer. Any request to increase this will lead to this value being set, 
	 * except when the user gives a value less that this. 
	 */
	public static final int MAX_SEND_BUF_SIZE = 30000;
	
	/**
	 * Maximum size of the receive buffer. Any request to increase this will lead to this value being set, 
	 * except when the user gives a value less that this. 
	 */
	public static final int MAX_RECV_BUF_SIZE = 30000;
	
	/**
	 * Minimum size buf size of the send and receive buffer. Any request to decrease this 
	 * will lead to this value being set. 
	 */
	
	public static final int MIN_BUF_SIZE = 8192;
	
	
	
	/**
	 * These four settings are defaults. loadConfiguration overwrites them when the class loads and
	 * again each time the JI signal arrives, so a read can see a value change at run time.
	 */
	public static String JI_SIGNAL = "CONT"; 
	
	public static int LOG_LEVEL = LOG_WARNING;
	
	public static Boolean INLINE_LOGGING = true;
	
	public static int LOG_BUFFER_SIZE = 1000;
	
	/**
	 * Names the environment variable that holds the path of the properties file, not the path
	 * itself.
	 */
	private static final String CONFIG_ENV = "JI_CONFIG_FILE";
	
	/**
	 * These keys serve both as property names in the file and as keys for loadConfiguration(key,
	 * value) and getConfiguration.
	 */
	private static final String JISIGNAL = "JI_SIGNAL";
	private static final String LOGLEVEL = "LOG_LEVEL";
	private static final String INLINELOGGING = "INLINE_LOGGING";
	private static final String LOGBUFFERSIZE = "LOG_BUFFER_SIZE";
	
	static {
		// The file is read before the handler is registered, so the first values come from the
		// file. The handler then re-reads the whole file on every signal.
		loadConfiguration();
		/**
		 * Add the JI signal handler to reload configuration values, if signal is sent to the jvm via kill
		 */
		JISignalGenerator.getInstance().addSignalHandler(new JISignalHandler() {
			
			@Override
			public void handleSignal(Signal signal) {
				// A reload replaces any values set through loadConfiguration(key, value) with the
				// file's values.
				Constants.loadConfiguration();
			}
		});
	}
	
	/**
	 * This function loads the configuration data from the file that is specified in
	 * JI_CONFIG_FILE. If it fails, the values not yet read are left unchanged. 
	 */
	private static void loadConfiguration() {
		String configFileName = System.getenv(CONFIG_ENV);
		// If the variable is unset, or the path is not a readable file, every setting keeps its
		// current value.
		if ( configFileName != null) {
			try {
				File configFile = new File(System.getenv(CONFIG_ENV));
				//if it is a file, exists and can be read, then load properties
				if (configFile.isFile() && configFile.exists() && configFile.canRead()) {
					Properties properties = new Properties();
					try (FileInputStream in = new FileInputStream(configFile)) {
						properties.load(in);
					}
					
					JI_SIGNAL = properties.getProperty(JISIGNAL, JI_SIGNAL);
					// When the file lacks this key, LOG_LEVEL falls back to LOG_INFO (1), not to
					// its current value. Missing keys for the other settings keep their current
					// values. Settings are assigned in order, so a bad number here leaves
					// JI_SIGNAL updated but the last two unchanged.
					LOG_LEVEL = Integer.parseInt(properties.getProperty(LOGLEVEL, String.valueOf(LOG_INFO)));
					// Boolean.valueOf gives true only for "true" in any letter case; any other
					// text gives false.
					INLINE_LOGGING = Boolean.valueOf(properties.getProperty(INLINELOGGING, String.valueOf(INLINE_LOGGING)));
					LOG_BUFFER_SIZE = Integer.parseInt(properties.getProperty(LOGBUFFERSIZE, String.valueOf(LOG_BUFFER_SIZE)));
					
				}
			}
			//Any exception is ignored
			catch (Exception e) {
			}
		}
	}
	
	/**
	 * Sets one setting at run time, and unknown keys are ignored. A null value resets JI_SIGNAL to
	 * "CONT" but leaves the other settings unchanged. A null key throws NullPointerException from
	 * the string switch.
	 */
	public static void loadConfiguration(String key, String value) {
		try {
			switch (key) {
				case JISIGNAL:
					if (value != null) {
						JI_SIGNAL = value;
					}
					else {
						//if there is nothing specific, the default is CONT
						JI_SIGNAL = "CONT";
					}
					break;
				case LOGLEVEL:
					if (value != null) {
						LOG_LEVEL = Integer.parseInt(value);
					}
					break;
				case INLINELOGGING:
					if (value != null) {
						INLINE_LOGGING = Boolean.valueOf(value);
					}
					break;
				case LOGBUFFERSIZE:
					if (value != null) {
						LOG_BUFFER_SIZE = Integer.parseInt(value);
					}
					break;
			}
		}
		catch (NumberFormatException e) {
			//an invalid number keeps the current value
		}
	}

	/**
	 * Returns the current value as text, or null for an unknown key. A null key throws
	 * NullPointerException.
	 */
	public static String getConfiguration(String key) {
		switch (key) {
			case JISIGNAL:
				return JI_SIGNAL;
			case LOGLEVEL:
				return String.valueOf(LOG_LEVEL);
			case INLINELOGGING:
				return String.valueOf(INLINE_LOGGING);
			case LOGBUFFERSIZE:
				return String.valueOf(LOG_BUFFER_SIZE);
		}
		return null;
	}

}
