/*
 * Holds the settings of a client socket as an attribute map, a transaction-propagation flag and a
 * destination type, filled one name=value pair at a time by Configuration.getMapping through
 * addClientAttribute.
 */
package com.hp.nonstop.net.impl.common.config;

import java.util.HashMap;
import java.util.Map;

public class ClientMapping extends Mapping
{
    /**
     * Stays 0 until a process_name or serverclass attribute arrives; Configuration.getMapping
     * discards a client mapping holding any other value.
     */
    int                     destType;

    private boolean         propagateTransaction    = true;

    private HashMap<String, Object> clientAttribute = new HashMap<String, Object>();

    public ClientMapping(int port)
    {
        // Both qualifiers default to "Q" plus the port, e.g. 5000 gives "Q5000", until an
        // attribute with exactly the same name replaces them.
        String defaultQualifier = "Q"+port;
        clientAttribute.put(OPEN_QUALIFIER, defaultQualifier);
        clientAttribute.put(PATHSEND_QUALIFIER, defaultQualifier);
        clientAttribute.put(COMM_MODE, BI_DIRECTIONAL);
    }

    public void addClientAttribute(String key, Object value)
    {
        // The propagation flag is kept out of the map, and any value other than true (ignoring
        // case) turns it off.
        if (key.equalsIgnoreCase(PROPAGATE_TXN)) {
            propagateTransaction = Boolean.parseBoolean(value.toString());
        } else {
            if (key.equalsIgnoreCase(PROCESS_NAME)) {
                destType = NAMED_PROCESS;
            } else if (key.equalsIgnoreCase(SERVERCLASS_NAME)) {
                destType = SERVER_CLASS;
            }
            // Keys are stored as given, so an upper-case name becomes a separate entry rather than
            // replacing a lower-case default.
            clientAttribute.put(key, value);
        }
    }

    public boolean isPropagateTransaction()
    {
        return propagateTransaction;
    }

    public int getSocketType()
    {
        return CLIENT_SOCKET;
    }

    public int getDestinationType()
    {
        return destType;
    }

    public Map<String, Object> getDestinationAttributes()
    {
        // The live map is returned, not a copy.
        return clientAttribute;
    }
}
