/*
 * Handles a bulk action on work log entries chosen in a list view. It reads comma-separated ids
 * from the checkbox parameter and the operation from the action parameter, then answers with a
 * small XML document holding a status and a localized message. Billable and delete go through
 * updateOrDeleteWorkLogs, which rebuilds each entry's API path from its request or task link and
 * calls the worklog API once per id. Billed marks each id through the billing utility. Status
 * stays -1 unless a step succeeds, and any other action, or a missing id list, writes no reply.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class MSPWorkLogListViewAction extends Action {

	private static Logger logger = Logger.getLogger(MSPWorkLogListViewAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		
		logger.log(Level.INFO, "Inside MSPWorkLogListViewAction ......... ");
		SDResourceBundle bnd = new SDResourceBundle(request);
		String action = request.getParameter("action");
		int status = -1;
		String message = "";
		String ids = request.getParameter("checkbox");
		// Without ids nothing is written and null is returned, so no forward follows.
		if(ids != null){
			boolean result = false;
			String[] workLogIDs = ids.split(",");
			int len = workLogIDs.length; 
			Criteria crit = null;

			// One update with is_billable set to true is sent per id. An exception on any id stops
			// the remaining ids, leaves status at -1 and swaps in the generic error message; ids
			// handled before it stay updated.
			if("Billable".equals(action)){
				message = bnd.getString("scp.timesheets.markedasbillable");

				try 
				{
					JSONObject worklogJSON = new JSONObject().put("is_billable", true);	
					updateOrDeleteWorkLogs(workLogIDs, EntityOperation.UPDATE, worklogJSON);
					status = 200;
				} 
				catch (Exception ex) 
				{
					ex.printStackTrace();
					message = bnd.getString("sdp.msp.remote.exception.Exception");
				}

				sendResponseAsXML(response, status, message);
			}else if("Billed".equals(action)){

				message = bnd.getString("scp.timesheets.markedasbilled");

				// Each id is billed separately, so one failure does not stop the rest. Status
				// becomes 200 once any id succeeds, and a failure anywhere replaces the message.
				// For example, ids 5,6 where 6 fails give status 200 with the error message.
				for(int i =0; i < len; i++){
					try {
						MSPBillingUtil.getInstance().markWorkLogAsBilled(Long.parseLong(workLogIDs[i]));
						status = 200;
					} catch (Exception ex) {
						ex.printStackTrace();
						message = bnd.getString("sdp.msp.remote.exception.Exception");
					}
				}
				sendResponseAsXML(response, status, message);
			}else if("delete".equals(action)){

				message = bnd.getString("scp.timesheets.deletetimeentry");
				try 
				{
					// Delete sends no body; as in the billable branch, the first failing id stops
					// the loop.
					updateOrDeleteWorkLogs(workLogIDs, EntityOperation.DELETE, null);
					status = 200;
				}
				catch (Exception ex) 
				{
					ex.printStackTrace();
					message = bnd.getString("sdp.msp.remote.exception.Exception");
				}
				sendResponseAsXML(response, status, message);
			}
		}
		return null;		
	}

	
	void updateOrDeleteWorkLogs(String[] workLogIDs, EntityOperation operationName, JSONObject worklogJSON) throws Exception
	{
		DataObject reqChargeDO=null;
		DataObject taskChargeDO=null;
		Row taskRow = null;
		Row reqRow =null;
		Long requestId = null;
		String url = null;
		Long taskId = null;
		
		int len = workLogIDs.length;
		
		Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
		
		// Both link tables are fetched once for all ids with an IN query, and each id's rows are
		// then picked from these results in memory.
		reqChargeDO=DataAccessUtil.getInstance().get("WorkOrderToCharge",new Criteria(Column.getColumn("WorkOrderToCharge","CHARGEID"), workLogIDs, QueryConstants.IN));
		taskChargeDO=DataAccessUtil.getInstance().get("TaskToCharge",new Criteria(Column.getColumn("TaskToCharge","CHARGEID"), workLogIDs, QueryConstants.IN));
		
		for(int i =0; i<len;i++){
			
			taskRow = taskChargeDO.getRow("TaskToCharge",new Criteria(Column.getColumn("TaskToCharge","CHARGEID"),workLogIDs[i],QueryConstants.EQUAL));
			reqRow = reqChargeDO.getRow("WorkOrderToCharge",new Criteria(Column.getColumn("WorkOrderToCharge","CHARGEID"),workLogIDs[i],QueryConstants.EQUAL));
			
			requestId = null;
			String moduleName = "request";
			taskId=null;
			url = null;
		
			Long chargeId=Long.parseLong(workLogIDs[i]);
			// The path is built from the links that exist. Request 12 with charge 7 gives
			// /requests/12/worklogs/7, task 3 alone gives /tasks/3/worklogs/7, and both give
			// /requests/12/tasks/3/worklogs/7.
			if(reqRow != null){
				requestId =(Long)reqRow.get("WORKORDERID");
				url = "/"+moduleName+"s/"+requestId;
			}
			if(taskRow != null){
				taskId =(Long)taskRow.get("TASKID");
				url = (url != null) ? url +"/"+"tasks/"+ taskId : "/"+"tasks/"+ taskId;
			}
			url = url +"/"+"worklogs/"+chargeId;
			NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo(url);
			
			
			// The call runs as the logged-in user, with navigation info parsed from the rebuilt
			// path.
			APIRequest newRequest = SDPAPIUtil.invokeAPICall("worklog", chargeId, operationName, worklogJSON, navInfo, null, null, true, false, false, loggedInUserID, false, null, false);
			JSONObject responseJSON = newRequest.er.getResultJSON(operationName).getJSONObject("response_status");
			String statusCode = responseJSON.get("status_code").toString();
			
			// A "4000" status is logged and stops the batch, so the reply reports the failure.
			if(statusCode.equals("4000")){
				logger.log(Level.SEVERE, "Unable to {0} Worklog ",operationName);
				throw new Exception("Unable to " + operationName + " Worklog " + chargeId);
			}
		}
	}

	/**
	 * Writes a fixed XML envelope with the status and message, stripping anything that matches an
	 * HTML tag pattern from the message, then closes the writer.
	 */
	private  void sendResponseAsXML(HttpServletResponse response, int status, String message) throws Exception {
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<start>");
		out.println("<status>" + status + "</status>");
		out.println("<message>"+message.replaceAll("<.*?>","")+"</message>");
		out.println("</start>");
		out.close();
	}
}
