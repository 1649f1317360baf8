/*
 * Narrows contract import, contract updates, asset lookup and parent, child and renewed contract
 * queries to accounts, on top of ContractUtil. MSPThreadLocal's map is the shared state.
 * addOrUpdateContract switches key "1" to the import's account while super runs, and
 * updateContract and getMSPCriteria read that key; getMSPCriteria also reads key "14" as a
 * view-all flag. The parent, child and renewed query hooks return the query unrestricted for the
 * system user or a user who can view all. Otherwise they join ContractAccountMapping and limit
 * ACCOUNTID to the user's accounts.
 */
package com.calvodex.servicedesk.contract.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.contract.form.ContractDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.contract.form.ImportContractForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPContractUtil extends ContractUtil {

    private static MSPContractUtil util = null;
    private static Logger logger = Logger.getLogger(MSPContractUtil.class.getName());

    protected MSPContractUtil() throws Exception {
        super();
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized MSPContractUtil getInstance() throws Exception {
        if (util == null) {
            util = new MSPContractUtil();
        }
        return util;
    }

    @Override
    public void addOrUpdateContract(HashMap csvData, ArrayList csvColumns, HttpServletRequest request, ImportContractForm f) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        Long accountId = null;
        String accountIdStr;
        // The account_import parameter must be present, since equals is called on it. "fromXLS"
        // takes the account name from each row; any other value takes one account id from the
        // form.
        if (request.getParameter("account_import").equals("fromXLS")) {
            // The account name comes from the row column named by the account parameter.
            String accountName = (String) csvData.get(request.getParameter("account"));
            try {
                // An admin gets the account created when it does not exist. Anyone else must name
                // an existing account they belong to. An unknown name gives the addAccount
                // permission message, and an account outside their list gives noPermission.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    accountId = AccountUtil.getInstance().getOrCreateAccount(accountName);
                } else {
                    accountId = AccountUtil.getInstance().getMSPAccountId(accountName);
                    ArrayList userAcc = AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
                    if (accountId != null && !userAcc.contains(accountId)) {
                        throw new Exception(bnd.getString("sdp.contract.import.noPermission"));
                    } else if (accountId == null) {
                        throw new Exception(bnd.getString("sdp.contract.import.addAccount.permission"));
                    }
                }
                accountIdStr = String.valueOf(accountId);
            } catch (Exception ex) {
                // Rethrown as a plain Exception that carries only the message, so callers get the
                // bundle text.
                throw new Exception(ex.getMessage());
            }

        } else {
            accountIdStr = request.getParameter("organization");
            // A non-admin may only import into an account they belong to. A non-numeric id makes
            // Long.valueOf throw NumberFormatException. A missing or blank organization skips the
            // check for everyone and flows on as the account id.
            if (accountIdStr != null && !"".equals(accountIdStr.trim()) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                ArrayList userAcc = AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
                if (!userAcc.contains(Long.valueOf(accountIdStr.trim()))) {
                    throw new Exception(bnd.getString("sdp.contract.import.noPermission"));
                }
            }
        }
        logger.log(Level.FINE, "Account Id in addOrUpdateContract:::: " + accountIdStr);

        // Requires a HashMap already set in MSPThreadLocal. Key "1" is switched to the import's
        // account so that super's import and updateContract see it, then reset after super
        // returns or throws.
        HashMap prevMap = MSPThreadLocal.get();
        String prevAccountId = (String) MSPThreadLocal.get().get("1");
        prevMap.put("1", accountIdStr);
        MSPThreadLocal.set(prevMap);
        try {
            super.addOrUpdateContract(csvData, csvColumns, request, f);
        } finally {
            prevMap.put("1", prevAccountId);
            MSPThreadLocal.set(prevMap);
        }
    }

    public DataObject getParentContractForAcc(Long accountID, Long contractID) throws Exception {
        // Returns main, non-expired contracts mapped to accountID that are not any contract's
        // child, as candidates for a parent contract.
        logger.log(Level.FINE, " contractID " + contractID + "Acc ID" + accountID);
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
        String contractId[] = {"CONTRACTID"};
        String childId[] = {"CHILDCONTRACTID"};
        Long statusID = getStatusID("Expired");
        Join join_subContract = new Join("MaintenanceContract", "SubContract", contractId, childId, Join.LEFT_JOIN);
        sq.addJoin(join_subContract);

        String acc_contractId[] = {"CONTRACTID"};
        Join accJoin = new Join("MaintenanceContract", "ContractAccountMapping", contractId, acc_contractId, Join.INNER_JOIN);
        sq.addJoin(accJoin);

        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
        // With the left join, a contract that appears as some contract's child has a non-null
        // CHILDCONTRACTID and is dropped.
        Criteria childCriteria = new Criteria(Column.getColumn("SubContract", "CHILDCONTRACTID"), null, QueryConstants.EQUAL);
        Criteria expireCriteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), statusID, QueryConstants.NOT_EQUAL);
        Criteria mainCriteria = new Criteria(Column.getColumn("MaintenanceContract", "ISMAINCONTRACT"), true, QueryConstants.EQUAL);

        Criteria criteria = childCriteria.and(expireCriteria);
        criteria = criteria.and(mainCriteria);
        // contractID, when given, is left out of the result; null keeps every match.
        if (contractID != null) {
            Criteria sameCriteria = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractID, QueryConstants.NOT_EQUAL);
            criteria = criteria.and(sameCriteria);
        }

        Criteria accCrit = new Criteria(Column.getColumn("ContractAccountMapping", "ACCOUNTID"), accountID, QueryConstants.EQUAL);
        criteria = criteria.and(accCrit);
        sq.setCriteria(criteria);
        logger.log(Level.FINE, "The query is:" + RelationalAPI.getInstance().getSelectSQL(sq));
        return DataAccessUtil.getInstance().get(sq);
    }

    @Override
    public String updateContract(ContractDefForm f, HttpServletRequest request, String updateFrom) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        // Reads the account that addOrUpdateContract placed under key "1", so an import update
        // sees the row's account.
        String accountId = (String) MSPThreadLocal.get().get("1");
        Long contractID = new Long(f.getContractID());
        Long accId = (Long) DBUtilities.getInstance().getResultObject("ContractAccountMapping", new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"), contractID, QueryConstants.EQUAL), "ACCOUNTID");
        logger.log(Level.FINE, " Update Contract " + contractID + "Acc Id In Thread Local::::" + accountId);
        // Only imports are checked. A contract mapped to account 5 and imported for "7" throws
        // alreadyAssociated. The same contract imported for "5", or a contract with no mapping,
        // goes on to super.
        if ((accId != null && (!String.valueOf(accId).equals(accountId)) && updateFrom.equals("Import"))) {
            throw new Exception(bnd.getString("sdp.contract.import.alreadyAssociated"));
        }
        return super.updateContract(f, request, updateFrom);
    }

    @Override
    public SelectQuery getContractAssets(Long productType, Long product, String searchString, Long contractID, Long selectedAssets[]) throws Exception {
        SelectQuery sq = super.getContractAssets(productType, product, searchString, contractID, selectedAssets);
        // Left joins keep assets that have no site or licence mapping, and they make the account
        // columns used by getMSPCriteria available.
        sq.addJoin(new Join("ResourceLocation", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("Resources", "SWLicenseAccountMapping", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        setMSPCriteria(sq);
        logger.log(Level.FINE, "getMSPCriteria() mspCriteria or accountCriteria:::" + RelationalAPI.getInstance().getSelectSQL(sq));
        return sq;
    }

    /**
     * Returns null, meaning no extra restriction, when the thread-local map is null or empty.
     */
    private Criteria getMSPCriteria() throws Exception {

        HashMap resources = MSPThreadLocal.get();
        boolean viewAll = true;
        String accountId = null;
        Criteria accountCriteria = null;
        if (resources != null && !resources.isEmpty()) {
            try {
                // A missing "14" makes the unboxing throw NullPointerException. The catch then
                // works out viewAll from the user's four scope roles, and accountCriteria stays
                // null. For {"14": false, "1": "7"} the result is (AccountSiteMapping.ACCOUNTID =
                // 7 OR SWLicenseAccountMapping.ACCOUNTID = 7) AND SITEID IN the technician's
                // sites.
                viewAll = (Boolean) resources.get("14");
                accountId = (String) resources.get("1");
                accountCriteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
                accountCriteria = accountCriteria.or(new Criteria(Column.getColumn("SWLicenseAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
            } catch (Exception ex) {
                String[] viewScope = new String[]{"ViewScopedReq", "ViewQueueReq", "ViewAssociatedAccountData", "ViewAssociatedSiteData"};
                for (int i = 0; i < viewScope.length; i++) {
                    viewAll &= !ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[i], ServiceDeskUtil.getInstance().getUserId());
                }
            }
        }
        // Without view-all, assets are limited to the technician's associated sites, with null
        // added to the site list before the IN criteria is built.
        if (!viewAll) {
            Vector techSites = ServiceDeskUtil.getInstance().getAssociatedSites(ServiceDeskUtil.getInstance().getUserId());
            techSites.add(null);
            Criteria techSitesCriteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), techSites.toArray(), QueryConstants.IN);
            if (accountCriteria != null) {
                accountCriteria = accountCriteria.and(techSitesCriteria);
            } else {
                accountCriteria = techSitesCriteria;
            }
        }
        logger.log(Level.FINE, "getMSPCriteria() mspCriteria or accountCriteria:::" + accountCriteria);
        return accountCriteria;
    }

    /**
     * The MSP criteria is placed in front of any existing criteria with AND. A null MSP criteria
     * leaves the query untouched.
     */
    private void setMSPCriteria(SelectQuery sq) throws Exception {
        Criteria oldCriteria = sq.getCriteria();
        Criteria mspCriteria = getMSPCriteria();
        if (mspCriteria != null) {
            if (oldCriteria != null) {
                mspCriteria = mspCriteria.and(oldCriteria);
            }
            sq.setCriteria(mspCriteria);
        }
    }
    /**
     * Returns the ACCOUNTID of the first mapping row for the contract, or null when the contract
     * has no mapping.
     */
    public Long getContractAccountID(Long contractId) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ContractAccountMapping"));
        sql.addSelectColumn(new Column("ContractAccountMapping", "*"));
        Criteria cri = new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"), contractId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject accMappingDO = DataAccessUtil.getInstance().get(sql);
        if(accMappingDO.containsTable("ContractAccountMapping")){
            return (Long) accMappingDO.getFirstValue("ContractAccountMapping", "ACCOUNTID");
        }
        return null;
    }

	/**
	 * Leaves the query unchanged for the system user or a user who can view all. Otherwise it adds
	 * the inner join and merges an ACCOUNTID IN criteria built from the user's read-only account
	 * set.
	 */
	protected void modifyParentContractSelectQueryForMSP(SelectQuery sq) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		if (ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
			return;
		}
		if (MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
			return;
		}
		sq.addJoin(new Join("MaintenanceContract", "ContractAccountMapping", new String[] { "CONTRACTID" },
				new String[] { "CONTRACTID" }, Join.INNER_JOIN));

		Criteria criteria = sq.getCriteria();
		Set userAccs = AccountUtil.getInstance().getUserAccounts_ReadOnly(userId);
		Criteria accCrit = new Criteria(new Column("ContractAccountMapping", "ACCOUNTID"), userAccs.toArray(),
				QueryConstants.IN);
		criteria = APIFrameworkUtil.mergeCriteria(criteria, accCrit);
		sq.setCriteria(criteria);

	}

	@Override
	public SelectQuery getChildDetail(Long contractID) throws Exception {
		// super builds the query, and the account limit is added only for users who are neither
		// the system user nor allowed to view all.
		SelectQuery sq = super.getChildDetail(contractID);
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		if (ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
			return sq;
		}
		if (MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
			return sq;
		}
		addAccountCriteriaForSelectQuery(sq);
		return sq;
	}

	@Override
	public SelectQuery getRenewdDetail(Long contractID) throws Exception {
		// Applies the same system-user and view-all guards as getChildDetail before adding the
		// account limit.
		SelectQuery sq = super.getRenewdDetail(contractID);
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		if (ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
			return sq;
		}
		if (MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
			return sq;
		}
		addAccountCriteriaForSelectQuery(sq);
		return sq;
	}

	private void addAccountCriteriaForSelectQuery(SelectQuery sq) throws Exception {
		// The mapping join is added only when MaintenanceContract is queried and the mapping table
		// is not yet in the query, so it is not joined twice.
		if (sq.getTableList().contains(Table.getTable("MaintenanceContract"))
				&& !sq.getTableList().contains(Table.getTable("ContractAccountMapping"))) {
			Join join = new Join("MaintenanceContract", "ContractAccountMapping", new String[] { "CONTRACTID" },
					new String[] { "CONTRACTID" }, Join.INNER_JOIN);
			sq.addJoin(join);
		}
		// A query that still lacks ContractAccountMapping, because it has neither table, is
		// returned without an account limit.
		if (sq.getTableList().contains(Table.getTable("ContractAccountMapping"))) {

			Set userAccs = AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId());
			Criteria accCriteria = new Criteria(Column.getColumn("ContractAccountMapping", "ACCOUNTID"),
					userAccs.toArray(), QueryConstants.IN);
			Criteria criteria = sq.getCriteria();
			// The account limit is ANDed after any criteria super already set. With no criteria it
			// becomes the whole criteria.
			if (criteria != null) {
				criteria = criteria.and(accCriteria);
			} else {
				criteria = accCriteria;
			}
			sq.setCriteria(criteria);

		}
	}
}
