/*
 * StopWatch states: New before start, Running after start, Completed after stop.
 */
package com.hp.nonstop.net.mgmt.metrics;

public enum OpState {

    New, Running, Completed;
}
