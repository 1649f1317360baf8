/*
 * Adds account checks to work order association validation: an associated project, problem or
 * change must belong to the work order's account unless an MSP-organization exception applies. The
 * instance comes from a holder class, so it is created when getInstance is first called.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.common.MSPProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPWorkOrderAuthorizationUtil extends WorkOrderAuthorizationUtil
{

    private static Logger logger = Logger.getLogger(MSPWorkOrderAuthorizationUtil.class.getName());

    private static class ObjectHolder
    {
        public static MSPWorkOrderAuthorizationUtil instance = null;

        /**
         * If the constructor throws, the error is logged and instance stays null, so getInstance
         * returns null.
         */
        static
        {
            try
            {
                instance = new MSPWorkOrderAuthorizationUtil();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPWorkOrderAuthorizationUtil:", e);
            }
        }
    }

    public static MSPWorkOrderAuthorizationUtil getInstance()
    {
        return ObjectHolder.instance;
    }

    /**
     * Parent validation runs first, and account checks apply only when assocID is given. The
     * item's account is resolved by entity name, with any name other than project or problem
     * treated as a change. The error is thrown only when all three hold: the accounts differ, the
     * item is not in the MSP organization (or problems are hidden), and the work order is outside
     * that organization or the item is a problem. For example, a work order in account A linked to
     * a change in account B throws when neither is the organization.
     */
    @Override
    public void validateAssociateInput(String urlName, String entityName, Long woID, Long assocID, Boolean skipAuth) throws Exception
    {
        super.validateAssociateInput(urlName, entityName, woID, assocID, skipAuth);
        Long woAccountID = MSPDeskUtil.getInstance().getWOAccountId(woID);
        Long defaultAcc = AccountUtil.getInstance().getMSPOrganization();
        if(assocID != null)
        {
            Long accountID =null;
            if(entityName.equals("request_project_association"))
            {
                accountID = (Long)MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[]{assocID}).get(assocID);
            }
            else if (entityName.equals("request_problem_association"))
            {
                accountID = MSPProblemAndChangeUtil.getInstance().getProblemAccountID(assocID);
                // When MSP problems are hidden, problems in the MSP organization lose their
                // exemption.
                if("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowMSPProblems", "PortalSettings")))
                {
                    defaultAcc = null;
                }
            }
            else
            {
                accountID = AccountUtil.getInstance().getAccountForChange(assocID);
            }
            if( !accountID.equals(woAccountID) && ( defaultAcc == null || !accountID.equals(defaultAcc) ) && ( !woAccountID.equals(defaultAcc) || entityName.equals("request_problem_association") ) )
            {
                throw new SDPAPIException(4001, "ACCOUNT");
            }
        }
    }


}
