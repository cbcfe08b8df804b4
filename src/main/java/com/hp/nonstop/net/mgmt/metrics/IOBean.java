package com.hp.nonstop.net.mgmt.metrics;

import java.net.InetSocketAddress;

/**
 * IO mbean that acts as a common super class contains all the common methods
 * that are used by mbeans in metrics package
 */
public class IOBean implements IOMonitor {

    /**
     * Represent the last operation instrumented for this IO mbean
     */
    private Counter last = null;

    /**
     * Represents CounterId of an instrumented IO component
     */
    private CounterId id = null;

    /**
     * Represents state of an instrumented IO component
     */
    String state = null;

    /**
     * Represents socket address of an instrumented IO component if any
     */
    protected InetSocketAddress address = null;

    /**
     * Represents type of an instrumented IO component
     */
    private OpType type = null;

    /**
     * Represents metric-value for read operation
     */
    private MetricValue read = new MetricValue();

    /**
     * Represents metric-value for write operation
     */
    private MetricValue write = new MetricValue();

    /**
     * Represents metric-value for close operation
     */
    private MetricValue close = new MetricValue();

    /**
     * Constructs a instrumented IO mbean with specified id
     *
     * @param id -- CounterId for this IO bean
     *
     */
    public IOBean(CounterId id) {
        this.id = id;
    }

    /**
     * @see com.hp.nonstop.net.mgmt.metrics.Monitor#getEndPoint() getEndPoint
     */
    @Override
    public final String getEndPoint() {
        // Requires setType to have been called first: a switch on a null enum throws
        // NullPointerException.
        String endPoint = null;

        switch (type) {
            case ServerSocketChannel:
                endPoint = "ServerSocketChannel;";
                break;
            case AsyncServerSocketChannel:
                endPoint = "AsynchronousServerSocketChannel;";
                break;
            case SocketChannel:
                endPoint = "SocketChannel;";
                break;
            case AsyncSocketChannel:
                endPoint = "AsynchronousSocketChannel;";
                break;
            case ServerSocket:
                endPoint = "ServerSocket;";
                break;
            case Socket:
                endPoint = "Socket;";
                break;
            // Operation types such as Read reach here and give "N/A", with no trailing separator
            // before the address.
            default:
                endPoint = "N/A";
                break;
        }

        // Result has the form type, address and state separated by ";", e.g. "SocketChannel;" plus
        // the address plus ";connected"; address and state are each left out when null.
        if (address != null) {
            endPoint += address.toString();
        }

        if (getState() != null) {
            endPoint += ";" + getState();
        }
        return endPoint;
    }

    /**
     * used by all implementations of mbeans to set end point
     *
     * @param address
     */
    public final void setEndPoint(InetSocketAddress address) {
        this.address = address;
    }

    /**
     * used by all implementations of mbeans to get channel state ex: connected
     * for SocketChannel etc
     *
     * @return channel's state
     */
    public final String getState() {
        return state;
    }

    /**
     * used by all implementations of mbeans to set channel state
     *
     * @param state
     */
    public final void setState(String state) {
        this.state = state;
    }

    /**
     * used by all implementations of mbeans to get type of channel ex:
     * OpType.SocketChannel for SocketChannel etc
     *
     * @return type of channel
     */
    public final OpType getType() {
        return type;
    }

    /**
     * used by all implementations of mbeans to set the type for their channels
     *
     * @param type
     */
    public final void setType(OpType type) {
        this.type = type;
    }

    /**
     * Restart collecting metrics
     *
     * @see com.hp.nonstop.net.mgmt.metrics.Monitor#resetCounters() resetCounters
     */
    @Override
    public void resetCounters() {
        // Only the inherited metrics are cleared here; subclasses clear their own after calling
        // this.
        read.reset();
        write.reset();
        close.reset();
    }

    /**
     * Returns the number of bytes sent from the channel since creation or last
     * reset.
     *
     * @return of bytes send
     */
    @Override
    public double getTotalSent() {
        // Value is already scaled to the metric unit in use, so it is bytes only when that unit is
        // Bytes.
        return write.getTotal();
    }

    /**
     * Returns the number of bytes received by the channel since creation or
     * last reset.
     *
     * @return of bytes received
     */
    @Override
    public double getTotalReceive() {
        return read.getTotal();
    }

    /**
     * send throughput in #of bytes/second
     *
     * @return send throughput
     */
    @Override
    public double getSendThroughput() {
        return write.getAvgThroughput();
    }

    /**
     * receive throughput in #of bytes/second
     *
     * @return receive throughput
     */
    @Override
    public double getReceiveThroughput() {
        return read.getAvgThroughput();
    }

    /**
     * total I/O activity that the channel has generated since the last reset
     *
     * @return total I/O activity which is a sum of read and write throughputs
     */
    @Override
    public double getTotalIOActivity() {
        // Both inputs are already unit-scaled and truncated, so the sum is truncated again to two
        // decimals, e.g. 1.23 + 4.56 gives 5.79.
        return MetricValue.precise(getSendThroughput()
                + getReceiveThroughput());
    }

    /**
     * returns send latency
     *
     * @return send latency
     */
    @Override
    public double getSendLatency() {
        return write.getAvgLatency();
    }

    /**
     * returns receive latency
     *
     * @return receive latency
     */
    @Override
    public double getReceiveLatency() {
        return read.getAvgLatency();
    }

    /**
     * total read errors
     *
     * @return read errors
     */
    @Override
    public int getRecieveErrors() {
        return read.getErrors();
    }

    /**
     * total write errors
     *
     * @return write errors
     */
    @Override
    public int getSendErrors() {
        return write.getErrors();
    }

    /**
     * This is a post-processing counter call back on a instrumented IO channels
     *
     *
     * @param counter
     */
    public void doPost(Counter counter) {
        // A null counter is ignored.
        if (counter != null) {
            // Recorded before the type check, so a counter without a type also becomes the last
            // operation when it reaches this method directly.
            last = counter;
            OpType type = counter.getType();
            // An untyped counter only updates the end point and feeds no metric.
            if (type == null) {
                setEndPoint(counter.getId().getEndPoint());
                return;
            }
            if (type.equals(OpType.Read)) {
                read.doCompute(counter);
            } else if (type.equals(OpType.Write)) {
                write.doCompute(counter);
            } else if (type.equals(OpType.Close)) {
                close.doCompute(counter);
            }
        }
    }

    /**
     * returns last operation instrumented for this IO channel
     *
     * @return last operation
     */
    @Override
    public String getLastOperation() {
        // Concatenation with "" gives the enum name, or "null" if the last counter had no type.
        return last != null ? last.getType() + "" : "N/A";
    }
}
