/*
 * Serves the admin-only SAML configuration requests for MSP accounts as a Struts action, choosing
 * a branch by HTTP method and the "method" parameter and writing each result as JSON through
 * writeResponse. POST can replace the list of accounts excluded from SAML, add an SP and its
 * mapping, delete an SP, or validate accounts against an SP. GET can list excluded accounts, list
 * default accounts, or report whether SAML is enabled globally. Any other method value, and any
 * HTTP method other than GET or POST, is passed to SamlAction. Only the exclusion and add-SP
 * branches run inside SDTxHandler transactions.
 */
package com.calvodex.servicedesk.authentication.saml.action;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.authentication.saml.util.MSPSamlUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSamlAction extends SamlAction {

    private static Logger logger = Logger.getLogger(MSPSamlAction.class.getName());
    // Matches mappings of accounts excluded from SAML (no SP assigned)
    static Criteria allSamlExcl = new Criteria(Column.getColumn("AccountSPMapping", "SPID"), null, QueryConstants.EQUAL);

    /**
     * Always returns null, because every branch either writes its own response or calls
     * super.execute and discards the forward it returns.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        logger.log(Level.INFO, "SamlAction invoked");
        SDResourceBundle bnd = new SDResourceBundle(request);
        String requestMethod = request.getMethod();

        // The role check comes before any dispatch, so a non-admin gets a 403 with ErrorMsg set
        // and no branch below runs.
        if (!request.isUserInRole("SDAdmin")) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "UNAUTHORISED");
            request.setAttribute("ErrorMsg", bnd.getString("sdp.common.header.autherror"));
            return null;
        }

        if ("POST".equalsIgnoreCase(requestMethod)) {
            String method = request.getParameter("method");
            // Replaces the whole exclusion list in one transaction. For example, accounts "[5,7]"
            // first deletes every row whose SPID is null, together with any mapping of account 5
            // or 7 even if it points to an SP. It then inserts (5, null) and (7, null). An empty
            // array "[]" clears all exclusions and adds nothing.
            if ("excludeAccounts".equals(method)) {
                final JSONObject status = new JSONObject();

                SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {

                    @Override
                    public void execute() throws Exception {
                        try {

                            JSONArray accountExcl = new JSONArray(request.getParameter("accounts"));

                            Long accountList[] = new Long[accountExcl.length()];

                            for (int i = 0; i < accountExcl.length(); i++) {
                                // optLong turns an entry that is not a number into 0.
                                accountList[i] = accountExcl.optLong(i);
                            }
                            // The OR lets one delete both drop the old exclusions and detach the
                            // listed accounts from any SP they were mapped to.
                            Criteria crit = allSamlExcl.or(new Criteria(Column.getColumn("AccountSPMapping", "ACCOUNTID"), accountList, QueryConstants.IN));

                            ResourcesUtil.getInstance().delete(crit);

                            DataObject dobj = ResourcesUtil.getInstance().constructDataObject();

                            for (int i = 0; i < accountExcl.length(); i++) {
                                Long accountId = accountExcl.optLong(i);

                                Row exclrow = new Row("AccountSPMapping");

                                exclrow.set("ACCOUNTID", accountId);
                                exclrow.set("SPID", null);

                                dobj.addRow(exclrow);
                            }

                            // The add is skipped when no accounts were sent, since the DataObject
                            // then holds no rows.
                            if (!dobj.isEmpty()) {
                                ResourcesUtil.getInstance().add(dobj);
                            }

                            status.put("status", "success");
                        } catch (Exception ex) {
                            status.put("status", "failure");
                            throw ex;
                        }
                    }
                });

                writeResponse(response, status);
            } else if ("addSP".equals(method)) {
                logger.log(Level.INFO, "Inside SamlAction - addSPDetails");
                final JSONObject idp = new JSONObject();

                final String name = request.getParameter("name");
                if(name == null){
                    throw new ServiceDeskException("Name should not be null");
                }
                SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                    public void execute() throws Exception {
                        // As in excludeAccounts, errors are rethrown after recording the failure,
                        // so the transaction is rolled back.
                        try {
                            Long id = SDPSamlUtil.getInstance().getIdFromRequest(request);

                            // The id returned by constructSPDetails replaces the one read from the
                            // request and is the id used for the mapping and sent back.
                            id = SDPSamlUtil.getInstance().constructSPDetails(id);
                            MSPSamlUtil.getInstance().addMappingDetails(id, name, null, null, false);

                            idp.put("id", id);
                            idp.put("status", "success");

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            idp.put("status", "failure");
                            // Only a ServiceDeskException message reaches the client as it is. Any
                            // other error is replaced with a localized generic message that points
                            // to the logs, while the stack trace goes to standard error.
                            if (ex instanceof ServiceDeskException) {
                                idp.put("message", ex.getMessage());
                            } else {
                                idp.put("message", bnd.getString("sdp.admin.common.add.failure.defaulterror", new Object[]{bnd.getString("msp.saml.config")}) + " " + bnd.getString("common.referlogs"));
                            }
                            throw ex;
                        }
                    }
                });

                logger.log(Level.SEVERE, "Exception in addSPDetails() method while trying to add/update sp");

                writeResponse(response, idp);

            } else if ("delete".equals(method)) {

                // The delete branch runs outside a transaction and catches every error without
                // rethrowing it, so a JSON status is always written.
                logger.log(Level.INFO, "Inside SamlAction - deleteDetails");
                final JSONObject idp = new JSONObject();
                try {

                    Long id = SDPSamlUtil.getInstance().getIdFromRequest(request);
                    if (id == null) {
                        throw new ServiceDeskException("Id can not be null");
                    }
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SAMLSP", "ID"), id, QueryConstants.EQUAL));

                    // Runs after the SAMLSP row is removed, so it works on the configurations that
                    // remain.
                    MSPSamlUtil.getInstance().disableSamlForZeroEnabled();

                    idp.put("status", "success");

                } catch (Exception ex) {
                    ex.printStackTrace();
                    idp.put("status", "failure");
                    if (ex instanceof ServiceDeskException) {
                        idp.put("message", ex.getMessage());
                    } else {
                        idp.put("message", bnd.getString("msp.common.exception.delete", new Object[]{bnd.getString("msp.saml.config")}) + " " + bnd.getString("common.referlogs"));
                    }
                    logger.log(Level.SEVERE, "Exception in deletion  method while trying to delete saml config");
                }

                writeResponse(response, idp);
            } else if ("validateAccounts".equals(method)) {
                JSONObject retJson = new JSONObject();
                try {
                    // The id is read here through MSPSamlUtil rather than SDPSamlUtil. The raw
                    // "accounts" parameter goes to validateAccounts, and its outcome is returned
                    // under "result".
                    Long id = MSPSamlUtil.getInstance().getIdFromRequest(request);
                    retJson.put("result", MSPSamlUtil.getInstance().validateAccounts(id, request.getParameter("accounts"), bnd));
                    retJson.put("status", "success");
                } catch(Exception ex) {
                    ex.printStackTrace();
                    retJson.put("status", "failure");
                    if (ex instanceof ServiceDeskException) {
                        retJson.put("message", ex.getMessage());
                    } else {
                        retJson.put("message", bnd.getString("sdp.common.unexpectederror") + ". " + bnd.getString("common.referlogs"));
                    }
                }
                writeResponse(response, retJson);
            } else {
                super.execute(mapping, form, request, response);
            }
        } else if ("GET".equalsIgnoreCase(requestMethod)) {
            String method = request.getParameter("method");
            // Builds {"accounts": [...]} with one object from getAccountJSON for each excluded
            // account id.
            if ("excludeAccounts".equals(method)) {
                JSONObject exclJson = new JSONObject();
                JSONArray exclAccJson = new JSONArray();

                for (Iterator exclItr = MSPSamlUtil.getInstance().getExcludedAccounts().iterator(); exclItr.hasNext();) {
                    Long accountId = (Long) exclItr.next();

                    JSONObject accountJson = MSPSamlUtil.getInstance().getAccountJSON(accountId);
                    exclAccJson.put(accountJson);
                }

                exclJson.put("accounts", exclAccJson);

                writeResponse(response, exclJson);
            } else if ("getDefaultAccounts".equals(method)) {
                JSONObject defAccJson = MSPSamlUtil.getInstance().getDefaultAccoutsAsJSON(request);
                writeResponse(response, defAccJson);
            } else if ("isGlobalSAMLEnabled".equals(method)){
                JSONObject status = new JSONObject();
                status.put("status", "success");
                // Reports the global SAML flag, which does not depend on the request.
                status.put("SamlStatus",SamlUtil.isSamlEnabled());
                writeResponse(response,status);
            } else {
                super.execute(mapping, form, request, response);
            }
        }
        else {
            super.execute(mapping, form, request, response);
        }
        return null;
    }
}
