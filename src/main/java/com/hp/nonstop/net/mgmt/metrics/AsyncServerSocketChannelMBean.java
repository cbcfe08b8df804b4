package com.hp.nonstop.net.mgmt.metrics;

/**
 * This is an implementation of java.nio.channels.AsynchronousServerSocketChannel metrics exposed
 * as JMX management bean; it counts as ServerSocketChannelMBean does.
 */
public class AsyncServerSocketChannelMBean extends ServerSocketChannelMBean implements AsyncServerSocketChannelMonitor {

    public AsyncServerSocketChannelMBean(CounterId id) {
        super(id);
    }
}
