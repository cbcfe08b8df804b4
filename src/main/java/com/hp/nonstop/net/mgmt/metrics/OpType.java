package com.hp.nonstop.net.mgmt.metrics;

/**
 * Enum type represent various IO components
 */
public enum OpType {

    /**
     * The first six name the instrumented component and are the ones getEndPoint maps; the rest
     * name operations carried by counters.
     */
    ServerSocketChannel,
    AsyncServerSocketChannel,
    SocketChannel,
    AsyncSocketChannel,
    ServerSocket,
    Socket,
    Connect,
    Bind,
    Accept,
    Read,
    Write,
    Close,
    Disconnect,
}
