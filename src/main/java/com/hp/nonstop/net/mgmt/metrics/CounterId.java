package com.hp.nonstop.net.mgmt.metrics;

import java.net.InetSocketAddress;

/**
 * Identifies an instrumented socket or channel (its hashCode) and the server it was accepted from
 * (parentId, -1 for none), with its end point and state as last seen.
 */
public class CounterId {

    private final int id;

    private final int parentId;

    private volatile InetSocketAddress endPoint;

    private volatile String state;

    public CounterId(int id) {
        this(id, -1);
    }

    public CounterId(int id, int parentId) {
        this.id = id;
        this.parentId = parentId;
    }

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public InetSocketAddress getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(InetSocketAddress endPoint) {
        this.endPoint = endPoint;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * The id in decimal: MgmtUtil finds a parent's bean under its parentId the same way.
     */
    public String getKey() {
        return String.valueOf(id);
    }

    @Override
    public String toString() {
        return getKey() + (parentId == -1 ? "" : "<" + parentId);
    }
}
