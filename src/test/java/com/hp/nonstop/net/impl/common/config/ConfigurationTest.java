/*
 * Writes a mapping file with client, server, numbered and malformed lines, points the
 * ji.mapping.file property at it, and checks the mappings the Configuration singleton builds. The
 * tests cover how options are parsed and defaulted, which lines yield no mapping, how keys are
 * normalised, and sockets added and removed at run time.
 */
package com.hp.nonstop.net.impl.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mapping file as Configuration reads it; each test class runs in its own JVM, so the
 * singleton reads this file.
 */
class ConfigurationTest {

	/**
	 * Shared by all tests; socketsAddedAndRemovedAtRunTime alters it, but only on port 80 of a
	 * host that no other test reads.
	 */
	private static Configuration config;

	@BeforeAll
	static void load() throws Exception {
		File file = File.createTempFile("ji-mapping", ".properties");
		file.deleteOnExit();
		Files.writeString(file.toPath(), String.join("\n",
				"# comment",
				"",
				"client_socket-localhost:7001 process_name=$JSRV:mode=REQUEST_RESPONSE:mode=BI_DIRECTIONAL",
				"Client_Socket-Example.Org:7002 serverclass=ECHO:pathmon=$PM:pathsend_qualifier=**CONTEXT-FREE**",
				"CLIENT_SOCKET-localhost:7003 node=N1:open_qualifier=X",
				"client_socket-localhost:7004 process_name=$P1 trailing tokens",
				"server_socket-0.0.0.0:7005 open_qualifier=OPENQ:pathsend_qualifier=**ANY-DIALOG**:propagate_transaction=true",
				"server_socket-localhost:7006",
				"server_socket-localhost:7008 propagate_transaction=false",
				"12-client_socket-localhost:7007 process_name=$P2:open_qualifier=A=B:mtu=64",
				"not-a-socket-key x=y"));
		// Must be set before the first getConfiguration call, since the singleton reads the file
		// when it is built.
		System.setProperty("ji.mapping.file", file.getPath());
		config = Configuration.getConfiguration();
		assertNotNull(config);
	}

	private ClientMapping client(String host, int port) {
		return (ClientMapping) config.getMapping(host, port, Mapping.CLIENT_SOCKET);
	}

	@Test
	void clientLinesGiveNamedProcessAndServerClassMappingsWithDefaults() {
		ClientMapping named = client("localhost", 7001);
		assertEquals(Mapping.NAMED_PROCESS, named.getDestinationType());
		Map<String, Object> a = named.getDestinationAttributes();
		assertEquals("$JSRV", a.get("process_name"));
		// the first occurrence of a name wins
		assertEquals("REQUEST_RESPONSE", a.get("mode"));
		// Options absent from the line default from the port: both qualifiers become Q7001, and
		// transactions propagate.
		assertEquals("Q7001", a.get("open_qualifier"));
		assertEquals("Q7001", a.get("pathsend_qualifier"));
		assertTrue(named.isPropagateTransaction());

		// the socket type word and the host match ignoring case
		ClientMapping sc = client("example.org", 7002);
		assertEquals(Mapping.SERVER_CLASS, sc.getDestinationType());
		assertEquals("**CONTEXT-FREE**", sc.getDestinationAttributes().get("pathsend_qualifier"));
		// The 7002 line sets no mode, so BI_DIRECTIONAL here is the default mode of a client
		// mapping.
		assertEquals("BI_DIRECTIONAL", sc.getDestinationAttributes().get("mode"));
		// Lookups with differently cased hosts return the very same mapping object.
		assertSame(sc, client("EXAMPLE.ORG", 7002));

		// later tokens on a line are dropped
		assertEquals("$P1", client("localhost", 7004).getDestinationAttributes().get("process_name"));
	}

	@Test
	void aClientLineWithoutProcessOrServerClassIsNoMapping() {
		// The 7003 line names a node and a qualifier but neither process_name nor serverclass, so
		// it yields null, as do an unlisted port, the wrong socket type and an unknown type code.
		assertNull(client("localhost", 7003));
		assertNull(client("localhost", 7999));
		assertNull(config.getMapping("localhost", 7001, Mapping.SERVER_SOCKET));
		assertNull(config.getMapping("localhost", 7001, 99));
	}

	@Test
	void serverLinesGiveQualifiersWithDefaults() {
		ServerMapping s = (ServerMapping) config.getMapping("0.0.0.0", 7005, Mapping.SERVER_SOCKET);
		assertEquals("OPENQ", s.getOpenAttributes().get("open_qualifier"));
		assertEquals("**ANY-DIALOG**", s.getDialogAttributes().get("pathsend_qualifier"));
		ServerMapping bare = (ServerMapping) config.getMapping("localhost", 7006, Mapping.SERVER_SOCKET);
		assertEquals("Q7006", bare.getOpenAttributes().get("open_qualifier"));
		assertEquals("Q7006", bare.getDialogAttributes().get("pathsend_qualifier"));
		// transactions propagate unless the line says otherwise
		assertTrue(s.isPropagateTransaction());
		assertTrue(bare.isPropagateTransaction());
		// Only an explicit propagate_transaction=false turns propagation off.
		assertFalse(config.getMapping("localhost", 7008, Mapping.SERVER_SOCKET).isPropagateTransaction());
	}

	@Test
	void numberedKeysLoseTheirIdAndPairsWithoutOneEqualsAreIgnored() {
		ClientMapping m = client("localhost", 7007);
		assertEquals("$P2", m.getDestinationAttributes().get("process_name"));
		// open_qualifier=A=B holds two equals signs, so that pair is dropped and the default Q7007
		// applies, while an unknown option such as mtu is kept.
		assertEquals("Q7007", m.getDestinationAttributes().get("open_qualifier"));
		assertEquals("64", m.getDestinationAttributes().get("mtu"));
		// Key normalisation strips the 12- id and upper-cases the rest; a name with no socket type
		// gives null.
		assertEquals("CLIENT_SOCKET-LOCALHOST:7007", config.getKeyFromString("12-client_socket-localhost:7007"));
		assertNull(config.getKeyFromString("not-a-socket-key"));
	}

	@Test
	void socketsAddedAndRemovedAtRunTime() {
		config.addSocket("client_socket-10.0.0.1:80 process_name=$NEW");
		assertEquals("$NEW", client("10.0.0.1", 80).getDestinationAttributes().get("process_name"));
		// getSocket returns the options part of the added line, without its key.
		assertEquals("process_name=$NEW", config.getSocket("client_socket-10.0.0.1:80"));
		config.removeSocket("client_socket-10.0.0.1:80");
		assertNull(client("10.0.0.1", 80));
	}
}
