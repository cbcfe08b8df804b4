/*
 * Starts named servers and opens them with jiopen requesters, checking which openers are allowed
 * and when a close ends the server or runs its shutdown handler.
 */
package e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Process life on $RECEIVE (J13): the parent and link monitors may open the server; when the
 * parent closes, or the last link monitor does, the shutdown handler runs. A request carrying a
 * transaction sets the server's transaction context.
 */
class ProcessLifeTest {

	@Test
	void theParentsCloseEndsTheProcessOrCallsItsHandler() throws Exception {
		int port = NetTest.freePort();
		Path map = Proc.mapping("server_socket-localhost:" + port,
				"client_socket-localhost:" + port + " process_name=$PSRV:mode=REQUEST_RESPONSE");
		// $PPAR is named as this server's parent.
		try (Proc server = Proc.echo(Map.of("JI_PROCESS_NAME", "$PSRV", "JI_PARENT", "$PPAR", "JI_TRACE", "1"), map,
				"server", "net", "localhost", "" + port)) {
			server.listening();
			Proc client = Proc.echo(Map.of("JI_TRANSACTION", "1.2.3.4"), map, "client", "net", "localhost", "" + port);
			client.send("in a transaction").expect("in a transaction");
			// The client's JI_TRANSACTION value must appear in the server's output as its
			// transaction context.
			server.expect(".*transaction context 1.2.3.4");
			client.closeInput();
			// $PXX is neither parent nor link monitor, so its open is answered with 304 and the
			// server keeps running.
			Proc.jiopen("$PXX", "$PSRV").expect("open .*: 304 .*");
			Proc parent = Proc.jiopen("$PPAR", "$PSRV");
			parent.expect("open .*: 0");
			parent.closeInput();
			// Closing the parent's open ends the Echo server with exit code 0.
			assertEquals(0, server.exitCode());
		}
		try (Proc server = new Proc(Map.of("JI_PROCESS_NAME", "$PSRV", "JI_PARENT", "$PPAR"),
				"ShutdownCaller")) {
			server.listening();
			Proc parent = Proc.jiopen("$PPAR", "$PSRV");
			parent.expect("open .*: 0");
			parent.closeInput();
			// For ShutdownCaller, the parent's close must call its shutdown handler.
			server.expect("shutdown handler called");
		}
	}

	@Test
	void theLastLinkMonitorsCloseEndsTheProcess() throws Exception {
		int port = NetTest.freePort();
		Path map = Proc.mapping("server_socket-localhost:" + port, "client_socket-localhost:" + port + " process_name=$LSRV");
		try (Proc server = Proc.echo(Map.of("JI_PROCESS_NAME", "$LSRV"), map, "server", "net", "localhost", "" + port)) {
			server.listening();
			Proc first = Proc.jiopen("$ZL01", "$LSRV");
			Proc second = Proc.jiopen("$ZL02", "$LSRV");
			first.expect("open .*: 0");
			second.expect("open .*: 0");
			first.closeInput();
			first.expect("close: 0");
			// The server must still answer after the first close, so only the second, last close
			// ends it.
			NetTest.roundTrip(map, port);
			second.closeInput();
			assertEquals(0, server.exitCode());
		}
	}
}
