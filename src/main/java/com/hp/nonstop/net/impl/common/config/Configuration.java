/*
 * Loads socket-to-destination mappings from a line-based properties source and serves them as
 * cached ClientMapping or ServerMapping objects. getConfiguration builds one shared instance
 * lazily. Its constructor finds the file through a system property, then an environment variable,
 * then a classpath resource, and it fails unless properties loaded or a naming context was
 * obtained. Lookups upper-case a socket key, check the cache, and on a miss parse the property
 * value into a mapping and cache it. Change events, addSocket and removeSocket edit the properties
 * and the cache together, so later lookups see the new definition.
 */
package com.hp.nonstop.net.impl.common.config;

import com.hp.nonstop.net.impl.common.JILogger;
import com.hp.nonstop.net.impl.server.Constants;
import com.hp.nonstop.net.mgmt.ChangeObject;
import com.hp.nonstop.net.mgmt.ConnectionMXBeanRO;
import com.hp.nonstop.net.mgmt.ConnectionMXBeanROImpl;
import com.hp.nonstop.net.mgmt.Init;
import com.hp.nonstop.net.mgmt.MgmtUtil;
import com.hp.nonstop.net.mgmt.PropertySubject;
import com.hp.nonstop.net.mgmt.Subscriber;
import com.cytalia.nonstop.ji.ConfigurationContextFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NamingException;

public class Configuration
{
    /**
     * System property naming the mapping file; it is checked before the JI_MAPPING_FILE
     * environment variable.
     */
    private static final String MAPPING_FILE_PROPERTY = "ji.mapping.file";

    /**
     * Classpath resource that is read only when neither the property nor the variable names a
     * file.
     */
    private static final String CONFIG_FILE_NAME = "ji_configuration.properties";

    private static final String MAPPING_ENV      = "JI_MAPPING_FILE";

    /**
     * Key prefixes used to build keys such as CLIENT_SOCKET-HOST:5000; getMapping(String) treats a
     * key containing CLIENT_SOCKET as a client and any other key as a server.
     */
    private static final String CLIENT_SOCKET    = "CLIENT_SOCKET";

    private static final String SERVER_SOCKET    = "SERVER_SOCKET";

    /**
     * Set by readPropertiesFile and read by initProperties and by the constructor's Init.touch
     * call; null means the classpath resource is used.
     */
    private static String       configFile       = null;

    /**
     * Singleton, assigned only inside the synchronized getConfiguration.
     */
    private static Configuration configuration   = null;

    /**
     * Parsed properties keyed by upper-cased socket name; null when nothing loaded, and then
     * created by the first addSocket or added-connection event.
     */
    private JIProperties        jiProp           = null;

    /**
     * Cache of built mappings under the same upper-cased keys as jiProp; removal and modification
     * drop an entry together with its property.
     */
    private ConcurrentHashMap<String, Mapping> mappings = new ConcurrentHashMap<String, Mapping>();

    /**
     * Maps a numeric host address to the name from getHostName, so each address is resolved once;
     * entries are never removed.
     */
    private ConcurrentHashMap<String, String>  hostNameMap = new ConcurrentHashMap<String, String>();

    /**
     * Throws IOException when no properties were loaded and no naming context could be obtained;
     * getConfiguration turns that into null.
     */
    private Configuration() throws IOException
    {
        jiProp = readPropertiesFile();
        String dc = System.getProperty("com.cytalia.nonstop.dynamicConfig");
        Boolean dynamic = false;
        if (dc != null) {
            dynamic = Boolean.parseBoolean(dc);
        }
        boolean configServerConfigured = false;
        try {
            // A NamingException or a null context leaves configServerConfigured false; the context
            // serves only as a presence check.
            Context context = new ConfigurationContextFactory().getInitialContext(null);
            if (context != null) {
                configServerConfigured = true;
            }
        } catch (NamingException x) {
        }
        // The file is touched only when the system property com.cytalia.nonstop.dynamicConfig parses
        // as true.
        if (dynamic == true) {
            Init.touch(configFile);
        }
        // Without a subject no subscriber is registered, and the properties then change only
        // through addSocket and removeSocket.
        PropertySubject subject = (PropertySubject)Init.getSubject();
        if (subject != null) {
            initFileWatchServiceForJI(subject);
        }
        // The empty branch lets construction succeed when either source exists.
        if (jiProp != null || configServerConfigured == true) {
        } else {
            throw new IOException("There is no JI configuration.");
        }
    }

    /**
     * Keeps cached mappings and properties in step with connection change events. The key is built
     * from the old value when there is one, so a modify or remove finds the entry under its
     * existing name, and upper-cased as the cache and the properties hold it, e.g.
     * "CLIENT_SOCKET-HOST:PORT".
     */
    private void initFileWatchServiceForJI(PropertySubject subject)
    {
        Subscriber sub = new Subscriber("JI-CONF") {
            @Override
            public void update(ChangeObject o) {
                ChangeObject.Type type = o.getEventType();
                ConnectionMXBeanRO ob = (ConnectionMXBeanRO)o.getOldValue();
                ConnectionMXBeanRO nb = (ConnectionMXBeanRO)o.getNewValue();
                String key = null;
                if (ob != null) {
                    key = ((ob.isClientSocketType()?CLIENT_SOCKET:SERVER_SOCKET) + "-" + ob.getHost() + ":" + ob.getPort()).toUpperCase();
                } else if (nb == null) {
                    JILogger.debug("Failed to update, no key available");
                    return;
                } else {
                    key = ((nb.isClientSocketType()?CLIENT_SOCKET:SERVER_SOCKET) + "-" + nb.getHost() + ":" + nb.getPort()).toUpperCase();
                }
                // Event types other than modified, removed and added are ignored once the key is
                // built.
                if (type.equals(ChangeObject.Type.CONNECTION_MODIFIED)) {
                    JILogger.info("Modifying key: " + key);
                    if (!ob.getHost().equalsIgnoreCase(nb.getHost())) {
                        JILogger.warning("Hostname cannot be changed");
                        return;
                    }
                    // The cached mapping and old property are dropped and the new definition is
                    // loaded before rebuilding under its own key, which a port change alters.
                    mappings.remove(key);
                    if (Configuration.this.jiProp == null) {
                        Configuration.this.jiProp = new JIProperties();
                    }
                    Configuration.this.jiProp.remove(key);
                    // The stringify text goes through loadFromString, which takes its first
                    // whitespace-separated token as the name and the second as the value.
                    Configuration.this.jiProp.loadFromString(((ConnectionMXBeanROImpl)nb).stringify());
                    // Rebuilding at once caches the new mapping, except a client definition
                    // without process_name or serverclass, which yields null and no entry.
                    getMapping(((nb.isClientSocketType()?CLIENT_SOCKET:SERVER_SOCKET) + "-" + nb.getHost() + ":" + nb.getPort()).toUpperCase());
                } else if (type.equals(ChangeObject.Type.CONNECTION_REMOVED)) {
                    JILogger.info("Removing key: " + key);
                    if (Configuration.this.jiProp != null) {
                        Configuration.this.jiProp.remove(key);
                    }
                    mappings.remove(key);
                } else if (type.equals(ChangeObject.Type.CONNECTION_ADDED)) {
                    JILogger.info("Adding key: " + key);
                    if (Configuration.this.jiProp == null) {
                        Configuration.this.jiProp = new JIProperties();
                    }
                    Configuration.this.jiProp.loadFromString(((ConnectionMXBeanROImpl)nb).stringify());
                    // Building the mapping now caches it, so the first lookup needs no parsing.
                    getMapping(key);
                }
            }
        };
        subject.register(sub);
        sub.attach(subject);
    }

    /**
     * Reads the file named by configFile, or the classpath resource when no file is named. A named
     * file that is missing gives null with no fallback to the resource, and any exception during
     * load also gives null.
     */
    private JIProperties initProperties()
    {
        InputStream in = null;
        if (configFile != null) {
            in = AccessController.doPrivileged(new PrivilegedAction<InputStream>() {
                public InputStream run() {
                    try {
                        return new FileInputStream(new File(configFile));
                    } catch (FileNotFoundException e) {
                    }
                    return null;
                }
            });
        } else {
            in = AccessController.doPrivileged(new PrivilegedAction<InputStream>() {
                public InputStream run() {
                    return getClass().getResourceAsStream("/" + CONFIG_FILE_NAME);
                }
            });
        }
        if (in == null) {
            if (JILogger.isLoggable(Constants.LOG_DEBUG)) {
                JILogger.debug("Properties is not loaded");
            }
            return null;
        } else {
            JIProperties properties = new JIProperties();
            // The try-with-resources block closes the stream whether load succeeds or throws.
            try (InputStream stream = in) {
                properties.load(stream);
            } catch (Exception e) {
                if (JILogger.isLoggable(Constants.LOG_DEBUG)) {
                    JILogger.debug("Caught exception while loading properties " + e.getMessage());
                }
                return null;
            }
            return properties;
        }
    }

    /**
     * Creates the singleton lazily under the class lock. A failed construction returns null and
     * leaves the field unset, so a later call tries the file and context again.
     */
    public static synchronized Configuration getConfiguration()
    {
        if (configuration == null) {
            try {
                configuration = new Configuration();
            } catch (IOException e) {
                return null;
            }
        }
        return configuration;
    }

    /**
     * Looks up the numeric address form first and only then the host name; both lookups use the
     * same port and socket type.
     */
    public Mapping getMapping(InetAddress addr, int port, int socketType)
    {
        Mapping config = null;
        String hostAddress = addr.getHostAddress();
        config = getMapping(hostAddress, port, socketType);
        if (config == null) {
            // The name is cached per address even when no mapping is found for it, so getHostName
            // runs once per address.
            String remoteHost = hostNameMap.get(hostAddress);
            if (remoteHost == null) {
                remoteHost = addr.getHostName();
                hostNameMap.put(hostAddress, remoteHost);
            }
            config = getMapping(remoteHost, port, socketType);
        }
        return config;
    }

    /**
     * Only Mapping.CLIENT_SOCKET and Mapping.SERVER_SOCKET are accepted; any other type gives null
     * before any lookup.
     */
    public Mapping getMapping(String host, int port, int socketType)
    {
        String type = null;
        if (socketType == Mapping.CLIENT_SOCKET) {
            type = CLIENT_SOCKET.toLowerCase();
        } else if (socketType == Mapping.SERVER_SOCKET) {
            type = SERVER_SOCKET.toLowerCase();
        } else {
            return null;
        }
        String socketName = type + '-' + host + ':' + port;
        if (JILogger.isLoggable(Constants.LOG_DEBUG)) {
            JILogger.debug("Looking for a mapping for " + socketName);
        }
        // Upper-casing makes the host case-insensitive: host myhost, port 5000 and the client type
        // give CLIENT_SOCKET-MYHOST:5000, the form loadFromString stores.
        socketName = socketName.toUpperCase();
        Mapping mapping = mappings.get(socketName);
        if (mapping != null) {
            return mapping;
        } else if (jiProp != null && jiProp.containsKey(socketName)) {
            return getMapping(socketName);
        } else {
            return null;
        }
    }

    /**
     * socketName must already be upper-cased, since it is used as both the property and the cache
     * key. The port is the text after the first colon, e.g. CLIENT_SOCKET-HOST:5000 gives 5000,
     * and a key with no colon gives 0. The property value is a colon-separated list of name=value
     * pairs.
     */
    public Mapping getMapping(String socketName)
    {
        Mapping mapping = null;
        String prop = jiProp.getProperty(socketName);
        int portNumber = 0;
        String[] splitnames = socketName.split(":");
        if (splitnames.length > 1) {
            portNumber = Integer.parseInt(splitnames[1]);
        }
        if (socketName.contains(CLIENT_SOCKET)) {
            if(prop == null){
                return null;
            }
            String[] attributes = prop.split(":");
            ClientMapping cmapping = new ClientMapping(portNumber);
            // Pairs are applied last to first, so for a repeated name the first occurrence wins,
            // and when both process_name and serverclass appear, the one listed first sets the
            // destination type. Pieces that don't split into exactly a name and a value, e.g.
            // "mode" or "a=b=c", are skipped.
            for (int i = attributes.length; i > 0; i--) {
                String[] pair = attributes[i - 1].split("=");
                if (pair.length == 2) {
                    cmapping.addClientAttribute(pair[0], pair[1]);
                }
            }
            // A client with neither a process name nor a server class is not cached and gives
            // null.
            if((cmapping.getDestinationType()==Mapping.NAMED_PROCESS)||(cmapping.getDestinationType()==Mapping.SERVER_CLASS)) {
                mapping = cmapping;
            } else {
                return null;
            }
        } else {
            // Server mappings are built even with no property value. Missing qualifiers default to
            // "Q" plus the port; a missing propagate_transaction is true, as for a client, and a
            // missing single_dialog false.
            String pathsendQualifier = null;
            String openQualifier = null;
            String propagate_transaction = null;
            String single_dialog = null;
            if (prop != null) {
                String[] attributes = prop.split(":");
                // Reverse order again lets the first occurrence of a name win, and unrecognised
                // names are ignored.
                for (int i = attributes.length; i > 0; i--) {
                    String[] pair = attributes[i - 1].split("=");
                    if (pair.length == 2) {
                        if (pair[0].equalsIgnoreCase(Mapping.PATHSEND_QUALIFIER)) {
                            pathsendQualifier = pair[1];
                        } else if (pair[0].equalsIgnoreCase(Mapping.OPEN_QUALIFIER)) {
                            openQualifier = pair[1];
                        } else if (pair[0].equalsIgnoreCase(Mapping.PROPAGATE_TXN)) {
                            propagate_transaction = pair[1];
                        } else if (pair[0].equalsIgnoreCase(Mapping.SINGLE_DIALOG)) {
                            single_dialog = pair[1];
                        }
                    }
                }
            }
            ServerMapping smapping = new ServerMapping(pathsendQualifier, openQualifier, portNumber);
            smapping.setPropagateTransaction(propagate_transaction == null || Boolean.parseBoolean(propagate_transaction));
            smapping.setSingleDialog(Boolean.parseBoolean(single_dialog));
            mapping = smapping;
        }
        // Both kinds are cached under the key as passed, replacing any earlier mapping.
        mappings.put(socketName, mapping);
        return mapping;
    }

    /**
     * Resets configFile from the system property, or else from the environment variable, treating
     * an exception in either lookup as unset. It returns the loaded properties without storing
     * them in jiProp.
     */
    public JIProperties readPropertiesFile()
    {
        configFile = AccessController.doPrivileged(new PrivilegedAction<String>() {
            public String run() {
                try {
                    return System.getProperty(MAPPING_FILE_PROPERTY);
                } catch (Exception e) {
                }
                return null;
            }
        });
        if (configFile == null) {
            configFile = AccessController.doPrivileged(new PrivilegedAction<String>() {
                public String run() {
                    try {
                        return System.getenv(MAPPING_ENV);
                    } catch (Exception e) {
                    }
                    return null;
                }
            });
        }
        return initProperties();
    }

    /**
     * data is a name and a value separated by whitespace. The name is normalised the same way
     * loadFromString stores it, so the mapping is built and cached at once; a name matching
     * neither socket pattern is dropped, as loadFromString drops it.
     */
    public void addSocket(String data)
    {
        if (jiProp == null) {
            jiProp = new JIProperties();
        }
        jiProp.loadFromString(data);
        // Splitting the same way as loadFromString, then normalising with getKeyFromString, keeps
        // the cache key equal to the key under which the property was stored.
        String[] splitnames = data.split("\\s+");
        String socketName = splitnames[0].toUpperCase();
        socketName = getKeyFromString(socketName);
        if (socketName != null) {
            getMapping(socketName);
        }
    }

    /**
     * The key is normalised as in addSocket, and the property and cached mapping are removed
     * together. Nothing happens for an unrecognised key or when no properties exist.
     */
    public void removeSocket(String socketKey)
    {
        String socketName = getKeyFromString(socketKey);
        if (socketName != null && jiProp != null) {
            jiProp.remove(socketName);
            mappings.remove(socketName);
        }
    }

    /**
     * Returns the raw value string stored for a socket definition, or null when no properties
     * exist or none is stored.
     */
    public String getSocket(String socketDef)
    {
        String prop = null;
        if (jiProp != null) {
            prop = jiProp.getProperty(getKeyFromString(socketDef));
        }
        return prop;
    }

    /**
     * Upper-cases the key and keeps it whole when it matches OLD_PTRN. When it matches NEW_PTRN,
     * everything through the first hyphen is dropped; otherwise the result is null. loadFromString
     * applies the same rule, so keys from either side agree.
     */
    public String getKeyFromString(String key)
    {
        String key1 = key.toUpperCase();
        if (MgmtUtil.OLD_PTRN.matcher(key1).matches()) {
            // JI Properties
            return key1;
        } else if (MgmtUtil.NEW_PTRN.matcher(key1).matches()) {
            // Configuration server
            int k = key1.indexOf("-");
            if (k != -1) {
                return key1.substring(k + 1);
            }
        }
        return null;
    }

    /**
     * Returns the second whitespace-separated token, upper-cased along with the rest, or an empty
     * string when there is none; later tokens are ignored.
     */
    public String getValueFromString(String key)
    {
        String key1 = key.toUpperCase();
        String[] splitnames1 = key1.split("\\s+");
        if (splitnames1.length > 1) {
            return splitnames1[1];
        } else {
            return "";
        }
    }

    /**
     * Replaces the standard Properties format with one name and one value per line, separated by
     * whitespace, and keeps only names that match a socket pattern.
     */
    private class JIProperties extends Properties
    {
        static final long serialVersionUID = 0L;

        protected synchronized void loadFromString(String data)
        {
            // Only the first two tokens count, so a value can't contain whitespace. A missing
            // value is stored as an empty string, and the value keeps its case while the name is
            // upper-cased.
            String[] splitnames = data.split("\\s+");
            String value = "";
            if (splitnames.length > 1) {
                value = splitnames[1];
            }
            String key = splitnames[0].toUpperCase();
            if (MgmtUtil.OLD_PTRN.matcher(key).matches()) {
                // JI Properties
                this.put(key, value);
            } else if (MgmtUtil.NEW_PTRN.matcher(key).matches()) {
                // Configuration server
                int k = key.indexOf("-");
                if (k != -1) {
                    this.put(key.substring(k + 1), value);
                }
            }
        }

        /**
         * Overrides Properties.load, reading with the platform default charset, trimming each
         * line, and skipping blank lines and lines that start with #.
         */
        public synchronized void load(InputStream inStream) throws IOException
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
            String data;
            while ((data = in.readLine()) != null) {
                data = data.trim();
                if (data.isEmpty())
                    continue;
                if (data.charAt(0) == '#')
                    continue;
                loadFromString(data);
            }
        }
    }
}
