package com.hp.nonstop.net.impl.client.fs.message;

import com.hp.nonstop.net.impl.common.Message;

/**
 * Open of a process file, named either by process name with open qualifiers or by cpu, pin and
 * sequence number. getQualifiedProcessName gives the file name that the open passes to the
 * native layer: "\NODE.$PROC.#QUAL1.QUAL2" or "\NODE.$:CPU:PIN:SEQNO", where the node and the
 * qualifiers are left out when null.
 */
public class FSOpenMessage extends Message
{
    public FSOpenMessage(String node, String processName, long seqNo, String qualifier1, String qualifier2)
    {
        this.node = node;
        this.processName = processName;
        this.seqNo = seqNo;
        this.qualifier1 = qualifier1;
        this.qualifier2 = qualifier2;
    }

    public FSOpenMessage(String node, int cpu, int pin, int seqNo)
    {
        this.node = node;
        this.cpu = cpu;
        this.pin = pin;
        this.seqNo = seqNo;
    }

    public final void setQualifier2(String qualifier2)
    {
        this.qualifier2 = qualifier2;
    }

    public final boolean isPropagateTransaction()
    {
        return propagateTransaction;
    }

    public final void setPropagateTransaction(boolean propagateTransaction)
    {
        this.propagateTransaction = propagateTransaction;
    }

    /**
     * Node and process names are accepted with or without their leading '\' and '$'.
     */
    public final String getQualifiedProcessName()
    {
        StringBuffer sb = new StringBuffer();
        if (node != null && node.length() > 0)
            sb.append(node.charAt(0) == '\\' ? "" : "\\").append(node).append(".");
        if (processName == null) {
            sb.append("$:").append(cpu).append(":").append(pin).append(":").append(seqNo);
            return sb.toString();
        }
        sb.append(processName.startsWith("$") ? "" : "$").append(processName);
        if (qualifier1 != null) {
            sb.append(".#").append(qualifier1);
            if (qualifier2 != null)
                sb.append(".").append(qualifier2);
        }
        return sb.toString();
    }

    public String toString()
    {
        return "FSOPEN:" + getQualifiedProcessName() + ",PROPAGATE_TXN[" + propagateTransaction + "]";
    }

    private String node;
    private String processName;
    private int cpu = -1;
    private int pin = -1;
    private long seqNo = -1;
    private String qualifier1;
    private String qualifier2;
    private boolean propagateTransaction = true;
}
