/*
 * Reads the requests linked to a project by joining WorkOrder to ProjectWorkOrders on WORKORDERID
 * and filtering on PROJECTID. The query passes through getModifiedQuery before it runs. This class
 * returns that query as is, and a class registered under the util name may override the hook to
 * change it.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Requests associated with projects (ProjectWorkOrders).
 */
public class ProjectRequestAssociationUtil {

	private static ProjectRequestAssociationUtil instance = null;

	/** The class registered as PROJECT_REQUEST_ASSOCIATION_UTIL, else this one. */
	public static synchronized ProjectRequestAssociationUtil getInstance() {
		if (instance == null) {
			Object util = ServiceDeskUtil.getUtilClassInstance("PROJECT_REQUEST_ASSOCIATION_UTIL", null);
			instance = util == null ? new ProjectRequestAssociationUtil() : (ProjectRequestAssociationUtil) util;
		}
		return instance;
	}

	/** The project's requests with every table of the query, as the edition modifies it. */
	public DataObject getAssociatedRequests(Long projectId) throws Exception {
		SelectQuery qry = new SelectQueryImpl(Table.getTable("WorkOrder"));
		qry.addJoin(new Join("WorkOrder", "ProjectWorkOrders", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
		qry.setCriteria(new Criteria(Column.getColumn("ProjectWorkOrders", "PROJECTID"), projectId, QueryConstants.EQUAL));
		// The inner join drops work orders with no ProjectWorkOrders row, so the result holds only
		// requests linked to this project.
		return DataAccessUtil.getInstance().get(getModifiedQuery(qry));
	}

	/**
	 * Identity hook: returns the same query object unchanged.
	 */
	public SelectQuery getModifiedQuery(SelectQuery qry) throws Exception {
		return qry;
	}
}
