/*
 * Limits CI relationship requests to users holding the SDAdmin role. When adding, it requires the
 * parent and child CIs to share an account, unless either one belongs to the managed-service
 * organization.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;
import java.util.Objects;

public class MSPCiRelationshipValidator extends CiRelationshipValidator {
    
    public MSPCiRelationshipValidator(Entity entity) throws Exception {
        super(entity);
    }
    
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean,APIRequest req) throws Exception{
            // The role check runs for every operation, before any relationship data is read.
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                throw new SDPAPIException(4002);
            }
            if(req.operation==EntityOperation.ADD)
            {
                Long parent_ciId = currentBean.getJSONObject("parent_ci").getLong("id");
                Long child_ciId = currentBean.getJSONObject("child_ci").getLong("id");
                Long mspAccID = MSPFactory.getAccountUtil().getMSPOrganization();
                Long parent_accId = MSPCMDBUtil.getInstance().getCIAccountId(parent_ciId);
                Long child_accId=MSPCMDBUtil.getInstance().getCIAccountId(child_ciId);
                // Objects.equals lets two null account IDs count as a match. For example, parent
                // in account A with child in A passes, and A with the MSP organization passes. A
                // with B throws 4001.
                if(!Objects.equals(parent_accId, child_accId))
                {
                    if(!Objects.equals(parent_accId, mspAccID)&&!Objects.equals(child_accId, mspAccID)){
                        throw new SDPAPIException(4001,"Provide asset from valid account");
                    }
                }
            }
            // Once the account rule holds, the parent's validation decides the result.
            return super.validate(diff, currentBean, req);
    }
}
