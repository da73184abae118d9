/*
 * Loads app.properties from the classpath once, when the class initialises, and answers lookups
 * from it. OcuConfig reuses load for its own file.
 */
package com.welbefen.connector.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * classpath 上 app.properties 中的配置
 */
public class AppConfig {

	private static final Properties props = load("app.properties");

	public static String getValue(String key) {
		return props.getProperty(key);
	}

	static Properties load(String name) {
		Properties props = new Properties();
		InputStream in = AppConfig.class.getClassLoader().getResourceAsStream(name);
		// A missing file leaves the properties empty, so every getValue returns null instead of
		// failing.
		if (in != null) {
			try {
				props.load(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return props;
	}
}
