// Stand-in for the maker's connect-exception hook: RelationalAPI.getConnection calls it when no connection can be had.
package com.zoho.mickey.db;

import java.util.logging.Logger;

public class DefaultConnectExceptionHandler {

	private static Logger logger = Logger.getLogger(DefaultConnectExceptionHandler.class.getName());

	protected void operationForNoManagedConnection() {
		logger.warning("No database connection could be had");
	}
}
