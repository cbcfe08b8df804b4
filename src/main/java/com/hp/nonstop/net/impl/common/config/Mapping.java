/*
 * Defines shared constants and the abstract contract for socket mappings: integer codes for socket
 * and destination types, and attribute names used as keys in mapping strings and attribute maps.
 * Subclasses report their socket type and whether a transaction is propagated.
 */
package com.hp.nonstop.net.impl.common.config;

public abstract class Mapping
{

    /**
     * getSocketType returns one of these two codes, and Configuration.getMapping picks the key
     * prefix from them.
     */
    public static final int CLIENT_SOCKET = 10;

    public static final int SERVER_SOCKET = 11;

    /**
     * ClientMapping sets NAMED_PROCESS or SERVER_CLASS, and Configuration keeps a client mapping
     * only with one of those two.
     */
    public static final int NAMED_PROCESS = 12;

    public static final int UNNAMED_PROCESS = 13;

    public static final int SERVER_CLASS = 14;

    public static final String COMM_MODE = "mode";

    public static final String CPU = "cpu";

    /**
     * Configuration and ClientMapping compare these names case-insensitively when parsing pairs.
     */
    public static final String OPEN_QUALIFIER = "open_qualifier";

    public static final String PATHSEND_QUALIFIER = "pathsend_qualifier";

    public static final String NODE = "node";

    public static final String PATHMON_NAME = "pathmon";

    public static final String DOMAIN_NAME = "domain";

    public static final String PIN = "pin";

    public static final String PROCESS_NAME = "process_name";

    public static final String SEQUENCE_NUMBER = "seq_no";

    public static final String SERVERCLASS_NAME = "serverclass";

    public static final String PROPAGATE_TXN = "propagate_transaction";

    public static final String SINGLE_DIALOG = "single_dialog";

    public static final String MTU = "mtu";

    public static final String ANY_DIALOG = "**ANY-DIALOG**";

    public static final String ANY_QUALIFIER = "**ANY-QUALIFIER**";

    public static final String CONTEXT_FREE = "**CONTEXT-FREE**";

    public static final String CONTEXT_SENSITIVE = "**CONTEXT-SENSITIVE**";

    public static final String REQUEST_RESPONSE = "REQUEST_RESPONSE";

    public static final String BI_DIRECTIONAL = "BI_DIRECTIONAL";

    public abstract boolean isPropagateTransaction();

    public abstract int getSocketType();

}
