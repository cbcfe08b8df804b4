/*
 * Runs JIAssistant.main with its output captured and checks that valid -D arguments print one
 * mapping key on stdout, while bad ones print a message on stderr.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class JIAssistantTest {

	private String out;
	private String err;

	/**
	 * System.out and System.err are restored in finally, so a main that throws, as in the last
	 * assertion, still leaves the streams intact; out and err then keep the previous run's text.
	 */
	private void run(String... args) {
		PrintStream oldOut = System.out, oldErr = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			JIAssistant.main(args);
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		out = o.toString().trim();
		err = e.toString().trim();
	}

	@Test
	void printsTheMappingKeyOfAClientAndAServerAddress() {
		run("-Dmode=client", "-Daddress=localhost", "-Dport=8080");
		assertEquals("client_socket-localhost:8080", out);
		// With no mode and no address, the result is a server key with the address 0.0.0.0.
		run("-Dport=9090");
		assertEquals("server_socket-0.0.0.0:9090", out);
		run("-Dmode=SERVER", "-Daddress=127.0.0.1", "-Dport=9090");
		assertTrue(out.startsWith("server_socket-") && out.endsWith(":9090"), out);
	}

	@Test
	void badInputGivesAMessageAndNoKey() {
		run();
		assertTrue(err.startsWith("Usage: java JIAssistant"), err);
		run("-Dmode=client", "-Daddress=localhost");
		assertEquals("The property port is mandatory", err);
		run("-Dmode=client", "-Daddress=localhost", "-Dport=");
		assertEquals("The property port is mandatory", err);
		run("-Dmode=client", "-Dport=80");
		assertEquals("The property address is mandatory if mode is client", err);
		run("-Dmode=peer", "-Dport=80");
		assertEquals("Invalid mode peer", err);
		run("-Dmode=client", "-Daddress=no-such-host.invalid", "-Dport=80");
		assertEquals("Unable to resolve the address [no-such-host.invalid]", err);
		assertEquals("", out);
		// A non-numeric port escapes main as a NumberFormatException instead of producing a
		// message.
		assertThrows(NumberFormatException.class, () -> run("-Dport=eighty"));
	}
}
