package com.calvodex.servicedesk.admin;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.test.WebAppTestBase;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

/** Rows and requests the admin-area tests build. */
abstract class AdminTestSupport extends WebAppTestBase {

	@org.junit.jupiter.api.BeforeAll
	static void start() throws Exception {
		boot();
	}

	/** Adds a row (values as column, value pairs) and returns it. */
	static Row add(String table, Object... values) throws Exception {
		Row row = new Row(table);
		for (int i = 0; i < values.length; i += 2) {
			row.set((String) values[i], values[i + 1]);
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		return row;
	}

	/** Adds a row and returns its key (first column). */
	static Long id(String table, Object... values) throws Exception {
		return (Long) add(table, values).get(1);
	}

	static Long account(String name) throws Exception {
		return id("AccountDefinition", "ORG_NAME", name + System.nanoTime(), "IS_MSP_ORG", false);
	}

	/** A request with the parameters, the roles, and the local and remote addresses ("local", "remote" keys). */
	static HttpServletRequest request(Map<String, String> params, String... roles) {
		return (HttpServletRequest) Proxy.newProxyInstance(AdminTestSupport.class.getClassLoader(), new Class[]{HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			case "getParameter" -> params.get(a[0]);
			case "isUserInRole" -> Arrays.asList(roles).contains(a[0]);
			case "getLocale" -> Locale.ENGLISH;
			case "getLocalAddr" -> params.get("local");
			case "getRemoteAddr" -> params.get("remote");
			default -> null;
		});
	}
}
