/**
 * A program of the host that sets its own shutdown handler, then waits on $RECEIVE.
 */
public class ShutdownCaller {
	public static void main(String[] args) throws Exception {
		JIAssistant.setShutdownHandler(() -> System.out.println("shutdown handler called"));
		System.out.println("listening");
		Thread.sleep(60000);
	}
}
