package com.hp.nonstop.net.mgmt.metrics;

import com.hp.nonstop.net.mgmt.jmx.Description;

import javax.management.MXBean;

/**
 * This is an interface of java.nio.channels.ServerSocketChannel class exposed
 * as JMX management bean
 */
@MXBean(true)
public interface ServerSocketChannelMonitor extends IOMonitor {

    @Description(value = "Average time(milliseconds) taken by this channel to accept connections")
    public double getAcceptLatency();

    /**
     * Counts successful accepts minus successful disconnects.
     */
    @Description(value = "The total number of socket channel clients")
    public long getActiveClients();
}
