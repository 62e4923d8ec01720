/*
 * Loads the properties file once, during class initialisation, into one shared instance. Each
 * getter reads through get, which prefers a system property and falls back to the file's value.
 */
package com.calvodex.meagent.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The agent server's settings, read from meagent-server.properties on the class path; a system
 * property of the same key overrides each one.
 */
public class MEAgentServerSettings {
	public static final String BINARY_COPY_ENABLE = "meagent.binary.copy.enable";
	public static final String AGENT_ROOT_DIR = "meagent.agent.root.dir";

	private static final MEAgentServerSettings INSTANCE = new MEAgentServerSettings();
	private final Properties settings = new Properties();

	private MEAgentServerSettings() {
		// An IOException while reading is rethrown unchecked from the static initialiser, so the
		// class fails to load.
		try (InputStream in = MEAgentServerSettings.class.getResourceAsStream("/meagent-server.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static MEAgentServerSettings getInstance() {
		return INSTANCE;
	}

	private String get(String key) {
		return System.getProperty(key, settings.getProperty(key));
	}

	/**
	 * An unset key gives Boolean.valueOf(null), which is false; any text other than "true", in any
	 * case, is also false.
	 */
	public Boolean getBinaryCopyEnable() {
		return Boolean.valueOf(get(BINARY_COPY_ENABLE));
	}

	/**
	 * This is null when neither the system property nor the file sets the key.
	 */
	public String getAgentRootDir() {
		return get(AGENT_ROOT_DIR);
	}
}
