/*
 * Holds ocu.properties, loaded once through AppConfig.load; a missing file or key gives null.
 */
package com.welbefen.connector.utils;

import java.util.Properties;

/**
 * classpath 上 ocu.properties 中的配置
 */
public class OcuConfig {

	private static final Properties props = AppConfig.load("ocu.properties");

	public static String getValue(String key) {
		return props.getProperty(key);
	}
}
