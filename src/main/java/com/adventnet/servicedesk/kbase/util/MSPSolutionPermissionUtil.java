package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;

/** Which solutions a technician may work with: those shared with all accounts or with one of the technician's accounts. */
public class MSPSolutionPermissionUtil {

	private static MSPSolutionPermissionUtil instance = new MSPSolutionPermissionUtil();

	public static MSPSolutionPermissionUtil getInstance() {
		return instance;
	}

	/** Whether the user of the API request (else the signed-in user) may forward the solution, e.g. comment on it. */
	public boolean isUserPermittedForSolutionForward(Long solutionId) throws Exception {
		MSPDeskUtil deskUtil = MSPDeskUtil.getInstance();
		if (deskUtil.isAssociatedToAllAcc(solutionId, deskUtil.getMSPModuleId("Solution"))) {
			return true;
		}
		ArrayList<Long> accounts = AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
		return !accounts.isEmpty() && !DataAccessUtil.getInstance().get("SolutionAccountMapping", new Criteria(Column.getColumn("SolutionAccountMapping", "SOLUTIONID"), solutionId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("SolutionAccountMapping", "ACCOUNTID"), accounts.toArray(), QueryConstants.IN))).isEmpty();
	}
}
