package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Accounts of problems and changes.
 */
public class MSPProblemAndChangeUtil {

	private static MSPProblemAndChangeUtil instance = new MSPProblemAndChangeUtil();

	public static MSPProblemAndChangeUtil getInstance() {
		return instance;
	}

	/** The account of a problem: the account of its site. */
	public Long getProblemAccountID(Long problemId) throws Exception {
		return AccountUtil.getInstance().getAccountForSite((Long) DBUtilities.getInstance().getResultObject("Problem", new Criteria(Column.getColumn("Problem", "PROBLEMID"), problemId, 0), "SITEID"));
	}
}
