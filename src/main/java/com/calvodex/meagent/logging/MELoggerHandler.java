package com.calvodex.meagent.logging;

import java.util.logging.Logger;

/**
 * The agent server's two logs: the server log, and the activity log of what was changed.
 */
public class MELoggerHandler {
	private static final Logger SERVER_LOGGER = Logger.getLogger("com.calvodex.meagent.server");
	private static final Logger ACTIVITY_LOGGER = Logger.getLogger("com.calvodex.meagent.activity");

	public static Logger getServerLogger() {
		return SERVER_LOGGER;
	}

	public static Logger getActivityLogger() {
		return ACTIVITY_LOGGER;
	}
}
