/*
 * Keeps the BillingEmailId column out of the rendered table by reporting it as not renderable;
 * every other column alias renders as usual.
 */
package com.calvodex.mspdesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

public class MSPAccountContractTransformer extends SDDefaultTransformer
{
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
	{
		String propName = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
		if("BillingEmailId".equals(propName))
		{
			return false;
		}
		return true;
	}
}
