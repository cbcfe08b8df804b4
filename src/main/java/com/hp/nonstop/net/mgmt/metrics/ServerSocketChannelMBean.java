package com.hp.nonstop.net.mgmt.metrics;

/**
 * This is an implementation of java.nio.channels.ServerSocketChannel metrics
 * exposed as JMX management bean
 */
public class ServerSocketChannelMBean extends IOBean implements ServerSocketChannelMonitor {

    private MetricValue bind = new MetricValue();

    private MetricValue accept = new MetricValue();

    /**
     * Not cleared by resetCounters, so the active-client count survives a reset.
     */
    private MetricValue clients = new MetricValue();

    private MetricValue close = new MetricValue();

    /**
     * Constructs a instrumented channel with specified id
     *
     * @param id -- CounterId for this channel
     */
    public ServerSocketChannelMBean(CounterId id) {
        super(id);
    }

    /**
     * @see
     * com.hp.nonstop.net.mgmt.metrics.IOBean#resetCounters() resetCounters
     */
    @Override
    public void resetCounters() {
        super.resetCounters();
        bind.reset();
        accept.reset();
        close.reset();
    }

    /**
     * Returns time taken to bind a attached channel in milliseconds
     *
     * @return latency in ms
     */
    public double getBindLatency() {
        // Reports the latest bind only; accept latency is averaged.
        return bind.getLatency();
    }

    /**
     * Returns average time taken to accept connections on a instrumented passed
     * channel in milliseconds
     *
     * @return latency in ms
     */
    @Override
    public double getAcceptLatency() {
        return accept.getAvgLatency();
    }

    /**
     * returns active clients on a instrumented channel
     *
     * @return total active clients
     */
    @Override
    public long getActiveClients() {
        // Uses the raw total because client counts are plain numbers and must not be divided by
        // the metric unit.
        return (long) clients.getTotalInline();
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
            // Each typed counter feeds at most one of the metrics below, then reaches
            // IOBean.doPost.
            if (type.equals(OpType.Bind)) {
                bind.doCompute(counter);
            } else if (type.equals(OpType.Accept)) {
                // Computed before setCount below, so the accept latency uses the counter's
                // original count.
                accept.doCompute(counter);

                // Only a successful accept counts as a client; setCount changes the counter that
                // IOBean then records as the last operation.
                if (counter.getMessage() == null) {
                    counter.setCount(1L);
                    clients.doCompute(counter);
                }

            } else if (type.equals(OpType.Disconnect)) {
                if (counter.getMessage() == null) {
                    // -1 lowers the client total without affecting any average, because doCompute
                    // adds it to the total and then returns.
                    counter.setCount(-1L);
                    clients.doCompute(counter);
                }

            } else if (type.equals(OpType.Close)) {
                close.doCompute(counter);
            }
            super.doPost(counter);
        }

    }
}
