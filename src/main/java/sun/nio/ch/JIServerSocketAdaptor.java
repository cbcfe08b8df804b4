package sun.nio.ch;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * The socket() view of a JIServerSocketChannelImpl in JI mode. accept takes the channel's next JI
 * connection and returns that channel's socket() view; SO_TIMEOUT and the address are kept by the
 * JDK's own view, over the same channel.
 */
class JIServerSocketAdaptor extends ServerSocket {

	private final JIServerSocketChannelImpl ssc;
	private final ServerSocket plain;

	private JIServerSocketAdaptor(JIServerSocketChannelImpl ssc) {
		super(DummySocketImpl.create());
		this.ssc = ssc;
		plain = ServerSocketAdaptor.create(ssc);
	}

	static ServerSocket create(JIServerSocketChannelImpl ssc) {
		return new JIServerSocketAdaptor(ssc);
	}

	public Socket accept() throws IOException {
		// The channel's accept gives null when it is closed while waiting, or when it is
		// non-blocking and nothing is queued.
		SocketChannel sc = ssc.accept(plain.getSoTimeout());
		if (sc != null)
			return sc.socket();
		if (ssc.isBlocking())
			throw new SocketException("Socket is closed");
		throw new IllegalBlockingModeException();
	}

	public ServerSocketChannel getChannel() {
		return ssc;
	}

	public void setSoTimeout(int timeout) throws SocketException {
		plain.setSoTimeout(timeout);
	}

	public int getSoTimeout() throws IOException {
		return plain.getSoTimeout();
	}

	public InetAddress getInetAddress() {
		return plain.getInetAddress();
	}

	public int getLocalPort() {
		return plain.getLocalPort();
	}

	public boolean isBound() {
		return ssc.isBound();
	}

	public boolean isClosed() {
		return !ssc.isOpen();
	}

	public void close() throws IOException {
		ssc.close();
	}
}
