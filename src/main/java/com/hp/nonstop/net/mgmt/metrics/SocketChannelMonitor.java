package com.hp.nonstop.net.mgmt.metrics;

import com.hp.nonstop.net.mgmt.jmx.Description;

import javax.management.MXBean;

/**
 * This is an interface of java.nio.channels.SocketChannel class exposed as JMX
 * management bean
 *
 */
@MXBean(true)
public interface SocketChannelMonitor extends IOMonitor {

    /**
     * Latest connect only, not an average.
     */
    @Description(value = "Time(milliseconds) taken by this channel to connect")
    public double getConnectLatency();
}
