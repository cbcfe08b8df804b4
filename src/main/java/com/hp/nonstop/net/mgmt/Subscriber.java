package com.hp.nonstop.net.mgmt;

/**
 * A named observer of a Subject. Equality stays identity, so same-named subscribers are distinct.
 */
public abstract class Subscriber implements Observer {

	private final String name;

	private Subject subject;

	public Subscriber(String name) {
		this.name = name;
	}

	@Override
	public void attach(Subject subject) {
		this.subject = subject;
	}

	@Override
	public String toString() {
		return "Subscriber:" + name;
	}
}
