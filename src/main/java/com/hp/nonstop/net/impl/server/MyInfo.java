/*
 * Holds the current process's identity fields and turns them into a printable name.
 */
package com.hp.nonstop.net.impl.server;

class MyInfo {
	short cpu;
	short pin;
	String nodeName;
	String processName;
	long seqNum;
	short[] ancstPhandle;

	/**
	 * Gives "node.processName" when named, otherwise "node.$:cpu:pin:seqNum". Example: with no
	 * node, cpu 2, pin 45 and seqNum 7 give "$:2:45:7".
	 */
	public String getProcessName() {
		if (processName != null && processName.length() > 0)
			return getNamedProcessName();
		return getUnnamedProcessName();
	}

	private String getNamedProcessName() {
		StringBuffer buf = new StringBuffer();
		if (nodeName != null && nodeName.length() > 0)
			buf.append(nodeName).append(".");
		return buf.append(processName).toString();
	}

	private String getUnnamedProcessName() {
		StringBuffer buf = new StringBuffer();
		if (nodeName != null && nodeName.length() > 0)
			buf.append(nodeName).append(".");
		buf.append("$").append(":").append(cpu).append(":").append(pin).append(":").append(seqNum);
		return buf.toString();
	}
}
