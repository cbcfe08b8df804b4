package com.hp.nonstop.net.impl.common;

import com.hp.nonstop.net.impl.server.Constants;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class JIHelper {
  private static InetAddress localHost = null;
  
  private static final Object lock = new Object();

  /**
   * Returns a socket address for the local host and the given port
   * 
   * @param localSocketAddr
   *          local address of the socket, must not be null
   * @param localSocketPort
   *          local port of the socket
   * @return socketAddress(can be either IPv4 or IPv6 socket address)
   * @throws NullPointerException
   *           if address is null
   */
  public static InetSocketAddress getLocalSocketAddress(
      InetAddress localSocketAddr, int localSocketPort) {
    if (localSocketAddr == null)
      throw new NullPointerException();

    // The local host is resolved once and reused. If resolution fails, the loopback address is
    // used from then on.
    if (localHost == null) {
      synchronized(lock) {
        if (localHost == null) {
          try {
            localHost = InetAddress.getLocalHost();
          } catch (UnknownHostException e) {
            localHost = InetAddress.getLoopbackAddress();
            
            if (JILogger.isLoggable(Constants.LOG_WARNING))
              JILogger
                  .warning("Am not able to resolve the local host."
                      + " InetAddress.getLocalHost() throws an UnknownHostException, hence using loopback address");
          }
        }
      }
    }

    // The given address is only checked for null. The result always uses the resolved local host
    // and the given port.
    return new InetSocketAddress(localHost, localSocketPort);
  }
}
