package com.hp.nonstop.net.mgmt.metrics;

public class ServerSocketMBean extends IOBean implements ServerSocketMonitor {

    private MetricValue bind = new MetricValue();
    private MetricValue accept = new MetricValue();
    private MetricValue clients = new MetricValue();

    public ServerSocketMBean(CounterId id) {
        super(id);
    }

    @Override
    public void resetCounters() {
        // clients is not cleared here, so the active-client count survives a reset.
        super.resetCounters();
        bind.reset();
        accept.reset();
    }

    /**
     * Returns time taken to bind a attached channel in milliseconds
     *
     * @return latency in ms
     */
    public double getBindLatency() {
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
            if (type.equals(OpType.Bind)) {
                bind.doCompute(counter);
            } else if (type.equals(OpType.Accept)) {
                // Computed before the count is overwritten below, so the latency uses the original
                // count.
                accept.doCompute(counter);

                if (counter.getMessage() == null) {
                    // Each successful accept adds one client.
                    counter.setCount(1L);
                    clients.doCompute(counter);
                }

            } else if (type.equals(OpType.Disconnect) && counter.getMessage() == null) {
                counter.setCount(-1L);
                clients.doCompute(counter);

            }
            super.doPost(counter);
        }

    }
}
