package e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.MBeanServer;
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

			// what a channel's socket() view writes or reads, a byte or a whole array at a time, counts once
			Proc views = new Proc(Map.of(), "-Dji.jmx.enable", "-Dji.jmx.metric=0", "-Dji.mapping.file=" + map, ViewStreams.class.getName(), "" + port);
			views.expect("sent 6.0, received 6.0");
		}
	}

	/**
	 * Writes a line as a whole array through a channel's socket() view and reads it back, a byte
	 * then an array, then prints its bean's totals.
	 */
	public static class ViewStreams {
		public static void main(String[] args) throws Exception {
			try (SocketChannel sc = SocketChannel.open(new InetSocketAddress("localhost", Integer.parseInt(args[0])))) {
				OutputStream out = sc.socket().getOutputStream();
				out.write("hello\n".getBytes());
				out.flush();
				InputStream in = sc.socket().getInputStream();
				in.read();
				for (int got = 1; got < 6;)
					got += in.read(new byte[6 - got]);
				MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
				ObjectName bean = jmx.queryNames(new ObjectName(DOMAIN + "type=Monitor,name=SocketChannel_*"), null).iterator().next();
				System.out.println("sent " + jmx.getAttribute(bean, "TotalSent") + ", received " + jmx.getAttribute(bean, "TotalReceive"));
			}
		}
	}

	@Test
	void configurationChangesReachRunningSockets() throws Exception {
		int port = NetTest.freePort(), moved = NetTest.freePort(), added = NetTest.freePort(), jmxPort = NetTest.freePort();
		int tcp = NetTest.freePort();
		Path map = Proc.mapping("server_socket-localhost:" + port, "client_socket-localhost:" + port + " process_name=$MSRV",
				"client_socket-localhost:" + moved + " process_name=$MSRV");
		String dynamic = "-Dcom.cytalia.nonstop.dynamicConfig=true";
		try (Proc server = server(jmxPort, map, dynamic, "-Dji.jmx.enable", "Echo", "server", "nio", "localhost", "" + port, "" + tcp);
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

			// the closed channel and its bean go once the selector has dropped its key
			client.send(tcp + " seven").expect("seven");
			new ProcessBuilder("jcmd", "" + server.pid(), "GC.run").start().waitFor();
			Thread.sleep(500);
			only(jmx, "type=Monitor,name=ServerSocketChannel_*");
		}
	}

	@Test
	void anAsyncServerHoldsOneSubscriberHoweverOftenItAccepts() throws Exception {
		int port = NetTest.freePort();
		Path map = Proc.mapping("server_socket-localhost:" + port, "client_socket-localhost:" + port + " process_name=$MSRV");
		try (Proc server = new Proc(Map.of("JI_PROCESS_NAME", "$MSRV"), "-Dcom.cytalia.nonstop.dynamicConfig=true",
				"-Dji.mapping.file=" + map, "Echo", "server", "async", "localhost", "" + port)) {
			server.listening();
			for (String line : new String[] { "one", "two" }) {
				Proc client = Proc.echo(Map.of(), map, "client", "async", "localhost", "" + port);
				client.send(line).expect(line);
				client.closeInput();
				assertEquals(0, client.exitCode());
			}
			assertEquals(1, instances(server, "sun.nio.ch.JIAsynchronousServerSocketChannelImpl$3"));
		}
	}

	@Test
	void aJavaNetServerLetsItsClosedSocketsGoAndStillMoves() throws Exception {
		int port = NetTest.freePort(), moved = NetTest.freePort(), again = NetTest.freePort();
		// the server's line last, so that its removal leaves the others' positional ids as they were
		Path map = Proc.mapping("client_socket-localhost:" + port + " process_name=$MSRV", "client_socket-localhost:" + moved
				+ " process_name=$MSRV", "client_socket-localhost:" + again + " process_name=$MSRV", "server_socket-localhost:" + port);
		try (Proc server = new Proc(Map.of("JI_PROCESS_NAME", "$MSRV"), "-Dcom.cytalia.nonstop.dynamicConfig=true",
				"-Dji.mapping.file=" + map, "Echo", "server", "net", "localhost", "" + port)) {
			server.listening();
			for (int i = 0; i < 4; i++) {
				NetTest.roundTrip(map, port);
				server.expect("client closed");
			}
			// left: the server socket, the one that waits to accept and the last accepted
			new ProcessBuilder("jcmd", "" + server.pid(), "GC.run").start().waitFor();
			Thread.sleep(500);
			assertEquals(3, instances(server, "java.net.JISocketImpl"));

			// a client connected while the server moves, and closed after it, leaves it accepting
			Proc client = Proc.echo(Map.of(), map, "client", "net", "localhost", "" + port);
			client.send("one").expect("one");
			edit(map, Files.readString(map).replace("server_socket-localhost:" + port, "server_socket-localhost:" + moved));
			Thread.sleep(1500);
			client.closeInput();
			assertEquals(0, client.exitCode());
			server.expect("client closed");
			NetTest.roundTrip(map, moved);

			// after a socket accepted at the moved port has closed, the server moves again, then closes
			edit(map, Files.readString(map).replace("server_socket-localhost:" + moved, "server_socket-localhost:" + again));
			Thread.sleep(1500);
			NetTest.roundTrip(map, again);
			Proc.echo(Map.of(), map, "client", "net", "localhost", "" + moved).expect(".*ConnectException: open of .*error 304");
			edit(map, Files.readString(map).replaceAll("server_socket[^\n]*\n", ""));
			Thread.sleep(1500);
			Proc.echo(Map.of(), map, "client", "net", "localhost", "" + again).expect(".*ConnectException: open of .*error 304");
		}
	}

	/** How many instances of a class are alive in a process, by the JDK's class histogram. */
	private static int instances(Proc p, String className) throws Exception {
		Process h = new ProcessBuilder("jcmd", "" + p.pid(), "GC.class_histogram").start();
		Matcher m = Pattern.compile("\\s(\\d+)\\s+\\d+\\s+" + Pattern.quote(className) + "\\s")
				.matcher(new String(h.getInputStream().readAllBytes()));
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}
}
