package java.net;

/**
 * Every socket gets a JISocketImpl, which picks channel or plain mode itself.
 */
public class JISocketImplFactory implements SocketImplFactory {
  public SocketImpl createSocketImpl() {
    return new JISocketImpl();
  }
}
