package com.hp.nonstop.net.mgmt.metrics;

/**
 * Wraps StopWatch around a counter, Time counter is more high precision & high
 * resolution timer
 *
 *
 */
public class TimedCounter extends Counter {

    /**
     * Each counter owns its own watch; start must come before stop or the watch throws.
     */
    private StopWatch watch = new StopWatch();

    public TimedCounter(CounterId id, OpType type, long count) {
        super(id, type, count);
    }

    public void start() {
        watch.start();
    }

    public long stop() {
        return watch.stop();
    }

    /**
     * returns duration in nanoseconds
     *
     * @return
     */
    public long getDuration() {
        return watch.getDuration();
    }

    /**
     * Returns duration in milliseconds that is endtime-starttime
     *
     * @return
     */
    public long getDurationInMilliSec() {
        return watch.getDurationInMilliSec();
    }

    public long getStartTime() {
        return watch.getStartTime();
    }

    public long getEndTime() {
        return watch.getEndTime();
    }

    /*
     * indicates whether stopwatch has been stopped or not
     */
    public boolean isCompleted() {
        // True only after a successful stop.
        return watch.getOpState().equals(OpState.Completed);
    }

    @Override
    public String toString() {
        return "TimedCounter:" + super.toString() + "startTime(ms)=" + watch.getStartTime()
                + ", endTime(ms)=" + watch.getEndTime() + ", duration(ns)=" + watch.getDuration()
                + ", state=" + watch.getOpState();
    }
}
