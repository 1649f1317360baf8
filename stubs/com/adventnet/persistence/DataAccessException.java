// Stand-in for the maker's persistence API, over H2 through JDBC.
package com.adventnet.persistence;

public class DataAccessException extends Exception {

	public DataAccessException(String message) {
		super(message);
	}

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
