package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.*;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/** Service templates: their request form and their approvers. */
public class ServiceTemplateUtil {

	public static ServiceTemplateUtil getInstance() {
		Object util = ServiceDeskUtil.getUtilClassInstance("ServiceTemplateUtil", null);
		return util == null ? new ServiceTemplateUtil() : (ServiceTemplateUtil) util;
	}

	public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType, String woID, String mode, DataObject woPersonality,
			boolean isArchiveMode) throws Exception {
		return new ArrayList<FieldDetail>(Arrays.asList(new FieldDetail("TITLE", true), new FieldDetail("REQUESTERID", false), new FieldDetail("SITEID", false)));
	}

	/** Active users who may approve: USER_ID, FIRST_NAME, EMAILID and DEPTNAME. */
	public SelectQuery getServiceApproverSQL() throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("SDUser", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("SDUser", "EMAILID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		sq.setCriteria(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
		return sq;
	}

	/** The approvers of a stage of the template's default workflow. */
	public List<String> getApproversForService(Long serviceID, int stageId) throws Exception {
		HashMap approvers = MSPServiceCatalogUtil.getInstance().getSelectedApproversForServiceTemplate(serviceID.toString(), "0");
		return approvers == null || approvers.get((long) stageId) == null ? new ArrayList<String>() : (List<String>) approvers.get((long) stageId);
	}

	/** The SLA associations offered for a request of the template: the template's. */
	public Criteria modifySLAAllowedValueCriteriaForServiceRequestTemplate(Criteria cri, Long userId, Long templateId) throws Exception {
		return cri.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"), templateId, QueryConstants.EQUAL));
	}

	/** The approvers of a stage for the account; the default workflow's here. */
	public List<String> getApproversForService(Long serviceID, int stageId, String accID) throws Exception {
		return getApproversForService(serviceID, stageId);
	}

	/** The approvers to choose from for the account: [{"users": [{"id", "name"}]}]. */
	public JSONArray getAccountApprovers(Long accountId) throws Exception {
		JSONArray users = new JSONArray();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(getServiceApproverSQL()).getRows("AaaUser"); it.hasNext();) {
			Row row = it.next();
			users.put(new JSONObject().put("id", row.get("USER_ID").toString()).put("name", row.get("FIRST_NAME")));
		}
		return new JSONArray().put(new JSONObject().put("users", users));
	}

	/** The approvers to choose from, by user id (org roles: "<id>_orgRoleId"), with their NAME; the MSP edition's are of the account in context. */
	public LinkedHashMap<String, Map<String, String>> getServiceApproverDetails() throws Exception {
		LinkedHashMap<String, Map<String, String>> approvers = new LinkedHashMap<String, Map<String, String>>();
		for (Object user : getAccountApprovers((Long) null).getJSONObject(0).getJSONArray("users")) {
			approvers.put(((JSONObject) user).getString("id"), Collections.singletonMap("NAME", ((JSONObject) user).optString("name")));
		}
		return approvers;
	}

	/** Copies the approval configuration of a template to its copy; the per-account one is the MSP edition's. */
	public void copyApprovalDetails(Long templateId, Long copyTemplateId, boolean is_incident_to_service) throws Exception {
	}

	/** The templates a requester's form may use: those of no user group and those of the requester's user groups. */
	public Criteria getRequesterTemplateCriteria(Long userId) throws Exception {
		SelectQuery all = new SelectQueryImpl(Table.getTable("ReqTemplateUGMapping")), own = new SelectQueryImpl(Table.getTable("ReqTemplateUGMapping"));
		all.addSelectColumn(Column.getColumn("ReqTemplateUGMapping", "TEMPLATEID"));
		own.addSelectColumn(Column.getColumn("ReqTemplateUGMapping", "TEMPLATEID"));
		own.setCriteria(new Criteria(Column.getColumn("ReqTemplateUGMapping", "USERGROUPID"), filterReqAccUgs(userId, UserGroupUtil.getInstance().getUserGroupsForUser(userId)).toArray(), QueryConstants.IN));
		Column id = Column.getColumn("RequestTemplate_List", "TEMPLATEID");
		return new Criteria(id, new DerivedColumn("TEMPLATEID", all), QueryConstants.NOT_IN).or(new Criteria(id, new DerivedColumn("TEMPLATEID", own), QueryConstants.IN));
	}

	/** The requester's user groups that their templates may use; all of them here. */
	public List<Long> filterReqAccUgs(Long userId, List<Long> assnUserGroups) throws Exception {
		return assnUserGroups;
	}

	DataObject getOrgRoles() throws Exception {
		return DataAccessUtil.getInstance().get("OrgRoles", null);
	}
}
