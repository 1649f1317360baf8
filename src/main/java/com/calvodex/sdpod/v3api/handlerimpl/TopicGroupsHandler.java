/*
 * Serves the topic group entity through the generic entity handler and changes three parts of its
 * request flow. Authorization adds a license check, a check on the kind of caller and a guard on
 * the group named Default group. Scoping hides the group with id -1 from web-client listings.
 * Lookups from a solution resolve through the topic group mapping table.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import org.json.JSONArray;

public class TopicGroupsHandler extends DefaultEntityHandler {
    public TopicGroupsHandler(Entity entity) {
        super(entity);
    }

    public boolean isAuthorized(AuthInfo authInfo, JSONArray roles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Checks stop at the first refusal: first the SCP license, then the inherited role check,
        // then the caller must be a system user or a technician.
        if (!ServiceDeskUtil.isSCPLicense())
            return false;
        if (!super.isAuthorized(authInfo, roles, eob, apiRequest))
            return false;
		if(!ServiceDeskUtil.getInstance().isSystemUserInAPI() && !ServiceDeskUtil.getInstance().isTechnicianInAPIContext()){
			return false;
		}
		// The name comes from the old bean on the request and is compared ignoring case. Any
		// update or delete of a group currently named Default group throws error 4007 instead of
		// returning false.
		if(apiRequest.operation == EntityOperation.UPDATE||apiRequest.operation == EntityOperation.DELETE){
			String topicGroupName = apiRequest.authInfo.oldBean.getString("name");
			if("Default group".equalsIgnoreCase(topicGroupName)){
				throw new SDPAPIException("sdp.msp.default.topicgroup.modify",4007);
			}
		}
		return true;
    }

    public void applyEntityScope(SelectQuery query) {
        super.applyEntityScope(query);
        APIRequest apirequest = APIContext.getAPIRequest();
        // Only web-client requests lose the row with TOPICGROUPID -1; other API callers, and calls
        // with no request in context, still see it.
        if(apirequest != null && apirequest.isFromWebClient()){
        Criteria def_criteria = new Criteria(Column.getColumn("KB_TopicGroup", "TOPICGROUPID"),Integer.valueOf(-1),QueryConstants.NOT_EQUAL);
        Criteria crit = APIFrameworkUtil.mergeCriteria(query.getCriteria(), def_criteria);
        query.setCriteria(crit);
        }
    }

    protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity e, Long rec_id, Field foreign_key) throws SDPAPIException {
        // Chains KB_TopicGroup to TopicGroupMapping on TOPICGROUPID and then to Solution on
        // TOPICID, so the result holds the groups mapped to the solution's topic. The inner joins
        // drop groups that have no mapping.
        if(e != null && "solution".equalsIgnoreCase(e.getName())){
            sq.addJoin(new Join("KB_TopicGroup", "TopicGroupMapping", new String[]{"TOPICGROUPID"}, new String[]{"TOPICGROUPID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("TopicGroupMapping", "Solution", new String[]{"TOPICID"}, new String[]{"TOPICID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("KB_TopicGroup", "*"));
            sq.addSelectColumn(Column.getColumn("TopicGroupMapping", "*"));
            return new Criteria(Column.getColumn("Solution", "SOLUTIONID"), rec_id, QueryConstants.EQUAL);
        }
        return super.getCriteriaForRelationship(sq, e, rec_id, foreign_key);
    }
}
