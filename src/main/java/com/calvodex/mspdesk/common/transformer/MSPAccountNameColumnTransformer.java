/*
 * Renders the AccountName column after the default rendering has run, overwriting VALUE with the
 * HTML-encoded account name. A technician whose thread-local account id is nonzero gets that
 * account's name on every row. Otherwise the name comes from the row's accountsite, falling back
 * to the account of a deleted site when the live site lookup finds none.
 */
package com.calvodex.mspdesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPAccountNameColumnTransformer extends SDDefaultTransformer
{
	private static Logger logger = Logger.getLogger(MSPAccountNameColumnTransformer.class.getName());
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
		// The default rendering runs first, so the VALUE put below replaces it for AccountName
		// while other columns keep the default output.
		super.renderCell(tableContext);
		if ("AccountName".equals(propName))
		{
			String accountName = null;
			long accountId = MSPThreadLocal.getAccountId();
			// An account id of zero means none is set for the current thread, so the row's own
			// site decides the account instead.
			if (accountId != 0L && ServiceDeskUtil.getInstance().isTechnician()) {
				accountName = AccountUtil.getInstance().getAccountName(accountId);
			}
			else 
			{
				Long siteid = (Long) tableContext.getAssociatedPropertyValue("accountsite");
				Long accountid = AccountUtil.getInstance().getAccountForSite(siteid);
				// A null from the live-site lookup triggers the deleted-site lookup, so rows whose
				// site has been removed can still resolve an account.
				if(accountid == null)
				{
					accountid = AccountUtil.getInstance().getAccountForDeletedSite(siteid);
				}
				accountName = AccountUtil.getInstance().getAccountName(accountid);
			}
			logger.log(Level.FINE, "The account is filled with:" + accountName);
			columnProperties.put("VALUE", XSSEncoder.getInstance().encodeHTML(accountName));
		}
	}
}
