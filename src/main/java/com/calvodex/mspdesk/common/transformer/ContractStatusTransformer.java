/*
 * Shows a contract's status in the Status column by comparing its StartDate and ClosedDate, in
 * milliseconds, with the current time. The matching localized label is put in VALUE.
 */
package com.calvodex.mspdesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class ContractStatusTransformer extends SDDefaultTransformer
{
	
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
		if (("Status".equals(propName)))
		{
			Long startTime = (Long) tableContext.getAssociatedPropertyValue("StartDate");
			Long endTime = (Long) tableContext.getAssociatedPropertyValue("ClosedDate");
			Long currentTime = System.currentTimeMillis();
			// A start after now means upcoming. Otherwise, a close date after now means active,
			// and anything else, including a close date equal to now, means expired. Example:
			// start 100, close 200, now 150 gives active.
			if (startTime.compareTo(currentTime) > 0)
			{
				columnProperties.put("VALUE", bnd.getString("msp.contract.status.upcoming"));
			}
			else if (endTime.compareTo(currentTime) > 0)
			{
				columnProperties.put("VALUE", bnd.getString("msp.contract.status.active"));
			}	
			else 
			{
				columnProperties.put("VALUE", bnd.getString("msp.contract.status.expired"));
			}
		}
	}

}
