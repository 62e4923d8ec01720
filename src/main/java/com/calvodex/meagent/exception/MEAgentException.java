package com.calvodex.meagent.exception;

/**
 * A checked failure of the agent code, with its error code.
 */
public class MEAgentException extends Exception {
	private final MEAgentErrorCodes errorCode;

	public MEAgentException(String message, MEAgentErrorCodes errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public MEAgentErrorCodes getErrorCode() {
		return errorCode;
	}
}
