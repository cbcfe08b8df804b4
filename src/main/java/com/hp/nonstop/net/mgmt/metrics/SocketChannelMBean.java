package com.hp.nonstop.net.mgmt.metrics;

/**
 * This is an implementation of java.nio.channels.SocketChannel metrics exposed
 * as JMX management bean
 */
public class SocketChannelMBean extends IOBean implements SocketChannelMonitor {

    /**
     * Holds the most recent Connect counter only.
     */
    private MetricValue connect = new MetricValue();

    private MetricValue close = new MetricValue();

    /**
     * Constructs a instrumented channel with specified id
     *
     * @param id -- CounterId for this channel
     */
    public SocketChannelMBean(CounterId id) {
        super(id);
    }

    /**
     * @see
     * com.hp.nonstop.net.mgmt.metrics.IOBean#resetCounters() resetCounters
     */
    @Override
    public void resetCounters() {
        super.resetCounters();
        connect.reset();
        close.reset();
    }

    /**
     * Returns time taken to connect a attached channel in milliseconds
     *
     * @return latency in ms
     */
    @Override
    public double getConnectLatency() {
        return connect.getLatency();
    }

    /**
     * This is a post-processing counter call back on a instrumented channel's
     * blocking queue
     *
     *
     * @param counter
     * @see com.hp.nonstop.net.mgmt.metrics.IOBean#doPost(Counter)
     */
    @Override
    public void doPost(Counter counter) {
        if (counter != null) {
            OpType type = counter.getType();
            // An untyped counter only sets the end point and skips super.doPost, so the last
            // operation is unchanged.
            if (type == null) {
                super.setEndPoint(counter.getId().getEndPoint());
                return;
            }
            if (type.equals(OpType.Connect)) {
                connect.doCompute(counter);
            } else if (type.equals(OpType.Close)) {
                close.doCompute(counter);
            }
            // Read, Write and Close also reach the inherited metrics from here.
            super.doPost(counter);
        }

    }
}
