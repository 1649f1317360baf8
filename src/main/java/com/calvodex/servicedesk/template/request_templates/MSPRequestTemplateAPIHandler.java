/*
 * Reads the stage names that a service template's approval setup gives its approval levels.
 */
package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.persistence.*;
import java.util.*;

public class MSPRequestTemplateAPIHandler {

	private static MSPRequestTemplateAPIHandler instance = new MSPRequestTemplateAPIHandler();

	public static MSPRequestTemplateAPIHandler getInstance() {
		return instance;
	}

	/** Approval level (stage) to the name the template gives it. */
	public HashMap<Integer, String> getApprovalLevelDisplayName(Long templateId, DataObject configuredApproversDO) throws Exception {
		HashMap<Integer, String> names = new HashMap<Integer, String>();
		// Each stage row adds its STAGEID and STAGENAME; a repeated STAGEID keeps the name from
		// the later row, and a stage without a name maps to null.
		for (Iterator<Row> it = configuredApproversDO.getRows("TempAccToApproveMapping"); it.hasNext();) {
			Row stage = it.next();
			names.put(stage.getInt("STAGEID"), (String) stage.get("STAGENAME"));
		}
		return names;
	}
}
