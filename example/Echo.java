import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.JISocketImplFactory;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The host program's part: installs the JI socket factories, then serves or connects as its
 * arguments say. The server echoes every line back; the client sends the lines of its standard
 * input and prints each reply.
 *
 * Usage: Echo server|client net HOST PORT
 */
public class Echo {

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("Usage: Echo server|client net HOST PORT");
			System.exit(2);
		}
		Socket.setSocketImplFactory(new JISocketImplFactory(false));
		ServerSocket.setSocketFactory(new JISocketImplFactory(true));
		boolean server = args[0].equals("server");
		String host = args[2];
		int port = Integer.parseInt(args[3]);
		if (server)
			netServer(host, port);
		else
			netClient(host, port);
	}

	private static void netServer(String host, int port) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.bind(new java.net.InetSocketAddress(host, port));
		System.out.println("listening on " + host + ":" + port);
		while (true) {
			Socket s = ss.accept();
			new Thread(() -> {
				try (Socket c = s) {
					BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
					PrintWriter out = new PrintWriter(c.getOutputStream(), true);
					String line;
					while ((line = in.readLine()) != null)
						out.println(line);
					System.out.println("client closed");
				} catch (IOException e) {
					System.out.println("client failed: " + e);
				}
			}).start();
		}
	}

	private static void netClient(String host, int port) throws IOException {
		try (Socket s = new Socket(host, port)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = stdin.readLine()) != null) {
				out.println(line);
				System.out.println(in.readLine());
			}
		}
	}
}
