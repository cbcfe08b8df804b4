import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * A client program that connects anew for each input line "PORT TEXT": it sends TEXT to
 * localhost:PORT and prints the reply, or the failure. Lines "bind NAME K=V:K=V" and "unbind NAME"
 * change its mappings through the JNDI configuration context.
 */
public class Connector {
	public static void main(String[] args) throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.cytalia.nonstop.ji.ConfigurationContextFactory");
		Context jndi = new InitialContext(env);
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = stdin.readLine()) != null;) {
			String[] part = line.split(" ", 3);
			if (part[0].equals("bind")) {
				HashMap<String, String> options = new HashMap<String, String>();
				for (String option : part[2].split(":"))
					options.put(option.split("=")[0], option.split("=")[1]);
				jndi.bind(part[1], options);
				System.out.println("bound " + jndi.lookup(part[1]));
				continue;
			} else if (part[0].equals("unbind")) {
				jndi.unbind(part[1]);
				System.out.println("unbound " + jndi.lookup(part[1]));
				continue;
			}
			part = line.split(" ", 2);
			try (SocketChannel sc = SocketChannel.open(new InetSocketAddress("localhost", Integer.parseInt(part[0])))) {
				new PrintWriter(Channels.newOutputStream(sc), true).println(part[1]);
				System.out.println(new BufferedReader(new InputStreamReader(Channels.newInputStream(sc))).readLine());
			} catch (IOException e) {
				System.out.println("failed: " + e);
			}
		}
	}
}
