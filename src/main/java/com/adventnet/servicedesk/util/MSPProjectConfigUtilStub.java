package com.adventnet.servicedesk.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The MSP project settings that the core project pages ask the project config util for.
 */
public interface MSPProjectConfigUtilStub {

	void getAllSitesForRequesters(Map sites, Long projectId, Long userId) throws Exception;

	Map getSitesForTechnicians(Long projectId, Long userId) throws Exception;

	HashMap<String, Object> getProjectAssociationDetailsMap(Long projectid) throws Exception;
}
