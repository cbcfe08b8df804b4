/*
 * Drives the JNDI context built by ConfigurationContextFactory and checks each effect both through
 * lookups and directly in the Configuration singleton. Names of the form TYPE_socket-HOST:PORT,
 * optionally led by a numeric id, map to socket entries whose value is an options map. Other names
 * are settings, held as strings that have defaults. All tests share the one Configuration, so each
 * test uses its own ports and names.
 */
package com.cytalia.nonstop.ji;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hp.nonstop.net.impl.common.config.ClientMapping;
import com.hp.nonstop.net.impl.common.config.Configuration;
import com.hp.nonstop.net.impl.common.config.Mapping;
import com.hp.nonstop.net.impl.common.config.ServerMapping;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.OperationNotSupportedException;

import org.junit.jupiter.api.Test;

/**
 * The JNDI context's rules: socket entries go to the Configuration, other names to the settings.
 */
class ConfigurationContextTest {

	private final Context ctx;

	ConfigurationContextTest() throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, ConfigurationContextFactory.class.getName());
		ctx = new InitialContext(env);
	}

	/**
	 * Reads the client mapping for host h1 straight from the Configuration, bypassing the context;
	 * the result is null when nothing is mapped.
	 */
	private static ClientMapping client(int port) {
		return (ClientMapping) Configuration.getConfiguration().getMapping("h1", port, Mapping.CLIENT_SOCKET);
	}

	@Test
	void socketEntriesAreBoundLookedUpRenamedAndUnbound() throws Exception {
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("process_name", "$JSRV");
		options.put("mode", "REQUEST_RESPONSE");
		ctx.bind("client_socket-h1:80", options);
		assertEquals("$JSRV", client(80).getDestinationAttributes().get("process_name"));
		// Lookup matches the name ignoring case and gives back an options map equal to the one
		// bound.
		assertEquals(options, ctx.lookup("CLIENT_SOCKET-H1:80"));

		// Rename drops the target's 5- id prefix and moves the entry to port 81; the old name then
		// looks up as an empty map rather than null.
		ctx.rename("client_socket-h1:80", "5-client_socket-h1:81");
		assertEquals(Map.of(), ctx.lookup("client_socket-h1:80"));
		assertNull(client(80));
		assertEquals(options, ctx.lookup("client_socket-h1:81"));
		assertEquals("REQUEST_RESPONSE", client(81).getDestinationAttributes().get("mode"));

		options.put("process_name", "$OTHER");
		ctx.rebind(new CompositeName("client_socket-h1:81"), options);
		assertEquals("$OTHER", client(81).getDestinationAttributes().get("process_name"));
		// a rename to a name that is no socket's, or of a name not bound, moves nothing
		ctx.rename("client_socket-h1:81", "client_socket-h1");
		assertEquals(options, ctx.lookup("client_socket-h1:81"));
		ctx.rename("server_socket-h1:84", "server_socket-h1:85");
		assertNull(Configuration.getConfiguration().getMapping("h1", 85, Mapping.SERVER_SOCKET));
		ctx.unbind("client_socket-h1:81");
		assertNull(client(81));

		// a socket bound with no options: a server mapping with its defaults
		ctx.bind("server_socket-h1:82", "");
		assertEquals(Map.of(), ctx.lookup("server_socket-h1:82"));
		ServerMapping s = (ServerMapping) Configuration.getConfiguration().getMapping("h1", 82, Mapping.SERVER_SOCKET);
		assertEquals("Q82", s.getOpenAttributes().get("open_qualifier"));
		// Binding an Integer value to a socket name leaves no socket entry.
		ctx.bind("server_socket-h1:83", 42);
		assertNull(Configuration.getConfiguration().getSocket("server_socket-h1:83"));
	}

	@Test
	void factoriesShareOneContext() throws Exception {
		assertSame(new ConfigurationContextFactory().getInitialContext(null), new ConfigurationContextFactory().getInitialContext(null));
	}

	@Test
	void settingsAreReadAndSet() throws Exception {
		// Setting names ignore case and values are stored as strings, so the Integer 3 reads back
		// as "3"; a later unparsable level is ignored and 3 stays.
		ctx.bind("log_level", 3);
		assertEquals("3", ctx.lookup("LOG_LEVEL"));
		ctx.bind("LOG_LEVEL", "not a number");
		assertEquals("3", ctx.lookup("log_level"));
		ctx.rebind("inline_logging", "false");
		assertEquals("false", ctx.lookup("INLINE_LOGGING"));
		ctx.bind("LOG_BUFFER_SIZE", "10");
		assertEquals("10", ctx.lookup("LOG_BUFFER_SIZE"));
		ctx.bind("JI_SIGNAL", "USR2");
		assertEquals("USR2", ctx.lookup("JI_SIGNAL"));
		// Unbinding a setting restores its default, and an unknown setting looks up as null.
		ctx.unbind("JI_SIGNAL");
		assertEquals("CONT", ctx.lookup("JI_SIGNAL"));
		assertNull(ctx.lookup("NO_SUCH_SETTING"));
	}

	@Test
	void otherOperationsAreNotSupported() {
		assertThrows(OperationNotSupportedException.class, () -> ctx.list(""));
		assertThrows(OperationNotSupportedException.class, () -> ctx.listBindings(""));
		assertThrows(OperationNotSupportedException.class, () -> ctx.createSubcontext("x"));
		assertThrows(OperationNotSupportedException.class, () -> ctx.destroySubcontext("x"));
		assertThrows(OperationNotSupportedException.class, () -> ctx.lookupLink("x"));
		assertThrows(OperationNotSupportedException.class, () -> ctx.getNameParser(""));
		assertThrows(OperationNotSupportedException.class, () -> ctx.getNameInNamespace());
	}
}
