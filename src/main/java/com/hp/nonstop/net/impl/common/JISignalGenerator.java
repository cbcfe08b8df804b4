package com.hp.nonstop.net.impl.common;

import com.hp.nonstop.net.impl.server.Constants;

import java.util.ArrayList;
import java.util.Iterator;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * <code>JISignalGenerator</code> class registers a signal handler for the
 * configured signal.
 * This class also provides methods to register JISignalHandler's.
 * When ever the signal is caught all registered JISignalHandlers will be called.
 * 
 */
public class JISignalGenerator {

  static private JISignalGenerator generator;

  private ArrayList<JISignalHandler> handlers;
  
  /**
   * Created only once through getInstance, so the signal is registered only once.
   */
  private JISignalGenerator(){
    handlers = new ArrayList<JISignalHandler>();
    // Creating SignalHandlerImpl object will register the signal to call
    // handle method of this object.
    new SignalHandlerImpl();
  }

  /**
   * Synchronized singleton method to get JISignalGenerator object.
   */
  public static synchronized JISignalGenerator getInstance() {
    if (generator != null) {
      return generator;
    }
    // Constants registers its handler through this method while it initializes, so it is
    // initialized first: the generator built below reads its JI_SIGNAL.
    String signal = Constants.JI_SIGNAL;
    if (generator != null) {
      return generator;
    }
    generator = new JISignalGenerator();
    return generator;
  }

  /**
   * Registers JISignalHandler object to be called, on receiving a signal.
   * @param signalHandler
   */
  public void addSignalHandler(JISignalHandler signalHandler) {
    // Handlers run in registration order. A handler added twice runs twice.
    handlers.add(signalHandler);
  }

  class SignalHandlerImpl implements SignalHandler {

    /**
     * Signal.handle replaces the previous handler. The stored one is never called, so it no longer
     * runs for this signal.
     */
    @SuppressWarnings("unused")
	SignalHandler prevHandler;

    public SignalHandlerImpl() {
      // If registration fails, the error is printed to stderr and ignored. Handlers can still be
      // added but never fire.
      try {
        // Registering the signal named by JI_SIGNAL.
        prevHandler = Signal.handle(new Signal(Constants.JI_SIGNAL), this);

      } catch (Throwable th) {
        th.printStackTrace(System.err);
      }
    }

    /**
     * The actual signal handler which will be called.
     */
    @Override
    public void handle(Signal sig) {
      // Runs on the thread the JVM uses to deliver signals.
      Iterator<JISignalHandler> iterator = handlers.iterator();
      while (iterator.hasNext()) {
        iterator.next().handleSignal(sig);
      }
    }
  }
}
