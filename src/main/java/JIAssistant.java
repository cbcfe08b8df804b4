/*
 * Turns `-Dkey=value` command-line arguments into a private Properties table, checks mode, address
 * and port, and prints one line such as `server_socket-host:port` or `client_socket-host:port` to
 * standard output. Each failed check prints a message to standard error and returns early. The
 * static setShutdownHandler hands a handler to the DollarReceiveUtil instance.
 */
import com.hp.nonstop.ji.JIShutdownHandler;
import com.hp.nonstop.net.impl.server.DollarReceiveUtil;

import java.net.InetSocketAddress;
import java.util.Properties;

public class JIAssistant {

	private static final String MODE = "mode";
	private static final String ADDRESS = "address";
	private static final String PORT = "port";

	public static void main(String[] args) {
		new JIAssistant(args);
	}

	public JIAssistant(String[] args) {
		setProperties(args);

		// The usage text appears only when all three properties are unset; if any one is given,
		// the checks below run instead.
		if (getProperty(MODE) == null && getProperty(ADDRESS) == null
				&& getProperty(PORT) == null) {
			System.err
					.println("Usage: java JIAssistant [-Dmode={server|client}] [-Daddress=<ip address>] -Dport=<port>");
			return;
		}

		int CLIENT = 1;
		int SERVER = 2;
		String mode = getProperty(MODE, "server");
		String address = getProperty(ADDRESS);
		// An absent port becomes the empty string, so the trim check below reports it.
		String port = getProperty(PORT, "");

		int socketType = -1;
		if (port.trim().length() == 0) {
			System.err.printf("The property %s is mandatory\n", PORT);
			return;
		}
		InetSocketAddress socketAddress = null;
		if (mode.equalsIgnoreCase("server")) {
			// Without an address the server form binds to the wildcard address, which is never
			// unresolved.
			socketAddress = address == null ? new InetSocketAddress(
					Integer.parseInt(port)) : new InetSocketAddress(address,
					Integer.parseInt(port));
			socketType = SERVER;
		} else if (mode.equalsIgnoreCase("client")) {
			if (address == null) {
				System.err.printf(
						"The property %s is mandatory if mode is client\n",
						ADDRESS);
				return;
			}
			socketAddress = new InetSocketAddress(address,
					Integer.parseInt(port));
			socketType = CLIENT;
		} else {
			System.err.printf("Invalid mode %s\n", mode);
			return;
		}

		if (socketAddress.isUnresolved()) {
			System.err.printf("Unable to resolve the address [%s]\n", address);
			return;
		}
		StringBuffer arg = new StringBuffer();
		// For example, client mode with port 8080 prints `client_socket-` followed by the resolved
		// host name and `:8080`.
		arg.append((socketType == CLIENT) ? "client_socket-" : "server_socket-")
				.append(socketAddress.getAddress().getHostName()).append(":")
				.append(socketAddress.getPort());
		System.out.println(arg.toString());
	}

	public static void setShutdownHandler(JIShutdownHandler shutdownHandler) {
		((DollarReceiveUtil) DollarReceiveUtil.getInstance())
				.setShutdownHandler(shutdownHandler);
	}

	/**
	 * Instance initializers run before the constructor body, so props exists when setProperties is
	 * called.
	 */
	private Properties props = new Properties();

	private void setProperties(String[] args) {
		for (String arg : args) {
			if (arg.startsWith("-D")) {
				// For example, `-Dport=80` stores port=80, while `-Dport`, `-Dport=` and `-Da=b=c`
				// all split into other than two parts and so remove the key.
				String[] p = arg.substring(2).split("=");
				if (p.length == 2)
					props.put(p[0], p[1]);
				else
					// a property without a value reads as unset
					props.remove(p[0]);
			}
		}
	}

	private String getProperty(String key) {
		return getProperty(key, null);
	}

	private String getProperty(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}
}
