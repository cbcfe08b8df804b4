package com.cytalia.nonstop.ji;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * ConfigurationContextFactory creates a Configuration Context. By this, user can access the stored configuration
 * without even worrying about how it is stored.
 */
public class ConfigurationContextFactory implements InitialContextFactory {
    private static ConfigurationContext context = new ConfigurationContext();

    /**
     * Synchronized so concurrent callers do not race on the shared static field.
     */
    @Override
    public synchronized Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        if (context == null) {
            context = new ConfigurationContext();
        }
        return context;
    }
}
