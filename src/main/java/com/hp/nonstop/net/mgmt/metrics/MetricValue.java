package com.hp.nonstop.net.mgmt.metrics;

import com.hp.nonstop.net.mgmt.MgmtUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 *In-memory representation of a metrics and its value. To load a metrics value
 * use the snippet listed below:
 *
 * <pre>
 * <code>
 *    //Some (mbean or) instrumentation of component's operation
 *    long count = counter.getCount();
 *    //create a MetricValue, if not already created
 *    MetricValue metric = new MetricValue();
 *    metric.doCompute(counter);
 * </code>
 * </pre>
 *
 *
 *
 */
public class MetricValue {

    /**
     * Represents metrics value for current iteration
     */
    private long value = 0;

    /**
     * Keeps track of number of iterations from reset or creation
     */
    private AtomicInteger iteration = new AtomicInteger(0);

    /**
     * Represents current metrics latency in milliseconds
     */
    private double latency = 0.0;

    /**
     * Represents metrics total
     */
    private double total = 0.0;

    /**
     * Represents metrics error count for metrics
     */
    private int errors = 0;

    /**
     * Represents metrics current throughput
     */
    private double throughput = 0.0;

    /**
     * Represents metrics average value
     */
    private double avgValue = 0.0;

    /**
     * Represents metrics average latency in milliseconds
     */
    private double avgLatency = 0.0;

    /**
     * Represents metrics average throughput
     */
    private double avgThroughput = 0.0;

    /**
     * Represents metrics error message
     */
    private String errorMessage = null;

    /**
     * Units of metric
     */
    public enum Unit {

        /**
         * Each unit is built from ones declared before it, so the order must be kept: Megabytes is
         * 1024 * 1024 = 1048576 and Gigabytes is 1073741824.
         */
        Bytes(1L), Kilobytes(1024L), Megabytes(Kilobytes.getNumber() * Kilobytes.getNumber()),
        Gigabytes(Megabytes.getNumber() * Kilobytes.getNumber());

        private final long number;

        Unit(long number) {
            this.number = number;
        }

        public long getNumber() {
            return number;
        }
    }
    /**
     * Represents unit in which metrics expressed
     */
    private Unit unit = null;
    
    private static final int PRECISION = 2;

    /**
     * Creates a instance and configures the metrics unit currently in use
     */
    public MetricValue() {
        value = 0;
        // The unit is read once here; getTotal, getThroughput, getAvgValue and getAvgThroughput
        // divide by it.
        unit = MgmtUtil.getInstance().getMetricInUse();
    }

    /**
     * Reset metric values to defaults(reset avg values to 0 too)
     */
    public synchronized void reset() {
        // value and unit are kept; only the accumulated figures are cleared.
        iteration.set(0);
        latency = 0.0;
        errors = 0;
        total = 0.0;
        throughput = 0.0;
        avgValue = 0.0;
        avgLatency = 0.0;
        avgThroughput = 0.0;
        errorMessage = null;
    }

    /**
     * Updates or initializes metric value and related information using given
     * counter. Synchronized, as a server's bean takes the counters of all its clients' threads.
     *
     *
     * @param counter
     */
    public synchronized void doCompute(Counter counter) {
        long v = counter.getCount();
        value = v;

        // size is the number of samples already averaged; it is the weight of the old mean in the
        // running-average updates below.
        int size = iteration.getAndIncrement();
        if (counter.getMessage() == null) {

            // total is added to before the positive check, so a negative count, e.g. -1 for a
            // disconnected client, lowers the total.
            total += v;
            // Zero or negative counts give back their iteration and leave every average untouched.
            if (v <= 0) {
                iteration.getAndDecrement();
                return;
            }

            // Running mean, e.g. old mean 10 over 2 samples plus v = 16 gives (10*2 + 16) / 3 =
            // 12.
            avgValue = ((avgValue * size) + v) / (size + 1);
            avgValue = precise(avgValue, PRECISION);


            if (counter instanceof TimedCounter) {
                TimedCounter timedCounter = (TimedCounter) counter;
                double duration = 0.0;
                long durationInMilli = timedCounter.getDurationInMilliSec();
                // A wall-clock duration of zero or less is treated as 1 ms so the divisions below
                // never divide by zero.
                duration = durationInMilli <= 0 ? 1 : durationInMilli;

                // Milliseconds per unit counted, e.g. 8 ms for 4096 bytes gives about 0.00195,
                // which truncates to 0.0.
                latency = duration / v;
                avgLatency = ((avgLatency * size) + latency) / (size + 1);
                avgLatency = precise(avgLatency);

                // Compute throughput in terms of bytes/second.
                throughput = precise((v / duration) * 1000);
                throughput = precise(throughput);
                avgThroughput = ((avgThroughput * size) + throughput) / (size + 1);
                avgThroughput = precise(avgThroughput);
            }


        } else {
            // An errored counter adds nothing to the total or the averages, and gives back its
            // iteration; only the latest message is kept.
            iteration.getAndDecrement();
            errors++;
            errorMessage = "Error:" + counter.getMessage();
        }
    }

    /**
     * returns metric value for current iteration
     *
     * @return
     */
    public long getValue() {
        return value;
    }

    /**
     * returns metric latency in milliseconds for current iteration
     *
     * @return
     */
    public double getLatency() {
        return latency;
    }

    /**
     * returns metric average latency in milliseconds
     *
     * @return
     */
    public double getAvgLatency() {
        return avgLatency;
    }

    /**
     * returns metric value total
     *
     * @return total
     */
    public double getTotal() {
        // Scaled to the configured unit, e.g. 3145728 bytes in Megabytes gives 3.0.
        return precise(total / unit.getNumber());
    }

    /**
     * returns metric total as collected, without unit conversion
     *
     * @return
     */
    public double getTotalInline() {
        // Unscaled, so it suits plain counts such as connected clients.
        return total;
    }

    /**
     * returns metric errors total
     *
     * @return errors
     */
    public int getErrors() {
        return errors;
    }

    /**
     * returns metric value throughput for current iteration
     *
     * @return throughput
     */
    public double getThroughput() {
        return precise(throughput / unit.getNumber());
    }

    /**
     * returns metric average value for all iterations
     *
     * @return avg value
     */
    public double getAvgValue() {
        return precise(avgValue / unit.getNumber());
    }

    /**
     * returns metric average throughput for all iterations
     *
     * @return avg throughput
     */
    public double getAvgThroughput() {
        return precise(avgThroughput / unit.getNumber());
    }

    /**
     * returns metric error message
     *
     * @return
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Truncates toward zero rather than rounding, e.g. 3.14159 gives 3.14 and -1.239 gives -1.23;
     * the cast to long bounds the value it can handle.
     */
    public static double precise(double val, int precision) {
        double tempdiv = val;
        tempdiv = tempdiv * Math.pow(10, precision);
        tempdiv = (long) (tempdiv);
        tempdiv = tempdiv / Math.pow(10, precision);
        return tempdiv;
    }

    public static double precise(double val) {
        return precise(val, PRECISION);
    }
}
