/*
 * Declares the read-only totals that ApplicationMBean computes over all registered monitors;
 * MXBean(true) makes this an MXBean interface despite its name, and StandardMXBean shows each
 * getter's Description text.
 */
package com.hp.nonstop.net.mgmt.metrics;

import com.hp.nonstop.net.mgmt.jmx.Description;

import javax.management.MXBean;

/**
 * Application statistics aggregator over all monitored sockets and channels, exposed as JMX
 * management bean
 */
@MXBean(true)
public interface ApplicationMonitor {

    @Description(value = "Type and end point of every monitored socket, channel and client")
    public String[] getEndPoints();

    @Description(value = "The total number of bytes read by all monitored sockets and channels")
    public double getTotalReceive();

    @Description(value = "The total number of bytes written by all monitored sockets and channels")
    public double getTotalSent();

    /**
     * ApplicationMBean sums receive and send errors together and casts the total to int.
     */
    @Description(value = "The total number of read and write errors of all monitored sockets and channels")
    public int getTotalErrors();
}
