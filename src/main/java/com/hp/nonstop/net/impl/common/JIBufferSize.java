package com.hp.nonstop.net.impl.common;

/**
 * This will fetch the socket buffer size, which is larger when the
 * data provider supports large transfers.
 *
 */
public final class JIBufferSize {
  
  private int rcvBufSize = 32768;
  private int sndBufSize = 32768;
  
  /**
   * Built once. The first DataProvider passed decides the sizes, and later calls with another
   * provider get the cached object.
   */
  static JIBufferSize jbs = null;
  private JIBufferSize(DataProvider dp) {
    //If large transfer is not available set to normal 32k.
    if(dp.largeTransferAvailable()) {
      // 2 * 1024 * 1024 = 2097152 bytes, against 32768 without large transfers.
      rcvBufSize = 2 * 1024 * 1024;
      sndBufSize = 2 * 1024 * 1024;
    } else {
      rcvBufSize = 32 * 1024;
      sndBufSize = 32 * 1024;
    }
  }
  
  public int getRcvBufSize() {
    return rcvBufSize;
  }
  
  public int getSndBufSize() {
    return sndBufSize;
  }
  
  public static synchronized JIBufferSize getBufSize(DataProvider dp) {
    if(jbs != null) {
      return jbs;
    }
    jbs = new JIBufferSize(dp);
    return jbs;
  }
}
