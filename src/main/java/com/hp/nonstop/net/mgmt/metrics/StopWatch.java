package com.hp.nonstop.net.mgmt.metrics;

/**
 * StopWatch is a high resolution & precision timer
 *
 *
 */
public class StopWatch {

    /**
     * Start time in milliseconds
     */
    private long startTime;

    /**
     * End time in milliseconds
     */
    private long endTime;

    /**
     * Start time in nanoseconds
     */
    private long start;

    /**
     * End time in nanoseconds
     */
    private long end;

    /**
     * Duration in nanoseconds
     */
    private long duration;

    /**
     * Represent stop watch's state
     */
    private OpState state = OpState.New;

    /**
     * constructs a stop watch
     *
     */
    public StopWatch() {
    }

    public void start() {
        // A completed watch may be started again; only a running one is refused.
        if (state.equals(OpState.Running)) {
            throw new RuntimeException("Stopwatch is already running.");
        }
        state = OpState.Running;
        // Wall-clock time is kept for the millisecond duration, and nanoTime for the precise
        // duration.
        startTime = System.currentTimeMillis();
        start = System.nanoTime();
    }

    public long stop() {
        // Times are taken before the state check so they are as close to the call as possible;
        // they are overwritten even when the check then throws.
        end = System.nanoTime();
        endTime = System.currentTimeMillis();

        if (!state.equals(OpState.Running)) {
            throw new RuntimeException("Stopwatch has not been started yet");
        }
        state = OpState.Completed;

        // nanoTime differences are only meaningful within one JVM run.
        duration = end - start;

        return getDuration();
    }

    /**
     * returns duration in nanoseconds
     *
     * @return
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Returns duration in milliseconds that is endtime-starttime
     *
     * @return
     */
    public long getDurationInMilliSec() {
        // Based on the wall clock, so a clock adjustment can make this zero or negative;
        // MetricValue treats that as 1 ms.
        return endTime - startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public OpState getOpState() {
        return state;
    }

    public void reset() {
        // A running watch is stopped first, so reset never throws.
        if (state.equals(OpState.Running)) {
            stop();
        }
        duration = 0L;
        startTime = 0L;
        endTime = 0L;
        start = 0L;
        end = 0L;
        state = OpState.New;
    }

    @Override
    public String toString() {
        return "TimedCounter{" + "startTime(ms)=" + startTime + ", endTime(ms)=" + endTime + ", duration(ns)=" + duration + ", state=" + state + '}';
    }
}
