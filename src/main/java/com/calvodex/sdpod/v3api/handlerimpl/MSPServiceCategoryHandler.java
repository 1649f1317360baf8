/*
 * Narrows the service categories offered as allowed values when a request or a maintenance request
 * refers to one. It adds an account-based criteria, built from the thread's account id and the
 * calling user, to whatever criteria the base handler produced.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class MSPServiceCategoryHandler extends ServiceCategoryHandler {

    public MSPServiceCategoryHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria baseCriteria = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
        String referringEntityName = referringEntity.getName();

        if (getReferEntityAccountBased(referringEntityName)) {
            Long accountId = AccountThreadLocal.getAccountId();
            // With no account on the current thread, 0 is passed as the account id.
            if (accountId == null) {
                accountId = 0L;
            }
            Criteria accountCriteria = MSPServiceCatalogUtil.getInstance().getCriteriaForAccountBasedServiceCategories(accountId, apiRequest.userId);
            if (accountCriteria != null) {
                // The account criteria is used alone when the base gave none, and is ANDed on
                // otherwise. When the util returns null, the base criteria is returned unchanged.
                if (baseCriteria == null) {
                    baseCriteria = accountCriteria;
                } else {
                    baseCriteria = baseCriteria.and(accountCriteria);
                }
            }

        }
        return baseCriteria;
    }

    /**
     * Gives the referring entity is account based or not.
     *
     * @param referringEntity -> Name of the referring entity
     * @return true for referring entities which are account based
     */
    private boolean getReferEntityAccountBased(String referringEntity) {
        // The literals call equals, so a null entity name yields false.
        return "request".equals(referringEntity) || "request_maintenance".equals(referringEntity);
    }
}
