package com.calvodex.servicedesk.contract.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.contract.form.ContractDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.contract.form.ImportContractForm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Maintenance contracts: their import and update, the assets that can be added to one, and the
 * queries of parent, child and renewed contracts.
 */
public class ContractUtil {

	private static Logger logger = Logger.getLogger(ContractUtil.class.getName());
	private static ContractUtil instance;

	protected ContractUtil() throws Exception {
	}

	/** The edition's contract util: the class registered as ContractUtil, else this one. */
	public static synchronized ContractUtil getInstance() throws Exception {
		if (instance == null) {
			Object util = ServiceDeskUtil.getUtilClassInstance("ContractUtil", null);
			instance = util == null ? new ContractUtil() : (ContractUtil) util;
		}
		return instance;
	}

	private static Criteria eq(String table, String column, Object value) {
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	public Long getStatusID(String statusName) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("ContractStatus", eq("ContractStatus", "STATUSNAME", statusName), "STATUSID");
	}

	/**
	 * Imports one row of a contract file (csvData: column name to value). The request parameter
	 * of each contract field (contractName, description, fromDate, toDate) names its column; dates
	 * are in the form's date format. A contract of the same name is updated, otherwise one is
	 * added, mapped to the thread's account (MSPThreadLocal "1") when there is one.
	 */
	public void addOrUpdateContract(HashMap csvData, ArrayList csvColumns, HttpServletRequest request, ImportContractForm f) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		String name = value(csvData, csvColumns, request, "contractName");
		if (name == null || name.trim().isEmpty()) {
			throw new Exception(bnd.getString("sdp.contract.import.nameMissing"));
		}
		SimpleDateFormat format = new SimpleDateFormat(f.getDateFormat());
		ContractDefForm form = new ContractDefForm();
		form.setContractName(name.trim());
		form.setDescription(value(csvData, csvColumns, request, "description"));
		form.setFromDate(date(value(csvData, csvColumns, request, "fromDate"), format, bnd));
		form.setToDate(date(value(csvData, csvColumns, request, "toDate"), format, bnd));
		Long contractId = (Long) DBUtilities.getInstance().getResultObject("MaintenanceContract", eq("MaintenanceContract", "CONTRACTNAME", form.getContractName()), "CONTRACTID");
		if (contractId != null) {
			form.setContractID(String.valueOf(contractId));
			updateContract(form, request, "Import");
		} else {
			addContract(form);
		}
	}

	private static String value(HashMap csvData, ArrayList csvColumns, HttpServletRequest request, String field) {
		String column = request.getParameter(field);
		return column != null && csvColumns.contains(column) ? (String) csvData.get(column) : null;
	}

	private static Long date(String value, SimpleDateFormat format, SDResourceBundle bnd) throws Exception {
		try {
			return value == null || value.trim().isEmpty() ? null : format.parse(value.trim()).getTime();
		} catch (ParseException e) {
			throw new Exception(bnd.getString("sdp.contract.import.invalidDate", value));
		}
	}

	/** A contract whose end date has passed is added as Expired. */
	private Long addContract(ContractDefForm f) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("MaintenanceContract");
		row.set("CONTRACTNAME", f.getContractName());
		row.set("DESCRIPTION", f.getDescription());
		row.set("FROMDATE", f.getFromDate());
		row.set("TODATE", f.getToDate());
		row.set("STATUSID", getStatusID(f.getToDate() != null && f.getToDate() < System.currentTimeMillis() ? "Expired" : "Active"));
		dobj.addRow(row);
		Long accountId = MSPThreadLocal.getAccountId();
		if (accountId != null && accountId != 0) {
			Row mapping = new Row("ContractAccountMapping");
			mapping.set("CONTRACTID", row.get("CONTRACTID"));
			mapping.set("ACCOUNTID", accountId);
			dobj.addRow(mapping);
		}
		DataAccessUtil.getInstance().add(dobj);
		return (Long) row.get("CONTRACTID");
	}

	/** Sets the form's given fields on the contract (updateFrom: where the update comes from, e.g. "Import"); returns the message to show. */
	public String updateContract(ContractDefForm f, HttpServletRequest request, String updateFrom) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		DataObject dobj = DataAccessUtil.getInstance().get("MaintenanceContract", eq("MaintenanceContract", "CONTRACTID", Long.valueOf(f.getContractID())));
		Row row = dobj.getFirstRow("MaintenanceContract");
		if (row == null) {
			throw new Exception(bnd.getString("sdp.contract.notFound"));
		}
		Object[][] values = {{"CONTRACTNAME", f.getContractName()}, {"DESCRIPTION", f.getDescription()}, {"FROMDATE", f.getFromDate()}, {"TODATE", f.getToDate()}};
		for (Object[] value : values) {
			if (value[1] != null) {
				row.set((String) value[0], value[1]);
			}
		}
		dobj.updateRow(row);
		DataAccessUtil.getInstance().update(dobj);
		logger.log(Level.FINE, "Contract {0} updated from {1}", new Object[]{f.getContractID(), updateFrom});
		return bnd.getString("sdp.contract.update.success", row.get("CONTRACTNAME"));
	}

	/**
	 * The assets that can be added to a contract: of the type (productType) and product when
	 * given, whose name contains the search string, leaving out the contract's assets and those
	 * already selected.
	 */
	public SelectQuery getContractAssets(Long productType, Long product, String searchString, Long contractID, Long selectedAssets[]) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		sq.addJoin(new Join("Resources", "ResourceLocation", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("Resources", "*"));
		Criteria criteria = productType == null ? null : eq("Resources", "RESOURCETYPEID", productType);
		if (product != null) {
			criteria = APIFrameworkUtil.mergeCriteria(criteria, eq("Resources", "COMPONENTID", product));
		}
		if (searchString != null && !searchString.trim().isEmpty()) {
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("Resources", "RESOURCENAME"), searchString.trim(), QueryConstants.CONTAINS));
		}
		if (contractID != null) {
			SelectQuery ofContract = new SelectQueryImpl(Table.getTable("ContractAssets"));
			ofContract.addSelectColumn(Column.getColumn("ContractAssets", "RESOURCEID"));
			ofContract.setCriteria(eq("ContractAssets", "CONTRACTID", contractID));
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("Resources", "RESOURCEID"), new DerivedColumn("RESOURCEID", ofContract), QueryConstants.NOT_IN));
		}
		if (selectedAssets != null && selectedAssets.length > 0) {
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("Resources", "RESOURCEID"), selectedAssets, QueryConstants.NOT_IN));
		}
		sq.setCriteria(criteria);
		return sq;
	}

	/** The contracts that can be the parent of a contract: main ones, not expired, not sub contracts, not the contract itself. */
	public DataObject getParentContracts(Long contractID) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
		sq.addJoin(new Join("MaintenanceContract", "SubContract", new String[]{"CONTRACTID"}, new String[]{"CHILDCONTRACTID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
		Criteria criteria = eq("SubContract", "CHILDCONTRACTID", null).and(eq("MaintenanceContract", "ISMAINCONTRACT", true))
				.and(new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), getStatusID("Expired"), QueryConstants.NOT_EQUAL));
		if (contractID != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractID, QueryConstants.NOT_EQUAL));
		}
		sq.setCriteria(criteria);
		modifyParentContractSelectQueryForMSP(sq);
		return DataAccessUtil.getInstance().get(sq);
	}

	/** The contracts that can be the parent of a contract of the account; in this edition, those of getParentContracts. */
	public DataObject getParentContractForAcc(Long accountID, Long contractID) throws Exception {
		return getParentContracts(contractID);
	}

	/** Narrows the parent contract query; nothing here. */
	protected void modifyParentContractSelectQueryForMSP(SelectQuery sq) throws Exception {
	}

	/** The sub contracts of the contract. */
	public SelectQuery getChildDetail(Long contractID) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
		sq.addJoin(new Join("MaintenanceContract", "SubContract", new String[]{"CONTRACTID"}, new String[]{"CHILDCONTRACTID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
		sq.setCriteria(eq("SubContract", "PARENTCONTRACTID", contractID));
		return sq;
	}

	/** The contracts that renew the contract. */
	public SelectQuery getRenewdDetail(Long contractID) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
		sq.setCriteria(eq("MaintenanceContract", "RENEWEDFROM", contractID));
		return sq;
	}
}
