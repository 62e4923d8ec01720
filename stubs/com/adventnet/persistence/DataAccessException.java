/* Stand-in for the persistence framework's checked data-access failure, which no registry serves. */
package com.adventnet.persistence;

public class DataAccessException extends Exception {
	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
