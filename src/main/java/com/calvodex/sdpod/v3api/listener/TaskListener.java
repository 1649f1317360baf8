/*
 * On an add whose task has an owner, fills a TaskForm with the task's id, title and account name,
 * and passes it with the owner's id to the notification sender; other events and ownerless tasks
 * do nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.project.form.TaskForm;

/**
 * Mails the owner of a task added with one (notification Task / TaskAdded).
 */
public class TaskListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EntityBeanObject task = event.new_beanobj;
		EntityBeanObject owner = task == null ? null : task.getEntityBeanObject("owner");
		// A null task yields a null owner, so past this check the task is known to be present.
		if (event.getType() != EventType.ADD || owner == null) {
			return;
		}
		TaskForm form = new TaskForm();
		form.setTaskid(task.getId());
		form.setTitle(task.optString("title"));
		EntityBeanObject account = task.getEntityBeanObject("account");
		form.setDisp_AccountId(account == null ? null : AccountUtil.getInstance().getAccountName(account.getId()));
		NotificationContentForm.getInstance("Task").sendNotification("TaskAdded", form, owner.getId());
	}
}
