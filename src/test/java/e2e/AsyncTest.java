/*
 * Checks NIO.2 asynchronous channels against a mapping by running child processes through Proc and
 * matching the lines they print. The echo tests start the example server as $JSRV along with its
 * clients. The probe tests run this class's main, which takes the client path with one argument
 * and serve with two, or they run Group; each probe prints one line per check, in the order the
 * tests expect. Each test keeps its ServerSocket open for the whole run so that the port stays
 * taken.
 */
package e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * NIO.2 asynchronous channels over a mapping (J8). The test JVM holds the mapped port over TCP, so
 * only channels that take the mapping get through.
 */
class AsyncTest {

	/**
	 * Three lines: the server for the port with qualifier Q plus the port, a client to the port
	 * routed to $JSRV with mtu=32, and a client to the next port routed to $NONE, which is used
	 * for the failing connect.
	 */
	static Path mapping(int port) throws Exception {
		return Proc.mapping("server_socket-localhost:" + port + " open_qualifier=Q" + port,
				"client_socket-localhost:" + port + " process_name=$JSRV:mtu=32",
				"client_socket-localhost:" + (port + 1) + " process_name=$NONE");
	}

	@Test
	void echoOverMappingWithSeveralClients() throws Exception {
		try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getByName("localhost"))) {
			String port = "" + taken.getLocalPort();
			Path map = mapping(taken.getLocalPort());
			// JI_PROCESS_NAME makes this server the process $JSRV that the client line names.
			try (Proc server = Proc.echo(Map.of("JI_PROCESS_NAME", "$JSRV"), map, "server", "async", "localhost", port)) {
				server.listening();
				try (Proc one = Proc.echo(Map.of(), map, "client", "async", "localhost", port);
						Proc two = Proc.echo(Map.of(), map, "client", "async", "localhost", port)) {
					// Even lines go through one client and odd lines through the other, so both
					// connections are in use at once.
					for (int i = 0; i < 50; i++)
						(i % 2 == 0 ? one : two).send("line " + i).expect("line " + i);
					// echoed in many replies, some arriving while the client reads
					for (int i = 0; i < 4; i++)
						one.send("x".repeat(300000)).expect("x{300000}");
					// Ending each client's input ends that client; both must exit 0, and the
					// server reports each closed connection.
					one.closeInput();
					two.closeInput();
					assertEquals(0, one.exitCode());
					assertEquals(0, two.exitCode());
					server.expect("client closed");
					server.expect("client closed");
				}
			}
		}
	}

	@Test
	void timedReadExpiresMtuSizesBuffersUnmappedStaysTcpAndMissingProcessFails() throws Exception {
		try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getByName("localhost"))) {
			Path map = mapping(taken.getLocalPort());
			try (Proc server = Proc.echo(Map.of("JI_PROCESS_NAME", "$JSRV"), map, "server", "async", "localhost", "" + taken.getLocalPort())) {
				server.listening();
				try (Proc probe = new Proc(Map.of(), "-Dji.mapping.file=" + map, "e2e.AsyncTest", "" + taken.getLocalPort())) {
					// The probe's lines, in order: a receive buffer of 32768 with mtu=32, the
					// slice echo, the 300 ms read expiring, the unmapped loopback pair, and the
					// refused connect leaving its channel closed.
					probe.expect("rcvbuf 32768");
					probe.expect("slice abc");
					probe.expect("timed read .*InterruptedByTimeoutException");
					probe.expect("plain tcp");
					probe.expect("connect .*\\$NONE.* open false");
					assertEquals(0, probe.exitCode());
				}
			}
		}
	}

	@Test
	void aMappedServerResumesAcceptingAsItsBacklogDrainsAndItsCloseEndsWhatWaits() throws Exception {
		try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getByName("localhost"))) {
			int port = taken.getLocalPort();
			Path map = Proc.mapping("server_socket-localhost:" + port + " open_qualifier=Q" + port,
					"client_socket-localhost:" + port + " process_name=$APRB", "server_socket-0.0.0.0:0 open_qualifier=Q0");
			try (Proc probe = new Proc(Map.of("JI_PROCESS_NAME", "$APRB"), "-Dji.mapping.file=" + map, "e2e.AsyncTest", "" + port, "server")) {
				probe.expect("accepted 3");
				probe.expect("queued read -1");
				probe.expect("pending .*AsynchronousCloseException");
				probe.expect("wildcard 0.0.0.0/0.0.0.0:0");
				assertEquals(0, probe.exitCode());
			}
		}
	}

	@Test
	void groupOfTwoThreadsRunsHandlerTasksEchoesAndTerminates() throws Exception {
		try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getByName("localhost"))) {
			String port = "" + taken.getLocalPort();
			Path map = mapping(taken.getLocalPort());
			try (Proc server = Proc.echo(Map.of("JI_PROCESS_NAME", "$JSRV"), map, "server", "async", "localhost", port)) {
				server.listening();
				try (Proc probe = new Proc(Map.of(), "-Dji.mapping.file=" + map, Group.class.getName(), port)) {
					probe.expect("read group 1");
					probe.expect("terminated true");
				}
			}
		}
	}

	/**
	 * A group with a fixed pool of two threads: two channels in turn, each with a connect handler
	 * run as a task and an echo; then shutdown.
	 */
	public static class Group {
		public static void main(String[] args) throws Exception {
			AsynchronousChannelGroup group = AsynchronousChannelGroup.withFixedThreadPool(2,
					Executors.defaultThreadFactory());
			for (int i = 0; i < 2; i++) {
				AsynchronousSocketChannel c = AsynchronousSocketChannel.open(group);
				CompletableFuture<Object> connected = new CompletableFuture<Object>();
				InetSocketAddress to = new InetSocketAddress("localhost", Integer.parseInt(args[0]));
				// The handler completes the future with a string on success or with the Throwable
				// on failure, so either outcome is printed and a failed connect does not leave the
				// wait to time out.
				c.connect(to, null, new CompletionHandler<Void, Void>() {
					public void completed(Void v, Void att) {
						connected.complete("connected");
					}

					public void failed(Throwable e, Void att) {
						connected.complete(e);
					}
				});
				System.out.println(connected.get(10, TimeUnit.SECONDS));
				// The echo returns "group i" and a newline, 8 bytes, which fit the 16-byte buffer;
				// trim drops the newline.
				c.write(ByteBuffer.wrap(("group " + i + "\n").getBytes())).get();
				ByteBuffer b = ByteBuffer.allocate(16);
				c.read(b).get(10, TimeUnit.SECONDS);
				System.out.println("read " + new String(b.array(), 0, b.position()).trim());
				c.close();
			}
			// Both channels are closed by this point, so after shutdown the group can terminate
			// within the 10-second wait.
			group.shutdown();
			System.out.println("terminated " + group.awaitTermination(10, TimeUnit.SECONDS));
		}
	}

	/** The probe: mapped, unmapped and failing channels, all in the default group of one process. */
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		// A second argument of any value selects the server probe.
		if (args.length > 1) {
			serve(new InetSocketAddress("localhost", port));
			return;
		}
		AsynchronousSocketChannel c = AsynchronousSocketChannel.open();
		c.connect(new InetSocketAddress("localhost", port)).get();
		System.out.println("rcvbuf " + c.getOption(StandardSocketOptions.SO_RCVBUF));
		// slices: the bytes go out of and come into the slice's own part of the array
		c.write(ByteBuffer.wrap("--abc".getBytes()).position(2).slice()).get();
		ByteBuffer slice = ByteBuffer.allocate(8).position(5).slice();
		c.read(slice).get();
		// The slice starts at index 5 of the 8-byte array, so the 3 echoed bytes land at indices 5
		// to 7 and are read back from the whole array at offset 5.
		System.out.println("slice " + new String(slice.array(), 5, slice.position()));
		CompletableFuture<Object> timed = new CompletableFuture<Object>();
		// Nothing more is echoed, so this 300 ms read fails; the future holds either the Integer
		// or the Throwable, and get caps the wait at 10 seconds.
		c.read(ByteBuffer.allocate(8), 300, TimeUnit.MILLISECONDS, null, new CompletionHandler<Integer, Void>() {
			public void completed(Integer n, Void att) {
				timed.complete(n);
			}

			public void failed(Throwable e, Void att) {
				timed.complete(e);
			}
		});
		System.out.println("timed read " + timed.get(10, TimeUnit.SECONDS));

		// This server binds an ephemeral loopback port that no mapping line names, so the pair
		// below stays on TCP; the read is issued before the accepted side writes.
		AsynchronousServerSocketChannel ss = AsynchronousServerSocketChannel.open().bind(new InetSocketAddress("localhost", 0));
		Future<AsynchronousSocketChannel> accepted = ss.accept();
		AsynchronousSocketChannel p = AsynchronousSocketChannel.open();
		p.connect(ss.getLocalAddress()).get();
		ByteBuffer b = ByteBuffer.allocate(8);
		Future<Integer> read = p.read(b);
		accepted.get().write(ByteBuffer.wrap("tcp".getBytes())).get();
		read.get();
		System.out.println("plain " + new String(b.array(), 0, b.position()));

		AsynchronousSocketChannel none = AsynchronousSocketChannel.open();
		try {
			none.connect(new InetSocketAddress("localhost", port + 1)).get();
		} catch (ExecutionException e) {
			// The connect to the next port, which is routed to $NONE, fails; the cause and whether
			// the channel is still open are printed.
			System.out.println("connect " + e.getCause() + " open " + none.isOpen());
		}
	}

	/** The server probe: a mapped server of this process with a backlog of one, and its clients. */
	static void serve(InetSocketAddress a) throws Exception {
		AsynchronousServerSocketChannel ss = AsynchronousServerSocketChannel.open().bind(a, 1);
		int accepted = 0;
		// Each accept is issued before its connect, so with a backlog of one, every round accepts
		// one connection; three rounds print accepted 3.
		for (; accepted < 3; accepted++) {
			Future<AsynchronousSocketChannel> f = ss.accept();
			AsynchronousSocketChannel.open().connect(a).get();
			f.get(10, TimeUnit.SECONDS);
		}
		System.out.println("accepted " + accepted);
		// No accept is pending for this connection, so closing the server has to end its pending
		// read with -1.
		AsynchronousSocketChannel queued = AsynchronousSocketChannel.open();
		queued.connect(a).get();
		Future<Integer> read = queued.read(ByteBuffer.allocate(8));
		// the server queues the connection just after its connect completes
		Thread.sleep(500);
		ss.close();
		System.out.println("queued read " + read.get(10, TimeUnit.SECONDS));
		AsynchronousServerSocketChannel again = AsynchronousServerSocketChannel.open().bind(a);
		Future<AsynchronousSocketChannel> pending = again.accept();
		again.close();
		try {
			pending.get(10, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			System.out.println("pending " + e.getCause());
		}
		System.out.println("wildcard " + AsynchronousServerSocketChannel.open().bind(null).getLocalAddress());
		System.exit(0);
	}
}
