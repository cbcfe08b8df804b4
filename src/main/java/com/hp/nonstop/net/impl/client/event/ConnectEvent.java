/*
 * Declares the three outcome codes of a connect attempt and the two accessors every concrete
 * connect event must supply: the resulting Channel and an error text.
 */
package com.hp.nonstop.net.impl.client.event;

import com.hp.nonstop.net.impl.common.Event;
import com.hp.nonstop.net.impl.server.Channel;

public abstract class ConnectEvent extends Event
{
    public static final int CONNECT_SUCCESS = 40992;
    public static final int CONNECT_TIMEOUT = 40993;
    public static final int CONNECT_FAILED = 40994;

    public abstract Channel getChannel();
    public abstract String getErrorMessage();
}
