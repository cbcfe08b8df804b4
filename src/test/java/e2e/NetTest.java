package e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

	@Test
	void unmappedAddressesKeepPlainTcp() throws Exception {
		int port = freePort();
		Path none = Proc.mapping("client_socket-localhost:" + (port + 1) + " process_name=$NONE");
		try (Proc server = Proc.echo(Map.of(), none, "server", "net", "localhost", "" + port)) {
			server.expect("listening on .*");
			Proc client = Proc.echo(Map.of(), none, "client", "net", "localhost", "" + port);
			client.send("hello").expect("hello");
			client.send("world").expect("world");
			client.closeInput();
			assertEquals(0, client.exitCode());
			server.expect("client closed");
		}
	}
}
