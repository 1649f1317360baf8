package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.*;

public class MSPRequestTemplateCacheUtil {

	private static MSPRequestTemplateCacheUtil instance = new MSPRequestTemplateCacheUtil();

	public static MSPRequestTemplateCacheUtil getInstance() {
		return instance;
	}

	/** A new query of the service templates' SLA associations with their accounts. */
	public SelectQuery getServiceTemplateSLAAssociationsSQL() {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SC_TemplateSLAAssociation"));
		sq.addJoin(new Join("SC_TemplateSLAAssociation", "SC_TemplateSLAAssociationAcc_Mapping", new String[]{"ID"}, new String[]{"ASSOCIATIONID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("SC_TemplateSLAAssociation", "*"));
		sq.addSelectColumn(Column.getColumn("SC_TemplateSLAAssociationAcc_Mapping", "*"));
		return sq;
	}
}
