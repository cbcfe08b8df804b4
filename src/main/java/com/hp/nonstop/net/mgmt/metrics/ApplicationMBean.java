package com.hp.nonstop.net.mgmt.metrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
        double total = 0;
        for (IOBean bean : beans())
            if (bean.getClass() != IOBean.class)
                total += bean.getTotalReceive();
        return MetricValue.precise(total);
    }

    @Override
    public double getTotalSent() {
        double total = 0;
        for (IOBean bean : beans())
            if (bean.getClass() != IOBean.class)
                total += bean.getTotalSent();
        return MetricValue.precise(total);
    }

    @Override
    public int getTotalErrors() {
        int total = 0;
        for (IOBean bean : beans())
            if (bean.getClass() != IOBean.class)
                total += bean.getRecieveErrors() + bean.getSendErrors();
        return total;
    }
}
