package com.hp.nonstop.net.mgmt.metrics;

import com.hp.nonstop.net.mgmt.jmx.Description;

import javax.management.MXBean;

/**
 * This is an interface of java.nio.channels.AsynchronousSocketChannel class
 * exposed as JMX management bean
 *
 */
@MXBean(true)
public interface AsyncSocketChannelMonitor extends IOMonitor {

    /**
     * Reports the latency of the latest connect only.
     */
    @Description(value = "Time(milliseconds) taken by this channel to connect")
    public double getConnectLatency();
}
