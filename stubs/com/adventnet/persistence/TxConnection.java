// Stand-in for the maker's persistence API, over H2 through JDBC.
package com.adventnet.persistence;

import java.sql.Connection;

/** The connection of the thread's open transaction; DataAccess uses it while one is bound. */
public class TxConnection {

	private static final ThreadLocal<Connection> CURRENT = new ThreadLocal<Connection>();

	public static Connection current() {
		return CURRENT.get();
	}

	public static void bind(Connection con) {
		CURRENT.set(con);
	}

	public static void unbind() {
		CURRENT.remove();
	}
}
