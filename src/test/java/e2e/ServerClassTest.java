package e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A client Socket to a mapped server class: context-free, context-sensitive and bidirectional
 * (J3). Context-free sends reach only a server mapped with any dialog; a bidirectional dialog is
 * accepted by the server whose dialog qualifier it names.
 */
class ServerClassTest {

	private static void exchange(Path map, int port, String... lines) throws Exception {
		Proc client = Proc.echo(Map.of(), map, "client", "net", "localhost", "" + port);
		for (String line : lines)
			client.send(line).expect(line);
		client.closeInput();
		assertEquals(0, client.exitCode());
	}

	@Test
	void theThreeFormsReachTheProcessesServingTheClass() throws Exception {
		int port = NetTest.freePort();
		String sc = "serverclass=ECHO:pathmon=$PM:";
		Path map = Proc.mapping("server_socket-localhost:" + port + " pathsend_qualifier=**ANY-DIALOG**",
				"server_socket-localhost:" + (port + 1) + " pathsend_qualifier=BIDI",
				"client_socket-localhost:" + port + " " + sc + "pathsend_qualifier=**CONTEXT-FREE**:mode=REQUEST_RESPONSE",
				"client_socket-localhost:" + (port + 1) + " " + sc + "pathsend_qualifier=**CONTEXT-SENSITIVE**:mode=REQUEST_RESPONSE",
				"client_socket-localhost:" + (port + 2) + " serverclass=BIDI:domain=DOM:pathsend_qualifier=BIDI",
				"client_socket-localhost:" + (port + 3) + " serverclass=BIDI:domain=DOM:pathsend_qualifier=BIDI:mode=REQUEST_RESPONSE",
				"client_socket-localhost:" + (port + 4) + " serverclass=NOBODY:pathmon=$PM",
				"client_socket-localhost:" + (port + 5) + " serverclass=NOBODY:pathmon=$PM:pathsend_qualifier=**CONTEXT-FREE**:mode=REQUEST_RESPONSE",
				"client_socket-localhost:" + (port + 6) + " serverclass=BIDI:domain=DOM:pathsend_qualifier=**CONTEXT-SENSITIVE**:mode=REQUEST_RESPONSE",
				"client_socket-localhost:" + (port + 7) + " serverclass=BIDI:domain=DOM:pathsend_qualifier=OTHER");
		try (Proc any = Proc.echo(Map.of("JI_PROCESS_NAME", "$SANY", "JI_SERVERCLASS", "$PM.ECHO"), map,
				"server", "net", "localhost", "" + port);
				Proc bidi = Proc.echo(Map.of("JI_PROCESS_NAME", "$SBI", "JI_SERVERCLASS", "%DOM.BIDI"), map,
						"server", "net", "localhost", "" + (port + 1))) {
			any.listening();
			bidi.listening();
			// one context-free send per line, each a connection of its own at the server
			exchange(map, port, "one", "two", "three");
			// a dialog of several sends, ended when the client closes
			exchange(map, port + 1, "one", "two", "three");
			any.expect("client closed");
			exchange(map, port + 2, "one", "two", "three");
			bidi.expect("client closed");
			// a dialog begun with its text, which the server consumes
			exchange(map, port + 3, "one", "two");
			bidi.expect("client closed");
			// such dialogs one after another in one program, each begin answered at once
			new Proc(Map.of(), "-Dji.mapping.file=" + map, OneAfterAnother.class.getName(), "" + (port + 3))
					.expect("wrong replies: 0");
			// context-free sends whose replies some connections leave unread
			new Proc(Map.of(), "-Dji.mapping.file=" + map, OneAfterAnother.class.getName(), "" + port)
					.expect("wrong replies: 0");
			// a dialog whose first data begins with the qualifier but names no process handle
			exchange(map, port + 6, "BIDI:1,2,3,4,5,6,7,8,9,x:b1", "two");
			bidi.expect("client closed");
			Proc nobody = Proc.echo(Map.of(), map, "client", "net", "localhost", "" + (port + 4));
			nobody.expect(".*ConnectException: no running process serves server class NOBODY.*");
			// a context-free connect is local: its first send fails, and the client ends
			Proc nobodyFree = Proc.echo(Map.of(), map, "client", "net", "localhost", "" + (port + 5));
			nobodyFree.send("one").expect(".*IOException: no running process serves server class NOBODY.*");
			assertEquals(1, nobodyFree.exitCode());
			// a bidirectional dialog that the server refuses fails an async connect that waits
			Proc refused = Proc.echo(Map.of(), map, "client", "async", "localhost", "" + (port + 7));
			refused.expect(".*IOException: connect failed: .*error code 304");
			assertEquals(1, refused.exitCode());
		}
	}

	@Test
	void aDialogTheServerEnds() throws Exception {
		int port = NetTest.freePort();
		Path map = Proc.mapping("server_socket-localhost:" + port + " pathsend_qualifier=**ANY-DIALOG**:single_dialog=true",
				"client_socket-localhost:" + port + " serverclass=ONCE:pathmon=$PM:pathsend_qualifier=**CONTEXT-SENSITIVE**:mode=REQUEST_RESPONSE");
		try (Proc server = new Proc(Map.of("JI_PROCESS_NAME", "$SONE", "JI_SERVERCLASS", "$PM.ONCE"), "-Dji.mapping.file=" + map,
				OneReply.class.getName(), "" + port)) {
			server.listening();
			Proc client = Proc.echo(Map.of(), map, "client", "net", "localhost", "" + port);
			client.send("one").expect("one");
			// the server's close gave its reply as the dialog's last (single_dialog): the client's
			// next line begins a new dialog, and it reads the first dialog's end, or the new reply
			client.send("two").expect("null|two");
			client.closeInput();
			assertEquals(0, client.exitCode());
		}
	}

	/** Forty connections one after another, each sending a line; every other one reads it back. */
	public static class OneAfterAnother {
		public static void main(String[] args) throws Exception {
			int wrong = 0;
			for (int k = 0; k < 40; k++)
				try (SocketChannel sc = SocketChannel.open(new InetSocketAddress("localhost", Integer.parseInt(args[0])))) {
					new PrintWriter(Channels.newOutputStream(sc), true).println("line " + k);
					if (k % 2 == 0 && !("line " + k).equals(new BufferedReader(new InputStreamReader(Channels.newInputStream(sc))).readLine()))
						wrong++;
				} catch (IOException e) {
					wrong++;
				}
			System.out.println("wrong replies: " + wrong);
		}
	}

	/** A server that answers the first line of each connection and closes it. */
	public static class OneReply {
		public static void main(String[] args) throws Exception {
			ServerSocketChannel ssc = ServerSocketChannel.open().bind(new InetSocketAddress("localhost", Integer.parseInt(args[0])));
			System.out.println("listening");
			while (true)
				try (SocketChannel c = ssc.accept()) {
					String line = new BufferedReader(new InputStreamReader(Channels.newInputStream(c))).readLine();
					new PrintWriter(Channels.newOutputStream(c), true).println(line);
				}
		}
	}
}
