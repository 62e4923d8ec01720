package com.calvodex.meagent.util;

/**
 * Small helpers shared by the agent code.
 */
public class MEApplicationUtil {
	/** True for a null, empty or blank string. */
	public static boolean isEmptyString(String value) {
		return value == null || value.isBlank();
	}
}
