/*
 * Replaces a row's numeric BillingMode with a localized label after the default rendering: 2 shows
 * the prepaid label and 1 the postpaid label.
 */
package com.calvodex.mspdesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPBillingModeColumnTransformer extends SDDefaultTransformer
{
	private static Logger logger = Logger.getLogger(MSPBillingModeColumnTransformer.class.getName());
	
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
		if ("BillingMode".equals(propName))
		{
			Long billingMode = (Long) tableContext.getAssociatedPropertyValue("BillingMode");
			// A mode other than 1 or 2 leaves the default VALUE in place; the value is unboxed
			// here, so BillingMode must be present on the row.
			if(2 == billingMode.intValue())
			{
				columnProperties.put("VALUE", bnd.getString("msp.billing.mode.prepaid"));	
			}
			else if(1 == billingMode.intValue())
			{
				columnProperties.put("VALUE", bnd.getString("msp.billing.mode.postpaid"));	
			}
		}
	}
}
