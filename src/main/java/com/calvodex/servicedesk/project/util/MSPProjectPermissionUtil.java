/*
 * Adds account scoping to the base project permission checks. isUserPermittedTo can reject a
 * requester before the base check runs. getProjectRestrictionCriteria ANDs the base restriction
 * with an IN list of project ids. That list is built by getAccessibleProjectsCriteria, which
 * scopes a ProjectDetails query to an account. checkAccessForViewAllProjects answers from the
 * current technician's default project role.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.common.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class MSPProjectPermissionUtil extends ProjectPermissionUtil {
    private static MSPProjectPermissionUtil mspProjectPermissionUtil = null;
    private static Logger logger = Logger.getLogger(MSPProjectPermissionUtil.class.getName());

    public static MSPProjectPermissionUtil getInstance() throws Exception {
        if (mspProjectPermissionUtil == null) {
            mspProjectPermissionUtil = new MSPProjectPermissionUtil();
        }
        return mspProjectPermissionUtil;
    }

    @Override
    public Boolean isUserPermittedTo(Long userId, String action, Long projectId, Long milestoneOwner, Long taskOwner) throws Exception {
        // This check covers only requesters acting on a specific project. A requester who fails
        // validation against the project's account is refused unless they are listed as a project
        // member.
        if(projectId != null && !ServiceDeskUtil.getInstance().isTechnicianCheck(userId) ) {
        	Long accountID = (Long) MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[] { projectId }).get(projectId);
        	if (!MSPProjectUtil.getInstance().validateRequesterAndAccount(userId, accountID)) {
        		if(!PermissionUtil.getInstance().getProjectMembers(projectId,null).contains(userId)){
        			return false;
        		}
        	}
        }
        // Passing the account check does not grant access by itself. The base class still decides.
        return super.isUserPermittedTo(userId, action, projectId, milestoneOwner, taskOwner);
    }
    
/**
 * Non-technicians always get false. A technician gets whether their default project role carries
 * the ViewAllProjects permission.
 */
public boolean checkAccessForViewAllProjects() throws Exception {
		boolean viewAll = false;
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
	        Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userId);
	        viewAll = PermissionUtil.getInstance().checkRoleTOPermisson(defaultRole, "ViewAllProjects");
		}
		return viewAll;
	}

    @Override
    protected Criteria getProjectRestrictionCriteria(SelectQuery sql, Long userid, String baseTableName) throws Exception {
        // restrict on project restricted to user
        Criteria projectCrit = super.getProjectRestrictionCriteria(sql, userid, baseTableName);

        // additional criteria to restrict other account projects
        Criteria accessibleProjectsCrit = getAccessibleProjectsCriteria(userid, baseTableName);
        // If the base restriction is null, only the account criterion applies. Otherwise both must
        // hold.
        return projectCrit == null ? accessibleProjectsCrit : projectCrit.and(accessibleProjectsCrit);
    }


    public Criteria getAccessibleProjectsCriteria(Long userid, String baseTableName) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        sql.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
        String accountID;
        // A technician outside an API request uses the account stored under key "1" in the thread
        // local. Requesters and API calls pass "0" to modifyProjectScopeSQL.
        if (ServiceDeskUtil.getInstance().isTechnicianCheck(userid) && APIContext.getAPIRequest() == null) {
            // technician outside an API request
            accountID = (String)MSPThreadLocal.get().get("1");
        } else {
            // requester or API request
            accountID = "0";
        }
        MSPProjectUtil.getInstance().modifyProjectScopeSQL(sql, accountID);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        ArrayList projectList = new ArrayList();
        // Each matching ProjectDetails row contributes its PROJECTID to the list used for the IN
        // criterion.
        for (Iterator itr = dob.getRows("ProjectDetails"); itr.hasNext(); ) {
            projectList.add(((Row) itr.next()).getLong("PROJECTID"));
        }
        // The criterion targets the caller's base table, so the same project list filters
        // whichever table the query is built on.
        return new Criteria(Column.getColumn(baseTableName, "PROJECTID"), projectList.toArray(), QueryConstants.IN);
    }
}
