/*
 * Lets the default conversion build the comment row, then sends notifications before returning the
 * row unchanged. A comment form is filled from that row, the acting user and the solution, and one
 * CommentAdded notification goes to each owner row of the solution.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.comment.form.CommentsForm;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Comments of a solution (/solutions/{id}/comments). A new comment mails the Comment notification (CommentAdded)
 * to the solution's owners, from the comment form (the edition's is registered as "CommentsForm") with the solution's account.
 */
public class SolutionCommentsHandler extends DefaultEntityHandler {

	public SolutionCommentsHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		Long solutionId = apiRequest.navigationInfo.getParentId();
		// A registered edition form is used when present; otherwise the base CommentsForm.
		Object form = ServiceDeskUtil.getUtilClassInstance("CommentsForm", null);
		CommentsForm comment = form == null ? new CommentsForm() : (CommentsForm) form;
		Map<String, Object> values = new HashMap<String, Object>();
		// Comment is read from the built row, so it is the text about to be stored; CommentedBy is
		// the acting user's first name.
		values.put("Comment", dobj.getFirstValue("SolutionComments", "COMMENTS"));
		values.put("CommentedBy", DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), apiRequest.userId, QueryConstants.EQUAL), "FIRST_NAME"));
		// AccountId comes from the parent solution's mapping, and the parent id comes from the
		// request's path.
		values.put("AccountId", DBUtilities.getInstance().getResultObject("SolutionAccountMapping", new Criteria(Column.getColumn("SolutionAccountMapping", "SOLUTIONID"), solutionId, QueryConstants.EQUAL), "ACCOUNTID"));
		comment.populate(values);
		Iterator<Row> owners = DataAccessUtil.getInstance().get("SolutionOwner", new Criteria(Column.getColumn("SolutionOwner", "SOLUTIONID"), solutionId, QueryConstants.EQUAL)).getRows("SolutionOwner");
		// A solution without owners sends nothing; the same filled form serves every owner.
		while (owners.hasNext()) {
			NotificationContentForm.getInstance("Comment").sendNotification("CommentAdded", comment, owners.next().getLong("OWNERID"));
		}
		return dobj;
	}
}
