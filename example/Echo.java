/*
 * Runs a line echo server or client over one of four socket APIs. main installs the JI factories
 * process-wide, then picks a routine from role and mode. The java.net and nio-blocking servers
 * share serve, the nio server runs all its ports on one thread, and the async server echoes from
 * completion handlers. Every client ends in talk, which expects one line back for each line sent.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.JISocketImplFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.Channels;
import java.nio.channels.CompletionHandler;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * The host program's part: installs the JI socket factories, then serves or connects as its
 * arguments say. The server echoes every line back; the client sends the lines of its standard
 * input and prints each reply. Mode net uses java.net sockets. Mode nio-blocking uses blocking
 * channels, the server accepting through its socket() view. Mode nio serves every PORT on one
 * Selector over non-blocking channels; its client connects non-blocking through a Selector, then
 * reads and writes blocking. Mode async uses asynchronous channels: the server accepts and echoes
 * with completion handlers, the client connects, writes and reads with futures.
 *
 * Usage: Echo server|client net|nio|nio-blocking|async HOST PORT...
 */
public class Echo {

	/**
	 * Arguments are role, mode, host, then ports. The tests run in order, so startsWith("nio")
	 * only sees clients: "client nio-blocking h 7" reaches nioClient(h, 7, false), while an
	 * unknown mode falls through to the java.net routines.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("Usage: Echo server|client net|nio|nio-blocking|async HOST PORT...");
			System.exit(2);
		}
		// Both factories must be in place before any socket is created, and
		// Socket.setSocketImplFactory can be set only once per JVM; the server factory gets true,
		// the client one false.
		Socket.setSocketImplFactory(new JISocketImplFactory(false));
		ServerSocket.setSocketFactory(new JISocketImplFactory(true));
		boolean server = args[0].equals("server");
		String host = args[2];
		// Only the first PORT is used, except by the nio server; a non-numeric PORT throws
		// NumberFormatException before any socket opens.
		int port = Integer.parseInt(args[3]);
		if (args[1].equals("nio") && server)
			nioServer(host, Arrays.copyOfRange(args, 3, args.length));
		else if (args[1].equals("nio-blocking") && server)
			serve(channelServerSocket(host, port), host + ":" + port);
		else if (args[1].startsWith("nio"))
			nioClient(host, port, args[1].equals("nio"));
		else if (args[1].equals("async") && server)
			asyncServer(host, port);
		else if (args[1].equals("async"))
			asyncClient(host, port);
		else if (server)
			netServer(host, port);
		else
			netClient(host, port);
	}

	private static void netServer(String host, int port) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.bind(new java.net.InetSocketAddress(host, port));
		serve(ss, host + ":" + port);
	}

	private static ServerSocket channelServerSocket(String host, int port) throws IOException {
		ServerSocketChannel ssc = ServerSocketChannel.open();
		ssc.bind(new InetSocketAddress(host, port));
		// serve accepts through this view, which works because a newly opened channel is in
		// blocking mode.
		return ssc.socket();
	}

	/**
	 * Never returns: each accepted socket gets its own thread, and try-with-resources closes the
	 * socket whether the echo ends or fails.
	 */
	private static void serve(ServerSocket ss, String where) throws IOException {
		System.out.println("listening on " + where);
		while (true) {
			Socket s = ss.accept();
			new Thread(() -> {
				try (Socket c = s) {
					BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
					// Autoflush sends each echoed line at once, which the waiting client needs.
					PrintWriter out = new PrintWriter(c.getOutputStream(), true);
					String line;
					while ((line = in.readLine()) != null)
						out.println(line);
					System.out.println("client closed");
				} catch (IOException e) {
					System.out.println("client failed: " + e);
				}
			}).start();
		}
	}

	/**
	 * One thread serves every port, so one buffer serves all clients: it is cleared before each
	 * read and flipped before the write back, so a 5-byte read leaves position 0 and limit 5 and
	 * echoes just those bytes.
	 */
	private static void nioServer(String host, String[] ports) throws IOException {
		Selector selector = Selector.open();
		for (String port : ports) {
			ServerSocketChannel ssc = ServerSocketChannel.open();
			ssc.bind(new InetSocketAddress(host, Integer.parseInt(port)));
			ssc.configureBlocking(false).register(selector, SelectionKey.OP_ACCEPT);
		}
		System.out.println("listening on " + host + ":" + String.join(",", ports));
		ByteBuffer buf = ByteBuffer.allocate(8192);
		while (true) {
			selector.select();
			for (SelectionKey key : selector.selectedKeys()) {
				if (key.isAcceptable()) {
					SocketChannel c = ((ServerSocketChannel) key.channel()).accept();
					if (c != null)
						c.configureBlocking(false).register(selector, SelectionKey.OP_READ);
				} else if (key.isReadable()) {
					SocketChannel c = (SocketChannel) key.channel();
					try {
						int n = c.read(buf.clear());
						// -1 means the client closed its side; 0 writes nothing.
						if (n < 0) {
							c.close();
							System.out.println("client closed");
						} else if (n > 0)
							c.write(buf.flip());
					} catch (IOException e) {
						c.close();
						System.out.println("client failed: " + e);
					}
				}
			}
			// The selector never removes handled keys itself; without this clear they would be
			// handled again on the next pass.
			selector.selectedKeys().clear();
		}
	}

	private static void netClient(String host, int port) throws IOException {
		try (Socket s = new Socket(host, port)) {
			talk(s.getInputStream(), s.getOutputStream());
		}
	}

	/**
	 * With select true the connect starts non-blocking and finishes through a Selector; otherwise
	 * connect blocks and returns true, skipping that block.
	 */
	private static void nioClient(String host, int port, boolean select) throws IOException {
		try (SocketChannel sc = SocketChannel.open()) {
			sc.configureBlocking(!select);
			if (!sc.connect(new InetSocketAddress(host, port))) {
				Selector selector = Selector.open();
				sc.register(selector, SelectionKey.OP_CONNECT);
				while (!sc.finishConnect())
					selector.select();
				// Closing the selector deregisters the channel, which configureBlocking(true)
				// needs; the streams from Channels need blocking mode too.
				selector.close();
			}
			sc.configureBlocking(true);
			talk(Channels.newInputStream(sc), Channels.newOutputStream(sc));
		}
	}

	/**
	 * Sends a line in the platform's charset and separator, then waits for one line back; if the
	 * server closes, readLine gives null and "null" is printed.
	 */
	private static void talk(InputStream is, OutputStream os) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null) {
			os.write((line + System.lineSeparator()).getBytes());
			os.flush(); // unlike a PrintWriter's, a failed send throws
			System.out.println(in.readLine());
		}
	}

	/**
	 * Each completed accept first starts the next, so new clients are taken while this one is
	 * echoed; join on the current thread never returns, keeping main alive.
	 */
	private static void asyncServer(String host, int port) throws Exception {
		AsynchronousServerSocketChannel ss = AsynchronousServerSocketChannel.open();
		ss.bind(new InetSocketAddress(host, port));
		System.out.println("listening on " + host + ":" + port);
		ss.accept(null, new CompletionHandler<AsynchronousSocketChannel, Void>() {
			public void completed(AsynchronousSocketChannel c, Void att) {
				ss.accept(null, this);
				asyncEcho(c);
			}

			public void failed(Throwable e, Void att) {
				System.out.println("accept failed: " + e);
			}
		});
		Thread.currentThread().join();
	}

	// reads what the client sends, writes all of it back, then reads again
	private static void asyncEcho(AsynchronousSocketChannel c) {
		ByteBuffer buf = ByteBuffer.allocate(1024);
		// reading says whether the completion just handled was a read. A 10-byte read is flipped
		// and written; if 6 bytes go, 4 remain and the write repeats; once none remain, the buffer
		// is cleared and read again.
		c.read(buf, null, new CompletionHandler<Integer, Void>() {
			boolean reading = true;

			public void completed(Integer n, Void att) {
				// Only a read reports -1; failed(null) reuses the close path, and the null skips
				// the error message.
				if (n < 0) {
					System.out.println("client closed");
					failed(null, att);
					return;
				}
				if (reading)
					buf.flip();
				reading = !buf.hasRemaining();
				if (reading)
					c.read(buf.clear(), null, this);
				else
					c.write(buf, null, this);
			}

			public void failed(Throwable e, Void att) {
				if (e != null)
					System.out.println("client failed: " + e);
				try {
					c.close();
				} catch (IOException ce) {
				}
			}
		});
	}

	// the streams of an asynchronous channel read and write with futures
	private static void asyncClient(String host, int port) throws Exception {
		try (AsynchronousSocketChannel c = AsynchronousSocketChannel.open()) {
			// get blocks until connected and wraps a connect failure in an ExecutionException.
			c.connect(new InetSocketAddress(host, port)).get();
			talk(Channels.newInputStream(c), Channels.newOutputStream(c));
		}
	}
}
