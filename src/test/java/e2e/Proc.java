package e2e;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A program started through bin/ji-java, as a user starts it: its output lines are read as they
 * come, and its input is written a line at a time.
 */
public class Proc implements AutoCloseable {

	/** One rendezvous directory for the processes of one test JVM. */
	public static final Path RENDEZVOUS = temp("ji-rv");

	private final Process process;
	private final PrintWriter in;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	private final List<String> seen = new ArrayList<String>();
	private final String name;

	/**
	 * env: the libji settings of this process (JI_PROCESS_NAME, ...); args: java options, the
	 * class and its arguments. The example program's classes and the tests' are on the class path.
	 */
	public Proc(Map<String, String> env, String... args) throws IOException {
		this(env, java(args));
	}

	private static List<String> java(String... args) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File("bin/ji-java").getAbsolutePath());
		cmd.add("-cp");
		cmd.add(new File("target/example").getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"));
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}

	private Proc(Map<String, String> env, List<String> cmd) throws IOException {
		name = env.get("JI_PROCESS_NAME");
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("JI_RENDEZVOUS_DIR", RENDEZVOUS.toString());
		pb.environment().putAll(env);
		process = pb.start();
		in = new PrintWriter(process.getOutputStream(), true);
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = r.readLine()) != null)
					lines.add(line);
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** The Echo example with a mapping file: Echo server|client MODE HOST PORT. */
	public static Proc echo(Map<String, String> env, Path mapping, String... echoArgs) throws IOException {
		List<String> args = new ArrayList<String>();
		args.add("-Dji.mapping.file=" + mapping);
		args.add("Echo");
		args.addAll(Arrays.asList(echoArgs));
		return new Proc(env, args.toArray(new String[0]));
	}

	/** The stand-in's requester: opens the named process, sends its input lines, closes at EOF. */
	public static Proc jiopen(String processName, String file) throws IOException {
		return new Proc(Map.of("JI_PROCESS_NAME", processName), List.of(new File("target/native/jiopen").getAbsolutePath(), file));
	}

	public static Path mapping(String... lines) throws IOException {
		Path file = Files.createTempFile(RENDEZVOUS, "mapping", ".properties");
		Files.write(file, Arrays.asList(lines));
		return file;
	}

	/** The next output line that matches regex, within 20 seconds; lines before it are skipped. */
	public String expect(String regex) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		String line;
		while ((line = lines.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
			seen.add(line);
			if (line.matches(regex))
				return line;
		}
		fail("no line matching " + regex + " in:\n" + String.join("\n", seen));
		return null;
	}

	/**
	 * Waits for the server's "listening" line, then, for a named process, until its $RECEIVE is
	 * open: an open of it gets an answer other than error 14.
	 */
	public Proc listening() throws Exception {
		expect("listening.*");
		for (int i = 0; name != null && i < 100 && jiopen("$PROBE", name).expect("open .*").contains(": 14 "); i++)
			Thread.sleep(100);
		return this;
	}

	public Proc send(String line) {
		in.println(line);
		return this;
	}

	public long pid() {
		return process.pid();
	}

	public void signal(String name) throws Exception {
		new ProcessBuilder("kill", "-" + name, "" + pid()).start().waitFor();
	}

	public void closeInput() {
		in.close();
	}

	public int exitCode() throws InterruptedException {
		if (!process.waitFor(20, TimeUnit.SECONDS))
			fail("still running:\n" + String.join("\n", seen) + "\n" + String.join("\n", lines));
		return process.exitValue();
	}

	@Override
	public void close() {
		process.destroyForcibly();
	}

	private static Path temp(String prefix) {
		try {
			Path dir = Files.createTempDirectory(prefix);
			dir.toFile().deleteOnExit();
			return dir;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
