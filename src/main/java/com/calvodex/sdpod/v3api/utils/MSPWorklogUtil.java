package com.calvodex.sdpod.v3api.utils;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Which work-log fields and operations a user gets.
 */
public class MSPWorklogUtil {

	private static MSPWorklogUtil instance = new MSPWorklogUtil();
	private static final String[] BILLING_FIELDS = {"accountcontract", "billing_status"};
	private static final String[] ACC_MANAGER_FIELDS = {"id", "owner", "description", "start_time", "end_time", "time_spent", "billable_time", "is_billable", "created_time"};

	public static MSPWorklogUtil getInstance() {
		return instance;
	}

	/**
	 * Contract fields only show on request work logs that have a contract, to users who may see
	 * billing contracts; billable time only to users allowed to see it.
	 */
	public ArrayList getRemovableFieldsForWorklogMeta(Long contractId, String module) throws Exception {
		ArrayList<String> fields = new ArrayList<String>();
		if (!"request".equals(module) || contractId == null || !MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()) {
			fields.addAll(Arrays.asList(BILLING_FIELDS));
		}
		if (!isUserAllowedToViewBillableTime()) {
			fields.add("billable_time");
		}
		return fields;
	}

	/** The fields an account manager sees: time and billability, no costs. */
	public ArrayList getFieldsForAccManager() {
		return new ArrayList<String>(Arrays.asList(ACC_MANAGER_FIELDS));
	}

	/** Account managers may view, add and edit work logs, but not delete them or run operations on them. */
	public boolean isAccManagerAllowedForOperation(EntityOperation operation, String convenienceOperationName) {
		return convenienceOperationName == null && operation != EntityOperation.DELETE;
	}

	public boolean isUserAllowedToViewBillableTime() throws Exception {
		return ServiceDeskUtil.getInstance().isTechnician();
	}
}
