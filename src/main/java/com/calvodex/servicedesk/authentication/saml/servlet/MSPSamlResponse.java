/*
 * Adapts SAML response handling for MSP, where SAML logins are not tied to domains.
 * createDomainIfNotExists creates no domain and instead looks up the single account bound to the
 * service provider.
 */
package com.calvodex.servicedesk.authentication.saml.servlet;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.authentication.saml.util.MSPSamlUtil;

import java.util.List;

public class MSPSamlResponse extends SamlResponse {

    /**
     * Returns null in every case: a null domainName returns early, and domainId is never given a
     * value.
     */
    protected Long createDomainIfNotExists(String domainName, Long mspSPId) {
        if (domainName == null) {
            return null;
        }
        Long accountId = null;
        Long domainId = null; // No Domains for MSP.

        try {

            if (accountId == null) {
                // An account is picked only when exactly one is mapped to the SP; none, several or
                // a null list leave accountId null.
                List<Long> accountList = MSPSamlUtil.getInstance().getAccountsForSP(mspSPId);
                if (accountList != null && accountList.size() == 1) {
                    accountId = accountList.get(0);
                }
            }
            if (accountId != null && domainId != null) {
                DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
                Row accMapping = new Row("DomainAccountMapping");

                accMapping.set("ACCOUNTID", accountId);
                accMapping.set("DOMAINID", domainId);

                dobj.addRow(accMapping);

                ResourcesUtil.getInstance().add(dobj);
            }
        } catch (Exception ex) {
            // Errors from the lookup or the insert are printed and swallowed, so the caller still
            // gets null.
            ex.printStackTrace();
        }
        return domainId;

    }

}
