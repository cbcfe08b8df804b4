package com.hp.nonstop.net.mgmt.jmx;

import java.lang.reflect.Method;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.StandardMBean;

/**
 * An MXBean whose attribute and operation descriptions come from @Description on the interface's
 * methods, and whose operation parameter names come from @Name.
 */
public class StandardMXBean extends StandardMBean {

	public <T> StandardMXBean(T implementation, Class<T> mbeanInterface) {
		super(implementation, mbeanInterface, true);
	}

	@Override
	protected String getDescription(MBeanAttributeInfo info) {
		String prefix = info.isIs() ? "is" : "get";
		Method method = find(info.isReadable() ? prefix + info.getName() : "set" + info.getName(), -1);
		return describe(method, info.getDescription());
	}

	@Override
	protected String getDescription(MBeanOperationInfo info) {
		return describe(find(info.getName(), info.getSignature().length), info.getDescription());
	}

	@Override
	protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
		Method method = find(op.getName(), op.getSignature().length);
		if (method != null) {
			for (java.lang.annotation.Annotation a : method.getParameterAnnotations()[sequence]) {
				if (a instanceof Name)
					return ((Name) a).value();
			}
		}
		return param.getName();
	}

	private String describe(Method method, String fallback) {
		Description d = method == null ? null : method.getAnnotation(Description.class);
		return d == null ? fallback : d.value();
	}

	/**
	 * The interface's public method of that name, and that many parameters unless count is -1.
	 */
	private Method find(String name, int count) {
		for (Method m : getMBeanInterface().getMethods()) {
			if (m.getName().equals(name) && (count == -1 || m.getParameterCount() == count))
				return m;
		}
		return null;
	}
}
