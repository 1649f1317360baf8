// Stand-in for the maker's web-client framework: the default cell and header rendering of a list view.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.WebClientUtil;

public class DefaultTransformer {

	/** VALUE = the cell's value as escaped text ("" for null). */
	public void renderCell(TransformerContext tableContext) throws Exception {
		Object value = tableContext.getPropertyValue();
		tableContext.getRenderedAttributes().put("VALUE", WebClientUtil.getEscapedStringForForm(value == null ? null : value.toString()));
	}

	/** VALUE = the column's display name as escaped text. */
	public void renderHeader(TransformerContext tableContext) {
		tableContext.getRenderedAttributes().put("VALUE", WebClientUtil.getEscapedStringForForm(tableContext.getDisplayName()));
	}

	/** Whether the column is shown at all. */
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		return true;
	}
}
