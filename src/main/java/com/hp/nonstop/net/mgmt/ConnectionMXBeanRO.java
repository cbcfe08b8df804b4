/*
 * Marker MXBean type for connection entries; it adds nothing to ClientBean.
 */
package com.hp.nonstop.net.mgmt;

import javax.management.MXBean;

@MXBean(true)
public interface ConnectionMXBeanRO extends ClientBean{

}
