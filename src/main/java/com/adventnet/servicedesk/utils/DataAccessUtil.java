/*
 * Forwards each data call unchanged to the static DataAccess API, so callers reach it through one
 * instance from getInstance. Reads return DataObjects; writes take either a DataObject or an
 * update query; delete takes only criteria. Exceptions from DataAccess pass through as they are.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Data calls of the product, handed to the persistence layer.
 */
public class DataAccessUtil {

	private static DataAccessUtil instance = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return instance;
	}

	public DataObject get(SelectQuery query) throws Exception {
		return DataAccess.get(query);
	}

	public DataObject get(String tableName, Criteria criteria) throws Exception {
		return DataAccess.get(tableName, criteria);
	}

	public DataObject constructDataObject() {
		return DataAccess.constructDataObject();
	}

	public DataObject add(DataObject dataObject) throws Exception {
		return DataAccess.add(dataObject);
	}

	public DataObject update(DataObject dataObject) throws Exception {
		return DataAccess.update(dataObject);
	}

	public int update(UpdateQueryImpl query) throws Exception {
		return DataAccess.update(query);
	}

	/**
	 * The criteria alone chooses the rows to delete.
	 */
	public void delete(Criteria criteria) throws Exception {
		DataAccess.delete(criteria);
	}
}
