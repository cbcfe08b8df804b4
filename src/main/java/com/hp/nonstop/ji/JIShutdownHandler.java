/*
 * Callback with one no-argument shutdown method.
 */
package com.hp.nonstop.ji;

public interface JIShutdownHandler {
	public void shutdown();
}
