package com.calvodex.servicedesk.contract.action;

import com.calvodex.servicedesk.contract.form.ImportContractForm;
import com.calvodex.servicedesk.contract.util.ContractUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.io.IOUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contract import: a CSV file (part "file") whose first line names its columns. The parameters
 * name the column of each contract field (contractName, description, fromDate, toDate), the date
 * format (dateFormat) and the account: account_import=fromXLS takes it from the column named by
 * account, else organization is the account id. Each row is added or updated; the reply counts the
 * rows imported and lists the failures.
 */
public class ImportContractAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
		if (!req.isUserInRole("SDAdmin") && !req.isUserInRole("ModifyContracts")) {
			res.sendError(HttpServletResponse.SC_FORBIDDEN);
			return null;
		}
		ImportContractForm f = new ImportContractForm();
		if (req.getParameter("dateFormat") != null) {
			f.setDateFormat(req.getParameter("dateFormat"));
		}
		List<String> lines;
		try (InputStream in = req.getPart("file").getInputStream()) {
			lines = IOUtils.readLines(in, StandardCharsets.UTF_8);
		}
		ArrayList<String> columns = csv(lines.get(0));
		JSONArray failures = new JSONArray();
		int imported = 0;
		for (int i = 1; i < lines.size(); i++) {
			ArrayList<String> values = csv(lines.get(i));
			HashMap<String, String> data = new HashMap<String, String>();
			for (int c = 0; c < columns.size() && c < values.size(); c++) {
				data.put(columns.get(c), values.get(c));
			}
			try {
				ContractUtil.getInstance().addOrUpdateContract(data, columns, req, f);
				imported++;
			} catch (Exception e) {
				failures.put(new JSONObject().put("row", i).put("message", e.getMessage()));
			}
		}
		res.setContentType("application/json; charset=UTF-8");
		res.getWriter().write(new JSONObject().put("imported", imported).put("failures", failures).toString());
		return null;
	}

	/** The values of a CSV line; a quoted value may hold commas and doubled quotes. */
	private static ArrayList<String> csv(String line) {
		ArrayList<String> values = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				value.append(c);
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				values.add(value.toString());
				value.setLength(0);
			} else {
				value.append(c);
			}
		}
		values.add(value.toString());
		return values;
	}
}
