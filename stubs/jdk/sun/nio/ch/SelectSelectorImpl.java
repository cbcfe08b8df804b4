package sun.nio.ch;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.spi.SelectorProvider;
import java.util.function.Consumer;

/**
 * Stands in for the vendor JVM's sun.nio.ch.SelectSelectorImpl, the selector that JISelectorImpl
 * extends: JDK 17's poll selector with the members JISelectorImpl overrides and calls.
 * doSelect(long) polls with the action of the select in progress; interest ops reach
 * putEventOps(key, ops); totalChannels counts the registered keys plus one for the wakeup pipe.
 */
class SelectSelectorImpl extends PollSelectorImpl {

	protected int totalChannels = 1;
	protected Consumer<SelectionKey> action;

	SelectSelectorImpl(SelectorProvider sp) throws IOException {
		super(sp);
	}

	@Override
	protected int doSelect(Consumer<SelectionKey> action, long timeout) throws IOException {
		this.action = action;
		return doSelect(timeout);
	}

	protected int doSelect(long timeout) throws IOException {
		return super.doSelect(action, timeout);
	}

	@Override
	public void setEventOps(SelectionKeyImpl ski) {
		putEventOps(ski, ski.nioInterestOps());
	}

	public void putEventOps(SelectionKeyImpl ski, int ops) {
		super.setEventOps(ski);
	}

	@Override
	protected void implRegister(SelectionKeyImpl ski) {
		super.implRegister(ski);
		totalChannels++;
	}

	@Override
	protected void implDereg(SelectionKeyImpl ski) throws IOException {
		super.implDereg(ski);
		totalChannels--;
	}
}
