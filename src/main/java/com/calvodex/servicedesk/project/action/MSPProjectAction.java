/*
 * Adds account context to the project screens after the base project action has run. For AddNew or
 * ViewProject submissions, it looks up the project's account in ProjectAccMapping. It stores that
 * account under two session keys and stores the account name as a request attribute. For
 * NewProject opened by a non-technician, it stores the requester's own account in the session
 * instead.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.form.ProjectForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MSPProjectAction extends ProjectAction
{

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception
    {
        // The base action runs first. Its forward is returned unchanged, so this override only
        // adds attributes.
        ActionForward af = super.execute(mapping, form, req, response);

        SDRequestWrapper request = new SDRequestWrapper(req);
        String submit = request.getParameter("submitaction");

        if ("AddNew".equals(submit) || "ViewProject".equals(submit))
        {
            // If no ProjectForm attribute is present, nothing is looked up or stored.
            ProjectForm projectForm = (ProjectForm) request.getAttribute("ProjectForm");
            if (projectForm != null)
            {
                Long projectId = projectForm.getProjectid();

                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectAccMapping"));
                sql.addSelectColumn(Column.getColumn("ProjectAccMapping", "ACCOUNTID"));
                sql.addSelectColumn(Column.getColumn("ProjectAccMapping", "PROJECTID"));
                sql.setCriteria(new Criteria(Column.getColumn("ProjectAccMapping", "PROJECTID"), projectId, QueryConstants.EQUAL));

                // The account id comes back as a string. WF_ACCOUNTID and
                // WF_PROJECTREQUEST_ACCOUNTID both receive this same value.
                String accId = DBUtilities.getInstance().getOneValue(RelationalAPI.getInstance().getSelectSQL(sql));
                req.getSession().setAttribute("WF_ACCOUNTID", accId);
                req.getSession().setAttribute("WF_PROJECTREQUEST_ACCOUNTID", accId);
                // The string id is parsed to a Long to fetch the display name.
                req.setAttribute("ProjectAccountName", AccountUtil.getInstance().getAccountName(Long.parseLong(accId)));
            }

        }

        // This check is separate from the one above, so its outcome depends only on the submit
        // action.
        if ("NewProject".equals(submit))
        {
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            // Technicians are skipped here. Only requesters get their own account written to
            // WF_ACCOUNTID.
            if (!ServiceDeskUtil.getInstance().isTechnicianCheck(userID))
            {
                req.getSession().setAttribute("WF_ACCOUNTID", AccountUtil.getInstance().getRequesterAccount(userID).toString());
            }
        }

        return af;
    }

}
