package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.*;
import javax.servlet.http.HttpServletRequest;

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
		sq.setCriteria(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0));
		return sq;
	}

	/** The approvers of a stage of the template's default workflow. */
	public List<String> getApproversForService(Long serviceID, int stageId) throws Exception {
		HashMap approvers = MSPServiceCatalogUtil.getInstance().getSelectedApproversForServiceTemplate(serviceID.toString(), "0");
		return approvers == null || approvers.get((long) stageId) == null ? new ArrayList<String>() : (List<String>) approvers.get((long) stageId);
	}

	DataObject getOrgRoles() throws Exception {
		return DataAccessUtil.getInstance().get("OrgRoles", null);
	}
}
