package com.hp.nonstop.net.mgmt;

/**
 * Source of connection changes that observers register with.
 */
public interface Subject {

	public void register(Observer obj);

	public void unregister(Observer obj);

	public void notifyObservers();

	public Object getUpdate(Observer obj);

	/**
	 * Takes the connections as newly read and tells the observers what changed.
	 */
	public void subjectChanged(OrderedProperties properties);
}
