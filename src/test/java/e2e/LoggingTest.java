package e2e;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Logging and run-time settings (J12): JI_CONFIG_FILE read at start and again on the JI signal,
 * which also prints the log buffer; CONFIG opens change the level and inline logging.
 */
class LoggingTest {

	@Test
	void settingsFromTheFileTheSignalAndConfigOpens() throws Exception {
		int port = NetTest.freePort();
		Path map = Proc.mapping("server_socket-localhost:" + port, "client_socket-localhost:" + port + " process_name=$LSRV");
		Path config = Files.createTempFile(Proc.RENDEZVOUS, "config", ".properties");
		Files.writeString(config, "LOG_LEVEL=0\nINLINE_LOGGING=false\n");
		try (Proc server = Proc.echo(Map.of("JI_PROCESS_NAME", "$LSRV", "JI_CONFIG_FILE", config.toString()), map,
				"server", "net", "localhost", "" + port)) {
			server.listening();
			NetTest.roundTrip(map, port);
			server.expect("client closed");
			// the buffered log, printed on the signal
			server.signal("CONT");
			server.expect("OPEN MESSAGE:.*QUALIFIER1\\[Q" + port + "\\],QUALIFIER2\\[C2S\\]");

			// the file read again on the signal: errors only, inline; the buffered open, printed
			// after the file is read, shows that the signal has been handled
			Proc.jiopen("$LCFG", "$LSRV.#CONFIG.L0").expect("open .*: 304 .*");
			Files.writeString(config, "LOG_LEVEL=3\nINLINE_LOGGING=true\n");
			server.signal("CONT");
			server.expect("OPEN MESSAGE:.*QUALIFIER1\\[CONFIG\\],QUALIFIER2\\[L0\\]");
			// level 0 and inline set by CONFIG opens, which are refused
			Proc.jiopen("$LCFG", "$LSRV.#CONFIG.L0").expect("open .*: 304 .*");
			NetTest.roundTrip(map, port);
			server.expect("INFO!DollarReceiveDataProvider.java.\\d+!OPEN MESSAGE:.*QUALIFIER2\\[C2S\\]");
			Proc.jiopen("$LCFG", "$LSRV.#CONFIG.IF").expect("open .*: 304 .*");
			Proc.jiopen("$LCFG", "$LSRV.#CONFIG.L4").expect("open .*: 304 .*");
			server.signal("CONT");
			server.expect("OPEN MESSAGE:.*QUALIFIER1\\[CONFIG\\],QUALIFIER2\\[L4\\]");
		}
	}
}
