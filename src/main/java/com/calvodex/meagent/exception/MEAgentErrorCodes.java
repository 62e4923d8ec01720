package com.calvodex.meagent.exception;

/**
 * Error codes carried by MEAgentException.
 */
public enum MEAgentErrorCodes {
	/** A failure in a part outside the agent code: the database, a file or a checksum. */
	EXTERNAL_ERROR
}
