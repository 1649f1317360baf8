package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;

import java.util.Arrays;
import java.util.List;

/**
 * Visibility (public or restricted) of attachments.
 */
public class MSPAttachmentUtil {

	private static MSPAttachmentUtil instance = new MSPAttachmentUtil();
	/** Modules whose attachments carry a visibility status. */
	private static final List<String> VISIBILITY_MODULES = Arrays.asList("account", "accountcontract");

	public static MSPAttachmentUtil getInstance() {
		return instance;
	}

	public boolean isVisibilityStatusAvailableModule(String module) {
		return module != null && VISIBILITY_MODULES.contains(module.toLowerCase());
	}

	/** Restricted attachments are for technicians only. */
	public boolean canUserViewRestrictedAttachments(APIRequest apiRequest) throws Exception {
		return ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId);
	}
}
