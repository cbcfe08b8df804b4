/*
 * JMX view of client socket metrics, adding connect latency to the shared IOMonitor attributes.
 */
package com.hp.nonstop.net.mgmt.metrics;

import com.hp.nonstop.net.mgmt.jmx.Description;

import javax.management.MXBean;

@MXBean(true)
public interface SocketMonitor extends IOMonitor {

    @Description(value = "Time(milliseconds) taken by this socket to connect")
    public double getConnectLatency();
}
