package e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;

/**
 * The JMX metrics beans (J9) and the dynamic configuration (J10), read and driven as a JMX client
 * does.
 */
class ManagementTest {

	private static final String DOMAIN = "com.cytalia.nonstop.ji:";

	/** A server of the example with its JMX connector on a free port. */
	private static Proc server(int jmxPort, Path map, String... options) throws Exception {
		String[] args = { "-Dcom.sun.management.jmxremote.port=" + jmxPort, "-Dcom.sun.management.jmxremote.authenticate=false",
				"-Dcom.sun.management.jmxremote.ssl=false", "-Dji.mapping.file=" + map };
		args = Arrays.copyOf(args, args.length + options.length);
		System.arraycopy(options, 0, args, 4, options.length);
		return new Proc(Map.of("JI_PROCESS_NAME", "$MSRV"), args);
	}

	/** Replaces the file whole, as an editor saves it, so no watcher reads it half written. */
	private static void edit(Path file, String text) throws Exception {
		Path tmp = Files.writeString(file.resolveSibling("edit.tmp"), text);
		Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static MBeanServerConnection jmx(int port) throws Exception {
		JMXConnector c = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"));
		return c.getMBeanServerConnection();
	}

	private static ObjectName only(MBeanServerConnection jmx, String pattern) throws Exception {
		Object[] names = jmx.queryNames(new ObjectName(DOMAIN + pattern), null).toArray();
		assertEquals(1, names.length, pattern);
		return (ObjectName) names[0];
	}

	@Test
	void metricsBeansFollowTheSocketsAndTheirTraffic() throws Exception {
		int port = NetTest.freePort(), jmxPort = NetTest.freePort();
		Path map = Proc.mapping("server_socket-localhost:" + port, "client_socket-localhost:" + port + " process_name=$MSRV");
		try (Proc server = server(jmxPort, map, "-Dji.jmx.enable", "-Dji.jmx.metric=0", "Echo", "server", "nio", "localhost", "" + port)) {
			server.listening();
			Proc client = Proc.echo(Map.of(), map, "client", "net", "localhost", "" + port);
			client.send("hello").expect("hello");
			MBeanServerConnection jmx = jmx(jmxPort);
			ObjectName channel = only(jmx, "type=Monitor,name=ServerSocketChannel_*");
			ObjectName child = only(jmx, "type=Monitor,name=ServerSocketChannel_*,client=SocketChannel_*");
			assertEquals(1L, jmx.getAttribute(channel, "ActiveClients"));
			assertEquals(6.0, jmx.getAttribute(child, "TotalReceive"));
			assertEquals(6.0, jmx.getAttribute(channel, "TotalSent"));
			assertEquals("The total number of socket channel clients", Arrays.stream(jmx.getMBeanInfo(channel).getAttributes())
					.filter(a -> a.getName().equals("ActiveClients")).findFirst().get().getDescription());
			assertEquals(6.0, jmx.getAttribute(new ObjectName(DOMAIN + "type=Monitor"), "TotalReceive"));

			client.closeInput();
			server.expect("client closed");
			assertEquals(0L, jmx.getAttribute(channel, "ActiveClients"));
			// the closed channel's bean goes with the channel
			new ProcessBuilder("jcmd", "" + server.pid(), "GC.run").start().waitFor();
			Thread.sleep(500);
			assertTrue(jmx.queryNames(new ObjectName(DOMAIN + "type=Monitor,client=*,*"), null).isEmpty());
		}
	}

	@Test
	void configurationChangesReachRunningSockets() throws Exception {
		int port = NetTest.freePort(), moved = NetTest.freePort(), added = NetTest.freePort(), jmxPort = NetTest.freePort();
		Path map = Proc.mapping("server_socket-localhost:" + port, "client_socket-localhost:" + port + " process_name=$MSRV",
				"client_socket-localhost:" + moved + " process_name=$MSRV");
		String dynamic = "-Dcom.cytalia.nonstop.dynamicConfig=true";
		try (Proc server = server(jmxPort, map, dynamic, "Echo", "server", "nio", "localhost", "" + port);
				Proc client = new Proc(Map.of(), dynamic, "-Dji.mapping.file=" + map, "Connector")) {
			server.listening();
			client.send(port + " one").expect("one");
			client.send(added + " two").expect("failed: java.net.ConnectException: Connection refused");

			// a client connection added and saved through the configuration bean
			MBeanServerConnection jmx = jmx(jmxPort);
			ObjectName config = new ObjectName(DOMAIN + "type=Configuration");
			assertEquals(3, ((ObjectName[]) jmx.getAttribute(config, "Connections")).length);
			jmx.invoke(config, "addClientConnection", new Object[] { 9, "localhost", added },
					new String[] { "int", "java.lang.String", "int" });
			ObjectName connection = only(jmx, "type=Configuration,name=9_Client_Socket_localhost_" + added);
			jmx.setAttribute(connection, new Attribute("ProcessName", "$MSRV"));
			jmx.setAttribute(connection, new Attribute("OpenQualifier", "Q" + port));
			jmx.invoke(config, "save", null, null);
			assertTrue(Files.readString(map).contains("9-client_socket-localhost:" + added + " process_name=$MSRV:open_qualifier=Q" + port));
			Thread.sleep(1500);
			client.send(added + " three").expect("three");

			// the server's port changed in the file, gone for a while before: the running server moves
			// save wrote the numbered form, the host as the file had it
			String saved = Files.readString(map);
			Files.delete(map);
			Thread.sleep(500);
			edit(map, saved.replace("1-server_socket-LOCALHOST:" + port, "1-server_socket-LOCALHOST:" + moved));
			Thread.sleep(1500);
			client.send(moved + " four").expect("four");
			client.send(port + " five").expect("failed: java.io.IOException: open of .*error 304");

			// the server's mapping removed: the server closes
			edit(map, Files.readString(map).replaceAll("1-server_socket[^\n]*\n", ""));
			Thread.sleep(1500);
			client.send(moved + " six").expect("failed: java.io.IOException: open of .*error 304");
			assertFalse(Files.readString(map).contains("server_socket"));
		}
	}
}
