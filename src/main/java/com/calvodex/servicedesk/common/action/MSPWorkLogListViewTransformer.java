/*
 * Renders the description column of the work log list as HTML. The HTML joins a shortened
 * description, linked to open the entry's form, with a link to the request or task the entry
 * belongs to. Other columns fall back to MSPWorkLogTransformer. The column name comes from the
 * column config row, and the row's charge id, title, id, module, associated entity and module id
 * come from the transformer context. Header rendering changes only the billable time spent column,
 * whose display name is set again and copied into the rendered value.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPWorkLogListViewTransformer extends MSPWorkLogTransformer
{
	private static Logger logger = Logger.getLogger(MSPWorkLogListViewTransformer.class.getName());
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String propName = (String)tableContext.getColumnConfigRow().get(3);
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		// The value at position 3 of the column config row is used as the property name compared
		// here.
		if(propName.equals("DESCRIPTION"))
		{
			Long timeSheetId =(Long) tableContext.getAssociatedPropertyValue("Chargeid");
			String woTitle = (String)tableContext.getAssociatedPropertyValue("title");
			Long id =(Long) tableContext.getAssociatedPropertyValue("id");
			String module = (String) tableContext.getAssociatedPropertyValue("module");
			String associatedEntity = (String) tableContext.getAssociatedPropertyValue("associatedEntity");
			Long moduleId = (Long)tableContext.getAssociatedPropertyValue("moduleid");
			String hrefLink = null;
			String requestStr = null;
			// General-module rows and task rows link to the task detail view, passing the module
			// id only when it is present and an empty argument otherwise. Other rows open the
			// request print preview in a new window.
			if(module.equals("general") || associatedEntity.equals("task"))
			{
				requestStr=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.newtask");
				if(moduleId != null)
				{
					hrefLink = "$tasks.loadTasks('detail','"+module+"','"+moduleId+"','"+id+"','homeMyTasks','')";
				}else
				{
					hrefLink = "$tasks.loadTasks('detail','"+module+"','','"+id+"','homeMyTasks','')";
				}

			}
			else
			{
				hrefLink = "javascript:NewWindowP('/workorder/WOPrintPreview.jsp?isPreview=true&trimmed_details=request_details,requester_details,share_request,conversations,resolution,worklog,notes&woID="+id+"','','700','550','yes','center','yes','yes')";
				requestStr=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.requesttab");	
			}
			String desc = (String)tableContext.getAssociatedPropertyValue(propName);
			if(desc!=null)
			{
				// Encoded line breaks are turned back into <BR> before the text is trimmed with a
				// limit of 80.
				desc = desc.replaceAll("&lt;BR&gt;","<BR>");
			}
			woTitle=WebClientUtil.getEscapedStringForForm(woTitle);
			if(desc!=null)
				desc=StringUtil.getInstance().getUnHTMLTrimmedString(desc,80);
			else{
				desc="";
			}
			String viewTitle=ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.timesheets.viewtimeentrydetails");
			// An empty or whitespace-only description gets no link span, so only the request or
			// task reference is shown.
			if(desc!=null && !"".equals(desc.trim()))
			{
				String link =null;
				// Request rows open the worklog form in task context with the module id when the
				// entry belongs to a task, otherwise in request context. Rows of other modules
				// always open it in task context.
				if(module.equals("request")) {
					if(associatedEntity.equals("task"))
						link = "$tasks.loadWorkLog('form','task','"+id+"','request','"+moduleId+"','"+timeSheetId+"','undefined')";
					else
						link = "$tasks.loadWorkLog('form','request','"+id+"','undefined','undefined','"+timeSheetId+"','undefined')";	
				}
				else
					link = "$tasks.loadWorkLog('form','task','"+id+"','undefined','undefined','"+timeSheetId+"','undefined')";	

				desc="<span class='disp-b mb3'><a class='LinkTxtblue fsize12' href='javascript:void(0);' title='"+viewTitle+"' onclick="+link+">"+desc+"</a></span>";
			}
			// The reference part is always appended, showing the id and the escaped title.
			desc=desc+"<span class=\"text-muted mr5\">"+requestStr+" :</span> <a href=\"javascript:void(0);\" onclick=\""+hrefLink+"\" class=\"LinkTxtblue\">"+id+" - "+woTitle+"</a></div>";
			columnProperties.put("VALUE", desc);
		}else
		{
			super.renderCell(tableContext);
		}
	}
	public void renderHeader(TransformerContext transCtx)
    {
        String propName = transCtx.getPropertyName();
        String dispName= transCtx.getDisplayName();
        transCtx.getViewContext().getRequest();
        HashMap renAttr = transCtx.getRenderedAttributes();
        // Only this column skips the parent header. The display name is set again through
        // DefaultTransformerContext, a failure is logged at FINE, and the name read back becomes
        // the header value.
        if("BILLABLE_TIMESPENT".equals(propName))
        {
            try {
                ((DefaultTransformerContext)transCtx).setDisplayName(dispName);
            }
            catch (Exception ex) {
                logger.log(Level.FINE,"Error !!!. Table header value not found for key -{0} ",dispName);
            }
            renAttr.put("VALUE", transCtx.getDisplayName());
        }else{
            super.renderHeader(transCtx);
        }
    }
}
