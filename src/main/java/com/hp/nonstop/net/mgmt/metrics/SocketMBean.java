package com.hp.nonstop.net.mgmt.metrics;

public class SocketMBean extends IOBean implements SocketMonitor {
    /**
     * Connect is the only extra metric; Close is handled by the inherited one.
     */
    private MetricValue connect = new MetricValue();

    /**
     * Constructs a instrumented channel with specified id
     *
     * @param id -- CounterId for this channel
     */
    public SocketMBean(CounterId id) {
        super(id);
    }

    /**
     * @see com.hp.nonstop.net.mgmt.metrics.IOBean#resetCounters() resetCounters
     */
    @Override
    public void resetCounters() {
        super.resetCounters();
        connect.reset();
    }

    /**
     * Returns time taken to connect a attached socket in milliseconds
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
            if (type == null) {
                super.setEndPoint(counter.getId().getEndPoint());
                return;
            }
            // Other typed counters still pass to IOBean.doPost below.
            if (type.equals(OpType.Connect)) {
                connect.doCompute(counter);
            }
            super.doPost(counter);
        }
    }
}
