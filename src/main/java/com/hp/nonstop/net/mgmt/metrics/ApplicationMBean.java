package com.hp.nonstop.net.mgmt.metrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * Sums the monitors that MgmtUtil registers; it holds MgmtUtil's live map and reads it on each
 * call. Totals are in the metric unit in use. A client's counters are posted to its own bean and
 * to its server's, so only top-level beans are summed: an accepted client's bean is a plain IOBean
 * (see MgmtUtil.createMonitor), all others are of its subclasses.
 */
public class ApplicationMBean implements ApplicationMonitor {

    private final HashMap<String, IOBean> monitors;

    public ApplicationMBean(HashMap<String, IOBean> monitors) {
        this.monitors = monitors;
    }

    private List<IOBean> beans() {
        synchronized (monitors) {
            return new ArrayList<IOBean>(monitors.values());
        }
    }

    @Override
    public String[] getEndPoints() {
        List<String> endPoints = new ArrayList<String>();
        for (IOBean bean : beans())
            endPoints.add(bean.getEndPoint());
        return endPoints.toArray(new String[0]);
    }

    @Override
    public double getTotalReceive() {
        return MetricValue.precise(sum(IOBean::getTotalReceive));
    }

    @Override
    public double getTotalSent() {
        return MetricValue.precise(sum(IOBean::getTotalSent));
    }

    @Override
    public int getTotalErrors() {
        return (int) sum(bean -> bean.getRecieveErrors() + bean.getSendErrors());
    }

    private double sum(ToDoubleFunction<IOBean> metric) {
        double total = 0;
        for (IOBean bean : beans())
            if (bean.getClass() != IOBean.class)
                total += metric.applyAsDouble(bean);
        return total;
    }
}
