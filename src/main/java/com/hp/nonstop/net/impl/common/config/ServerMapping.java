/*
 * Holds the settings of a server socket. It keeps a dialog attribute map with the pathsend
 * qualifier, an open attribute map with the open qualifier, and flags for transaction propagation
 * and single dialog. Configuration.getMapping builds it from parsed property pairs and then sets
 * both flags, which otherwise default to true and false.
 */
package com.hp.nonstop.net.impl.common.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ServerMapping extends Mapping {

    /**
     * Both maps are unmodifiable views set once in the constructor, so callers can read them but
     * not change them.
     */
    private Map<String, Object> dialogAttr = null;
    private Map<String, Object> openAttr = null;
    private boolean transactionPropagation = true;
    private boolean singleDialog = false;

    /**
     * port is taken from the socket key, and null qualifiers default to "Q" plus that
     * number, e.g. 5000 gives "Q5000". The dialog map holds the pathsend qualifier; the open map
     * holds open_qualifier.
     */
    public ServerMapping(String pathsendQualifier, String openQualifier, int port) {
        String defaultQualifier = "Q" + port;
        Map<String, Object> attributes = new HashMap<String, Object>();
        if (pathsendQualifier != null) {
            attributes.put(PATHSEND_QUALIFIER, pathsendQualifier);
        } else {
            attributes.put(PATHSEND_QUALIFIER, defaultQualifier);
        }
        this.dialogAttr = Collections.unmodifiableMap(attributes);
        Map<String, Object> openAttributes = new HashMap<String, Object>();
        if (openQualifier != null) {
            openAttributes.put(OPEN_QUALIFIER, openQualifier);
        } else {
            openAttributes.put(OPEN_QUALIFIER, defaultQualifier);
        }
        this.openAttr = Collections.unmodifiableMap(openAttributes);
    }

    @Override
    public boolean isPropagateTransaction() {
        return transactionPropagation;
    }

    /**
     * Configuration passes true unless propagate_transaction was given and does not parse as true.
     */
    public void setPropagateTransaction(boolean propagateTransaction) {
        this.transactionPropagation = propagateTransaction;
    }
    public void setSingleDialog(boolean singleDialog) {
        this.singleDialog = singleDialog;
    }
    public boolean isSingleDialog() {
        return singleDialog;
    }
    @Override
    public int getSocketType() {
        return SERVER_SOCKET;
    }

    public Map<String, Object> getDialogAttributes() {
        return dialogAttr;
    }

    public Map<String, Object> getOpenAttributes() {
        return openAttr;
    }

}
