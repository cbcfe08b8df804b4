/*
 * Abstract base for messages. It defines the four I/O type codes (0 to 3) and formats
 * process-handle arrays as text.
 */
package com.hp.nonstop.net.impl.common;

public abstract class Message {

    public static final short IOTYPE_SYSTEM_MESSAGE = 0;

    public static final short IOTYPE_WRITE = 1;

    public static final short IOTYPE_READ = 2;

    public static final short IOTYPE_WRITEREAD = 3;
    

    /**
     * Uses exactly elements 0 to 9, so the array needs at least ten entries. For example,
     * {1,2,...,10} gives "1:2:3:4:5:6:7:8:9:10".
     */
    public static final String convertPHandleToString(short[] phandle) {
        StringBuffer sb = new StringBuffer();

        sb.append(phandle[0]).append(":").append(phandle[1]).append(":").append(phandle[2]).append(":")
                .append(phandle[3]).append(":").append(phandle[4]).append(":").append(phandle[5]).append(":")
                .append(phandle[6]).append(":").append(phandle[7]).append(":").append(phandle[8]).append(":")
                .append(phandle[9]);

        return sb.toString();

    }

    @Override
    public String toString() {
        return "MESSAGE";
    }
    
}
