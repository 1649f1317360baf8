/*
 * Renders the ContractNo cell as a div whose tooltip holds the full encoded contract number. The
 * div wraps a link to that contract's details page, and the link text is the number, trimmed to
 * the column's TRIM_LENGTH when one is set.
 */
package com.calvodex.mspdesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class ContractNoTransformer extends SDDefaultTransformer {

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
		if ("ContractNo".equals(propName))
		{
			String contractNo = (String) tableContext.getAssociatedPropertyValue("ContractNo");
			Long contractId = (Long) tableContext.getAssociatedPropertyValue("ContractId");
			String value = (String) tableContext.getAssociatedPropertyValue("ContractNo");
			Row columnConfigRow = tableContext.getColumnConfigRow();
			// A null or non-positive TRIM_LENGTH shows the number whole. Example: trim length 4 on
			// "CN-00123" gives "CN-0 ...".
			if (columnConfigRow.get("TRIM_LENGTH") != null)
            {
                int trimLength = (Integer)columnConfigRow.get("TRIM_LENGTH");
                if (trimLength > 0)
                {
                    if ((value != null) && (trimLength < value.length()))
                    {
                        value = value.substring(0, trimLength)+" ...";
                    }
                    
                    // True only after a trim, since a trimmed value is the trim length plus the
                    // four characters of " ...". If the cut left more '&' than ';', everything
                    // from the last '&' on is dropped; for example, "A &a ..." becomes "A  ...".
                    if ((value != null) && (trimLength <= value.length()-4))
                    {
                        int ampersandCount = value.split("&", -1).length - 1;
                        int semicolonCount = value.split(";", -1).length - 1;

                        if (ampersandCount > semicolonCount) {
                            value = value.substring(0, value.lastIndexOf("&"))+" ...";
                        }
                    }
                }
            }

			// The tooltip keeps the untrimmed number, while the link text is the trimmed one; both
			// are encoded after trimming.
			columnProperties.put("VALUE","<div title='"+XSSEncoder.getInstance().encodeHTML(contractNo)+"'><a href='/AccountContract.do?mode=viewContractDetails&contractId="+contractId+"'>"+XSSEncoder.getInstance().encodeHTML(value)+"</a></div>");
		}
	}

}
