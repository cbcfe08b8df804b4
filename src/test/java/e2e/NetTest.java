package e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * java.net Socket and ServerSocket: over a named process when mapped (J2, J4), over TCP when not
 * (J5).
 */
class NetTest {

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
			missing.expect(".*java.net.ConnectException: open of \\$NONE.*no such process.*");
			assertNotEquals(0, missing.exitCode());
		}
	}

	@Test
	void unmappedAddressesKeepPlainTcp() throws Exception {
		int port = freePort();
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
