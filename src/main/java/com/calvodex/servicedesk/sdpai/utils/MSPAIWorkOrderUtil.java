/*
 * Narrows the AI work-order query used for prediction so that only categories or request templates
 * without an account mapping are considered. getQuery takes the parent's query, left-joins the
 * matching account-mapping table and adds an ACCOUNTID null test to the parent's criteria.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.AIModule;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPAIWorkOrderUtil extends AIWorkOrderUtil{

	private static Logger logger = Logger.getLogger(MSPAIWorkOrderUtil.class.getName());

	protected MSPAIWorkOrderUtil(){
		super();
	}
	
	/**
	 * Built on the first getInstance call. The configured AIWORKORDER_UTIL class is used when the
	 * lookup returns one, otherwise a plain instance; on an exception the error is logged and
	 * instance stays null.
	 */
	private static class ObjectHolder{
		public static MSPAIWorkOrderUtil instance = null;

		static {
			try {
				ServiceDeskUtil.getInstance();
				instance = (MSPAIWorkOrderUtil) ServiceDeskUtil.getUtilClassInstance("AIWORKORDER_UTIL",
						null);
				if (instance == null) {
					instance = new MSPAIWorkOrderUtil();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPAIWorkOrderUtil:", e);
			}
		}
	}

	public static MSPAIWorkOrderUtil getInstance() {
		return ObjectHolder.instance;
	}

	@Override
	protected SelectQueryImpl getQuery(QueryInfo info, AIModule aimodule, String operation, boolean isDataSetRequired) throws Exception {

		SelectQueryImpl sqlImpl = super.getQuery(info, aimodule, operation, isDataSetRequired);
		Criteria woCriteria = sqlImpl.getCriteria();
		// The categoryprediction action, matched case-insensitively, filters categories; every
		// other action filters request templates.
		if("categoryprediction".equalsIgnoreCase(aimodule.getAction())){
			String[] baseTableColumns = new String[]{"CATEGORYID"};
			String[] referencedTableColumns = new String[]{"CATEGORYID"};
			// The left join keeps categories with no mapping row, and the ACCOUNTID null test
			// keeps those while dropping categories mapped to an account.
			Join category2account = new Join("CategoryDefinition", "CategoryAccountMapping",baseTableColumns, referencedTableColumns, Join.LEFT_JOIN);
			sqlImpl.addJoin(category2account);
			woCriteria = woCriteria.and(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL));
		}
		else{
			String[] baseTableColumns = new String[]{"TEMPLATEID"};
			String[] referencedTableColumns = new String[]{"TEMPLATEID"};
			Join template2account = new Join("RequestTemplate_List", "ReqtempAccountMapping",baseTableColumns, referencedTableColumns, Join.LEFT_JOIN);
			sqlImpl.addJoin(template2account);
			woCriteria = woCriteria.and(new Criteria(Column.getColumn("ReqtempAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL));
		}
		
		// The parent's conditions stay, ANDed with the account test, so the new criteria only
		// narrows the parent's result.
		sqlImpl.setCriteria(woCriteria);
		logger.log(Level.FINE,"query: {0}",RelationalAPI.getInstance().getSelectSQL(sqlImpl));
		return sqlImpl;
	}
}
