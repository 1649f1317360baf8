/*
 * Reads a request's template and account, reports the approvers of each template stage, and writes
 * a new approval level for a request as Approval rows. addTemplateApprovals loads the template's
 * configured approvers, picks the mapping row with the lowest stage id, collects that stage's
 * EscalateToN users and org roles, and passes them to addServiceApproval. addServiceApproval
 * numbers the new level one above the highest LEVELNO already stored for the request, so each call
 * appends a level instead of replacing one. The instance is created lazily and may be a registered
 * subclass, which the protected hooks let change the config source, mapping table and stage
 * column.
 */
package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.utils.*;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.*;
import org.json.JSONObject;

/** Approval levels of requests (Approval rows), the first stage of the request template's approvers added as one. */
public class RequestMLAUtil {

	/**
	 * Shared instance, set on the first getInstance call and reused afterwards.
	 */
	private static RequestMLAUtil instance;

	/**
	 * Carries the template id of a request; only getRequestDetailsBean fills it.
	 */
	public static class RequestDetailsBean {
		Long templateId;

		public Long getTemplateId() {
			return templateId;
		}
	}

	/**
	 * Synchronized so that two first callers cannot both build an instance; a class registered as
	 * REQUEST_MLA_UTIL wins, and it must extend RequestMLAUtil or the cast fails.
	 */
	public static synchronized RequestMLAUtil getInstance() {
		if (instance == null) {
			Object util = ServiceDeskUtil.getUtilClassInstance("REQUEST_MLA_UTIL", null);
			instance = util == null ? new RequestMLAUtil() : (RequestMLAUtil) util;
		}
		return instance;
	}

	public SelectQuery getRequestDetailsSQL(Long requestId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
		// The left join keeps the WorkOrder row even when no template row matches; only WorkOrder
		// columns are selected.
		sq.addJoin(new Join("WorkOrder", "RequestTemplate_List", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL));
		return sq;
	}

	public RequestDetailsBean getRequestDetailsBean(Long requestId) throws Exception {
		RequestDetailsBean bean = new RequestDetailsBean();
		// The template id may be null for a request without a template, which getTemplateApprovers
		// checks before it loops.
		bean.templateId = (Long) DataAccessUtil.getInstance().get(getRequestDetailsSQL(requestId)).getFirstValue("WorkOrder", "TEMPLATEID");
		return bean;
	}

	/** The stages and approvers of the template's default workflow. */
	protected DataObject getTemplateConfiguredApproversDO(Long templateId, Long requestId) throws Exception {
		// Passes the fixed string "0" as the second argument, so the result here does not depend
		// on requestId.
		return MSPServiceCatalogUtil.getInstance().getTemplateConfigDO(templateId, "0");
	}

	/**
	 * Table scanned by addTemplateApprovals for stage rows; a subclass overriding it should
	 * override getStageIdColumnName to match.
	 */
	protected String getServiceApproverMappingTable() {
		return "TempAccToApproveMapping";
	}

	protected String getStageIdColumnName() {
		return "STAGEID";
	}

	/** The approvers of each stage of the request's template for the request's account (else of its default workflow) and the approvers to choose from. */
	public JSONObject getTemplateApprovers(Long requestId) throws Exception {
		// accountId may be null: the stage loop then sends "0" as the account, while
		// getAccountApprovers receives the null itself.
		Long templateId = getRequestDetailsBean(requestId).getTemplateId(), accountId = MSPDeskUtil.getInstance().getWOAccountId(requestId);
		ServiceTemplateUtil util = ServiceTemplateUtil.getInstance();
		JSONObject levels = new JSONObject();
		// Stages 1 to 5 are tried and empty ones left out, e.g. approvers only at stages 1 and 3
		// give levels {"1": [...], "3": [...]}; without a template, levels stays empty.
		for (int stage = 1; stage <= 5 && templateId != null; stage++) {
			List<String> approvers = util.getApproversForService(templateId, stage, accountId == null ? "0" : accountId.toString());
			if (!approvers.isEmpty()) {
				levels.put("" + stage, approvers);
			}
		}
		return new JSONObject().put("levels", levels).put("approvers", util.getAccountApprovers(accountId));
	}

	/** Adds the users and org roles of the first stage of the request template's approvers as the request's next level. */
	public void addTemplateApprovals(Long requestId) throws Exception {
		DataObject approvers = getTemplateConfiguredApproversDO(getRequestDetailsBean(requestId).getTemplateId(), requestId);
		Row first = null;
		// Keeps the row with the smallest stage id; with stages 3, 1, 2 it ends on 1, and on a tie
		// the earlier row stays because the test is strict.
		for (Iterator<Row> it = approvers.getRows(getServiceApproverMappingTable()); it.hasNext();) {
			Row stage = it.next();
			first = first == null || stage.getInt(getStageIdColumnName()) < first.getInt(getStageIdColumnName()) ? stage : first;
		}
		// No stage rows means no template approvers, so no level is added.
		if (first == null) {
			return;
		}
		ArrayList<Long> users = new ArrayList<Long>(), roles = new ArrayList<Long>();
		for (Iterator<Row> it = approvers.getRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), first.get("ESCALATETOID"), QueryConstants.EQUAL)); it.hasNext();) {
			// A row with a USERID counts as a user approver; any other row's ORGROLEID is taken as
			// a role.
			Row row = it.next();
			(row.get("USERID") != null ? users : roles).add(row.getLong(row.get("USERID") != null ? "USERID" : "ORGROLEID"));
		}
		// Only WORKORDERID is read from the request's entity data by addServiceApproval.
		addServiceApproval(((DefaultEntityHandler) Entity.getByName("request").getHandlerInstance()).getEntityDO(requestId), users, roles);
	}

	/** Adds the request's next approval level: an Approval row for each user and each org role. */
	public void addServiceApproval(DataObject woDO, ArrayList<Long> servApproversList, ArrayList<Long> orgRolesList) throws Exception {
		Long requestId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
		// Level and name come from two separate reads of the same rows: existing levels 1 and 2
		// give level 3 and "level 3".
		int level = getLastApprovalLevelValue(requestId) + 1;
		String name = getNextApprovalLevelName(requestId);
		// All rows go into one DataObject and are written by a single add; with both lists empty
		// the add gets no rows.
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		for (Long id : servApproversList) {
			dobj.addRow(approval(requestId, level, name, "APPROVERID", id));
		}
		for (Long id : orgRolesList) {
			dobj.addRow(approval(requestId, level, name, "ORGROLEID", id));
		}
		DataAccessUtil.getInstance().add(dobj);
	}

	/**
	 * Sets exactly one of APPROVERID or ORGROLEID, chosen by column, and leaves the other unset.
	 */
	private static Row approval(Long requestId, int level, String name, String column, Long id) {
		Row row = new Row("Approval");
		row.set("WORKORDERID", requestId);
		row.set("LEVELNO", level);
		row.set("LEVELNAME", name);
		row.set(column, id);
		return row;
	}

	public int getLastApprovalLevelValue(Long requestId) throws Exception {
		int last = 0;
		// Takes the highest LEVELNO over the request's Approval rows, skipping null levels; with
		// no rows the result stays 0.
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("Approval", new Criteria(Column.getColumn("Approval", "WORKORDERID"), requestId, QueryConstants.EQUAL)).getRows("Approval"); it.hasNext();) {
			Integer level = it.next().getInt("LEVELNO");
			last = level != null && level > last ? level : last;
		}
		return last;
	}

	public String getNextApprovalLevelName(Long requestId) throws Exception {
		return "level " + (getLastApprovalLevelValue(requestId) + 1);
	}
}
