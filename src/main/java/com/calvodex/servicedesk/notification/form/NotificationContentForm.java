package com.calvodex.servicedesk.notification.form;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mail.MailStandIn;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.comment.form.CommentsForm;
import com.calvodex.servicedesk.framework.util.SDFormUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.struts.action.ActionForm;

/**
 * Builds the text of a project, milestone, task or comment notification: each $Variable of the
 * module's map is replaced by the form's property of that name. The edition's class is registered
 * as "NotificationContentForm".
 */
public class NotificationContentForm {

	private String module;

	public static NotificationContentForm getInstance(String module) {
		Object util = ServiceDeskUtil.getUtilClassInstance("NotificationContentForm", null);
		NotificationContentForm contentForm = util == null ? new NotificationContentForm() : (NotificationContentForm) util;
		contentForm.module = module;
		return contentForm;
	}

	/** Project, MileStone, Task or Comment. */
	public String getModule() {
		return module;
	}

	protected HashMap getProjectVariableMap() {
		HashMap variableToForm = new HashMap();
		variableToForm.put("ProjectId", "Projectid");
		variableToForm.put("Title", "Title");
		variableToForm.put("Description", "Description");
		return variableToForm;
	}

	protected HashMap getTaskVariableMap() {
		HashMap variableToForm = new HashMap();
		variableToForm.put("TaskId", "Taskid");
		variableToForm.put("Title", "Title");
		return variableToForm;
	}

	protected HashMap getCommentVariableMap() {
		HashMap variableToForm = new HashMap();
		variableToForm.put("Comment", "Comment");
		variableToForm.put("CommentedBy", "CommentedBy");
		return variableToForm;
	}

	/** The content with the module's variables replaced, then the edition's own; a property the form lacks leaves its variable. */
	public String replaceVariables(String content, ActionForm form) throws Exception {
		// longer names first, so that $Comment does not take the start of $CommentedBy
		TreeMap variableToForm = new TreeMap(Collections.reverseOrder());
		variableToForm.putAll("Task".equals(module) ? getTaskVariableMap() : "Comment".equals(module) ? getCommentVariableMap() : getProjectVariableMap());
		for (Iterator it = variableToForm.entrySet().iterator(); it.hasNext();) {
			Map.Entry variable = (Map.Entry) it.next();
			String property = (String) variable.getValue();
			Object value;
			if (form instanceof CommentsForm) {
				value = ((CommentsForm) form).getAttribute(property);
			} else {
				try {
					value = SDFormUtil.getInstance().getFormMethodReturnValue(property, form);
				} catch (NoSuchMethodException e) {
					continue;
				}
			}
			content = content.replace("$" + variable.getKey(), value == null ? "" : value.toString());
		}
		return replaceMSPVariables(content, form);
	}

	protected String replaceMSPVariables(String content, ActionForm form) throws Exception {
		return content;
	}

	/** Mails the module's notification of the type (table NotificationContent) to the user, when both exist. */
	public void sendNotification(String notificationType, ActionForm form, Long userId) throws Exception {
		Row template = DBUtilities.getInstance().getTheFirstRow("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "MODULE"), module, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL)));
		Object email = DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL), "EMAILID");
		if (template != null && email != null) {
			MailStandIn.send(email.toString(), replaceVariables(template.getString("SUBJECT"), form), replaceVariables(template.getString("CONTENT"), form));
		}
	}
}
