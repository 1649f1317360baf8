package com.calvodex.servicedesk.authentication.saml.util;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * SAML configurations: each is a service provider row (SAMLSP) with its identity provider (SAMLIDP).
 */
public class SDPSamlUtil {

	private static SDPSamlUtil instance = null;

	public static synchronized SDPSamlUtil getInstance() {
		if (instance == null) {
			instance = new SDPSamlUtil();
		}
		return instance;
	}

	/** SAML is on globally and, for a request naming a configuration, its identity provider is enabled. */
	public boolean isSAMLEnabled(HttpServletRequest request) throws Exception {
		Long id = getIdFromRequest(request);
		return SamlUtil.isSamlEnabled() && (id == null || !DataAccessUtil.getInstance().get("SAMLIDP", new Criteria(Column.getColumn("SAMLIDP", "ID"), id, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("SAMLIDP", "ENABLED"), Boolean.TRUE, QueryConstants.EQUAL))).isEmpty());
	}

	public Long getIdFromRequest(HttpServletRequest request) {
		String id = request.getParameter("id");
		return id == null || id.isEmpty() ? null : Long.valueOf(id);
	}

	/** The service provider of the configuration: the existing one, or a new one whose id is returned. */
	public Long constructSPDetails(Long id) throws Exception {
		if (id != null && !DataAccessUtil.getInstance().get("SAMLSP", new Criteria(Column.getColumn("SAMLSP", "ID"), id, QueryConstants.EQUAL)).isEmpty()) {
			return id;
		}
		Row sp = new Row("SAMLSP");
		Long spId = (Long) sp.get("ID");
		sp.set("ENTITYID", "urn:servicedesk:sp:" + spId);
		sp.set("ACSURL", "/SamlResponseServlet?id=" + spId);
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(sp);
		DataAccessUtil.getInstance().add(dobj);
		return spId;
	}

	/** A new row of the table with the values (column, value pairs). */
	protected static Row row(String table, Object... values) {
		Row row = new Row(table);
		for (int i = 0; i < values.length; i += 2) {
			row.set((String) values[i], values[i + 1]);
		}
		return row;
	}

	/** Turns SAML off globally when no identity provider is enabled. */
	public void disableSamlForZeroEnabled() throws Exception {
		if (DataAccessUtil.getInstance().get("SAMLIDP", new Criteria(Column.getColumn("SAMLIDP", "ENABLED"), Boolean.TRUE, QueryConstants.EQUAL)).isEmpty()) {
			SamlUtil.setSamlEnabled(false);
		}
	}
}
