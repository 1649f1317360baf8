/*
 * After the default rendering, adds the fontgray CSS class to the ServicePlanName cell of an
 * inactive plan without changing its text. Active plans and all other columns are left unchanged.
 */
package com.calvodex.mspdesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

import java.util.HashMap;
import java.util.logging.Logger;

public class MSPServicePlanNameTransformer extends SDDefaultTransformer
{
	private static Logger logger = Logger.getLogger(MSPServicePlanNameTransformer.class.getName());
	
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		String propName = tableContext.getPropertyName();
		if (propName == null)
		{
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		HashMap columnProperties = tableContext.getRenderedAttributes();
		tableContext.getViewContext().getRequest();
		super.renderCell(tableContext);
		// IsActive is unboxed here, so rows rendered for this column must carry it as a non-null
		// Boolean.
		if ("ServicePlanName".equals(propName) && !( (Boolean) tableContext.getAssociatedPropertyValue("IsActive") ))
		{
			columnProperties.put("CSSCLASS", "fontgray");
		}
	}
}
