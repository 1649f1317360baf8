/*
 * Runs the default rendering and then, for the FixedMonthlyUnits column, puts the localized
 * unlimited label in VALUE when the row's ServicePlanType is "Fixed Charge". Every other plan type
 * and column keeps the default output.
 */
package com.calvodex.mspdesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPAllowanceColumnTransformer extends SDDefaultTransformer
{
	private static Logger logger = Logger.getLogger(MSPAllowanceColumnTransformer.class.getName());
	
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
		// Default output is produced first, so the override below only has to handle the
		// fixed-charge case.
		super.renderCell(tableContext);
		if ("FixedMonthlyUnits".equals(propName))
		{
			String servicePlanType = (String) tableContext.getAssociatedPropertyValue("ServicePlanType");
			if ("Fixed Charge".equals(servicePlanType))
			{
				columnProperties.put("VALUE", bnd.getString("sdp.msp.billing.unlimited"));
				logger.log(Level.FINEST, "Fixed monthly units set as Unlimited");
			}
		}
	}

}
