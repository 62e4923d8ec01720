package com.calvodex.meagent.service;

/**
 * Constants of the agent server.
 */
public class MEAgentServerConstants {
	/** APPLICATION_TYPE of the version row of an agent's binary. */
	public static final Integer AGENT_BINARY = 1;
	/** APPLICATION_TYPE of the version row of a host agent's upgrader. */
	public static final Integer AGENT_UPGRADER = 2;
}
