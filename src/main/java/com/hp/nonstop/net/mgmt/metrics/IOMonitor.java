package com.hp.nonstop.net.mgmt.metrics;

import com.hp.nonstop.net.mgmt.jmx.Description;

import javax.management.MXBean;

/**
 * This is an interface exposed as JMX management bean that acts as a common
 * super class contains all the common methods that are used by mbeans in
 * metrics package
 */
@MXBean(true)
public interface IOMonitor extends Monitor {

    /**
     * Attribute names come from the getter names, so renaming any getter here changes what JMX
     * clients see, e.g. "RecieveErrors".
     */
    @Description(value = "The total number of bytes read from the stream/channel")
    public double getTotalReceive();

    @Description(value = "Average number of bytes read per second from the stream/channel")
    public double getReceiveThroughput();

    @Description(value = "Average time(milliseconds) taken by this channel to read a byte")
    public double getReceiveLatency();

    @Description(value = "The total number of errors encountered while reading")
    public int getRecieveErrors();

    @Description(value = "The total number of bytes written to the stream/channel")
    public double getTotalSent();

    @Description(value = "Average number of bytes written per second by the stream/channel")
    public double getSendThroughput();

    @Description(value = "Average time(milliseconds) taken by this channel to write a byte")
    public double getSendLatency();

    @Description(value = "The total number of errors encountered while writing")
    public int getSendErrors();

    /**
     * Values are summed after unit scaling, so they follow the unit chosen in MgmtUtil.
     */
    @Description(value = "Average total I/O activity that the channel has generated"
            + " (i.e. the sum of \"Receive Throughput\" and \"Send Throughput\")")
    public double getTotalIOActivity();
}
