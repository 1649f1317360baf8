/*
 * Decides who may act on a module's additional fields and their options, and logs when such
 * operations finish. A GET passes for everyone. Any other operation needs the calling user to hold
 * the SDAdmin role, or SDPAPIException 4002 is thrown. Options follow the same rule by delegating
 * to the field check, and a subclass can override each hook per module.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The additional fields (UDF) of a module: anyone may read them, SDAdmin alone may change their
 * fields and options. A module registers its own agent under "UDFAgent.<entity>" in
 * conf/util-classes.properties.
 */
public class DefaultUDFAgent {

	private static Logger logger = Logger.getLogger(DefaultUDFAgent.class.getName());
	protected String moduleName;

	public DefaultUDFAgent(String moduleName) {
		this.moduleName = moduleName;
	}

	public void fieldsAuthorization(AuthInfo authInfo, EntityBeanObject eBeanObj, APIRequest request) throws Exception {
		// A GET short-circuits the condition, so the role lookup runs only for operations that
		// change data.
		if (request.operation != EntityOperation.GET && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", request.userId)) {
			throw new SDPAPIException(4002);
		}
	}

	public void optionsAuthorization(AuthInfo authInfo, EntityBeanObject eBeanObj, APIRequest request) throws Exception {
		fieldsAuthorization(authInfo, eBeanObj, request);
	}

	public void fieldsPostDBOperations(EntityEvent eEvent) {
		// The message uses {0}/{1} parameters at FINE level, so it is formatted only when FINE
		// logging is enabled.
		logger.log(Level.FINE, "Additional fields of {0}: {1} done", new Object[]{moduleName, eEvent.request.operation});
	}

	public void optionsPostDBOperations(EntityEvent eEvent) {
		logger.log(Level.FINE, "Additional field options of {0}: {1} done", new Object[]{moduleName, eEvent.request.operation});
	}
}
