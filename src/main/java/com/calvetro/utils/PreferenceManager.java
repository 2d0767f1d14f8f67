package com.calvetro.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The client's settings: one plain properties file. The defaults ship in the bundle as
 * calvetro.properties; a copy named by the system property calvetro.settings (or a
 * calvetro.properties in the working folder) overrides them key by key.
 */
public class PreferenceManager {

	public static final String SETTINGS_FILE = "calvetro.properties";

	private static PreferenceManager instance;

	private final Properties properties = new Properties();

	private PreferenceManager() {
		try (InputStream in = PreferenceManager.class.getResourceAsStream("/" + SETTINGS_FILE)) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		File file = new File(System.getProperty("calvetro.settings", SETTINGS_FILE));
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static synchronized PreferenceManager getInstance() {
		if (instance == null) {
			instance = new PreferenceManager();
		}
		return instance;
	}

	/**
	 * @return the setting's value, or defaultValue when the settings do not hold the key
	 */
	public String get(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}
}
