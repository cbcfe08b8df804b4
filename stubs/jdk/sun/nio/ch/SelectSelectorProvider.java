package sun.nio.ch;

/**
 * Stands in for the vendor JVM's sun.nio.ch.SelectSelectorProvider, the provider that
 * JISelectorProvider extends: JDK 17's poll selector provider as it is.
 */
public class SelectSelectorProvider extends PollSelectorProvider {
}
