package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;

/**
 * Data calls of the v3 API, handed to the product's data layer.
 */
public class DataAccessUtil {

	private static DataAccessUtil instance = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return instance;
	}

	public DataObject add(DataObject dataObject) throws Exception {
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().add(dataObject);
	}
}
