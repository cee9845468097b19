package com.eldelia.workspace.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It provides methods for getting various property values (reloadConfig,
 * initialize)
 */
public class RestConfig {
	private static final Logger logger = LoggerFactory.getLogger(RestConfig.class);

	/**
	 * This must stay above endPointBase. Its getValue call loads the file and sets listenPort, and
	 * an initializer placed later would overwrite the loaded port with 8090.
	 */
	public static int listenPort = 8090;
	public static String endPointBase = getValue("rest.endpoint.base");
	
	private final static String restPropertyFileName = "rest.properties";
	/**
	 * There is no initializer here, so the Properties loaded while endPointBase was being
	 * initialized are not reset.
	 */
	private static Properties prop;

	/**
	 * The file is loaded only when nothing is loaded yet or the loaded set is empty. Any failure
	 * ends the JVM with status 1.
	 */
	public static void initialize() {
		try {
			if (prop == null || prop.isEmpty()) {
				loadConfig();
			}
		} catch (Exception ex) {
			logger.error("[mgmt rest] >>>>>>> Main Error (System.exit(1)) : ", ex);
			// If an exception occurs when engine is loading configs, process
			// should be killed.
			System.exit(1);
		}
	}

	/**
	 * Loads the properties file and applies the listen port and endpoint base.
	 */
	private static void loadConfig() throws Exception {
		// A new instance replaces the old one before loading. If loading fails, prop stays empty
		// but not null, so getProperties will not retry and initialize will.
		prop = new Properties();
		try {
			try (InputStream is = RestConfig.class.getClassLoader().getResourceAsStream(restPropertyFileName)) {
				prop.load(is);
				// A missing rest.listen.port makes parseInt throw after the properties are already
				// filled.
				listenPort = Integer.parseInt(getValue("rest.listen.port"));
				endPointBase = getValue("rest.endpoint.base");
				logger.info(String.format("[mgmt rest] Configuration file[%s] loaded.", restPropertyFileName));
			}
		} catch (IOException e) {
			logger.error("[mgmt rest] Error in initializing rest properties", e);
			throw e;
		}
	}

	/**
	 * Reload the property file set at init call
	 */
	public static void reloadConfig() throws Exception {
		loadConfig();
		logger.info("[mgmt rest] It has done re-loading a property file. : " + restPropertyFileName);
	}

	/**
	 * Gets the property value
	 * 
	 * @param key
	 *            key to find
	 * @return property value
	 */
	public static String getValue(String key) {
		// This never throws. It gives null for an absent key and "" when the file cannot be
		// loaded.
		try {
			String value = getProperties().getProperty(key);
			if (logger.isTraceEnabled()) {
				logger.trace("getValue, key:{}, value:{}", key, value);
			}
			return value;
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * Gets the property value
	 * 
	 * @param key
	 *            key to find
	 * @param defaultValue
	 *            value to set if no value is set
	 * @return property value
	 */
	public static String getValue(String key, String defaultValue) {
		String value = getValue(key);
		// A value of only whitespace counts as unset.
		if (value == null || value.trim().equals("")) {
			value = defaultValue;
		}
		return value;
	}

	public static void setValue(String key, String value) {
		try {
			getProperties().setProperty(key, value);
		} catch (Exception ex) {
			logger.error("[mgmt rest] Error in initializing rest setProperties", ex);
		}
	}

	public static boolean getBooleanValue(String key) {
		return getBooleanValue(key, false);
	}

	public static boolean getBooleanValue(String key, boolean defaultValue) {
		String value = getValue(key);
		if (value == null || value.trim().equals("")) {
			return defaultValue;
		}

		// Only "true" or "false", in any case, is accepted. For example, "yes" gives the default
		// and a warning.
		if (!(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
			logger.warn("Config value['{}'] of key['{}'] is not valid! Forcibly set by default['{}'].", value, key,
					defaultValue);
			return defaultValue;
		}

		return Boolean.parseBoolean(value);
	}

	public static int getIntValue(String key) {
		return getIntValue(key, 0);
	}

	public static int getIntValue(String key, int defaultValue) {
		String value = getValue(key);
		if (value == null || value.trim().equals("")) {
			return defaultValue;
		}

		try {
			// parseInt does not trim, so "8 " with a trailing space falls back to the default.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			logger.warn("Config value['{}'] of key['{}'] is not valid! Forcibly set by default['{}'].", value, key,
					defaultValue);
			return defaultValue;
		}
	}

	/**
	 * Returns Properties
	 * 
	 * @return Properties
	 */
	private static Properties getProperties() throws Exception {
		// The file is loaded lazily, and only when prop is null.
		if (prop == null) {
			loadConfig();
		}
		return prop;
	}

	private Set<Object> getAllKeySet() {
		try {
			return getProperties().keySet();
		} catch (Exception ex) {
			logger.error("[mgmt rest] Error in getKeySet", ex);
			return null;
		}
	}

	/**
	 * Returns the first key containing the given pattern, or an empty string.
	 */
	private String getKeySetWithPattern(String keyPattern) {
		// keySet order is the hash table's order, not file order.
		try {
			Iterator<Object> iter = getProperties().keySet().iterator();
			String key;
			while (iter.hasNext()) {
				key = (String) iter.next();
				if (key.contains(keyPattern))
					return key;
			}
			return "";
		} catch (Exception ex) {
			logger.error("[mgmt rest] Error in getKeySet", ex);
			return "";
		}
	}

}
