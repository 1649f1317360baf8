/*
 * Turns an XML update request into one update of the CI table. updateCI first calls the
 * checkForAccountSite hook. It then folds every parameter under the criterias elements into one
 * Criteria, collects the parameters of newvalue as the columns to set, and runs the update only
 * when both are non-empty. Parameter names are compared, ignoring case, with labels from the
 * caller's resource bundle, so the accepted names depend on the locale. Account and site names
 * become IN subqueries on their id columns, and name and description map to CINAME and
 * DESCRIPTION. Any other label fails with 3012.
 */
package com.calvodex.servicedesk.api.cmdb.ci;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;

import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The CI operations of the XML API. update sets the parameters of newvalue on the CIs that meet the
 * criterias: criteria elements holding parameter (name, value) elements, joined by reloperator
 * (AND / OR). Names are the localized labels of CI name, description, account and site.
 */
public class CIExecutor {

	private static Logger logger = Logger.getLogger(CIExecutor.class.getName());

	/** The executor registered under CIExecutor, else this one. */
	public static CIExecutor getInstance() {
		// A subclass registered under CIExecutor takes over. Without one, each call builds a new
		// base instance.
		CIExecutor executor = (CIExecutor) ServiceDeskUtil.getUtilClassInstance("CIExecutor", null);
		return executor == null ? new CIExecutor() : executor;
	}

	/** Checked before an update; the base accepts any criteria. */
	public void checkForAccountSite(Document doc, APIResourceBundle bnd) throws Exception {
	}

	/** Returns the number of CIs updated. */
	public int updateCI(Document doc, APIResourceBundle bnd) throws Exception {
		checkForAccountSite(doc, bnd);
		Criteria crit = null;
		NodeList criterias = doc.getElementsByTagName("criterias");
		for (int i = 0; i < criterias.getLength(); i++) {
			// The operator resets for each criterias element. A reloperator applies only to the
			// next parameter, then falls back to AND.
			String relOperator = "AND";
			for (Node cri = criterias.item(i).getFirstChild(); cri != null; cri = cri.getNextSibling()) {
				if ("reloperator".equalsIgnoreCase(cri.getNodeName())) {
					// The reloperator element is caught here by its name, before the Element
					// branch, so its text is never read as a parameter.
					relOperator = cri.getTextContent().trim();
				} else if (cri instanceof Element) {
					NodeList params = ((Element) cri).getElementsByTagName("parameter");
					for (int p = 0; p < params.getLength(); p++) {
						Criteria c = criteriaFor(text(params.item(p), "name"), text(params.item(p), "value"), bnd);
						// Example: criteria A, then reloperator OR, then a criteria holding B and
						// C. A is joined to B with or, and that result is joined to C with and,
						// because the operator resets after its first use.
						crit = crit == null ? c : "OR".equalsIgnoreCase(relOperator) ? crit.or(c) : crit.and(c);
						relOperator = "AND";
					}
				}
			}
		}
		if (crit == null) {
			throw new SDPAPIException(bnd.getString("sdp.api.cmdb.ci.nocriteria"), 3011);
		}
		UpdateQueryImpl update = new UpdateQueryImpl("CI");
		// Only the first newvalue element is read. If there is none, params stays null, the loop
		// is skipped, and the call ends in the nonewvalue 3011 error.
		NodeList params = doc.getElementsByTagName("newvalue").getLength() == 0 ? null : ((Element) doc.getElementsByTagName("newvalue").item(0)).getElementsByTagName("parameter");
		for (int p = 0; params != null && p < params.getLength(); p++) {
			// Only the name and description labels resolve here. Account or site labels fail in
			// columnFor with 3012, even though they are accepted in criteria.
			update.setUpdateColumn(columnFor(text(params.item(p), "name"), bnd), text(params.item(p), "value"));
		}
		if (update.getUpdateColumns().isEmpty()) {
			throw new SDPAPIException(bnd.getString("sdp.api.cmdb.ci.nonewvalue"), 3011);
		}
		update.setCriteria(crit);
		int count = DataAccessUtil.getInstance().update(update);
		logger.info("CIs updated through the API: " + count);
		return count;
	}

	private Criteria criteriaFor(String name, String value, APIResourceBundle bnd) throws Exception {
		if (name.equalsIgnoreCase(bnd.getString("sdp.msp.common.account"))) {
			// The value must equal an AccountDefinition ORG_NAME. A name that matches nothing
			// gives an empty subquery, so no CI meets this part.
			return new Criteria(Column.getColumn("CI", "ACCOUNTID"), idsByName("AccountDefinition", "ORG_ID", "ORG_NAME", value), QueryConstants.IN);
		}
		if (name.equalsIgnoreCase(bnd.getString("sdp.inventory.workstation.listview.site"))) {
			return new Criteria(Column.getColumn("CI", "SITEID"), idsByName("SDOrganization", "ORG_ID", "NAME", value), QueryConstants.IN);
		}
		return new Criteria(Column.getColumn("CI", columnFor(name, bnd)), value, QueryConstants.EQUAL);
	}

	/**
	 * Only builds the query SELECT idColumn FROM table WHERE nameColumn = name, wrapped for use as
	 * an IN operand. No query runs here.
	 */
	private DerivedColumn idsByName(String table, String idColumn, String nameColumn, String name) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, idColumn));
		query.setCriteria(new Criteria(Column.getColumn(table, nameColumn), name, QueryConstants.EQUAL));
		return new DerivedColumn(idColumn, query);
	}

	private String columnFor(String name, APIResourceBundle bnd) throws SDPAPIException {
		if (name.equalsIgnoreCase(bnd.getString("sdp.cmdb.ci.name"))) {
			return "CINAME";
		}
		if (name.equalsIgnoreCase(bnd.getString("sdp.cmdb.ci.description"))) {
			return "DESCRIPTION";
		}
		// The message is the localized text followed by the label as given, e.g. "<text> Owner".
		throw new SDPAPIException(bnd.getString("sdp.api.cmdb.ci.unknownfield") + " " + name, 3012);
	}

	private static String text(Node parent, String tag) {
		NodeList nodes = ((Element) parent).getElementsByTagName(tag);
		// A missing tag yields "" instead of null. Only the first matching descendant is read, and
		// its text is trimmed.
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}
}
