package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the parent SLA association transformation with the MSP thread-local map's entry under key
 * "1" cleared, then puts the earlier value back. The finally block restores that value even when
 * the parent throws, so later code on the same thread sees the entry as it was.
 */
public class MSPSCTemplateSLAAssociationTransformer extends SCTemplateSLAAssociationTransformer {

	public MSPSCTemplateSLAAssociationTransformer(Entity entity) {
		super(entity);
	}
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		
			// MSPThreadLocal.get() must return a map here, or the next line throws before the try
			// is entered.
			HashMap mspThreadLocalMap = MSPThreadLocal.get();
			String persistentAccountId = (String) mspThreadLocalMap.get("1" ); // No I18N
			try{
				mspThreadLocalMap.put("1", null); // No I18N
				MSPThreadLocal.set(mspThreadLocalMap);
				super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
			}finally{
				mspThreadLocalMap.put("1", persistentAccountId); // No I18N
				MSPThreadLocal.set(mspThreadLocalMap);
			}
	}

}
