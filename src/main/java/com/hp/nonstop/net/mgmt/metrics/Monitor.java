package com.hp.nonstop.net.mgmt.metrics;

import com.hp.nonstop.net.mgmt.jmx.Description;

/**
 * interface containing common methods among IO interface exposed as JMX
 * management bean
 */
public interface Monitor {

    @Description(value = "Type of the channel or I/O stream and its end point")
    public String getEndPoint();

    /**
     * Exposed as a JMX operation rather than an attribute because it does not follow getter
     * naming.
     */
    @Description(value = "Restart collecting metrics afresh")
    public void resetCounters();
    
    @Description(value = "Last operation")
    public String getLastOperation();
}
