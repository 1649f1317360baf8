package com.calvodex.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.licence.LicenseStandIn;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.servlet.http.HttpServletRequest;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/** Boots the web app once per JVM in embedded Jetty (same class loader) and calls it over HTTP; the rows, records and checks the tests share. */
public abstract class WebAppTestBase {

	private static Server server;
	protected static int port;

	@BeforeAll
	protected static synchronized void boot() throws Exception {
		if (server == null) {
			server = new Server(0);
			WebAppContext app = new WebAppContext("src/main/webapp", "/");
			app.setParentLoaderPriority(true);
			server.setHandler(app);
			server.start();
			port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
	}

	public static class Reply {
		public int status;
		public String body;

		public JSONObject json() {
			return new JSONObject(body);
		}
	}

	/** Calls a path as the user (login:password, or null for none); input_data goes as a parameter when given. */
	protected static Reply call(String method, String path, String inputData, String user) throws Exception {
		boot();
		String query = inputData == null ? "" : (path.contains("?") ? "&" : "?") + "input_data=" + URLEncoder.encode(inputData, "UTF-8");
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + path + query).openConnection();
		con.setRequestMethod(method);
		if (user != null) {
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		Reply reply = new Reply();
		reply.status = con.getResponseCode();
		try (InputStream in = reply.status < 400 ? con.getInputStream() : con.getErrorStream()) {
			reply.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return reply;
	}

	protected static final String ADMIN = "administrator:admin", GUEST = "guest:guest";

	@AfterEach
	protected void noLicence() {
		LicenseStandIn.setEdition(null);
	}

	/** The next key of SDP_SEQ. */
	protected static long id() throws Exception {
		return (Long) sql("SELECT NEXT VALUE FOR SDP_SEQ");
	}

	/** Runs the statement with the parameters; a query gives its first value (null without rows). */
	protected static Object sql(String sql, Object... args) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			if (!ps.execute()) {
				return null;
			}
			ResultSet rs = ps.getResultSet();
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** The first value of the query, as text. */
	protected static String one(String sql) throws Exception {
		return DBUtilities.getInstance().getOneValue(sql);
	}

	/** Adds a row (values as column, value pairs) through the persistence layer; its key (first column), or 0 when that is no number. */
	protected static long insert(String table, Object... values) throws Exception {
		Row row = new Row(table);
		for (int i = 0; i < values.length; i += 2) {
			row.set((String) values[i], values[i + 1]);
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		return row.get(1) instanceof Long ? (Long) row.get(1) : 0;
	}

	/** An account prefix<id>, with a site sitePrefix<id> (the next id) for each site prefix given. */
	protected static long newAccount(String prefix, String... sites) throws Exception {
		long id = id();
		sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, ?)", id, prefix + id);
		sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (?, ?)", id, prefix + id);
		sql("INSERT INTO PortalAccounts (HELPDESKID, ACCOUNTID) VALUES (1, ?)", id);
		for (String site : sites) {
			newSite(id, site);
		}
		return id;
	}

	/** A site prefix<id> of the account. */
	protected static long newSite(long account, String prefix) throws Exception {
		long id = id();
		sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, ?)", id, prefix + id);
		sql("INSERT INTO SiteDefinition (SITEID) VALUES (?)", id);
		sql("INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (?, ?)", account, id);
		return id;
	}

	/** A user of the accounts, a technician when tech: name and login prefix<id>, password pw, mail prefix<id>@example.com. */
	protected static long newUser(String prefix, boolean tech, long... accounts) throws Exception {
		long id = id();
		sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?)", id, prefix + id);
		sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, PASSWORD) VALUES (?, ?, ?, 'pw')", id(), id, prefix + id);
		sql("INSERT INTO SDUser (USERID, EMAILID) VALUES (?, ?)", id, prefix + id + "@example.com");
		for (long account : accounts) {
			sql("INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (?, ?)", id, account);
		}
		if (tech) {
			sql("INSERT INTO HelpDeskCrew (TECHNICIANID) VALUES (?)", id);
		}
		return id;
	}

	protected static long newWorkOrder(String title, long site, long account) throws Exception {
		long id = id();
		sql("INSERT INTO WorkOrder (WORKORDERID, TITLE, SITEID) VALUES (?, ?, ?)", id, title, site);
		sql("INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (?, ?)", id, account);
		return id;
	}

	/** A project Project<id> of the account (none when null). */
	protected static long newProject(Long account, Long owner) throws Exception {
		long id = id();
		sql("INSERT INTO ProjectDetails (PROJECTID, TITLE, OWNERID) VALUES (?, ?, ?)", id, "Project" + id, owner);
		if (account != null) {
			sql("INSERT INTO ProjectAccMapping (PROJECTID, ACCOUNTID) VALUES (?, ?)", id, account);
		}
		return id;
	}

	protected static void newMember(long project, long user) throws Exception {
		sql("INSERT INTO ProjectMembers (MEMBERID, PROJECTID, USERID) VALUES (?, ?, ?)", id(), project, user);
	}

	/** A request with the parameters, the roles, and the local and remote addresses ("local", "remote" keys). */
	protected static HttpServletRequest request(Map<String, String> params, String... roles) {
		return (HttpServletRequest) Proxy.newProxyInstance(WebAppTestBase.class.getClassLoader(), new Class[]{HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			case "getParameter" -> params.get(a[0]);
			case "isUserInRole" -> Arrays.asList(roles).contains(a[0]);
			case "getLocale" -> Locale.ENGLISH;
			case "getLocalAddr" -> params.get("local");
			case "getRemoteAddr" -> params.get("remote");
			default -> null;
		});
	}

	protected static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 100000));

	protected static String unique(String prefix) {
		return prefix + SEQ.incrementAndGet();
	}

	/** JSON written with ' for ". */
	protected static String q(String json) {
		return json.replace('\'', '"');
	}

	/** The JSON of the reply, which must be a success; the record of the entity when one is named. */
	protected static JSONObject ok(Reply reply, String... entity) {
		assertEquals(200, reply.status, reply.body);
		return entity.length == 0 ? reply.json() : reply.json().getJSONObject(entity[0]);
	}

	/** The JSON of the successful call; json is written with ' for ". */
	protected static JSONObject ok(String method, String path, String json, String user) throws Exception {
		return ok(call(method, path, json == null ? null : q(json), user));
	}

	/** Adds the record over /api/v3/plural as the user and returns it. */
	protected static JSONObject create(String plural, String entity, String json, String user) throws Exception {
		return ok(call("POST", "/api/v3/" + plural, "{\"" + entity + "\": " + json + "}", user), entity);
	}

	/** Adds the record (' for ") as the administrator and returns its id. */
	protected static String createId(String plural, String entity, String json) throws Exception {
		return create(plural, entity, q(json), ADMIN).getString("id");
	}

	/** An account added over the API; its id. */
	protected static String account() throws Exception {
		return createId("accounts", "account", "{'name':'" + unique("Acc") + "'}");
	}

	protected static String technicianId;

	/** A technician with the roles serving the account (its id in technicianId); its login:password. */
	protected static String technician(String roles, String accountId) throws Exception {
		String login = unique("tech");
		technicianId = createId("technicians", "technician", "{'name':'t','login_name':'" + login + "','password':'pw','associated_roles':" + roles + ",'associated_accounts':[{'id':" + accountId + "}]}");
		return login + ":pw";
	}

	protected static String names(JSONArray records) {
		StringBuilder sb = new StringBuilder("|");
		for (int i = 0; i < records.length(); i++) {
			sb.append(records.getJSONObject(i).optString("name")).append('|');
		}
		return sb.toString();
	}

	/** The names of the records of a list or lookup (100 at most), searched by field is value when given. */
	protected static String list(String path, String field, String value, String user) throws Exception {
		String search = field == null ? "" : ",'search_criteria':[{'field':'" + field + "','condition':'is','value':'" + value + "'}]";
		JSONObject reply = ok("GET", path, "{'list_info':{'row_count':100" + search + "}}", user);
		return names(reply.getJSONArray(reply.keySet().stream().filter(k -> !k.equals("list_info") && !k.equals("response_status")).findFirst().get()));
	}

	/** The first message of the reply. */
	protected static JSONObject message(Reply reply) {
		return reply.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
	}

	/** The first message of the reply, which must have the status. */
	protected static JSONObject failure(Reply reply, int status) {
		assertEquals(status, reply.status, reply.body);
		return message(reply);
	}

	/** The field of the refused (400) reply. */
	protected static String failedField(Reply reply) {
		return failure(reply, 400).optString("field");
	}

	/** "status_code field(s)" of the reply's first message. */
	protected static String error(Reply reply) {
		JSONObject m = message(reply);
		return m.get("status_code") + " " + m.opt(m.has("field") ? "field" : "fields");
	}
}
