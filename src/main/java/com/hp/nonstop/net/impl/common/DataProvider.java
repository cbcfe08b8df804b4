/*
 * Abstract source and sink for Messages, with read, write and a query for large-transfer support.
 * The static accessors return the DollarReceiveDataProvider instance as the default and the
 * ProcessDataProvider instance for process use.
 */
package com.hp.nonstop.net.impl.common;

import com.hp.nonstop.net.impl.client.common.ProcessDataProvider;
import com.hp.nonstop.net.impl.server.DollarReceiveDataProvider;

public abstract class DataProvider {

  public abstract Message read();
  
  public abstract Message write(Message msg);
  
  public abstract boolean largeTransferAvailable();
  
  /**
   * Nothing is cached here; each call asks the provider class for its instance.
   */
  public static DataProvider getDefaultDataProvider(){
    return DollarReceiveDataProvider.getInstance();
  }

  public static DataProvider getProcessDataProvider(){
    return ProcessDataProvider.getInstance();
  }
}
