/*
 * Base cell and header renderer for work log list views, applied after the default transformer has
 * filled in its values. Time columns show as hours and minutes, total charge with two decimals,
 * and technician ids as HTML-encoded display names. For account managers, technician, time and
 * empty-property cells also get a link that opens the edit work log form, built from request
 * parameters. Contract, billing status and billable time columns are hidden when the user lacks
 * the matching permission. The billable time header copies column totals from a request attribute
 * into a per-view JSON object of custom list properties.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MSPWorkLogTransformer extends SDDefaultTransformer{

	public void renderCell(TransformerContext tableContext) throws Exception
    {
    	XSSEncoder xssEncoder = XSSEncoder.getInstance();
        // The parent renders first, so entries put below take precedence over any it set under the
        // same keys.
        super.renderCell(tableContext);
        String propName = tableContext.getPropertyName();
        HttpServletRequest req = tableContext.getViewContext().getRequest();
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String from = req.getParameter("from");
		String scopeid = req.getParameter("scopeid");
		String module = req.getParameter("module");
		String associatedEntity = req.getParameter("associatedEntity");
		String assocID = req.getParameter("associatedEntityID");
		// The associated entity id comes from the request parameter when it is non-empty, else
		// from a request attribute; a non-numeric parameter makes the Long constructor throw.
		Long associatedEntityID = ((assocID != null && !"".equals(assocID))?new Long(assocID.toString()):(Long) req.getAttribute("associatedEntityID"));
        Long colConfId = (Long)tableContext.getColumnConfigRow().get("CONFIGNAME");
        String viewName = ServiceDeskUtil.getInstance().getColumnConfigListName(colConfId);
        // The edit link is added only for users with the SDAccountManager role, and on time spent
        // only outside the WorkLogPrintView list.
        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") && (propName == null || "TECHNICIANID".equals(propName) || (("TIMESPENT".equals(propName)) && !"WorkLogPrintView".equals(viewName)))) {
	        Long chargeid = (Long)tableContext.getAssociatedPropertyValue("Chargeid");  
			// Request parameters are escaped before going inside the quoted script string, while
			// the numeric ids are inserted as they are.
			String link ="javascript:loadWorkLogForm('module="+escapeForScriptString(module)+"&mode=editworklog&worklogid="+chargeid+"&scopeid="+escapeForScriptString(scopeid)+"&associatedEntityID="+associatedEntityID+"&submitaction=ViewWorkLog&associatedEntity="+escapeForScriptString(associatedEntity)+"','"+escapeForScriptString(from)+"')";
	        columnProperties.put("LINK",link);
        }
        if("BILLABLE_TIMESPENT".equals(propName) || "TIMESPENT".equals(propName))
        {
			columnProperties.put("VALUE",CommonUtil.getInstance().getHrs_MinsFromMillis((Long)tableContext.getPropertyValue(), req));
        }
        else if("TOTAL_CHARGE".equals(propName))
        {
			columnProperties.put("VALUE",roundTwoDecimals((Double) tableContext.getPropertyValue()));
        }
        else if("TECHNICIANID".equals(propName))
        {
            Object propValue = tableContext.getPropertyValue();
            if(propValue instanceof Long){
                columnProperties.put("VALUE",xssEncoder.encodeHTML(CommonUtil.getInstance().getDispUserName((Long) propValue)));
            }
            else{
                columnProperties.put("VALUE",propValue);
            }
        }

    }
	private static String escapeForScriptString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.' || c == ',') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	/**
	 * Delegates to getDoubleAsString of the servicedesk utils CommonUtil, not the common util
	 * imported above.
	 */
	private String roundTwoDecimals(Double d) {
			return com.calvodex.servicedesk.utils.CommonUtil.getDoubleAsString(d);
	}
    /**
     * Returns false to hide contract or billing status columns without the billing contract
     * permission, and billable time without the billable time permission; otherwise the parent's
     * check decides.
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
    {
    	String propName = (String)tableContext.getColumnConfigRow().get(3);
		if (("CONTRACTNAME".equals(propName) || "BillingStatus".equals(propName)) && !MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract())
		{
			return false;
		}

		if ("BILLABLE_TIMESPENT".equals(propName) && !MSPWorklogUtil.getInstance().isUserAllowedToViewBillableTime())
		{
			return false;
		}
		return super.checkIfColumnRendererable(tableContext);
    }
	public void renderHeader(TransformerContext tableContext) {
		super.renderHeader(tableContext);
		String propName = tableContext.getPropertyName();
		Object viewName = tableContext.getViewContext().getUniqueId();
        HttpServletRequest req = tableContext.getViewContext().getRequest();
        // The per-view JSON object is created once per request and keyed by the view's unique id,
        // so later headers of the same view reuse it.
        if(propName != null && "BILLABLE_TIMESPENT".equals(propName) && (req.getAttribute("custom_listViewProps"+viewName) == null))
		{
			req.setAttribute("custom_listViewProps"+viewName, new JSONObject());
		}
		if("BILLABLE_TIMESPENT".equals(propName))
		{
			// Positions 4 and 5 of the list stored under the DUMMY attribute are copied as the
			// billable total and its actual value, so that attribute must be set before this
			// header renders.
			JSONObject json = (JSONObject) req.getAttribute("custom_listViewProps"+viewName);
                        ArrayList totals = (ArrayList) req.getAttribute("DUMMY");
                        json.put("BILLABLE_TIMESPENT_total",totals.get(4));
                        json.put("BILLABLE_TIMESPENT_total_actualValue",totals.get(5));
		}
	}

}
