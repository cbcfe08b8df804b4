package com.hp.nonstop.net.impl.common;

import com.hp.nonstop.net.impl.server.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import sun.misc.Signal;

/**
 * Utility class which creates and manages all logging related methods.
 * 
 */
public class JILogger implements JISignalHandler {

  // List to buffer all log statement, when inline logging is disabled.
  private static List<String> logList = Collections.synchronizedList(new BoundedList<String>());

  static {
    // Add handler to print the log buffer when the signal is received.
    JISignalGenerator.getInstance().addSignalHandler(new JILogger());
  }

  /**
   * Levels are 0 debug, 1 info, 2 warning, 3 error, 4 critical. A message passes when LOG_LEVEL is
   * at or below its level, so LOG_LEVEL 2 lets warning, error and critical through.
   */
  public static int getLogLevel() {
    return Constants.LOG_LEVEL;
  }

  public static void debug(Object message) {
    // return if there is no log message
    if (message == null) {
      return;
    }

    // return if not logging enabled for DEBUG loglevel.
    if (Constants.LOG_LEVEL > Constants.LOG_DEBUG) {
      return;
    }

    if (Constants.INLINE_LOGGING) {
      log("DEBUG", message);

    } else {
      // Buffered entries keep only the message text, without the level or the caller's location.
      logList.add(message.toString());
    }
  }

  public static void info(Object message) {
    // return if there is no log message
    if (message == null) {
      return;
    }

    // return if not logging enabled for INFO loglevel.
    if (Constants.LOG_LEVEL > Constants.LOG_INFO) {
      return;
    }

    if (Constants.INLINE_LOGGING) {
      log("INFO", message);

    } else {
      logList.add(message.toString());
    }
  }

  public static void warning(Object message) {
    // return if there is no log message
    if (message == null) {
      return;
    }

    // return if not logging enabled for WARNING loglevel.
    if (Constants.LOG_LEVEL > Constants.LOG_WARNING) {
      return;
    }

    if (Constants.INLINE_LOGGING) {
      log("WARNING", message);

    } else {
      logList.add(message.toString());
    }
  }

  public static void error(Object message) {
    // return if there is no log message
    if (message == null) {
      return;
    }

    // return if not logging enabled for ERROR loglevel.
    if (Constants.LOG_LEVEL > Constants.LOG_ERROR) {
      return;
    }

    if (Constants.INLINE_LOGGING) {
      log("ERROR", message);

    } else {
      logList.add(message.toString());
    }
  }

  public static void critical(Object message) {
    // return if there is no log message
    if (message == null) {
      return;
    }

    // return if not logging enabled for CRITICAL loglevel.
    if (Constants.LOG_LEVEL > Constants.LOG_CRITICAL) {
      return;
    }

    if (Constants.INLINE_LOGGING) {
      log("CRITICAL", message);

    } else {
      logList.add(message.toString());
    }
  }

  /**
   * Same rule as the level methods: isLoggable(2) is true when LOG_LEVEL is 2 or lower.
   */
  public static boolean isLoggable(int level) {
    if (level >= Constants.LOG_LEVEL) {
      return true;
    }
    return false;
  }

  /**
   * Bounded buffer. When it holds LOG_BUFFER_SIZE entries, the oldest is dropped before each add.
   */
  private static class BoundedList<E> extends ArrayList<E> {

    static final long serialVersionUID = 0L;

    @Override
    public boolean add(E e) {

      if (size() >= Constants.LOG_BUFFER_SIZE) {
        remove(0);
      }

      return super.add(e);
    }

  }

  private static void log(String logLevel, Object message) {
    StackTraceElement[] elementArray;
    StackTraceElement element;
    StringBuffer logMsg = null;
    Throwable tr = null;

    tr = new Throwable();
    tr.fillInStackTrace();
    elementArray = tr.getStackTrace();

    // Frame 0 is log and frame 1 is the level method, so frame 2 is its caller. Calling log any
    // other way would report the wrong location.
    element = elementArray[2];

    logMsg = new StringBuffer();
    // For example, "WARNING!JIHelper.java.738!text".
    logMsg.append(logLevel).append("!").append(element.getFileName()).append(".").append(
        element.getLineNumber()).append("!").append(message.toString());

    System.err.println(logMsg.toString());
  }

  /**
   * Prints buffered entries to stdout, unlike inline logging, which goes to stderr. The list is
   * locked while iterating and clearing because a synchronizedList iterator is not locked by
   * itself.
   */
  private static void printLogList() {
    Iterator<String> iterator = null;
    synchronized (logList) {
      iterator = logList.iterator();
      while (iterator.hasNext()) {
        System.out.println(iterator.next());
      }
      logList.clear();
    }
  }

  @Override
  public void handleSignal(Signal signal) {
    printLogList();
  }
}
