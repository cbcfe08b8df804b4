/*
 * JMX view of server socket metrics: accept latency plus live client count, over the shared
 * IOMonitor attributes.
 */
package com.hp.nonstop.net.mgmt.metrics;

import com.hp.nonstop.net.mgmt.jmx.Description;

import javax.management.MXBean;

@MXBean(true)
public interface ServerSocketMonitor extends IOMonitor {

    @Description(value = "Average time(milliseconds) taken by this socket to accept connections")
    public double getAcceptLatency();

    /**
     * Successful accepts minus successful disconnects.
     */
    @Description(value = "The total number of socket clients")
    public long getActiveClients();
}
