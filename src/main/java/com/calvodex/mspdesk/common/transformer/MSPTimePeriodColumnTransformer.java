/*
 * Translates the TimePeriod column of service plans. After the default rendering, each of six
 * stored period names (Weekly, Monthly, Quarterly, HalfYearly, Yearly and ContractLength) is
 * mapped to its localized label in VALUE.
 */
package com.calvodex.mspdesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPTimePeriodColumnTransformer extends SDDefaultTransformer
{
	private static Logger logger = Logger.getLogger(MSPTimePeriodColumnTransformer.class.getName());
	
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		String propName = tableContext.getPropertyName();
		if (propName == null)
		{
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		HashMap columnProperties = tableContext.getRenderedAttributes();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		SDResourceBundle bnd = new SDResourceBundle(request);
		super.renderCell(tableContext);
		// Matching is exact and case-sensitive, so a stored value such as "weekly", or any period
		// not in the list, keeps the default output.
		if ("TimePeriod".equals(propName)) {
			String timePeriod = (String)tableContext.getAssociatedPropertyValue("TimePeriod");
			if ("Weekly".equals(timePeriod)) {
				columnProperties.put("VALUE", bnd.getString("sdp.msp.admin.serviceplan.weekly"));
			}else if ("Monthly".equals(timePeriod)){
				columnProperties.put("VALUE", bnd.getString("sdp.msp.admin.serviceplan.monthly"));
			}else if ("Quarterly".equals(timePeriod)){
				columnProperties.put("VALUE", bnd.getString("sdp.msp.admin.serviceplan.quarterly"));
			}else if ("HalfYearly".equals(timePeriod)){
				columnProperties.put("VALUE", bnd.getString("sdp.msp.admin.serviceplan.halfyearly"));
			}else if ("Yearly".equals(timePeriod)){
				columnProperties.put("VALUE", bnd.getString("sdp.msp.admin.serviceplan.yearly"));
			}else if ("ContractLength".equals(timePeriod)){
				columnProperties.put("VALUE", bnd.getString("sdp.msp.admin.serviceplan.contract.length"));
			}
		}
	}
}
