package e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * NIO channels through the JI selector provider: SocketChannel clients (J6) and ServerSocketChannel
 * servers (J7) over a named-process mapping, and plain TCP beside a mapping on one selector (J5).
 */
class NioTest {

	static final Map<String, String> SERVER = Map.of("JI_PROCESS_NAME", "$JSRV");

	static Path mapped(int port) throws Exception {
		return Proc.mapping("server_socket-localhost:" + port + " open_qualifier=Q" + port,
				"client_socket-localhost:" + port + " process_name=$JSRV");
	}

	static void echoes(Proc client, String... lines) throws Exception {
		for (String line : lines)
			client.send(line).expect(line);
	}

	static void closes(Proc client, Proc server) throws Exception {
		client.closeInput();
		assertEquals(0, client.exitCode());
		server.expect("client closed");
	}

	@Test
	void socketChannelClientsOverAMapping() throws Exception {
		int port = NetTest.freePort();
		Path map = mapped(port);
		try (Proc server = Proc.echo(SERVER, map, "server", "nio", "localhost", "" + port)) {
			server.expect("listening on .*");
			for (String mode : new String[] { "nio-blocking", "nio" })
				try (Proc client = Proc.echo(Map.of(), map, "client", mode, "localhost", "" + port)) {
					echoes(client, "hello " + mode, "world " + mode);
					closes(client, server);
				}
		}
	}

	@Test
	void serverSocketChannelServesClientsOnOneSelector() throws Exception {
		int port = NetTest.freePort();
		Path map = mapped(port);
		try (Proc server = Proc.echo(SERVER, map, "server", "nio", "localhost", "" + port)) {
			server.expect("listening on .*");
			try (Proc a = Proc.echo(Map.of(), map, "client", "nio-blocking", "localhost", "" + port);
					Proc b = Proc.echo(Map.of(), map, "client", "nio-blocking", "localhost", "" + port)) {
				echoes(a, "a1");
				echoes(b, "b1");
				echoes(a, "a2");
				closes(a, server);
				echoes(b, "b2");
				closes(b, server);
			}
		}
	}

	@Test
	void blockingAcceptGivesSocketViews() throws Exception {
		int port = NetTest.freePort();
		Path map = mapped(port);
		try (Proc server = Proc.echo(SERVER, map, "server", "nio-blocking", "localhost", "" + port)) {
			server.expect("listening on .*");
			try (Proc client = Proc.echo(Map.of(), map, "client", "nio-blocking", "localhost", "" + port)) {
				echoes(client, "hello", "world");
				closes(client, server);
			}
		}
	}

	@Test
	void unmappedPortKeepsTcpBesideAMappedOneOnOneSelector() throws Exception {
		int port = NetTest.freePort(), tcp = NetTest.freePort();
		Path map = mapped(port);
		try (Proc server = Proc.echo(SERVER, map, "server", "nio", "localhost", "" + port, "" + tcp)) {
			server.expect("listening on .*");
			try (Proc ji = Proc.echo(Map.of(), map, "client", "nio", "localhost", "" + port);
					Proc plain = Proc.echo(Map.of(), map, "client", "nio", "localhost", "" + tcp)) {
				echoes(plain, "p1");
				echoes(ji, "j1");
				echoes(plain, "p2");
				closes(plain, server);
				echoes(ji, "j2");
				closes(ji, server);
			}
		}
	}
}
