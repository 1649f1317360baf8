package com.adventnet.servicedesk.tasks;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Whether the user may see the record that tasks and work logs hang on.
 */
public class TaskScopeUtils {

	private static TaskScopeUtils instance = new TaskScopeUtils();

	public static TaskScopeUtils getInstance() {
		return instance;
	}

	/** The record's account (request, problem, change, project…) must be one of the API user's accounts. */
	public boolean userAllowedToViewEntity(String entityName, Long entityId) throws Exception {
		Long accountId = MSPDeskUtil.getInstance().getEntityAccountID(entityName, entityId);
		return accountId != null && AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserIdFromAPIContext()).contains(accountId);
	}
}
