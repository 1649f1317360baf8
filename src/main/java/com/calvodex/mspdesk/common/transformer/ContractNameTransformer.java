/*
 * Builds the HTML for the ContractName cell: a div whose tooltip holds the full encoded name and
 * wraps the encoded, possibly trimmed name. Outside ContractUsageView the name becomes a link to
 * the contract details page, and a default contract gets an icon in front. Inside that view there
 * is no link or icon, and restricted attachments are left out when deciding whether to show the
 * paperclip attachment popup.
 */
package com.calvodex.mspdesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class ContractNameTransformer extends SDDefaultTransformer{

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		
		String propName = tableContext.getPropertyName();
		if (propName == null)
		{
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		HashMap columnProperties = tableContext.getRenderedAttributes();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		SDResourceBundle bnd = new SDResourceBundle(request);
		if ("ContractName".equals(propName))
		{
			String contractName = (String) tableContext.getAssociatedPropertyValue("ContractName");
			Long contractId = (Long) tableContext.getAssociatedPropertyValue("ContractId");
			Boolean defaultContract = MSPBillingUtil.getInstance().isDefaultContract(contractId);
			String value = (String) tableContext.getAssociatedPropertyValue("ContractName");
			Row columnConfigRow = tableContext.getColumnConfigRow();
			String viewName = tableContext.getViewContext().getModel().getViewName();
			// TRIM_LENGTH from the column configuration caps the shown name; a null or
			// non-positive value leaves it whole. Example: trim length 5 on "Annual Support" gives
			// "Annua ...".
			if (columnConfigRow.get("TRIM_LENGTH") != null)
	        {
	            int trimLength = (Integer)columnConfigRow.get("TRIM_LENGTH");
	            if (trimLength > 0)
	            {
	                if ((value != null) && (trimLength < value.length()))
	                {
	                    value = value.substring(0, trimLength)+" ...";
	                }
	                
	                // This holds exactly when the value was trimmed above, because only then is
	                // its length at least the trim length plus the four characters of " ...".
	                if ((value != null) && (trimLength <= value.length()-4))
	                {
	                    // More '&' than ';' means the cut may have split an entity. Example: "A
	                    // &amp; B" cut to 4 gives "A &a ...", which is then cut back to "A  ...".
	                    int ampersandCount = value.split("&", -1).length - 1;
	                    int semicolonCount = value.split(";", -1).length - 1;

	                    if (ampersandCount > semicolonCount) {
	                        value = value.substring(0, value.lastIndexOf("&"))+" ...";
	                    }
	                }
	            }
	        }
			// Restricted attachments count toward showing the paperclip everywhere except
			// ContractUsageView.
			boolean showRestricted = true;
			if("ContractUsageView".equals(viewName)) {
				showRestricted = false;
			}
			// The tooltip uses the untrimmed name, so the full text is available on hover even
			// when the cell shows a cut-down one.
			String columnValue = "<div title='"+XSSEncoder.getInstance().encodeHTML(contractName)+"'>";
			if(!"ContractUsageView".equals(viewName)) {
				columnValue += "<a href='/AccountContract.do?mode=viewContractDetails&contractId="+contractId+"'>";
			}
			if(MSPBillingUtil.getInstance().contractHasAttachment(contractId,showRestricted)) {
				columnValue += "<span class='vsub icon-sm opac7 cspr paperclip' data-entity='accountcontracts' data-is_odapi='true' data-entity_id='"+contractId+"' custom-class='attach-popup' align='absmiddle' data-target-id='#attach_popup_"+contractId+"' closeonesckey='false' closeonbodyclick='true'></span><div class='hide' id='attach_popup_"+contractId+"'></div>";
			}
			// The closing anchor is appended under the same view check as the opening anchor, so
			// the markup stays balanced in both views.
			columnValue += XSSEncoder.getInstance().encodeHTML(value)+(!"ContractUsageView".equals(viewName) ? "</a>" : "")+"</div>";
			// The default-contract icon is placed in front of the div rather than inside it, and
			// is skipped in ContractUsageView.
			if(defaultContract && !"ContractUsageView".equals(viewName)) {
				columnValue = "<span aria-hidden='true' class='cspr icon-sm contract-c' title='"+bnd.getString("msp.contract.default.contract")+"'></span>"+columnValue;
			}
			columnProperties.put("VALUE",columnValue);
		}
	}

}
