package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;

import org.json.JSONObject;

/**
 * Billing of work: contracts' consumed units, the work-log totals of requests and billed work logs.
 * Units are hours of billable work; a 'Fixed Charge' plan consumes none.
 */
public class MSPBillingUtil {

	private static MSPBillingUtil instance = new MSPBillingUtil();
	public static final String FIXED_CHARGE = "Fixed Charge";
	/** WorkLogCharges.BILLINGSTATUS of a billed work log (1 = unbilled). */
	public static final long BILLED = 2L;

	public static MSPBillingUtil getInstance() {
		return instance;
	}

	private static Criteria eq(String table, String column, Object value) {
		return new Criteria(Column.getColumn(table, column), value, 0);
	}

	private static double num(Row row, String column) {
		Number n = (Number) row.get(column);
		return n == null ? 0 : n.doubleValue();
	}

	public ServicePlanDetails getServicePlan(Long servicePlanId) throws Exception {
		Row row = DBUtilities.getInstance().getTheFirstRow("ServicePlan", eq("ServicePlan", "SERVICEPLANID", servicePlanId));
		return row == null ? null : new ServicePlanDetails(row);
	}

	public Long getAccountForContract(Long contractId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("AccountContract", eq("AccountContract", "CONTRACTID", contractId), "ACCOUNTID");
	}

	/** The plan's hours plus top-ups less the hours consumed; unlimited for a fixed-charge plan. */
	public double getRemainingAllowance(Long contractId, Long servicePlanId) throws Exception {
		ServicePlanDetails plan = getServicePlan(servicePlanId);
		Row contract = getContract(contractId);
		if (plan == null || contract == null || FIXED_CHARGE.equals(plan.getPlanType())) {
			return Double.MAX_VALUE;
		}
		return plan.getFixedUnits() + num(contract, "TOPUPUNITS") - num(contract, "CONSUMEDUNITS");
	}

	/** The contract of a work log: its own, else the one of its request. */
	public Long getContractIdFromChargeId(Long chargeId) throws Exception {
		Long contractId = (Long) DBUtilities.getInstance().getResultObject("WorkLogCharges", eq("WorkLogCharges", "REQUESTCHARGEID", chargeId), "CONTRACTID");
		Long woId = contractId != null ? null : (Long) DBUtilities.getInstance().getResultObject("WorkOrderToCharge", eq("WorkOrderToCharge", "CHARGEID", chargeId), "WORKORDERID");
		return woId == null ? contractId : (Long) DBUtilities.getInstance().getResultObject("WorkOrderBillingDetails", eq("WorkOrderBillingDetails", "WORKORDERID", woId), "CONTRACTID");
	}

	/** Billable time of the work log: billable_time when given, else time_spent. */
	private long getBillableMilliSec(MSPWorklogBean worklog) throws Exception {
		JSONObject time = worklog.optJSONObject("billable_time");
		return worklog.getTimeMilliSec(time != null ? time : worklog.optJSONObject("time_spent"));
	}

	/** Adds (or, add false, gives back) the hours of a billable work log to its contract's consumed units. */
	public void addOrRemoveWorklogConsumedUnits(MSPWorklogBean worklog, boolean add) throws Exception {
		Long contractId = worklog.getContractID() != null ? worklog.getContractID() : getContractIdFromChargeId(worklog.getId());
		if (contractId == null || !Boolean.TRUE.equals(worklog.isBillable())) {
			return;
		}
		DataObject dobj = DataAccessUtil.getInstance().get("AccountContract", eq("AccountContract", "CONTRACTID", contractId));
		Row contract = dobj.getFirstRow("AccountContract");
		ServicePlanDetails plan = contract == null ? null : getServicePlan((Long) contract.get("SERVICEPLANID"));
		if (plan == null || FIXED_CHARGE.equals(plan.getPlanType())) {
			return;
		}
		double hours = getBillableMilliSec(worklog) / 3600000.0;
		contract.set("CONSUMEDUNITS", num(contract, "CONSUMEDUNITS") + (add ? hours : -hours));
		dobj.updateRow(contract);
		DataAccessUtil.getInstance().update(dobj);
	}

	/** Adds (or takes back) a work log's time, billable time and charge to its request's totals. */
	public void addOrRemoveWorklogMetaData(Long requestId, MSPWorklogBean worklog, boolean add) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("WorkOrderBillingDetails", eq("WorkOrderBillingDetails", "WORKORDERID", requestId));
		Row row = dobj.getFirstRow("WorkOrderBillingDetails");
		if (row == null) {
			row = new Row("WorkOrderBillingDetails");
			row.set("WORKORDERID", requestId);
			dobj.addRow(row);
		}
		int sign = add ? 1 : -1;
		row.set("TIMESPENT", (long) num(row, "TIMESPENT") + sign * worklog.getTimeMilliSec(worklog.optJSONObject("time_spent")));
		if (Boolean.TRUE.equals(worklog.isBillable())) {
			row.set("BILLABLE_TIMESPENT", (long) num(row, "BILLABLE_TIMESPENT") + sign * getBillableMilliSec(worklog));
		}
		row.set("TOTAL_CHARGE", num(row, "TOTAL_CHARGE") + sign * worklog.optDouble("total_cost", 0));
		dobj.updateRow(row);
		DataAccessUtil.getInstance().update(dobj);
	}

	/** Only a billable work log can be billed. */
	public void markWorkLogAsBilled(Long chargeId) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("WorkLogCharges", eq("WorkLogCharges", "REQUESTCHARGEID", chargeId));
		Row row = dobj.getFirstRow("WorkLogCharges");
		if (row == null || !Boolean.TRUE.equals(row.get("ISBILLABLE"))) {
			throw new IllegalArgumentException("Work log " + chargeId + " is not billable");
		}
		row.set("BILLINGSTATUS", BILLED);
		dobj.updateRow(row);
		DataAccessUtil.getInstance().update(dobj);
	}

	private static final String[][] TIME_ENTRY_COLUMNS = {{"ChargesTable", "CHARGEID", "Chargeid"}, {"ChargesTable", "TECHNICIANID", "TECHNICIANID"},
		{"AaaUser", "FIRST_NAME", "UserName"}, {"WorkOrderAccountMapping", "ACCOUNTID", "AccountId"}, {"AccountDefinition", "ORG_NAME", "AccountName"},
		{"ChargesTable", "DESCRIPTION", "DESCRIPTION"}, {"WorkOrder", "WORKORDERID", "id"}, {"WorkOrder", "WORKORDERID", "moduleid"}, {"WorkOrder", "TITLE", "title"},
		{null, "'request'", "module"}, {null, "'request'", "associatedEntity"}, {"ChargesTable", "TS_STARTTIME", "StartTime"}, {"ChargesTable", "TIMESPENT", "TIMESPENT"},
		{"WorkLogCharges", "BILLABLE_TIMESPENT", "BILLABLE_TIMESPENT"}, {"ChargesTable", "TOTAL_CHARGE", "TOTAL_CHARGE"},
		{"AccountContract", "CONTRACTNAME", "CONTRACTNAME"}, {"WorkLogCharges", "BILLINGSTATUS", "BillingStatus"}};

	/**
	 * The time entries (work logs) of requests, module "request", with their account, technician, request
	 * and billing. accountIds keeps the entries of those accounts, dates ("from,to" in ms, either may be
	 * blank) those started then; viewName "Billable Timesheets" keeps billable entries, "Non-Billable
	 * Timesheets" the others. The caller sorts by the group column (AccountName or SupportRep).
	 */
	public SelectQuery getTimeEntrySQL(String module, Long[] accountIds, String dates, String viewName, String groupColumn) throws Exception {
		if (!"request".equals(module)) {
			throw new IllegalArgumentException("No time entries of " + module);
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("ChargesTable"));
		String[][] joins = {{"ChargesTable", "WorkOrderToCharge", "CHARGEID", "CHARGEID"}, {"WorkOrderToCharge", "WorkOrder", "WORKORDERID", "WORKORDERID"},
			{"WorkOrder", "WorkOrderAccountMapping", "WORKORDERID", "WORKORDERID"}, {"WorkOrderAccountMapping", "AccountDefinition", "ACCOUNTID", "ORG_ID"},
			{"ChargesTable", "WorkLogCharges", "CHARGEID", "REQUESTCHARGEID"}, {"WorkLogCharges", "AccountContract", "CONTRACTID", "CONTRACTID"}, {"ChargesTable", "AaaUser", "TECHNICIANID", "USER_ID"}};
		for (int i = 0; i < joins.length; i++) {
			query.addJoin(new Join(joins[i][0], joins[i][1], new String[]{joins[i][2]}, new String[]{joins[i][3]}, i < 4 ? Join.INNER_JOIN : Join.LEFT_JOIN));
		}
		for (String[] c : TIME_ENTRY_COLUMNS) {
			query.addSelectColumn(Column.getColumn(c[0], c[1], c[2]));
		}
		Criteria criteria = accountIds == null ? null : new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), accountIds, QueryConstants.IN);
		String[] range = dates == null ? new String[0] : dates.split(",", -1);
		for (int i = 0; i < range.length && i < 2; i++) {
			if (!range[i].trim().isEmpty()) {
				Criteria time = new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), Long.valueOf(range[i].trim()), i == 0 ? QueryConstants.GREATER_EQUAL : QueryConstants.LESS_EQUAL);
				criteria = criteria == null ? time : criteria.and(time);
			}
		}
		Criteria billable = new Criteria(Column.getColumn("WorkLogCharges", "ISBILLABLE"), Boolean.TRUE, QueryConstants.EQUAL);
		if ("Non-Billable Timesheets".equals(viewName)) {
			billable = new Criteria(Column.getColumn("WorkLogCharges", "ISBILLABLE"), Boolean.FALSE, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("WorkLogCharges", "ISBILLABLE"), null, QueryConstants.EQUAL));
		}
		if ("Billable Timesheets".equals(viewName) || "Non-Billable Timesheets".equals(viewName)) {
			criteria = criteria == null ? billable : criteria.and(billable);
		}
		query.setCriteria(criteria);
		return query;
	}

	/* Allowances of a contract, in minutes: the plan's hours, the top-ups and the hours carried forward. */

	private Row getContract(Long contractId) throws Exception {
		return DBUtilities.getInstance().getTheFirstRow("AccountContract", eq("AccountContract", "CONTRACTID", contractId));
	}

	private static Long minutes(double hours) {
		return Math.round(hours * 60);
	}

	public Long getServicePlanIdFromContId(Long contractId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("AccountContract", eq("AccountContract", "CONTRACTID", contractId), "SERVICEPLANID");
	}

	public Long getFixedAllowance(Long contractId) throws Exception {
		ServicePlanDetails plan = getServicePlan(getServicePlanIdFromContId(contractId));
		return minutes(plan == null ? 0 : plan.getFixedUnits());
	}

	public Long getCurrentTopUpAllowance(Long contractId) throws Exception {
		return minutes(num(getContract(contractId), "TOPUPUNITS"));
	}

	/** The hours carried from earlier periods, while the contract runs at the time. */
	public Long getCarryForwardUnits(Long contractId, long atTime) throws Exception {
		Row contract = getContract(contractId);
		Long start = (Long) contract.get("STARTDATE"), end = (Long) contract.get("ENDDATE");
		boolean running = (start == null || start <= atTime) && (end == null || atTime < end);
		return running ? minutes(num(contract, "CARRYFORWARDUNITS")) : 0L;
	}

	public Long getAllowance(Long contractId) throws Exception {
		return getFixedAllowance(contractId) + getCurrentTopUpAllowance(contractId) + getCarryForwardUnits(contractId, System.currentTimeMillis());
	}

	public Long getConsumedUnits(Long contractId) throws Exception {
		return minutes(num(getContract(contractId), "CONSUMEDUNITS"));
	}

	public Long getRemainingAllowance(Long contractId) throws Exception {
		return getAllowance(contractId) - getConsumedUnits(contractId);
	}

	/** Minutes as hours and minutes; unlimited on a fixed-charge plan. */
	public String getAllowanceValue(Long contractId, Long allowance, SDResourceBundle bnd) throws Exception {
		if (FIXED_CHARGE.equals(getPlanType(contractId))) {
			return bnd.getString("sdp.msp.billing.unlimited");
		}
		if (allowance == null) {
			return "-";
		}
		long abs = Math.abs(allowance);
		return (allowance < 0 ? "-" : "") + bnd.getString("sdp.common.hrs_mins", abs / 60, abs % 60);
	}

	/** Whether the contract is its account's default contract. */
	public Boolean isDefaultContract(Long contractId) throws Exception {
		return Boolean.TRUE.equals(getContract(contractId).get("ISDEFAULT"));
	}

	/** Whether the contract has attachments, restricted ones (not public) counted only when showRestricted. */
	public boolean contractHasAttachment(Long contractId, boolean showRestricted) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ContractAttachment"));
		query.addSelectColumn(Column.getColumn("ContractAttachment", "*"));
		query.addJoin(new Join("ContractAttachment", "Attachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN));
		Criteria criteria = eq("ContractAttachment", "CONTRACTID", contractId);
		query.setCriteria(showRestricted ? criteria : criteria.and(eq("Attachment", "VISIBILITY_STATUS", "public")));
		return !DataAccessUtil.getInstance().get(query).isEmpty();
	}

	/** Whether a request's billing contract may be changed (GlobalConfig Billing/AllowContractChangeInRequest, on by default). */
	public boolean allowBillingContractChangeInRequest() throws Exception {
		return MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("Billing", "AllowContractChangeInRequest", true);
	}

	/** Whether the user holds ModifyContracts and the request's account has an active contract to associate. */
	public boolean canAssociateBillingContractWithRoleCheck(Long woId) throws Exception {
		Long accountId = MSPDeskUtil.getInstance().getWOAccountId(woId);
		return accountId != null && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyContracts")
				&& DBUtilities.getInstance().getTheFirstRow("AccountContract", eq("AccountContract", "ACCOUNTID", accountId).and(eq("AccountContract", "ISACTIVE", Boolean.TRUE))) != null;
	}

	public String getPlanType(Long contractId) throws Exception {
		ServicePlanDetails plan = getServicePlan(getServicePlanIdFromContId(contractId));
		return plan == null ? null : plan.getPlanType();
	}
}
