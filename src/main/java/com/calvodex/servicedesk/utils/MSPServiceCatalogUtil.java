/*
 * Reads and writes the per-account approval setup of service templates, and filters service
 * categories by account. getTemplateConfigDO loads a template's configuration row with its stages
 * and approvers. getSelectedApproversForServiceTemplate turns that data into stage-to-approver
 * lists, while updateConfigForServiceTemplate reloads it, replaces its stages and approvers, and
 * writes it back in one update. Approvers travel in both directions as strings of the same two
 * forms: a user id, or an org role id with the _orgRoleId suffix.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.*;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.utils.*;
import java.util.*;

/**
 * The service catalog per account: a service template's approval configuration for an account
 * (ServiceTempAccMapping; no account = the default workflow, for every account), its stages
 * (TempAccToApproveMapping) and their approvers (EscalateToN: a user id, or an org role as
 * "<id>_orgRoleId"); and the service categories of an account.
 */
public class MSPServiceCatalogUtil {

	private static MSPServiceCatalogUtil instance = new MSPServiceCatalogUtil();

	public static MSPServiceCatalogUtil getInstance() {
		return instance;
	}

	/**
	 * Equality criterion; called with a null value, it stands for the empty ACCOUNTID of the
	 * default workflow.
	 */
	private static Criteria eq(String table, String column, Object value) {
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	/** The template's configuration for the account ("0" or "null": the default workflow) with its stages and approvers. */
	public DataObject getTemplateConfigDO(Long templateId, String accountId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ServiceTempAccMapping"));
		// Left joins keep a configuration that has no stages and a stage that has no approvers.
		sq.addJoin(new Join("ServiceTempAccMapping", "TempAccToApproveMapping", new String[]{"TEMPACCMAPID"}, new String[]{"TEMPACCMAPID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("TempAccToApproveMapping", "EscalateToN", new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, Join.LEFT_JOIN));
		for (String table : new String[]{"ServiceTempAccMapping", "TempAccToApproveMapping", "EscalateToN"}) {
			sq.addSelectColumn(Column.getColumn(table, "*"));
		}
		// Any other text is parsed as a number; for templateId 7 and "0", the query asks for
		// TEMPLATEID 7 with an empty ACCOUNTID.
		Long account = "0".equals(accountId) || "null".equals(accountId) ? null : Long.valueOf(accountId);
		sq.setCriteria(eq("ServiceTempAccMapping", "TEMPLATEID", templateId).and(eq("ServiceTempAccMapping", "ACCOUNTID", account)));
		return DataAccessUtil.getInstance().get(sq);
	}

	public ArrayList getTemplatesWithDefaultWorkflow() throws Exception {
		ArrayList<Long> templates = new ArrayList<Long>();
		// One entry for each mapping row whose account is empty.
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("ServiceTempAccMapping", eq("ServiceTempAccMapping", "ACCOUNTID", null)).getRows("ServiceTempAccMapping"); it.hasNext();) {
			templates.add(it.next().getLong("TEMPLATEID"));
		}
		return templates;
	}

	public boolean isServiceRequest(Long requestId) throws Exception {
		Object templateId = WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", requestId, "WORKORDERID");
		// Only a TRUE flag counts; a null result gives false.
		return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("RequestTemplate_List", eq("RequestTemplate_List", "TEMPLATEID", templateId), "IS_SERVICE_TEMPLATE"));
	}

	/** Stage number to the approvers of the account's configuration, or null when it has none. */
	public HashMap getSelectedApproversForServiceTemplate(String templateId, String accountId) throws Exception {
		DataObject dobj = getTemplateConfigDO(Long.valueOf(templateId), accountId);
		HashMap<Long, ArrayList<String>> approvers = new HashMap<Long, ArrayList<String>>();
		for (Iterator<Row> it = dobj.getRows("EscalateToN"); it.hasNext();) {
			Row row = it.next();
			// The approver row's ESCALATETOID leads back to its stage row, whose STAGEID becomes
			// the map key.
			long stage = dobj.getRow("TempAccToApproveMapping", eq("TempAccToApproveMapping", "ESCALATETOID", row.get("ESCALATETOID"))).getInt("STAGEID");
			// Stage 2 with user 301 and org role 4 gives {2: ["301", "4_orgRoleId"]}, the same
			// strings updateConfigForServiceTemplate parses.
			approvers.computeIfAbsent(stage, s -> new ArrayList<String>()).add(row.get("USERID") != null ? row.get("USERID").toString() : row.get("ORGROLEID") + "_orgRoleId");
		}
		// Null only when the account has no configuration row; a configuration without approvers
		// gives an empty map.
		return dobj.containsTable("ServiceTempAccMapping") ? approvers : null;
	}

	/** Writes the template's configuration for the account ("0": the default workflow); its stages become those with approvers ("Stage<n>Approval") or a name. */
	public void updateConfigForServiceTemplate(String accountId, String templateId, Long slaId, boolean autoApproval, boolean allShouldApprove, boolean firstResponse,
			boolean assignTechIfApproved, HashMap<String, String[]> stageApproval, HashMap<Integer, String> levelNames) throws Exception {
		DataObject dobj = getTemplateConfigDO(Long.valueOf(templateId), accountId);
		Row config = dobj.getFirstRow("ServiceTempAccMapping");
		if (config == null) {
			config = new Row("ServiceTempAccMapping");
			config.set("TEMPLATEID", Long.valueOf(templateId));
			config.set("ACCOUNTID", "0".equals(accountId) ? null : Long.valueOf(accountId));
			dobj.addRow(config);
		} else {
			// Old approvers and stages are deleted before the new ones are added, so saving
			// replaces the stages instead of adding to them.
			dobj.deleteRows("EscalateToN", null);
			dobj.deleteRows("TempAccToApproveMapping", null);
			dobj.updateRow(config);
		}
		String[] columns = {"SLAID", "AUTOAPPROVAL", "ALLSHOULDAPPROVE", "FIRSTRESPONSE", "ASSIGNTECHIFAPPROVED"};
		Object[] values = {slaId, autoApproval, allShouldApprove, firstResponse, assignTechIfApproved};
		for (int i = 0; i < columns.length; i++) {
			config.set(columns[i], values[i]);
		}
		// Only stages 1 to 5 are read; a stage with neither approvers nor a name in levelNames
		// gets no row.
		for (int n = 1; n <= 5; n++) {
			String[] approvers = stageApproval.getOrDefault("Stage" + n + "Approval", new String[0]);
			if (approvers.length > 0 || levelNames.get(n) != null) {
				Row stage = new Row("TempAccToApproveMapping");
				stage.set("TEMPACCMAPID", config.get("TEMPACCMAPID"));
				stage.set("STAGEID", n);
				stage.set("STAGENAME", levelNames.get(n));
				dobj.addRow(stage);
				for (String approver : approvers) {
					Row row = new Row("EscalateToN");
					row.set("ESCALATETOID", stage.get("ESCALATETOID"));
					// "4_orgRoleId" is stored as ORGROLEID 4 and "301" as USERID 301; text that is
					// not a number throws NumberFormatException.
					row.set(approver.endsWith("_orgRoleId") ? "ORGROLEID" : "USERID", Long.valueOf(approver.replace("_orgRoleId", "")));
					dobj.addRow(row);
				}
			}
		}
		// The configuration, the deletions and the new rows are all written by this single update.
		DataAccessUtil.getInstance().update(dobj);
	}

	/** The categories of the account (0: of the user's accounts): those mapped to it and those mapped to none. */
	public Criteria getCriteriaForAccountBasedServiceCategories(Long accountId, Long userId) throws Exception {
		SelectQuery all = new SelectQueryImpl(Table.getTable("ServiceCatAccountMapping")), own = new SelectQueryImpl(Table.getTable("ServiceCatAccountMapping"));
		all.addSelectColumn(Column.getColumn("ServiceCatAccountMapping", "SERVICEID"));
		own.addSelectColumn(Column.getColumn("ServiceCatAccountMapping", "SERVICEID"));
		// Account 0 widens the filter to every account of the user; account 5 keeps only the
		// categories mapped to 5.
		own.setCriteria(new Criteria(Column.getColumn("ServiceCatAccountMapping", "ACCOUNTID"), accountId != 0 ? Arrays.asList(accountId) : AccountUtil.getInstance().getUserAccounts(userId), QueryConstants.IN));
		Column id = Column.getColumn("ServiceCategory", "SERVICEID");
		// The subquery over all mapping rows makes NOT_IN match the categories mapped to no
		// account.
		return new Criteria(id, new DerivedColumn("SERVICEID", all), QueryConstants.NOT_IN).or(new Criteria(id, new DerivedColumn("SERVICEID", own), QueryConstants.IN));
	}
}
