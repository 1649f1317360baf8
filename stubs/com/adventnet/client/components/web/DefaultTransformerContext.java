// Stand-in for the maker's web-client framework: the transformer context of one header or cell.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Map;

public class DefaultTransformerContext implements TransformerContext {

	private final ViewContext viewContext;
	private final Row columnConfigRow;
	private final Map<String, Object> row;
	private final HashMap renderedAttributes = new HashMap();
	private String displayName;

	/** A header when row is null, else a cell of the row (values by column alias, any case). */
	public DefaultTransformerContext(ViewContext viewContext, Row columnConfigRow, Map<String, Object> row) {
		this.viewContext = viewContext;
		this.columnConfigRow = columnConfigRow;
		this.row = row;
		this.displayName = (String) columnConfigRow.get("DISPLAYNAME");
	}

	public String getPropertyName() {
		return (String) columnConfigRow.get("COLUMNALIAS");
	}

	public Object getPropertyValue() {
		return getAssociatedPropertyValue(getPropertyName());
	}

	public Object getAssociatedPropertyValue(String columnAlias) {
		return row == null ? null : row.get(columnAlias);
	}

	public HashMap getRenderedAttributes() {
		return renderedAttributes;
	}

	public ViewContext getViewContext() {
		return viewContext;
	}

	public Row getColumnConfigRow() {
		return columnConfigRow;
	}

	public DataObject getColumnConfiguration() {
		DataObject config = new DataObject();
		config.addRow(columnConfigRow);
		return config;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
