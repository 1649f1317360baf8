// Stand-in for the maker's query API, over H2 through JDBC.
package com.adventnet.ds.query;

/** Rows from startIndex (1-based), at most numberOfObjects of them (0 or less: no limit). */
public class Range {

	private final int startIndex;
	private final int numberOfObjects;

	public Range(int startIndex, int numberOfObjects) {
		this.startIndex = startIndex;
		this.numberOfObjects = numberOfObjects;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getNumberOfObjects() {
		return numberOfObjects;
	}
}
