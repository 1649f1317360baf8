/*
 * Renders the AccountName column of a list view. It looks up the name for the row's AccountId,
 * HTML-encodes it and stores it as the cell's VALUE; other columns are left as they are.
 */
package com.calvodex.mspdesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class AccountNameTransformer extends SDDefaultTransformer
{
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		String propName = tableContext.getPropertyName();
		if (propName == null)
		{
			// Without a property name on the context, the column alias from the column
			// configuration decides which column is being rendered.
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		HashMap columnProperties = tableContext.getRenderedAttributes();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		SDResourceBundle bnd = new SDResourceBundle(request);
		if ("AccountName".equals(propName))
		{
			Long accountId = (Long) tableContext.getAssociatedPropertyValue("AccountId");
			String accountName = AccountUtil.getInstance().getAccountName(accountId);
			// Encoding the name before it goes into VALUE stops markup inside account names from
			// being rendered as HTML.
			columnProperties.put("VALUE", XSSEncoder.getInstance().encodeHTML(accountName));	
		}
	}
}
