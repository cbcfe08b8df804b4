/*
 * Runs the Echo example and two small programs as separate processes over a mapping file and
 * matches their output lines in order. mapped writes the usual mapping, echoes and closes drive
 * one client, and interleave combines them for two clients of one server. Every test but the last
 * waits for the server's listening line before starting a client.
 */
package e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * NIO channels through the JI selector provider: SocketChannel clients (J6) over a server-class
 * dialog, ServerSocketChannel servers (J7) over a named-process mapping, and plain TCP beside a
 * mapping on one selector (J5).
 */
class NioTest {

	/**
	 * Names the server process $JSRV, the name that mapped() routes client connects to.
	 */
	static final Map<String, String> SERVER = Map.of("JI_PROCESS_NAME", "$JSRV");

	/**
	 * Port is an Object so int and String ports both work. Port 1 is routed to $NONE, which no
	 * process runs; for port 5000 the first line reads server_socket-localhost:5000
	 * open_qualifier=Q5000.
	 */
	static Path mapped(Object port) throws Exception {
		return Proc.mapping("server_socket-localhost:" + port + " open_qualifier=Q" + port,
				"client_socket-localhost:" + port + " process_name=$JSRV",
				"client_socket-localhost:1 process_name=$NONE");
	}

	/**
	 * Each line is sent, then awaited as the client's echo; the line also serves as the regex.
	 */
	static void echoes(Proc client, String... lines) throws Exception {
		for (String line : lines)
			client.send(line).expect(line);
	}

	/**
	 * The client must exit 0 on EOF before the server's client closed line is awaited.
	 */
	static void closes(Proc client, Proc server) throws Exception {
		client.closeInput();
		assertEquals(0, client.exitCode());
		server.expect("client closed");
	}

	/** Two clients of a server on one port or two, interleaved; a closes while b goes on. */
	static void interleave(String[] server, String[] a, String[] b) throws Exception {
		// Only server[3] goes into the mapping, so a fifth server argument stays plain TCP.
		Path map = mapped(server[3]);
		try (Proc s = Proc.echo(SERVER, map, server)) {
			s.listening();
			try (Proc pa = Proc.echo(Map.of(), map, a); Proc pb = Proc.echo(Map.of(), map, b)) {
				echoes(pa, "a1");
				echoes(pb, "b1");
				echoes(pa, "a2");
				// a closes while b stays open, so b2 checks that the server still serves the other
				// connection.
				closes(pa, s);
				echoes(pb, "b2");
				closes(pb, s);
			}
		}
	}

	@Test
	void socketChannelClientsOverAServerClassDialog() throws Exception {
		int port = NetTest.freePort();
		Path map = Proc.mapping(
				"server_socket-localhost:" + port + " open_qualifier=Q" + port + ":pathsend_qualifier=Q" + port,
				"client_socket-localhost:" + port + " serverclass=ECHO:pathmon=$PM");
		Map<String, String> env = Map.of("JI_PROCESS_NAME", "$JSRV", "JI_SERVERCLASS", "$PM.ECHO");
		// the dialog's connect is still pending when connect returns, so nio finishes it on a Selector
		try (Proc server = Proc.echo(env, map, "server", "nio", "localhost", "" + port)) {
			server.listening();
			// Both modes run against one server in turn, each client closed before the next
			// starts.
			for (String mode : new String[] { "nio-blocking", "nio" })
				try (Proc client = Proc.echo(Map.of(), map, "client", mode, "localhost", "" + port)) {
					echoes(client, "hello " + mode, "world " + mode);
					closes(client, server);
				}
		}
	}

	@Test
	void serverSocketChannelServesClientsOnOneSelector() throws Exception {
		String port = "" + NetTest.freePort();
		// Both clients share one argument array: two blocking-mode clients of the same mapped
		// port.
		String[] client = { "client", "nio-blocking", "localhost", port };
		interleave(new String[] { "server", "nio", "localhost", port }, client, client);
	}

	@Test
	void blockingAcceptGivesSocketViews() throws Exception {
		int port = NetTest.freePort();
		Path map = mapped(port);
		try (Proc server = Proc.echo(SERVER, map, "server", "nio-blocking", "localhost", "" + port)) {
			server.listening();
			try (Proc client = Proc.echo(Map.of(), map, "client", "nio-blocking", "localhost", "" + port)) {
				echoes(client, "hello", "world");
				closes(client, server);
			}
		}
	}

	@Test
	void unmappedPortKeepsTcpBesideAMappedOneOnOneSelector() throws Exception {
		// port is mapped and tcp is not, so client a reaches the server over plain TCP and b
		// through the mapping.
		String port = "" + NetTest.freePort(), tcp = "" + NetTest.freePort();
		interleave(new String[] { "server", "nio", "localhost", port, tcp },
				new String[] { "client", "nio", "localhost", tcp },
				new String[] { "client", "nio", "localhost", port });
	}

	@Test
	void jiClientChannelReadsWritesSlicesScatterReadsTimesOutAndFailsOnAMissingProcess() throws Exception {
		int port = NetTest.freePort();
		Path map = mapped(port);
		try (Proc server = Proc.echo(SERVER, map, "server", "nio", "localhost", "" + port)) {
			server.listening();
			try (Proc client = new Proc(Map.of(), "-Dji.mapping.file=" + map, Client.class.getName(),
					"" + port)) {
				client.expect("read slice");
				client.expect("scatter read 8");
				client.expect("timed out");
				// Port 1 maps to $NONE, so the open fails with error 14.
				client.expect("no process: .*error 14.*");
			}
		}
	}

	@Test
	void jiServerChannelAcceptsNothingWithoutABlockTimesOutAndWakesOnClose() throws Exception {
		int port = NetTest.freePort();
		try (Proc server = new Proc(SERVER, "-Dji.mapping.file=" + mapped(port), Server.class.getName(),
				"" + port)) {
			server.expect("non-blocking accept null");
			server.expect("timed accept: Accept timed out");
			server.expect("accept: Socket is closed");
		}
	}

	/**
	 * Over a mapping to an echo server: slices of larger arrays, a scatter read past a full buffer
	 * into more room than the reply, a socket() view's SO_TIMEOUT.
	 */
	public static class Client {
		public static void main(String[] args) throws Exception {
			int port = Integer.parseInt(args[0]);
			try (SocketChannel sc = SocketChannel.open(new InetSocketAddress("localhost", port))) {
				// A six-byte slice, slice plus newline, starting at offset 2 of the backing array.
				sc.write(ByteBuffer.wrap("..slice\n".getBytes(), 2, 6).slice());
				// Capacity 10 from array index 4, so received bytes land at index 4 onward.
				ByteBuffer in = ByteBuffer.wrap(new byte[20], 4, 10).slice();
				// A read may return fewer bytes, so loop until all six echoed bytes are in.
				while (in.position() < 6)
					sc.read(in);
				// array() is the whole backing array; 5 bytes from index 4 give read slice.
				System.out.println("read " + new String(in.array(), 4, 5));
				sc.write(ByteBuffer.wrap("scatter\n".getBytes()));
				// The first buffer has no room, so the scatter read must pass it; 200 bytes of
				// room exceed the 8-byte echo.
				ByteBuffer[] bufs = { ByteBuffer.allocate(0), ByteBuffer.allocate(100), ByteBuffer.allocate(100) };
				long n = 0;
				while (n < 8)
					n += sc.read(bufs);
				System.out.println("scatter read " + n);
				Socket s = sc.socket();
				// The server echoes only what is sent, so this read throws SocketTimeoutException
				// after 200 ms.
				s.setSoTimeout(200);
				try {
					s.getInputStream().read();
				} catch (SocketTimeoutException e) {
					System.out.println("timed out");
				}
			}
			try {
				SocketChannel.open(new InetSocketAddress("localhost", 1));
			} catch (IOException e) {
				System.out.println("no process: " + e.getMessage());
			}
		}
	}

	/**
	 * A mapped server channel: an accept with nothing queued, a socket() view's SO_TIMEOUT, then a
	 * close under a blocking accept.
	 */
	public static class Server {
		public static void main(String[] args) throws Exception {
			ServerSocketChannel ssc = ServerSocketChannel.open();
			ssc.bind(new InetSocketAddress("localhost", Integer.parseInt(args[0])));
			ssc.configureBlocking(false);
			System.out.println("non-blocking accept " + ssc.accept());
			// The socket view's accept needs blocking mode.
			ssc.configureBlocking(true);
			ServerSocket ss = ssc.socket();
			ss.setSoTimeout(200);
			try {
				ss.accept();
			} catch (SocketTimeoutException e) {
				System.out.println("timed accept: " + e.getMessage());
			}
			// A timeout of 0 means none, so the next accept waits until the channel closes.
			ss.setSoTimeout(0);
			// Closes the channel 300 ms later while accept blocks, which then throws Socket is
			// closed.
			new Thread(() -> {
				try {
					Thread.sleep(300);
					ssc.close();
				} catch (Exception e) {
				}
			}).start();
			try {
				ss.accept();
			} catch (SocketException e) {
				System.out.println("accept: " + e.getMessage());
			}
		}
	}
}
