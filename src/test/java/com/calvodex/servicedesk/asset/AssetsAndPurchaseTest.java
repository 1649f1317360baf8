package com.calvodex.servicedesk.asset;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.setup.util.MSPCSIUtil;
import com.calvodex.test.WebAppTestBase;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Assets, items, the CMDB CI API and purchase orders of accounts A and B; the technician works in A only. */
class AssetsAndPurchaseTest extends WebAppTestBase {

	static long accA, accB, siteA, siteB, poA, poB, woA, tech;
	static String TECH;

	@BeforeAll
	static void data() throws Exception {
		boot();
		accA = account("A");
		accB = account("B");
		siteA = site(accA);
		siteB = site(accB);
		tech = id();
		TECH = "i12tech" + tech + ":pw";
		sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, 'tech')", tech);
		sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, PASSWORD) VALUES (?, ?, ?, 'pw')", id(), tech, "i12tech" + tech);
		sql("INSERT INTO HelpDeskCrew (TECHNICIANID) VALUES (?)", tech);
		sql("INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (?, ?)", tech, accA);
		poA = po(accA);
		poB = po(accB);
		woA = id();
		sql("INSERT INTO WorkOrder (WORKORDERID, TITLE, SITEID) VALUES (?, 'printer', ?)", woA, siteA);
		sql("INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (?, ?)", woA, accA);
	}

	static long id() throws Exception {
		return Long.parseLong(DBUtilities.getInstance().getOneValue("SELECT NEXT VALUE FOR SDP_SEQ"));
	}

	static void sql(String sql, Object... args) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ps.execute();
		}
	}

	static long account(String name) throws Exception {
		long id = id();
		sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, ?)", id, "i12acc" + name + id);
		sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (?, ?)", id, "i12acc" + name + id);
		return id;
	}

	static long site(long account) throws Exception {
		long id = id();
		sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, ?)", id, "i12site" + id);
		sql("INSERT INTO SiteDefinition (SITEID) VALUES (?)", id);
		sql("INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (?, ?)", account, id);
		return id;
	}

	static long po(long account) throws Exception {
		long id = id();
		sql("INSERT INTO PurchaseOrder (PURCHASEORDERID, NAME) VALUES (?, ?)", id, "po" + id);
		sql("INSERT INTO POAccMapping (PURCHASEORDERID, ACCOUNTID) VALUES (?, ?)", id, account);
		return id;
	}

	static String name(String table, long id) throws Exception {
		return DBUtilities.getInstance().getOneValue("SELECT ORG_NAME FROM AccountDefinition WHERE ORG_ID = " + id);
	}

	static boolean linked(long wo, long po) throws Exception {
		return DBUtilities.getInstance().getOneValue("SELECT COUNT(*) FROM WorkOrderToPurchaseOrder WHERE WORKORDERID = " + wo + " AND PURCHASEORDERID = " + po).equals("1");
	}

	static final String LIST = "Requests of the purchase order", DENIED = "Not authorised";

	@Test
	void requestsOfAPurchaseOrderAreListedOnlyForItsAccount() throws Exception {
		assertTrue(call("GET", "/WOToPOAssociationList.do?poid=" + poA, null, TECH).body.contains(LIST));
		assertTrue(call("GET", "/WOToPOAssociationList.do?poid=" + poB, null, TECH).body.contains(DENIED));
		assertTrue(call("GET", "/WOToPOAssociationList.do?purchaseOrderID=" + poB, null, TECH).body.contains(DENIED));
		// the form's poid is preferred over the parameter; SDAdmin sees every account
		assertTrue(call("GET", "/WOToPOAssociationList.do?poid=" + poA + "&purchaseOrderID=" + poB, null, TECH).body.contains(LIST));
		assertTrue(call("GET", "/WOToPOAssociationList.do?poid=" + poB, null, ADMIN).body.contains(LIST));
	}

	@Test
	void requestsAndPurchaseOrdersAreAssociatedAndDetachedWithinTheUsersAccounts() throws Exception {
		assertTrue(call("GET", "/WorkOrderToPurchaseOrder.do?operation=associate_requests&purchaseOrderID=" + poA + "&checkbox=" + woA, null, TECH).body.contains(LIST));
		assertTrue(linked(woA, poA));
		assertTrue(call("GET", "/WorkOrderToPurchaseOrder.do?operation=detach_po&woID=" + woA + "&checkbox=" + poA + "&checkbox=" + poB, null, TECH).body.contains(DENIED));
		assertTrue(linked(woA, poA));
		call("GET", "/WorkOrderToPurchaseOrder.do?operation=detach_requests&purchaseOrderID=" + poA + "&checkbox=" + woA, null, TECH);
		assertFalse(linked(woA, poA));
		assertTrue(call("GET", "/WorkOrderToPurchaseOrder.do?operation=associate_po&woID=" + woA + "&checkbox=" + poB, null, TECH).body.contains(DENIED));
		call("GET", "/WorkOrderToPurchaseOrder.do?operation=associate_po&woID=" + woA + "&checkbox=" + poB, null, ADMIN);
		assertTrue(linked(woA, poB));
	}

	static String ciUpdate(String criteria, String description) throws Exception {
		String xml = "<API version=\"1.0\" locale=\"en\"><citype><criterias>" + criteria + "</criterias><newvalue><record><parameter><name>Description</name><value>" + description
				+ "</value></parameter></record></newvalue></citype></API>";
		return call("POST", "/api/cmdb/ci?OPERATION_NAME=update&INPUT_DATA=" + URLEncoder.encode(xml, "UTF-8"), null, ADMIN).body;
	}

	static String param(String name, String value) {
		return "<criteria><parameter><name compOperator=\"IS\">" + name + "</name><value>" + value + "</value></parameter></criteria>";
	}

	@Test
	void ciUpdateThroughTheXmlApiNeedsAccountAndSiteInItsCriteria() throws Exception {
		long ciA = id(), ciB = id();
		sql("INSERT INTO CI (CIID, CINAME, ACCOUNTID, SITEID) VALUES (?, 'ws-1', ?, ?), (?, 'ws-1', ?, ?)", ciA, accA, siteA, ciB, accB, siteB);
		String accountName = name("AccountDefinition", accA), siteName = DBUtilities.getInstance().getOneValue("SELECT NAME FROM SDOrganization WHERE ORG_ID = " + siteA);
		String refused = ciUpdate(param("CI Name", "ws-1") + "<reloperator>AND</reloperator>" + param("Account", accountName), "none");
		assertTrue(refused.contains("<statuscode>3020</statuscode>"), refused);
		String done = ciUpdate(param("CI Name", "ws-1") + "<reloperator>AND</reloperator>" + param("Account", accountName) + "<reloperator>AND</reloperator>" + param("Site", siteName), "moved");
		assertTrue(done.contains("<statuscode>200</statuscode>") && done.contains("1 CI(s) updated"), done);
		assertEquals("moved", DBUtilities.getInstance().getOneValue("SELECT DESCRIPTION FROM CI WHERE CIID = " + ciA));
		assertNull(DBUtilities.getInstance().getOneValue("SELECT DESCRIPTION FROM CI WHERE CIID = " + ciB));
	}

	@Test
	void itemsAreThoseOfNoAccountOrOfTheUsersAccount() throws Exception {
		long own = id(), other = id(), global = id();
		sql("INSERT INTO ItemDefinition (ITEMID, NAME) VALUES (?, 'own'), (?, 'other'), (?, 'global')", own, other, global);
		sql("INSERT INTO ItemAccountMapping (ITEMID, ACCOUNTID) VALUES (?, ?), (?, ?)", own, accA, other, accB);
		assertEquals("[" + own + ", " + global + "]", items(0L));
		assertEquals("[" + global + "]", items(accB));
	}

	static String items(Long account) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ItemDefinition"));
		query.addSelectColumn(Column.getColumn("ItemDefinition", "*"));
		query.setCriteria(new com.adventnet.ds.query.Criteria(Column.getColumn("ItemDefinition", "ITEMID"), new Long[]{0L}, 9));
		query.setCriteria(MSPCSIUtil.getInstance().getUsersAssociatedItems(query.getCriteria(), tech, account));
		java.util.List<Object> ids = new java.util.ArrayList<Object>();
		DataAccessUtil.getInstance().get(query).getRows("ItemDefinition").forEachRemaining(r -> ids.add(r.get("ITEMID")));
		return ids.toString();
	}
}
