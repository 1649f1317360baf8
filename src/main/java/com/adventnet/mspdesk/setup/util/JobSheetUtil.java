package com.adventnet.mspdesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.Vector;

/**
 * Settings of the job sheet (the printed request / task sheet) and the account fields it offers.
 */
public class JobSheetUtil {

	private static JobSheetUtil instance = new JobSheetUtil();

	public static JobSheetUtil getInstance() {
		return instance;
	}

	/** [column names, labels] of the account additional fields, same index = same field; null when there are none. */
	public Vector getAccountAdditionalFields() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountAdditionalFields"));
		query.addSelectColumn(Column.getColumn("AccountAdditionalFields", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("AccountAdditionalFields", "COLUMNNAME"), true));
		Vector<String> columns = new Vector<String>(), aliases = new Vector<String>();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("AccountAdditionalFields"); it.hasNext();) {
			Row row = it.next();
			columns.add((String) row.get("COLUMNNAME"));
			aliases.add((String) row.get("ALIASNAME"));
		}
		if (columns.isEmpty()) {
			return null;
		}
		Vector fields = new Vector();
		fields.add(columns);
		fields.add(aliases);
		return fields;
	}
}
