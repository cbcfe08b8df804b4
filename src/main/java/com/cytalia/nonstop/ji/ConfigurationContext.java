/*
 * Exposes a JNDI Context whose names map onto two configuration stores: names matching either
 * MgmtUtil pattern are socket entries in Configuration, and all other names go to Constants. The
 * Name overloads of lookup, bind, rebind, unbind and rename drop null or empty names and forward
 * to the String overloads. Each String overload uppercases the name, picks the store by pattern,
 * and reads or writes it. Socket options reach the caller as a HashMap but are kept in the store
 * as one colon-joined key=value string, so lookup and bind convert between the two forms. Listing,
 * subcontexts, links, name parsing, composition and environment calls throw
 * OperationNotSupportedException, and close does nothing.
 */
package com.cytalia.nonstop.ji;

import com.hp.nonstop.net.impl.common.config.Configuration;
import com.hp.nonstop.net.impl.server.Constants;
import com.hp.nonstop.net.mgmt.MgmtUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * Holds no fields of its own; every call reads or writes the shared Configuration or Constants
 * store, so separate instances see the same data.
 */
public final class ConfigurationContext implements Context {

    /**
     * Delimiters to process juxConfig string
     */
    private static enum Separator {
        /**
         * COLON separates options, EQUALS separates an option's key from its value, and SPACE
         * separates a socket name from its option string when an entry is added.
         */
        COLON(":"), EQUALS("="), SPACE(" ");
        private String name;

        private Separator(String name) {
            this.name = name;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Object lookup(Name name) throws NamingException {
        Object result = null;
        // A null or empty Name yields null without touching either store.
        if (name != null && !name.isEmpty()) {
            result = lookup(name.toString());
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object lookup(String name) throws NamingException {
        Object result = null;
        // A null String name also returns null.
        if (name != null) {
            // The name is uppercased before pattern matching and before reaching either store, so
            // "abc" and "ABC" refer to the same entry.
            String ucaseName = name.toUpperCase();
            if (MgmtUtil.OLD_PTRN.matcher(ucaseName).matches() || MgmtUtil.NEW_PTRN.matcher(ucaseName).matches()) {
                // For a name matching either pattern, the socket entry is read and its text is
                // turned into a map of options.
                result = Configuration.getConfiguration().getSocket(ucaseName);
                HashMap<String, String> juxConfig = new HashMap<String, String>();
                if (result != null) {
                    // For entry text "a=1:b=2" this gives the options "a=1" and "b=2", and the
                    // loop below builds the map {a=1, b=2}.
                    String[] options = result.toString().split(Separator.COLON.getName());
                    for (String option : options) {
                        // An option without "=" (a socket bound with no options) is skipped. For
                        // "a=b=c", only "b" is kept as the value for "a".
                        String[] optionPieces = option.split(Separator.EQUALS.getName());
                        if (optionPieces.length > 1)
                            juxConfig.put(optionPieces[0], optionPieces[1]);
                    }
                }
                // A socket-pattern name never returns null here: an unbound socket gives an empty
                // map, just like a socket bound with no options.
                result = juxConfig;
            } else {
                // Every other name is read from Constants by its uppercased form.
                result = Constants.getConfiguration(ucaseName);
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void bind(Name name, Object obj) throws NamingException {
        // A null or empty Name is ignored without error.
        if (name != null && !name.isEmpty()) {
            bind(name.toString(), obj);
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void bind(String name, Object obj) throws NamingException {
        // A null name or a null object makes the call do nothing.
        if (name != null && obj != null) {
            String ucaseName = name.toUpperCase();
            if (MgmtUtil.OLD_PTRN.matcher(ucaseName).matches() || MgmtUtil.NEW_PTRN.matcher(ucaseName).matches()) {
                Configuration configuration = Configuration.getConfiguration();
                if (configuration != null) {
                    // Only a HashMap is taken as an option set; any other object, including other
                    // Map types, falls to the string branch below.
                    if (obj instanceof HashMap) {
                        HashMap<String, String> juxConfig = (HashMap<String, String>) obj;
                        String juxStr = "";
                        // Entries are joined in the map's iteration order, which HashMap does not
                        // fix, so {a=1, b=2} may be written as "a=1:b=2" or "b=2:a=1"; lookup
                        // rebuilds the same map either way.
                        for (Map.Entry<String, String> entry : juxConfig.entrySet()) {
                            if (juxStr.isEmpty()) {
                                juxStr = entry.getKey() + Separator.EQUALS.getName() + entry.getValue();
                            } else {
                                juxStr += Separator.COLON.getName() + entry.getKey() + Separator.EQUALS.getName()
                                        + entry.getValue();
                            }
                        }
                        // The entry text is the uppercased name, one space, then the options, for
                        // example "NAME a=1:b=2"; an empty map gives the name followed by a single
                        // space.
                        configuration.addSocket(ucaseName + Separator.SPACE.getName() + juxStr);
                    } else {
                        // A non-map object adds a socket with no options only when its text is
                        // empty; a non-empty value is ignored for socket names.
                        if (obj.toString().isEmpty()) {
                            configuration.addSocket(ucaseName);
                        }
                    }
                }
            } else {
                // For other names the object's text is stored in Constants under the uppercased
                // name.
                Constants.loadConfiguration(ucaseName, obj.toString());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void rebind(Name name, Object obj) throws NamingException {
        if (name != null && !name.isEmpty()) {
            rebind(name.toString(), obj);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rebind(String name, Object obj) throws NamingException {
        // Goes through bind unchanged, so no existing entry is removed first; the outcome for a
        // name already present is whatever addSocket or loadConfiguration does with it.
        bind(name, obj);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void unbind(Name name) throws NamingException {
        if (name != null && !name.isEmpty()) {
            unbind(name.toString());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unbind(String name) throws NamingException {
        if (name != null) {
            String ucaseName = name.toUpperCase();
            if (MgmtUtil.OLD_PTRN.matcher(ucaseName).matches() || MgmtUtil.NEW_PTRN.matcher(ucaseName).matches()) {
                // Socket names are removed from Configuration by their uppercased form.
                Configuration.getConfiguration().removeSocket(ucaseName);
            } else {
                // Other names are cleared by loading null for them into Constants.
                Constants.loadConfiguration(ucaseName, null);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        // Both names must be non-null and non-empty; otherwise nothing happens.
        if (oldName != null && newName != null && !oldName.isEmpty() && !newName.isEmpty()) {
            rename(oldName.toString(), newName.toString());
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rename(String oldName, String newName) throws NamingException {
        if (oldName != null && newName != null) {
            String oldName_ucase = oldName.toUpperCase();
            String newName_ucase = newName.toUpperCase();
            // Only a bound socket name is renamed, and only to a socket name. Other names are
            // ignored.
            if ((MgmtUtil.OLD_PTRN.matcher(oldName_ucase).matches() || MgmtUtil.NEW_PTRN.matcher(oldName_ucase).matches())
                    && (MgmtUtil.OLD_PTRN.matcher(newName_ucase).matches() || MgmtUtil.NEW_PTRN.matcher(newName_ucase).matches())) {
                // The old entry's options are read before it is removed, because after
                // removeSocket they are gone.
                Object oldConfig = Configuration.getConfiguration().getSocket(oldName_ucase);
                // When the old name has no socket entry, nothing is removed or added.
                if (oldConfig != null) {
                    Configuration.getConfiguration().removeSocket(oldName_ucase);
                    // The new entry is built as the new name, a space, then the old entry's text,
                    // the same name-space-options form that bind passes to addSocket.
                    Configuration.getConfiguration().addSocket(newName_ucase + Separator.SPACE.getName() + oldConfig);
                }
            }
        }
    }

    /**
     * Not supported
     */
    @SuppressWarnings("rawtypes")
    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        // No enumeration of bound names is offered; callers get this exception instead of an empty
        // result.
        throw new OperationNotSupportedException("Method list(Name name) not supported.");
    }

    /**
     * Not Supported
     */
    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        throw new OperationNotSupportedException("Method list(String name) not supported.");
    }

    /**
     * Not Supported
     */
    @SuppressWarnings("rawtypes")
    @Override
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        throw new OperationNotSupportedException("Method listBindings(Name name) not supported.");
    }

    /**
     * Not Supported
     */
    @Override
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        throw new OperationNotSupportedException("Method listBindings(String name) not supported.");
    }

    /**
     * Not Supported
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void destroySubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException("Method destroySubcontext(Name name) not supported.");
    }

    /**
     * Not Supported
     */
    @Override
    public void destroySubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException("Method destroySubcontext(String name) not supported.");
    }

    /**
     * Not Supported
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Context createSubcontext(Name name) throws NamingException {
        // Subcontexts cannot be created or destroyed, so the namespace stays one flat level of
        // socket and constant names.
        throw new OperationNotSupportedException("Method createSubcontext(Name name) not supported.");
    }

    /**
     * Not Supported
     */
    @Override
    public Context createSubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException("Method createSubcontext(Name name) not supported.");
    }

    /**
     * Not Supported
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Object lookupLink(Name name) throws NamingException {
        throw new OperationNotSupportedException("Method lookupLink(Name name) not supported.");
    }

    /**
     * Not Supported
     */
    @Override
    public Object lookupLink(String name) throws NamingException {
        throw new OperationNotSupportedException("Method lookupLink(String name) not supported.");
    }

    /**
     * Not Supported
     */
    @SuppressWarnings("rawtypes")
    @Override
    public NameParser getNameParser(Name name) throws NamingException {
        throw new OperationNotSupportedException("Method getNameParser(Name name) not supported.");
    }

    /**
     * Not Supported
     */
    @Override
    public NameParser getNameParser(String name) throws NamingException {
        throw new OperationNotSupportedException("Method getNameParser(String name) not supported.");
    }

    /**
     * Not Supported
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        throw new OperationNotSupportedException("Method composeName(Name name, Name prefix) not supported.");
    }

    /**
     * Not Supported
     */
    @Override
    public String composeName(String name, String prefix) throws NamingException {
        throw new OperationNotSupportedException("Method composeName(String name, String prefix) not supported.");
    }

    /**
     * Not Supported
     */
    @Override
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        throw new OperationNotSupportedException(
                "Method addToEnvironment(String propName, Object propVal) not supported.");
    }

    /**
     * Not Supported
     */
    @Override
    public Object removeFromEnvironment(String propName) throws NamingException {
        throw new OperationNotSupportedException("Method removeFromEnvironment(String propName) not supported.");
    }

    /**
     * Not Supported
     */
    @Override
    public Hashtable<?, ?> getEnvironment() throws NamingException {
        // Callers asking for the environment, directly or through an InitialContext that uses this
        // context, get an exception rather than an empty table.
        throw new OperationNotSupportedException("Method getEnvironment() not supported.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws NamingException {

    }

    /**
     * Not Supported
     */
    @Override
    public String getNameInNamespace() throws NamingException {
        throw new OperationNotSupportedException("Method getNameInNamespace() not supported.");
    }
}
