/*
 * Runs an nio echo server as $JNDI for one free port, together with the Connector program.
 * Connector's input lines bind or unbind a client mapping for a second free port and then connect
 * to that port: while the mapping is bound the connect reaches $JNDI, and once it is unbound the
 * connect goes over TCP, where nothing listens.
 */
package e2e;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The JNDI configuration context (J11): a program binds and unbinds a socket mapping, and its next
 * connect follows.
 */
class JndiTest {

	@Test
	void aBoundMappingCarriesTheNextConnect() throws Exception {
		int port = NetTest.freePort(), other = NetTest.freePort();
		Path map = Proc.mapping("server_socket-localhost:" + port);
		try (Proc server = Proc.echo(Map.of("JI_PROCESS_NAME", "$JNDI"), map, "server", "nio", "localhost", "" + port);
				Proc client = new Proc(Map.of(), "Connector")) {
			server.listening();
			String name = "client_socket-localhost:" + other;
			client.send("bind " + name + " process_name=$JNDI:open_qualifier=Q" + port).expect("bound \\{.*process_name=\\$JNDI.*\\}");
			client.send(other + " over the mapping").expect("over the mapping");
			client.send("unbind " + name).expect("unbound \\{\\}");
			client.send(other + " over TCP").expect("failed: java.net.ConnectException: Connection refused");
		}
	}
}
