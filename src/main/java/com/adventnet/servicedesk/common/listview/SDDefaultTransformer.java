package com.adventnet.servicedesk.common.listview;

import com.adventnet.client.components.table.web.DefaultTransformer;

/**
 * Base of the product's list-view cell transformers: the client's default rendering, which the
 * subclasses override per column.
 */
public class SDDefaultTransformer extends DefaultTransformer {
}
