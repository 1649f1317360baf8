/*
 * Fills six allowance columns of a contract list. Each column name picks one MSPBillingUtil lookup
 * by the row's ContractId, and getAllowanceValue turns the resulting number into display text. For
 * contracts whose service plan type is "Fixed Charge", the top-up, carry-forward and consumed
 * columns show "-", while the base, total and remaining columns still show the formatted value.
 */
package com.calvodex.mspdesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class ContractAllowanceTransformer extends SDDefaultTransformer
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
		// Any other column name leaves the cell untouched.
		if ("BaseAllowance".equals(propName) || "TopUpAllowance".equals(propName) || "CarryForwardUnits".equals(propName) || "TotalAllowance".equals(propName) || "RemainingAllowance".equals(propName) || "ConsumedUnits".equals(propName))
		{
			Long contractId = (Long) tableContext.getAssociatedPropertyValue("ContractId");
			Long allowance = null;
			if ("BaseAllowance".equals(propName))
			{
				allowance = MSPBillingUtil.getInstance().getFixedAllowance(contractId);
			}
			else if ("TopUpAllowance".equals(propName))
			{
				allowance = MSPBillingUtil.getInstance().getCurrentTopUpAllowance(contractId);
			}
			else if ("CarryForwardUnits".equals(propName))
			{
				// Carry-forward units are computed against the current time in milliseconds, taken
				// at the moment the cell is rendered.
				allowance = MSPBillingUtil.getInstance().getCarryForwardUnits(contractId, System.currentTimeMillis());
			}
			else if ("TotalAllowance".equals(propName))
			{
				allowance = MSPBillingUtil.getInstance().getAllowance(contractId);
			}
			else if ("RemainingAllowance".equals(propName))
			{
				allowance = MSPBillingUtil.getInstance().getRemainingAllowance(contractId);
			}
			else if ("ConsumedUnits".equals(propName))
			{
				allowance = MSPBillingUtil.getInstance().getConsumedUnits(contractId);
			}
			// The formatted string is built for every one of the six columns, even when the
			// fixed-charge check below replaces it with "-".
			String allowanceString = MSPBillingUtil.getInstance().getAllowanceValue(contractId, allowance, bnd);
			// Example: on a Fixed Charge plan, ConsumedUnits shows "-", but TotalAllowance still
			// shows its formatted value.
			if ("Fixed Charge".equals(MSPBillingUtil.getInstance().getServicePlan(MSPBillingUtil.getInstance().getServicePlanIdFromContId(contractId)).getPlanType()) && ("TopUpAllowance".equals(propName) || "CarryForwardUnits".equals(propName) || "ConsumedUnits".equals(propName)))
			{
				columnProperties.put("VALUE", "-");
			}
			else
			{
				columnProperties.put("VALUE", allowanceString);
			}
		}
	}
}
