package com.calvodex.meagent.util;

/**
 * Makes the implementation classes that the configuration names.
 */
public class MEAgentApiFactoryProvider {
	/** A new instance of the named class, made with its no-argument constructor. */
	public static Object getImplClassInstanceFromConf(String className) throws Exception {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}
}
