/*
 * Looks up SAML configuration for an incoming request on top of SDAuthHandler. Whether SAML is
 * enabled is left to SDPSamlUtil, the SAML settings come from MSPSamlUtil by a mapping id, and the
 * service-provider properties are read straight from the SAMLSP table. The request's "id"
 * parameter picks the mapping in both lookups, but only getSamlSettings can fall back to the
 * signed-in user's account when it is absent.
 */
package com.calvodex.servicedesk.authentication;

import com.adventnet.authentication.saml.settings.SamlSettings;
import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.handler.SDAuthHandler;
import com.calvodex.servicedesk.authentication.saml.util.MSPSamlUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SAMLAuthHandler extends SDAuthHandler {

    private static Logger logger = Logger.getLogger(SAMLAuthHandler.class.getName());

    public boolean isSamlEnabled(HttpServletRequest request) throws Exception {
        return SDPSamlUtil.getInstance().isSAMLEnabled(request);
    }

    public SamlSettings getSamlSettings(HttpServletRequest request) throws Exception {

        Long mappingId = null;
        // An explicit "id" parameter wins; a non-numeric value makes new Long throw
        // NumberFormatException before any lookup is made.
        if (request.getParameter("id") != null) {
            mappingId = new Long(request.getParameter("id"));
        } else {

            // Without "id", the mapping is the one assigned to the current user's requester
            // account.
            Long accID = AccountUtil.getInstance().getRequesterAccount(ServiceDeskUtil.getInstance().getUserId());
            mappingId = MSPSamlUtil.getInstance().getSamlMappingIdForAccount(accID);

        }
        logger.log(Level.INFO, "the samlseetings for Id for auth is:{0}", mappingId);
        return MSPSamlUtil.getInstance().getSamlSettings(mappingId);
    }

    public Properties getSPSettings(HttpServletRequest request) throws Exception {

        SelectQuery sq = new SelectQueryImpl(Table.getTable("SAMLIDP"));
        sq = new SelectQueryImpl(Table.getTable("SAMLSP"));
        sq.addSelectColumn(Column.getColumn("SAMLSP", "*"));
        // Unlike getSamlSettings there is no fallback here: a missing "id" parameter makes new
        // Long(null) throw NumberFormatException.
        long mappingId = new Long(request.getParameter("id"));
        Criteria criteria = new Criteria(Column.getColumn("SAMLSP", "ID"), Long.valueOf(mappingId), QueryConstants.EQUAL);
        sq.setCriteria(criteria);
        DataObject dob = ResourcesUtil.getInstance().get(sq);
        // When no SAMLSP row has that ID, an exception is thrown rather than empty Properties
        // returned.
        if (dob.isEmpty()) {
            throw new Exception("SP settings are not present");
        }
        return SamlUtil.getSPSettings(dob);
    }

    @Override
    public List getDynamicRoles(HttpServletRequest request) {
        return super.getDynamicRoles(request);
    }
}
