// Stand-in for the maker's web-client framework: what a cell transformer sees of one header or cell.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;

public interface TransformerContext {

	/** The column alias. */
	String getPropertyName();

	/** The value of this column in the row (null for a header). */
	Object getPropertyValue();

	/** The value of another column alias in the same row. */
	Object getAssociatedPropertyValue(String columnAlias);

	/** What is rendered: VALUE (HTML), and optionally LINK and CSSCLASS. */
	HashMap getRenderedAttributes();

	ViewContext getViewContext();

	/** The ACColumnConfiguration row of this column. */
	Row getColumnConfigRow();

	/** The ACColumnConfiguration row of this column in a DataObject. */
	DataObject getColumnConfiguration();

	String getDisplayName();
}
