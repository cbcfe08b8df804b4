import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.JISocketImplFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;

/**
 * The host program's part: installs the JI socket factories, then serves or connects as its
 * arguments say. The server echoes every line back; the client sends the lines of its standard
 * input and prints each reply.
 *
 * Usage: Echo server|client net|async HOST PORT
 */
public class Echo {

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("Usage: Echo server|client net|async HOST PORT");
			System.exit(2);
		}
		Socket.setSocketImplFactory(new JISocketImplFactory(false));
		ServerSocket.setSocketFactory(new JISocketImplFactory(true));
		boolean server = args[0].equals("server");
		String host = args[2];
		int port = Integer.parseInt(args[3]);
		if (args[1].equals("async"))
			async(server, host, port);
		else if (server)
			netServer(host, port);
		else
			netClient(host, port);
	}

	private static void netServer(String host, int port) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.bind(new java.net.InetSocketAddress(host, port));
		System.out.println("listening on " + host + ":" + port);
		while (true) {
			Socket s = ss.accept();
			new Thread(() -> {
				try (Socket c = s) {
					BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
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

	private static void netClient(String host, int port) throws IOException {
		try (Socket s = new Socket(host, port)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = stdin.readLine()) != null) {
				out.println(line);
				System.out.println(in.readLine());
			}
		}
	}

	private static void async(boolean server, String host, int port) throws Exception {
		if (server)
			asyncServer(host, port);
		else
			asyncClient(host, port);
	}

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
		c.read(buf, null, new CompletionHandler<Integer, Void>() {
			boolean reading = true;

			public void completed(Integer n, Void att) {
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

	private static void asyncClient(String host, int port) throws Exception {
		try (AsynchronousSocketChannel c = AsynchronousSocketChannel.open()) {
			c.connect(new InetSocketAddress(host, port)).get();
			BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
			ByteBuffer in = ByteBuffer.allocate(1024);
			String line;
			while ((line = stdin.readLine()) != null) {
				ByteBuffer out = ByteBuffer.wrap((line + "\n").getBytes());
				while (out.hasRemaining())
					c.write(out).get();
				StringBuilder reply = new StringBuilder();
				while (reply.indexOf("\n") < 0 && c.read(in.clear()).get() > 0)
					reply.append(new String(in.array(), 0, in.position()));
				System.out.print(reply);
			}
		}
	}
}
