package com.hp.nonstop.net.mgmt.metrics;

import com.hp.nonstop.net.mgmt.jmx.Description;

import javax.management.MXBean;

/**
 * This is an interface of java.nio.channels.AsynchronousServerSocketChannel
 * class exposed as JMX management bean
 */
@MXBean(true)
public interface AsyncServerSocketChannelMonitor extends IOMonitor {

    @Description(value = "Average time(milliseconds) taken by this channel to accept connections")
    public double getAcceptLatency();

    @Description(value = "The total number of asynchronous socket channel clients")
    public long getActiveClients();

}
