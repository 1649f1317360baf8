/*
 * When the crypt tag changes, the parent's configuration handling runs first and then
 * updateMEIntegrationConf passes both the old and new tags on. That second step acts only on a
 * cold start.
 */
package com.calvodex.servicedesk.utils.crypto;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.utils.MSPFactory;

import java.util.logging.Logger;

public class MSPEncryptionHandlerImpl extends SDEncryptionHandlerImpl{

	private static Logger logger = Logger.getLogger(MSPEncryptionHandlerImpl.class.getName());
	
	
	@Override
	public void handleConfiguration(String oldCryptTag,String newCryptTag) throws Exception
	{
		super.handleConfiguration(oldCryptTag,newCryptTag);
		updateMEIntegrationConf(oldCryptTag,newCryptTag);
	}
	
	public void updateMEIntegrationConf(String oldCryptTag,String newCryptTag) throws Exception {
		// On a warm start this is skipped, so only the parent's handling takes effect.
		if (PersistenceInitializer.isColdStart()) {
			MSPFactory.getMSPDeskUtil().updateMEIntegrationConfiguration(oldCryptTag, newCryptTag);
		}
	}
	 
	 
	
}
