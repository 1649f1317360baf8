/*
 * After the parent solution listener runs, calls the association of a solution with all accounts,
 * using its is_global input on save and false on delete.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPSolutionListener extends SolutionListener {
    private static Logger logger = Logger.getLogger(MSPSolutionListener.class.getName());

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
    	super.afterDBEvent(event);
        // Because && binds tighter than ||, the block runs for every update and delete, but for
        // adds only when no SCP license is active.
        if(!ServiceDeskUtil.isSCPLicense() && event.getType().equals(EventType.ADD)||event.getType().equals(EventType.UPDATE)||event.getType().equals(EventType.DELETE))
        {
		Long solId;
		if(!event.getType().equals(EventType.DELETE))
			solId = event.new_beanobj.getId();
		else
			solId = event.old_ro_beanobj.getId();
		boolean associateToAllAccounts = false;
		if(!event.getType().equals(EventType.DELETE) ){
			JSONObject input_data = event.request.inputData.getInputJSON().getJSONObject("solution");
			associateToAllAccounts = (input_data.has("is_global") && input_data.getBoolean("is_global"));
		}
		// Deletes always reach the call, with the flag false. Adds and updates reach it only for
		// users with the SDAdmin role, with the flag read from the solution object in the request
		// input.
		if (event.getType().equals(EventType.DELETE) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", event.request.userId))
			MSPDeskUtil.getInstance().associateToAllAcc(solId, MSPDeskUtil.getInstance().getMSPModuleId("Solution"), associateToAllAccounts);
        }
    }

}
