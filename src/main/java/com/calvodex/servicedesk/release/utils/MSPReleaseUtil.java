/*
 * Narrows the records of a referenced entity that may be associated with a release-side record to
 * those stored under the same account. It does this by adding an IN-subquery on the referenced
 * entity's key column.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/**
 * Account rules of releases.
 */
public class MSPReleaseUtil {

	private static MSPReleaseUtil instance = new MSPReleaseUtil();

	public static MSPReleaseUtil getInstance() {
		return instance;
	}

	/**
	 * Records of referEntity that may be associated with the record of baseEntity: those of the
	 * same account (by referEntity's "account" field). Unchanged when either has no account.
	 */
	public Criteria appendReleaseAssociationCriteria(Criteria crit, Entity baseEntity, Entity referEntity, Long baseEntityId) throws Exception {
		Long accountId = MSPDeskUtil.getInstance().getEntityAccountID(baseEntity.getName(), baseEntityId);
		Field account = referEntity.getFieldByName("account");
		// If the base record has no account, or the referenced entity has no stored account field,
		// the criteria are returned untouched.
		if (accountId == null || account == null || !account.isStored()) {
			return crit;
		}
		String table = account.getTableName();
		// If the account column lives in the entity's main table, the subquery selects its key
		// column; otherwise it selects the column that the side-table map gives for that table.
		String key = table.equalsIgnoreCase(referEntity.getTableName()) ? referEntity.getKeyColumn() : referEntity.getSideTables().get(table);
		SelectQuery sameAccount = new SelectQueryImpl(Table.getTable(table));
		sameAccount.addSelectColumn(Column.getColumn(table, key));
		sameAccount.setCriteria(new Criteria(Column.getColumn(table, account.getColumnName()), accountId, QueryConstants.EQUAL));
		// The result is the passed criteria merged with "key IN (that subquery)".
		return APIFrameworkUtil.mergeCriteria(crit, new Criteria(Column.getColumn(referEntity.getTableName(), referEntity.getKeyColumn()), new DerivedColumn(key, sameAccount), QueryConstants.IN));
	}
}
