// Stand-in for the maker's persistence API, over H2 through JDBC.
package com.adventnet.persistence;

/** Whether this start created the database (set by the start-up that runs the schema). */
public class PersistenceInitializer {

	private static volatile boolean coldStart;

	public static boolean isColdStart() {
		return coldStart;
	}

	public static void setColdStart(boolean cold) {
		coldStart = cold;
	}
}
