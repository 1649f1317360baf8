/*
 * Integration tests for list pages fetched by GET from /listview/<name> and for CSV exports from
 * MickeyListView.do. Each call runs as ADMIN, as the account-A user AM, or as GUEST, and the tests
 * check which rows each user sees and how cells are escaped and formatted. The @BeforeAll method
 * builds shared data once: two accounts, each with a site, work order, charges, department and
 * assets, plus loans between them. Most tests add their own rows on top of that. Data goes in
 * through sql or the REST API, and view and row fetch a page and cut out the table row around a
 * marker.
 */
package com.calvodex.servicedesk.listview;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.test.WebAppTestBase;
import java.net.URLEncoder;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** List views of accounts A and B: contracts and plans, requests and their export, timesheets, asset loans. */
class ListViewsTest extends WebAppTestBase {

	/**
	 * Ids filled once by data() and read by every test; the tests build their row markers from
	 * them.
	 */
	static long accA, accB, siteA, siteB, woA, woB, am, deptA, deptB, r1, r2, r3;
	/**
	 * nameA and nameB are the account names the pages are expected to show: the name given to
	 * newAccount with the account id appended. AM is the user argument for call, built as login
	 * plus ":pw".
	 */
	static String nameA, nameB, AM;
	/**
	 * NOW is read once at class load so that due and contract dates are fixed relative to it; DAY
	 * is 24 × 60 × 60 × 1000 ms.
	 */
	static final long NOW = System.currentTimeMillis(), DAY = 86400000L;

	@BeforeAll
	static void data() throws Exception {
		// The name holds &, < and >, so a page that writes it unescaped fails the encoding checks.
		accA = newAccount("i14A&<b>");
		accB = newAccount("i14B");
		nameA = "i14A&<b>" + accA;
		nameB = "i14B" + accB;
		siteA = newSite(accA, "site");
		siteB = newSite(accB, "site");
		am = newUser("i14am", true, accA);
		AM = "i14am" + am + ":pw";
		// Lower-case "aa" puts this user first when timesheets are grouped by rep, and the
		// timesheet search for "AA-I14" finds it despite the different case.
		sql("UPDATE AaaUser SET FIRST_NAME = 'aa-i14' WHERE USER_ID = ?", am);
		// One multi-row insert grants the user three roles; the tests depend on them for the
		// user's view of account A and its work-log edit links.
		sql("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (?, 4), (?, 144), (?, 2)", am, am, am);
		woA = newWorkOrder("printer", siteA, accA);
		woB = newWorkOrder("laptop", siteB, accB);
		// 5,400,000 ms spent is 1 hrs 30 mins and 3,600,000 ms billable is 1 hrs 0 mins; with
		// total 12.5 these are the printer row's cells "1 hrs 30 mins", "1 hrs 0 mins" and
		// "12.50".
		charge(woA, 4, 5400000, 3600000L, 12.5);
		// One more billable hour on account B, so the billable total over both accounts is 1 h + 1
		// h = "2 hrs 0 mins".
		charge(woB, am, 1800000, 3600000L, 2.0);
		// A null billable time stores a non-billable charge of 600,000 ms, which is "10 mins"; it
		// appears only in the Non-Billable view.
		charge(woA, 4, 600000, null, 1.0);
		deptA = dept(siteA);
		deptB = dept(siteB);
		r1 = asset(siteA);
		r2 = asset(siteA);
		r3 = asset(siteB);
		// r1 goes on loan from site A to account B's department, due in two days: outside
		// expireIn=1 and inside expireIn=3. It also drops out of the loanable list, while r2 stays
		// free.
		loan(siteA, deptB, "Loaned", NOW + 2 * DAY, r1);
		// A loan that is already returned, so r3 is still offered in the loan picker.
		loan(siteB, deptA, "Returned", NOW - DAY, r3);
	}

	@Test
	void accountNameIsLookedUpAndEncoded() throws Exception {
		String body = view("AccountsView", "", ADMIN);
		// The whole name must come back HTML-escaped, and the raw <b> must appear nowhere on the
		// page.
		assertTrue(body.contains(nameA.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")));
		assertFalse(body.contains("<b>"));
	}

	@Test
	void contractColumns() throws Exception {
		// A fresh account, so the contract list holds only the three contracts made here.
		long acc = newAccount("i14C");
		String hours = plan("Hours", 10, true, 1, "Monthly").getString("id"), fixed = plan("Fixed Charge", 0, true, 1, "Monthly").getString("id");
		// A contract without a start date is refused, and the error names the field startdate.
		assertEquals("startdate", failedField(call("POST", "/api/v3/accountcontracts", q("{'accountcontract':{'contractname':'x','account':{'id':" + acc + "},'serviceplan':{'id':" + hours + "}}}"), ADMIN)));
		// Expected cells: plan 10 h, top-up 2 h, carried 1.5 h = 1 hrs 30 mins, total 10 + 2 + 1.5
		// = 13 hrs 30 mins, consumed 4.25 h = 4 hrs 15 mins, remaining 13.5 − 4.25 = 9 hrs 15
		// mins.
		long k1 = contract(acc, hours, "Omega support contract for the whole year", "CN-1001-ABCDEFGHIJ", NOW - DAY, NOW + DAY, true, 2, 1.5, 4.25);
		// Clearing the start date through PUT is refused in the same way as leaving it out on
		// create.
		assertEquals("startdate", failedField(call("PUT", "/api/v3/accountcontracts/" + k1, q("{'accountcontract':{'startdate':{'value':null}}}"), ADMIN)));
		// A fixed-charge contract starting tomorrow is expected as Upcoming with Unlimited and
		// dash cells; its name must appear escaped.
		long k2 = contract(acc, fixed, "<script>", "CN-2", NOW + DAY, NOW + 9 * DAY, false, 0, 0, 0);
		// Ended yesterday, so it is expected as Expired.
		long k3 = contract(acc, hours, "Old", "CN-3", NOW - 9 * DAY, NOW - DAY, false, 0, 3, 0);
		// The public attachment on k1 is the only one the usage view shows; the contracts list
		// also shows k3's restricted one.
		attach(k1, "public");
		attach(k3, "restricted");
		String body = view("AccountContracts", "?accountId=" + acc, ADMIN);
		// The billing e-mail that contract() always sends must not reach the page.
		assertFalse(body.contains("Billing e-mail") || body.contains("bill@"));
		// Each marker ends with a quote so that, for example, contractId=1 cannot match inside
		// contractId=12.
		String row1 = row(body, "contractId=" + k1 + "'"), row2 = row(body, "contractId=" + k2 + "'"), row3 = row(body, "contractId=" + k3 + "'");
		assertTrue(row1.contains("<td>Active</td><td>10 hrs 0 mins</td><td>2 hrs 0 mins</td><td>1 hrs 30 mins</td><td>13 hrs 30 mins</td><td>4 hrs 15 mins</td><td>9 hrs 15 mins</td>"), row1);
		assertTrue(row1.contains("title='Default contract'") && row1.contains("data-entity_id='" + k1 + "'"));
		// The long name is cut after 30 characters and the number after 12, each followed by "
		// ...".
		assertTrue(row1.contains(">Omega support contract for the ...</a>") && row1.contains(">CN-1001-ABCD ...</a>"), row1);
		assertTrue(row2.contains("&lt;script&gt;</a>") && row2.contains("<td>Upcoming</td><td>Unlimited</td><td>-</td><td>-</td><td>Unlimited</td><td>-</td>"), row2);
		assertTrue(row3.contains("<td>Expired</td><td>10 hrs 0 mins</td><td>0 hrs 0 mins</td><td>0 hrs 0 mins</td>") && row3.contains("paperclip"), row3);
		String usage = view("ContractUsageView", "?accountId=" + acc, ADMIN);
		// The usage view has no links and no default-contract marker, and it shows the paperclip
		// only on public attachments.
		assertFalse(usage.contains("<a href") || usage.contains("Default contract") || row(usage, ">Old</div>").contains("paperclip"));
		assertTrue(row(usage, "Omega").contains("paperclip"));
	}

	@Test
	void servicePlanColumns() throws Exception {
		// Billing modes 2, 1 and 3 are expected as Prepaid, Postpaid and the raw "3"; HalfYearly
		// is expected as "Half-yearly".
		String p1 = plan("Fixed Charge", 0, false, 2, "HalfYearly").getString("name"), p2 = plan("Hours", 10, true, 1, "Weekly").getString("name"), p3 = plan("Hours", 5, true, 3, "Fortnightly").getString("name");
		String body = view("ServicePlans", "", ADMIN);
		// An inactive plan has its name cell greyed, and a fixed-charge plan shows Unlimited
		// units.
		assertTrue(row(body, ">" + p1 + "<").contains("<td class=\"fontgray\">" + p1 + "</td><td>Fixed Charge</td><td>Unlimited</td><td>Prepaid</td><td>Half-yearly</td>"));
		assertTrue(row(body, ">" + p2 + "<").contains("<td>" + p2 + "</td><td>Hours</td><td>10.0</td><td>Postpaid</td><td>Weekly</td>"));
		assertTrue(row(body, ">" + p3 + "<").contains("<td>3</td><td>Fortnightly</td>"));
		String id = plan("Hours", 1, true, 1, "Monthly").getString("id");
		// Setting either field to null is refused, and the error names that field.
		for (String field : new String[] {"is_active", "billing_mode"}) {
			assertEquals(field, failedField(call("PUT", "/api/v3/serviceplans/" + id, q("{'serviceplan':{'" + field + "':null}}"), ADMIN)));
		}
	}

	@Test
	void requestViewShowsAccountOfSiteAndKeepsToChosenAccount() throws Exception {
		// The fresh id is mapped to account B without a site row, so the request's account must
		// still resolve through the mapping.
		long gone = id();
		sql("INSERT INTO Arc_AccountSiteMapping (ACCOUNTID, SITEID) VALUES (?, ?)", accB, gone);
		long woGone = newWorkOrder("old", gone, accB);
		String all = view("RequestsView", "", ADMIN);
		assertTrue(row(all, ">" + woA + "<").contains(">i14A&amp;") && row(all, ">" + woGone + "<").contains(nameB));
		String mine = view("RequestsView", "?accountId=" + accA, ADMIN);
		assertTrue(mine.contains(">" + woA + "<") && !mine.contains(">" + woB + "<"));
	}

	@Test
	void exportCarriesTheAccountColumnOfTheExportAccount() throws Exception {
		// stateData names the view as URL-encoded JSON.
		String state = URLEncoder.encode("{\"_VN\":\"RequestsView\"}", "UTF-8");
		Reply csv = call("GET", "/MickeyListView.do?format=csv&exportAccountId=" + accB + "&stateData=" + state, null, ADMIN);
		// The header row is followed by CRLF, as in each data row below.
		assertTrue(csv.body.startsWith("RequestId,Subject,accountsite,AccountName\r\n"), csv.body);
		assertTrue(csv.body.contains(woB + ",laptop," + siteB + "," + accB + "\r\n") && !csv.body.contains("printer"));
		// An unsupported format and an unknown view name both give 400.
		assertEquals(400, call("GET", "/MickeyListView.do?format=pdf&stateData=" + state, null, ADMIN).status);
		assertEquals(400, call("GET", "/MickeyListView.do?format=csv&stateData=" + URLEncoder.encode("{\"_VN\":\"NoView\"}", "UTF-8"), null, ADMIN).status);
	}

	@Test
	void exportKeepsToTheAccountsOfAUserNotViewingAllAndViewsToTheirRoles() throws Exception {
		// With no exportAccountId, AM's export still holds only account A's rows.
		String csv = call("GET", "/MickeyListView.do?format=csv&stateData=" + URLEncoder.encode("{\"_VN\":\"RequestsView\"}", "UTF-8"), null, AM).body;
		assertTrue(csv.contains(woA + ",printer,") && !csv.contains("laptop"), csv);
		String shown = view("RequestsView", "", AM);
		assertTrue(shown.contains(">" + woA + "<") && !shown.contains(">" + woB + "<"), shown);
		String accounts = view("AccountsView", "", AM) + call("GET", "/MickeyListView.do?format=csv&stateData=" + URLEncoder.encode("{\"_VN\":\"AccountsView\"}", "UTF-8"), null, AM).body;
		// The ids are matched between "\n" and "\r" so that only a whole CSV line with that id
		// counts.
		assertTrue(accounts.contains("i14A&amp;") && accounts.contains("\n" + accA + "\r") && !accounts.contains(nameB) && !accounts.contains("\n" + accB + "\r"), accounts);
		assertEquals(403, call("GET", "/listview/AccountsView", null, GUEST).status);
		assertEquals(403, call("GET", "/listview/ContractUsageView", null, GUEST).status);
	}

	@Test
	void timesheetsGroupSortSearchAndTotals() throws Exception {
		// accIds takes a comma-separated list; "+" encodes the space in the view name.
		String acc = "?accIds=" + accA + "," + accB + "&viewName=Billable+Timesheets";
		String body = view("Timesheets", acc, ADMIN);
		// The default order puts account A's printer first, and the billable view leaves out the
		// 10-minute charge.
		assertTrue(body.indexOf("printer") > 0 && body.indexOf("printer") < body.indexOf("laptop") && !body.contains("10 mins"), body);
		String row = row(body, "printer");
		assertTrue(row.contains("<td>administrator</td>") && row.contains("<td>1 hrs 30 mins</td><td>1 hrs 0 mins</td><td>12.50</td>") && !row.contains("loadWorkLogForm"), row);
		assertTrue(row.contains("Request :</span>") && row.contains(">" + woA + " - printer</a>"));
		// The totals are embedded as HTML-escaped JSON; 1 h from each account gives 2 hrs 0 mins.
		assertTrue(body.contains("&quot;BILLABLE_TIMESPENT_total&quot;:&quot;2 hrs 0 mins&quot;"), body);
		String byRep = view("Timesheets", acc + "&groupby=SupportRep", ADMIN);
		assertTrue(byRep.indexOf("laptop") < byRep.indexOf("printer"));
		// The technician search matches AM's first name, so only the laptop charge remains.
		String found = view("Timesheets", acc + "&search_TECHNICIANID=AA-I14", ADMIN);
		assertTrue(found.contains("laptop") && !found.contains("printer"));
	}

	@Test
	void timesheetViewNameIsKeptAsPreference() throws Exception {
		String acc = "?accIds=" + accA;
		// The chosen view is stored for AM, so later requests by AM that name no view still get
		// the non-billable one.
		assertTrue(view("Timesheets", acc + "&viewName=Non-Billable+Timesheets", AM).contains("10 mins"));
		String again = view("Timesheets", acc, AM);
		assertTrue(again.contains("10 mins") && !again.contains("1 hrs 30 mins"));
	}

	@Test
	void workLogCellsFollowRolesAndView() throws Exception {
		String acc = "?accIds=" + accA + "&viewName=Billable+Timesheets";
		String row = row(view("Timesheets", acc, AM), "printer");
		// For AM the cell opens the edit form through a JavaScript link whose quotes and
		// ampersands are escaped.
		assertTrue(row.contains("<a href=\"javascript:loadWorkLogForm(&#39;module=null&amp;mode=editworklog&amp;worklogid="));
		String guest = view("Timesheets", acc, GUEST);
		// GUEST gets none of the billing columns and no data-props.
		assertFalse(guest.contains("Contract") || guest.contains("Billing status") || guest.contains("Billable time") || guest.contains("data-props"));
		// The print view's row is found by the technician name.
		String printView = view("WorkLogPrintView", acc, AM), print = row(printView, "administrator");
		assertTrue(print.contains("<td>1 hrs 30 mins</td>") && print.contains("loadWorkLogForm"));
		assertTrue(printView.contains("<th>Billable time</th>") && !printView.contains("data-props"));
	}

	@Test
	void loanListsShowAccountAndSiteAndKeepToChosenAccount() throws Exception {
		String loanable = view("LoanableAssets", "", ADMIN);
		assertFalse(loanable.contains("asset" + r1 + "<"));
		// The site column is followed by account A's escaped name.
		assertTrue(row(loanable, "asset" + r2 + "<").contains("<td>site" + siteA + "</td><td>i14A&amp;"));
		assertFalse(view("LoanableAssets", "?accountId=" + accA, ADMIN).contains("asset" + r3 + "<"));
		// A loan without a site is refused with 4012 site.
		assertEquals("4012 site", error(call("POST", "/api/v3/loans", q("{'loan':{'department':{'id':" + deptA + "},'assets':[{'id':" + r2 + "}]}}"), ADMIN)));
		String loans = view("LoanedAssets", "?accountId=" + accB, ADMIN);
		// Filtered to account B, the loan to deptB is listed with site B, account B and then
		// account A's name, and the loan to deptA is left out.
		assertTrue(row(loans, "dept" + deptB).contains("<td>site" + siteB + "</td><td>" + nameB + "</td><td>i14A&amp;") && !loans.contains("dept" + deptA));
		// The site filter matches the department's site, so deptA shows under site A and deptB
		// does not.
		assertTrue(view("LoanedAssets", "?site=" + siteA, ADMIN).contains("dept" + deptA + "<"));
		assertFalse(view("LoanedAssets", "?site=" + siteA, ADMIN).contains("dept" + deptB + "<"));
		// expireIn counts days; a loan due in two days falls outside 1 and inside 3.
		assertFalse(view("LoanedAssets", "?expireIn=1", ADMIN).contains("dept" + deptB + "<"));
		assertTrue(view("LoanedAssets", "?expireIn=3", ADMIN).contains("dept" + deptB + "<"));
		String picker = view("LoanSelectResources", "?accountId=" + accB, ADMIN);
		// r3's loan is returned, so the picker offers r3 for account B; r2 belongs to account A
		// and is left out.
		assertTrue(row(picker, "asset" + r3 + "<").contains("<td>site" + siteB + "</td><td>" + nameB + "</td>") && !picker.contains("asset" + r2 + "<"));
	}

	@Test
	void loanRegistryCountsAndSiteRestriction() throws Exception {
		String all = view("LoanRegistry", "", ADMIN);
		// deptB's row shows the status Loaned and a count of 1.
		assertTrue(row(all, "dept" + deptB).contains("<td>Loaned</td><td>1</td>") && all.contains("dept" + deptA));
		assertFalse(view("LoanRegistry", "?loanStatus=Returned", ADMIN).contains("dept" + deptB));
		// AM with a site filter sees only departments of that site.
		String restricted = view("LoanRegistry", "?site=" + siteA, AM);
		assertTrue(restricted.contains("dept" + deptA) && !restricted.contains("dept" + deptB));
		assertFalse(view("LoanRegistry", "?accountId=" + accA, ADMIN).contains("dept" + deptB));
	}

	static String view(String name, String query, String user) throws Exception {
		// The body is the failure message, so a non-200 reply shows what the server sent.
		Reply r = call("GET", "/listview/" + name + query, null, user);
		assertEquals(200, r.status, r.body);
		return r.body;
	}

	/**
	 * Returns the row from the last "<tr>" before the marker up to, but not including, the first
	 * "</tr>" after it. The marker must be found past index 0.
	 */
	static String row(String html, String marker) {
		int at = html.indexOf(marker);
		assertTrue(at > 0, marker + " in " + html);
		return html.substring(html.lastIndexOf("<tr>", at), html.indexOf("</tr>", at));
	}

	static void charge(long wo, long tech, long spent, Long billable, double total) throws Exception {
		long id = id();
		// The description is stored already entity-escaped.
		sql("INSERT INTO ChargesTable (CHARGEID, TECHNICIANID, DESCRIPTION, TIMESPENT, TOTAL_CHARGE) VALUES (?, ?, 'fixed &lt;BR&gt;toner', ?, ?)", id, tech, spent, total);
		sql("INSERT INTO WorkOrderToCharge (CHARGEID, WORKORDERID) VALUES (?, ?)", id, wo);
		// A null billable time stores ISBILLABLE false with 0 billable time; otherwise it stores
		// true with the given milliseconds.
		sql("INSERT INTO WorkLogCharges (REQUESTCHARGEID, ISBILLABLE, BILLABLE_TIMESPENT) VALUES (?, ?, ?)", id, billable != null, billable == null ? 0 : billable);
	}

	static JSONObject plan(String type, double units, boolean active, long mode, String period) throws Exception {
		// unique gives each plan its own name, so row lookups by name find exactly one row.
		return create("serviceplans", "serviceplan", q("{'name':'" + unique("plan") + "','plan_type':'" + type + "','fixed_units':" + units + ",'is_active':" + active + ",'billing_mode':" + mode + ",'time_period':'" + period + "'}"), ADMIN);
	}

	/** A contract added over the API; its consumed units are those billable work logs would have added. */
	static long contract(long acc, String plan, String name, String no, long start, long end, boolean dflt, double topUp, double carried, double consumed) throws Exception {
		long id = Long.parseLong(createId("accountcontracts", "accountcontract", "{'contractname':'" + name + "','account':{'id':" + acc + "},'serviceplan':{'id':" + plan + "},'contractno':'" + no
				+ "','startdate':" + start + ",'enddate':" + end + ",'isdefaultcontract':" + dflt + ",'topupunits':" + topUp + ",'carryforwardunits':" + carried + ",'billingemailid':'bill@x'}"));
		// The consumed units are written straight to the table after the API create, as the
		// comment above explains.
		sql("UPDATE AccountContract SET CONSUMEDUNITS = ? WHERE CONTRACTID = ?", consumed, id);
		return id;
	}

	static void attach(long contract, String visibility) throws Exception {
		long id = id();
		sql("INSERT INTO Attachment (ATTACHMENTID, NAME, VISIBILITY_STATUS) VALUES (?, 'a.txt', ?)", id, visibility);
		sql("INSERT INTO ContractAttachment (ATTACHMENTID, CONTRACTID) VALUES (?, ?)", id, contract);
	}

	static long dept(long site) throws Exception {
		long id = id();
		// The name "dept" + id doubles as the marker the loan tests search for.
		sql("INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (?, ?, ?)", id, "dept" + id, site);
		return id;
	}

	static long asset(long site) throws Exception {
		long id = id();
		// The name "asset" + id is matched with a trailing "<" in the tests, so one id cannot
		// match the start of a longer one.
		sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (?, ?)", id, "asset" + id);
		sql("INSERT INTO ResourceLocation (RESOURCEID, SITEID) VALUES (?, ?)", id, site);
		return id;
	}

	static void loan(long site, long dept, String status, long due, long asset) throws Exception {
		createId("loans", "loan", "{'site':{'id':" + site + "},'department':{'id':" + dept + "},'status':'" + status + "','due_date':" + due + ",'assets':[{'id':" + asset + "}]}");
	}
}
