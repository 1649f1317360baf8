/*
 * Extends SDPSamlUtil with SAML configurations per account. addMappingDetails deletes an account's
 * AccountSPMapping row before adding its new one, so the writes it makes keep one row per account.
 * MSPSamlConfig holds each configuration's name, description and default flag, and
 * getSamlMappingIdForAccount resolves an account through its row or the default. validateAccounts
 * checks a list before mapping, and the JSON helpers list accounts for the administration pages.
 */
package com.calvodex.servicedesk.authentication.saml.util;

import com.adventnet.authentication.saml.settings.SamlSettings;
import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SAML configurations per account: an account is mapped to one configuration (AccountSPMapping),
 * excluded from SAML (mapping with no SPID), or follows the default configuration (no mapping).
 */
public class MSPSamlUtil extends SDPSamlUtil {

	private static MSPSamlUtil instance = null;

	/**
	 * Created lazily under the class lock. The instance is kept in its own static field, so
	 * SDPSamlUtil.getInstance never returns this subclass.
	 */
	public static synchronized MSPSamlUtil getInstance() {
		if (instance == null) {
			instance = new MSPSamlUtil();
		}
		return instance;
	}

	private static Criteria mapping(String column, Object value) {
		return new Criteria(Column.getColumn("AccountSPMapping", column), value, QueryConstants.EQUAL);
	}

	/** The configuration of the account: its own, none when excluded, else the default one. */
	public Long getSamlMappingIdForAccount(Long accountId) throws Exception {
		// A null account skips the lookup and goes straight to the default. An excluded account
		// returns its row's null SPID rather than the default. For example, account 5 with no row
		// and default SPID 2 gives 2.
		Row row = accountId == null ? null : DBUtilities.getInstance().getTheFirstRow("AccountSPMapping", mapping("ACCOUNTID", accountId));
		if (row != null) {
			return (Long) row.get("SPID");
		}
		return (Long) DBUtilities.getInstance().getResultObject("MSPSamlConfig", new Criteria(Column.getColumn("MSPSamlConfig", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL), "SPID");
	}

	public SamlSettings getSamlSettings(Long id) throws Exception {
		return id == null ? null : SamlUtil.getSamlSettings(DataAccessUtil.getInstance().get("SAMLIDP", new Criteria(Column.getColumn("SAMLIDP", "ID"), id, QueryConstants.EQUAL)));
	}

	public List<Long> getAccountsForSP(Long spId) throws Exception {
		return accounts(mapping("SPID", spId));
	}

	public List<Long> getExcludedAccounts() throws Exception {
		// Excluded accounts are those whose mapping row has a null SPID.
		return accounts(mapping("SPID", null));
	}

	private List<Long> accounts(Criteria crit) throws Exception {
		List<Long> accounts = new ArrayList<Long>();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("AccountSPMapping", crit).getRows("AccountSPMapping"); it.hasNext();) {
			accounts.add((Long) it.next().get("ACCOUNTID"));
		}
		return accounts;
	}

	/** Saves the name of the configuration and maps the given accounts to it; a default one replaces the former default. */
	public void addMappingDetails(Long spId, String name, JSONArray accounts, String description, boolean isDefault) throws Exception {
		// Clears the flag on every configuration first, so the row added below is the only default
		// afterwards. A non-default save leaves other flags as they are.
		if (isDefault) {
			UpdateQueryImpl clear = new UpdateQueryImpl("MSPSamlConfig");
			clear.setUpdateColumn("ISDEFAULT", Boolean.FALSE);
			DataAccessUtil.getInstance().update(clear);
		}
		// Deleting then adding replaces this configuration's row. Accounts mapped earlier but
		// absent from the list keep their old mapping rows.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("MSPSamlConfig", "SPID"), spId, QueryConstants.EQUAL));
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row("MSPSamlConfig", "SPID", spId, "NAME", name, "DESCRIPTION", description, "ISDEFAULT", isDefault));
		for (int i = 0; accounts != null && i < accounts.length(); i++) {
			// Removing the account's existing row first moves it from another configuration, or
			// out of exclusion, into this one.
			DataAccessUtil.getInstance().delete(mapping("ACCOUNTID", accounts.getLong(i)));
			dobj.addRow(row("AccountSPMapping", "ACCOUNTID", accounts.getLong(i), "SPID", spId));
		}
		// The default reset and the deletions above have already run on their own. This call
		// writes the configuration row and the new mapping rows.
		DataAccessUtil.getInstance().update(dobj);
	}

	/** Accounts of the list that cannot be mapped to configuration id, each with the reason. */
	public JSONArray validateAccounts(Long id, String accountsJSON, SDResourceBundle bnd) throws Exception {
		JSONArray accounts = new JSONArray(accountsJSON), invalid = new JSONArray();
		for (int i = 0; i < accounts.length(); i++) {
			long accountId = accounts.getLong(i);
			String name = AccountUtil.getInstance().getAccountName(accountId);
			Row row = DBUtilities.getInstance().getTheFirstRow("AccountSPMapping", mapping("ACCOUNTID", accountId));
			String message = null;
			// Checks run in order: unknown account, excluded account, then account mapped to
			// another configuration. An account with no row, or already mapped to id, passes. For
			// example, account 7 mapped to SPID 3 while id is 4 is reported with configuration 3's
			// name.
			if (name == null) {
				message = bnd.getString("msp.saml.account.notfound", accountId);
			} else if (row != null && row.get("SPID") == null) {
				message = bnd.getString("msp.saml.account.excluded", name);
			} else if (row != null && !row.get("SPID").equals(id)) {
				message = bnd.getString("msp.saml.account.mapped", name, DBUtilities.getInstance().getResultObject("MSPSamlConfig",
						new Criteria(Column.getColumn("MSPSamlConfig", "SPID"), row.get("SPID"), QueryConstants.EQUAL), "NAME"));
			}
			if (message != null) {
				invalid.put(new JSONObject().put("id", accountId).put("message", message));
			}
		}
		return invalid;
	}

	public JSONObject getAccountJSON(Long accountId) throws Exception {
		return new JSONObject().put("id", accountId).put("name", AccountUtil.getInstance().getAccountName(accountId));
	}

	/** The accounts that follow the default configuration (no mapping), with the default configuration's id. */
	public JSONObject getDefaultAccoutsAsJSON(HttpServletRequest request) throws Exception {
		JSONArray accounts = new JSONArray();
		// Walks the accounts visible to the current user, the keys of getAllAccounts, and keeps
		// only those without a mapping row. Excluded and explicitly mapped accounts are therefore
		// left out.
		for (Object accountId : AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId()).keySet()) {
			if (DBUtilities.getInstance().getTheFirstRow("AccountSPMapping", mapping("ACCOUNTID", accountId)) == null) {
				accounts.put(getAccountJSON((Long) accountId));
			}
		}
		// A null account id reads the default configuration directly. A null result is written as
		// JSONObject.NULL so the default_id key stays present.
		Long defaultId = getSamlMappingIdForAccount(null);
		return new JSONObject().put("accounts", accounts).put("default_id", defaultId == null ? JSONObject.NULL : defaultId);
	}
}
