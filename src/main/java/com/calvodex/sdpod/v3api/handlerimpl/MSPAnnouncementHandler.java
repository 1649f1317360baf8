/*
 * Narrows announcements to the accounts of the current user in an MSP setup. List queries for
 * technicians without SDAdmin, and single-record reads under an MSP license, both add the filter
 * ANNOUNCEID IN (select ANNOUNCEID from AnnouncementAccountMapping where ACCOUNTID in the user's
 * accounts). Allowed values for user groups exclude super groups. getEntityDO returns a fresh
 * empty data object when the base lookup holds no Announcement rows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPAnnouncementHandler extends AnnouncementHandler {
	private static Logger logger = Logger.getLogger(MSPAnnouncementHandler.class.getName());
	public MSPAnnouncementHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// Only the user_groups field goes through the parent's logic; every other field returns
		// baseCrit as passed, without calling the superclass.
		if ("user_groups".equals(referringField.getName())) {
			baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
			// Drops groups whose ISSUPERGROUP is true from the user group choices.
			Criteria crit = new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), true, QueryConstants.NOT_EQUAL);
			if (baseCrit != null) {
				baseCrit = baseCrit.and(crit);
			} else {
				baseCrit = crit;
			}
		}
		return baseCrit;
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		
		// SDAdmin technicians keep the unfiltered list; requesters are left to the superclass
		// scoping.
		if (ServiceDeskUtil.getInstance().isTechnician() && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
			Criteria crit = query.getCriteria();
			
			ArrayList<Long> userAccs = AccountUtil.getInstance().getUserAccounts();
			// A null or empty account list adds no account filter, and the criteria are then set
			// back unchanged.
			if (userAccs != null && !userAccs.isEmpty()) {
				SelectQuery subquery = new SelectQueryImpl(Table.getTable("AnnouncementAccountMapping"));
				subquery.addSelectColumn(Column.getColumn("AnnouncementAccountMapping", "ANNOUNCEID"));
				Criteria subCrit = new Criteria(Column.getColumn("AnnouncementAccountMapping", "ACCOUNTID"), userAccs.toArray(), QueryConstants.IN);
				subquery.setCriteria(subCrit);
		
				// Wrapping the subquery in a DerivedColumn lets the IN test compare ANNOUNCEID
				// against the subquery's result set.
				DerivedColumn column = new DerivedColumn("ANNOUNCEID", subquery);
				Criteria accountCrit = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), column, QueryConstants.IN);
				crit = crit == null ? accountCrit : crit.and(accountCrit);
			}
			query.setCriteria(crit);
		}
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		SelectQuery query = super.getSelectQueryForEntityGet(id);
		
		if(ServiceDeskUtil.getInstance().isMSPLicense()) {
			ArrayList<Long> userAccs = AccountUtil.getInstance().getUserAccounts();
			if (userAccs != null && !userAccs.isEmpty()) {
				Criteria crit = query.getCriteria();
				// The mapping join is added only when the table is not already present, so it is
				// never joined twice.
				if(!query.getTableList().contains(new Table("AnnouncementAccountMapping"))){
					query.addJoin(new Join("Announcement", "AnnouncementAccountMapping", new String[] {"ANNOUNCEID"}, new String[] {"ANNOUNCEID"}, Join.LEFT_JOIN));
				}
				SelectQuery subquery = new SelectQueryImpl(Table.getTable("AnnouncementAccountMapping"));
				subquery.addSelectColumn(Column.getColumn("AnnouncementAccountMapping", "ANNOUNCEID"));
				Criteria subCrit = new Criteria(Column.getColumn("AnnouncementAccountMapping", "ACCOUNTID"), userAccs.toArray(), QueryConstants.IN);
				subquery.setCriteria(subCrit);
				DerivedColumn column = new DerivedColumn("ANNOUNCEID", subquery);
				crit = crit.and(new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), column, QueryConstants.IN));
				query.setCriteria(crit);
			}
		}
		return query;
	}
	@Override
	public DataObject getEntityDO(Long id) throws Exception {
		DataObject dobj= super.getEntityDO(id);
		// containsTable is false when no announcement row came back, for example when the account
		// filter excluded the id; callers then receive an empty DataObject.
		if(!dobj.containsTable("Announcement")) {
			dobj = DataAccessUtil.getInstance().constructDataObject();
		}
		return dobj;
	}	
}
