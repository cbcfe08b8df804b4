import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

/**
 * A client program that connects anew for each input line "PORT TEXT": it sends TEXT to
 * localhost:PORT and prints the reply, or the failure.
 */
public class Connector {
	public static void main(String[] args) throws Exception {
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = stdin.readLine()) != null;) {
			String[] part = line.split(" ", 2);
			try (SocketChannel sc = SocketChannel.open(new InetSocketAddress("localhost", Integer.parseInt(part[0])))) {
				new PrintWriter(Channels.newOutputStream(sc), true).println(part[1]);
				System.out.println(new BufferedReader(new InputStreamReader(Channels.newInputStream(sc))).readLine());
			} catch (IOException e) {
				System.out.println("failed: " + e);
			}
		}
	}
}
