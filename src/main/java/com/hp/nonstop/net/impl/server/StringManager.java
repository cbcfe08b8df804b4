package com.hp.nonstop.net.impl.server;

import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of one package, read from its LocalStrings.properties. A missing bundle or key gives
 * the key itself, so a message is never lost.
 */
public class StringManager {

	private static final HashMap<String, StringManager> managers = new HashMap<String, StringManager>();

	private ResourceBundle bundle;

	private StringManager(String packageName) {
		try {
			bundle = ResourceBundle.getBundle(packageName + ".LocalStrings");
		} catch (MissingResourceException e) {
			bundle = null;
		}
	}

	public static synchronized StringManager getManager(String packageName) {
		StringManager manager = managers.get(packageName);
		if (manager == null) {
			manager = new StringManager(packageName);
			managers.put(packageName, manager);
		}
		return manager;
	}

	public String getString(String key) {
		try {
			return bundle == null ? key : bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
