/*
 * Tests java.net sockets through child processes started with Proc and checked by the lines they
 * print. freePort and roundTrip also serve the other test classes. Together and Acceptors run as
 * child programs: the first opens eight connections at once, and the second accepts on two
 * threads. A mapped address reaches the named echo process, and an unmapped one keeps plain TCP.
 */
package e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImplFactory;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * java.net Socket and ServerSocket: over a named process when mapped (J2, J4), over TCP when not
 * (J5).
 */
class NetTest {

	/**
	 * The port is free only when it is returned: the socket is closed, and another process may
	 * take the port before the caller uses it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** One client connection of the example: a line there and back, then close. */
	static void roundTrip(Path map, int port) throws Exception {
		Proc client = Proc.echo(Map.of(), map, "client", "net", "localhost", "" + port);
		client.send("ping").expect("ping");
		client.closeInput();
		assertEquals(0, client.exitCode());
	}

	@Test
	void socketsOverANamedProcessBothModes() throws Exception {
		int port = freePort();
		// The port and the next one both route to $NSRV with qualifier ECHO, the second in
		// REQUEST_RESPONSE mode, so the loop echoes through each mode; the port after that routes
		// to $NONE.
		Path map = Proc.mapping("server_socket-localhost:" + port + " open_qualifier=ECHO",
				"client_socket-localhost:" + port + " process_name=$NSRV:open_qualifier=ECHO",
				"client_socket-localhost:" + (port + 1) + " process_name=$NSRV:open_qualifier=ECHO:mode=REQUEST_RESPONSE",
				"client_socket-localhost:" + (port + 2) + " process_name=$NONE");
		try (Proc server = Proc.echo(Map.of("JI_PROCESS_NAME", "$NSRV"), map, "server", "net", "localhost", "" + port)) {
			server.listening();
			for (int p : new int[] { port, port + 1 }) {
				Proc client = Proc.echo(Map.of(), map, "client", "net", "localhost", "" + p);
				for (String line : new String[] { "one", "two", "three" })
					client.send(line).expect(line);
				client.closeInput();
				assertEquals(0, client.exitCode());
				server.expect("client closed");
			}
			Proc missing = Proc.echo(Map.of(), map, "client", "net", "localhost", "" + (port + 2));
			// The open of $NONE fails with no such process, and the client exits non-zero.
			missing.expect(".*java.net.ConnectException: open of \\$NONE.*no such process.*");
			assertNotEquals(0, missing.exitCode());
		}
	}

	@Test
	void connectionsOpenedAtOnceByOneProgramStayApart() throws Exception {
		int port = freePort();
		Path map = Proc.mapping("server_socket-localhost:" + port, "client_socket-localhost:" + port + " process_name=$CSRV");
		try (Proc server = Proc.echo(Map.of("JI_PROCESS_NAME", "$CSRV"), map, "server", "nio", "localhost", "" + port)) {
			server.listening();
			Proc clients = new Proc(Map.of(), "-Dji.mapping.file=" + map, Together.class.getName(), "" + port);
			clients.expect("wrong replies: 0");
		}
	}

	/** Eight threads connect at once, each checking that its own lines come back. */
	public static class Together {
		public static void main(String[] args) throws Exception {
			AtomicInteger wrong = new AtomicInteger();
			List<Thread> threads = new ArrayList<Thread>();
			for (int i = 0; i < 8; i++) {
				String me = "thread " + i;
				// Each thread has its own channel; a reply that is not its own line, a null at end
				// of stream, or any IOException counts as wrong.
				threads.add(new Thread(() -> {
					try (SocketChannel sc = SocketChannel.open(new InetSocketAddress("localhost", Integer.parseInt(args[0])))) {
						PrintWriter out = new PrintWriter(Channels.newOutputStream(sc), true);
						BufferedReader in = new BufferedReader(new InputStreamReader(Channels.newInputStream(sc)));
						for (int k = 0; k < 3; k++) {
							out.println(me + " line " + k);
							if (!(me + " line " + k).equals(in.readLine()))
								wrong.incrementAndGet();
						}
					} catch (IOException e) {
						wrong.incrementAndGet();
					}
				}));
			}
			threads.forEach(Thread::start);
			for (Thread t : threads)
				t.join();
			// Zero wrong replies shows that the eight connections never mixed their lines.
			System.out.println("wrong replies: " + wrong);
		}
	}

	@Test
	void aMappedServerSocketShowsItsAddressAcceptsOnTwoThreadsAndCloses() throws Exception {
		int port = freePort();
		Path map = Proc.mapping("server_socket-localhost:" + port, "client_socket-localhost:" + port + " process_name=$ASRV");
		try (Proc server = new Proc(Map.of("JI_PROCESS_NAME", "$ASRV"), "-Dji.mapping.file=" + map, Acceptors.class.getName(), "" + port)) {
			server.expect("bound to ServerSocket\\[addr=localhost/127.0.0.1,localport=" + port + "\\]");
			server.listening();
			roundTrip(map, port);
			server.closeInput();
			server.expect("accept ended: java.net.SocketException: Socket closed");
			server.expect("accept ended: java.net.SocketException: Socket closed");
		}
	}

	/** Binds a mapped ServerSocket, accepts on two threads until its input ends, then closes it. */
	public static class Acceptors {
		public static void main(String[] args) throws Exception {
			Class<?> factory = Class.forName("java.net.JISocketImplFactory");
			// The library's factory is loaded by name and built with false for client sockets and
			// true for server sockets; each setter takes only one factory per JVM, so this runs
			// before any socket is made.
			Socket.setSocketImplFactory((SocketImplFactory) factory.getConstructor(boolean.class).newInstance(false));
			ServerSocket.setSocketFactory((SocketImplFactory) factory.getConstructor(boolean.class).newInstance(true));
			ServerSocket ss = new ServerSocket();
			ss.bind(new InetSocketAddress("localhost", Integer.parseInt(args[0])));
			System.out.println("bound to " + ss);
			for (int i = 0; i < 2; i++) {
				// Both threads block in accept on the same server; closing it ends each with a
				// SocketException, so the test sees that line twice.
				new Thread(() -> {
					try {
						while (true)
							try (Socket s = ss.accept()) {
								BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
								PrintWriter out = new PrintWriter(s.getOutputStream(), true);
								for (String line; (line = in.readLine()) != null;)
									out.println(line);
							}
					} catch (IOException e) {
						System.out.println("accept ended: " + e);
					}
				}).start();
			}
			System.out.println("listening");
			// Waits until the test sends a byte or ends this input, then closes the server.
			System.in.read();
			ss.close();
		}
	}

	@Test
	void unmappedAddressesKeepPlainTcp() throws Exception {
		int port = freePort();
		// Only the next port is mapped, so the server and client on the port itself, with no
		// process name, use plain TCP.
		Path none = Proc.mapping("client_socket-localhost:" + (port + 1) + " process_name=$NONE");
		try (Proc server = Proc.echo(Map.of(), none, "server", "net", "localhost", "" + port)) {
			server.listening();
			Proc client = Proc.echo(Map.of(), none, "client", "net", "localhost", "" + port);
			client.send("hello").expect("hello");
			client.send("world").expect("world");
			client.closeInput();
			assertEquals(0, client.exitCode());
			server.expect("client closed");
		}
	}
}
