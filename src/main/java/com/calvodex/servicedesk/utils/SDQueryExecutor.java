package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.*;
import com.adventnet.ds.query.*;
import java.sql.*;

/** Runs a query, hands its rows to a transformer and releases the connection. */
public class SDQueryExecutor {

	public interface SDDataSetTransformer<T> {
		T transform(DataSet ds) throws SQLException;
	}

	public static <T> T execQuery(SelectQuery query, SDDataSetTransformer<T> transformer) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(query, con)) {
			return transformer.transform(ds);
		}
	}
}
