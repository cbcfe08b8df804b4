package com.hp.nonstop.net.impl.common;

import sun.misc.Signal;

/**
 * Base interface for all classes which need to handle signals.
 * 
 */
public interface JISignalHandler {

  /**
   * Called once per received JI_SIGNAL, on the signal-delivery thread, in registration order.
   */
  public void handleSignal(Signal sig);
}
