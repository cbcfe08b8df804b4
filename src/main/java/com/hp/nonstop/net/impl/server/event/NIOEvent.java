/*
 * Event id constants for NIO readiness; accept and connect share AcceptEvent's 0xA016 and 0xA017
 * values.
 */
package com.hp.nonstop.net.impl.server.event;

import com.hp.nonstop.net.impl.common.Event;

public abstract class NIOEvent extends Event {

	public static final int NIO_ACCEPT_READY = 0xA016;

	public static final int NIO_CONNECT_READY = 0xA017;

	public static final int NIO_READ_READY = 0xA018;

	public static final int NIO_WRITE_READY = 0xA019;

}
