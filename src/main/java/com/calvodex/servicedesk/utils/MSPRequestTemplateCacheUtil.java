/*
 * Supplies request-template data for account-scoped screens: a fresh SLA-association query, and
 * the list of templates visible to the current thread's account. Templates are loaded once per
 * account and cached under a key built from the account id, registered with the two tables the
 * query reads.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.*;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.*;
import java.util.*;

public class MSPRequestTemplateCacheUtil {

	private static MSPRequestTemplateCacheUtil instance = new MSPRequestTemplateCacheUtil();

	public static MSPRequestTemplateCacheUtil getInstance() {
		return instance;
	}

	/** A new query of the service templates' SLA associations with their accounts. */
	public SelectQuery getServiceTemplateSLAAssociationsSQL() {
		// The left join keeps associations that have no account mapping rows; a new query is built
		// on each call, so a caller may add criteria to it.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SC_TemplateSLAAssociation"));
		sq.addJoin(new Join("SC_TemplateSLAAssociation", "SC_TemplateSLAAssociationAcc_Mapping", new String[]{"ID"}, new String[]{"ASSOCIATIONID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("SC_TemplateSLAAssociation", "*"));
		sq.addSelectColumn(Column.getColumn("SC_TemplateSLAAssociationAcc_Mapping", "*"));
		return sq;
	}

	/** The request templates of the thread's account (all for none or 0): those mapped to it or to none; cached per account. */
	public DataObject getAllTemplatesDOFromCache() throws Exception {
		Long accountId = MSPThreadLocal.getAccountId();
		// Account 0 and no account both become null, so they share the key RequestTemplates_null
		// and the query with no account filter.
		accountId = accountId == null || accountId == 0 ? null : accountId;
		ArrayList tables = new ArrayList(Arrays.asList("RequestTemplate_List", "ReqtempAccountMapping"));
		DataObject templates = (DataObject) MSPCacheUtil.getFromCache("RequestTemplates_" + accountId, tables, true);
		if (templates == null) {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
			sq.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
			if (accountId != null) {
				// With the left join, a template with no mapping row has a null ACCOUNTID and
				// passes the first criterion; for account 5 the result is the unmapped templates
				// plus those mapped to 5.
				sq.addJoin(new Join("RequestTemplate_List", "ReqtempAccountMapping", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN));
				sq.setCriteria(new Criteria(Column.getColumn("ReqtempAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("ReqtempAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)));
			}
			templates = DataAccessUtil.getInstance().get(sq);
			MSPCacheUtil.addToCache("RequestTemplates_" + accountId, templates, tables);
		}
		return templates;
	}
}
