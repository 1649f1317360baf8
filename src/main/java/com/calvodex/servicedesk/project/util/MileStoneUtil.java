/*
 * Looks up the project a milestone belongs to by reading the PROJECTID column of its MileStone
 * row.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Milestones of projects.
 */
public class MileStoneUtil {

	/**
	 * Created when the class loads, so getInstance needs no locking and no registry lookup.
	 */
	private static MileStoneUtil instance = new MileStoneUtil();

	public static MileStoneUtil getInstance() {
		return instance;
	}

	public Long getParentProjectID(Long milestoneId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("MileStone", new Criteria(Column.getColumn("MileStone", "MILESTONEID"), milestoneId, QueryConstants.EQUAL), "PROJECTID");
	}
}
