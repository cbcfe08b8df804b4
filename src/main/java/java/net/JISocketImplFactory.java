package java.net;

/**
 * Every socket gets a JISocketImpl, which picks channel or plain mode itself. The host program
 * installs one factory for Socket and one, made with server true, for ServerSocket.
 */
public class JISocketImplFactory implements SocketImplFactory {
  private final boolean server;

  public JISocketImplFactory(boolean server) {
    this.server = server;
  }

  public SocketImpl createSocketImpl() {
    return new JISocketImpl(server);
  }
}
