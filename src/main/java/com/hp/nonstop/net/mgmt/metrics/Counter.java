package com.hp.nonstop.net.mgmt.metrics;

import java.io.IOException;

/**
 * One instrumented operation of a socket or channel: which one (id), what it was (type, null for
 * an end point update only), how much (count) and its failure (message, null on success).
 */
public class Counter {

    private final CounterId id;

    private final OpType type;

    private long count;

    private String message = null;

    public Counter(CounterId id, OpType type, long count) {
        this.id = id;
        this.type = type;
        this.count = count;
    }

    public CounterId getId() {
        return id;
    }

    public OpType getType() {
        return type;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Keeps the exception's text with its class name, so an exception without a message still
     * marks the operation as failed.
     */
    public void setMessage(IOException e) {
        this.message = e.toString();
    }

    @Override
    public String toString() {
        return "Counter:id=" + id + ", type=" + type + ", count=" + count + ", message=" + message + ", ";
    }
}
