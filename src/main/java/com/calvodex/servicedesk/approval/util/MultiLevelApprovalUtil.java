package com.calvodex.servicedesk.approval.util;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/** Multi-level approvals of requests and changes. */
public class MultiLevelApprovalUtil {

	private static MultiLevelApprovalUtil instance = new MultiLevelApprovalUtil();

	public static MultiLevelApprovalUtil getInstance() {
		return instance;
	}

	/** The id of the request or change whose approvals the path is under (the outermost parent). */
	public Long getModuleId(String entityName, NavigationInfo navigationInfo) {
		NavigationInfo nav = navigationInfo;
		while (nav != null && nav.getGrandParentInfo() != null) {
			nav = nav.getGrandParentInfo();
		}
		return nav == null ? null : nav.getParentId();
	}
}
