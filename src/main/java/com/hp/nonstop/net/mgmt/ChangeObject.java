/*
 * Describes one connection change as an event type plus a property name with its old and new
 * values; this is what Subscriber.update receives.
 */
package com.hp.nonstop.net.mgmt;

public class ChangeObject
{
		public static enum Type{
			CONNECTION_ADDED,
			CONNECTION_MODIFIED,
			CONNECTION_REMOVED
		}
		private Type eventType;

		/**
		 * These three fields are public, so code can read and change them directly as well as
		 * through the getters.
		 */
		public String propertyName;
	    public Object oldValue;
	    public Object newValue;

	    public ChangeObject(Type eventType, String propertyName, Object oldValue, Object newValue) {
	        this.eventType = eventType;
	        this.propertyName = propertyName;
	        this.oldValue = oldValue;
	        this.newValue = newValue;
	    }

	    public Type getEventType() {
	        return this.eventType;
	    }

	    public String getPropertyName() {
	        return this.propertyName;
	    }

	    public Object getOldValue() {
	        return this.oldValue;
	    }

	    public Object getNewValue() {
	        return this.newValue;
	    }
}
