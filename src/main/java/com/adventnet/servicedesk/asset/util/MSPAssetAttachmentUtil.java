/*
 * Sets IS_GLOBAL to true on every Attachment row whose id is in the given set, using one update
 * query, then logs how many rows the update reported changing.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Set;
import java.util.logging.Logger;

/**
 * Attachments shared across accounts and helpdesks (global attachments).
 */
public class MSPAssetAttachmentUtil {

	private static Logger logger = Logger.getLogger(MSPAssetAttachmentUtil.class.getName());
	private static MSPAssetAttachmentUtil instance = new MSPAssetAttachmentUtil();

	public static MSPAssetAttachmentUtil getInstance() {
		return instance;
	}

	/** Marks the attachments of the module (account or subaccount) as global. */
	public void addAsGlobalAttachments(String module, Set<Long> attachmentIds) throws Exception {
		UpdateQueryImpl uq = new UpdateQueryImpl("Attachment");
		uq.setUpdateColumn("IS_GLOBAL", Boolean.TRUE);
		// The set becomes a Long array; an empty set gives an empty array.
		uq.setCriteria(new Criteria(Column.getColumn("Attachment", "ATTACHMENTID"), attachmentIds.toArray(new Long[0]), 8));
		// The module name only labels the log line; the message string is built even when fine
		// logging is off.
		logger.fine("Marked " + DataAccessUtil.getInstance().update(uq) + " " + module + " attachments as global");
	}
}
