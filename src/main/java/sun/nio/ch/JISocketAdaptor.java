package sun.nio.ch;

import com.hp.nonstop.net.impl.common.JISocketInputStream;
import com.hp.nonstop.net.impl.common.JISocketInputStreamMX;
import com.hp.nonstop.net.impl.common.JISocketOutputStream;
import com.hp.nonstop.net.impl.common.JISocketOutputStreamMX;
import com.hp.nonstop.net.impl.server.Channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

/**
 * The socket() view of a JISocketChannelImpl. A JI channel's streams read and write its Channel,
 * taken when a stream is first asked for (the channel may connect after the view is made); a
 * plain channel's streams are those of the JDK's own view, which keeps SO_TIMEOUT for both.
 * Addresses, state and close come from the channel, which answers for either mode.
 */
class JISocketAdaptor extends Socket {

	private final JISocketChannelImpl sc;
	private final Socket plain;
	private InputStream in;
	private OutputStream out;

	private JISocketAdaptor(JISocketChannelImpl sc) throws SocketException {
		super(DummySocketImpl.create());
		this.sc = sc;
		plain = SocketAdaptor.create(sc);
	}

	static Socket create(JISocketChannelImpl sc, Channel channel) {
		try {
			return new JISocketAdaptor(sc);
		} catch (SocketException e) {
			throw new InternalError(e);
		}
	}

	public SocketChannel getChannel() {
		return sc;
	}

	public synchronized InputStream getInputStream() throws IOException {
		if (!sc.isJIChannel())
			return plain.getInputStream();
		if (!sc.isConnected())
			throw new SocketException("Socket is not connected");
		if (in == null)
			in = sc instanceof JISocketChannelMXImpl
				? new JISocketInputStreamMX(((JISocketChannelMXImpl) sc).getCounterId(), sc.getChannel(), this)
				: new JISocketInputStream(sc.getChannel(), this);
		return in;
	}

	public synchronized OutputStream getOutputStream() throws IOException {
		if (!sc.isJIChannel())
			return plain.getOutputStream();
		if (!sc.isConnected())
			throw new SocketException("Socket is not connected");
		if (out == null)
			out = sc instanceof JISocketChannelMXImpl
				? new JISocketOutputStreamMX(((JISocketChannelMXImpl) sc).getCounterId(), sc.getChannel(), this)
				: new JISocketOutputStream(sc.getChannel(), this);
		return out;
	}

	public void setSoTimeout(int timeout) throws SocketException {
		plain.setSoTimeout(timeout);
	}

	public int getSoTimeout() throws SocketException {
		return plain.getSoTimeout();
	}

	public InetAddress getInetAddress() {
		return plain.getInetAddress();
	}

	public int getPort() {
		return plain.getPort();
	}

	public InetAddress getLocalAddress() {
		return plain.getLocalAddress();
	}

	public int getLocalPort() {
		return plain.getLocalPort();
	}

	public boolean isConnected() {
		return sc.isConnected();
	}

	public boolean isBound() {
		return plain.isBound();
	}

	public boolean isClosed() {
		return !sc.isOpen();
	}

	public void close() throws IOException {
		sc.close();
	}

	public String toString() {
		return plain.toString();
	}
}
