package com.calvodex.sdpod.v3api.listener;

/**
 * Told of an entity's writes: beforeDBEvent inside the write's transaction, before the rows are
 * written; afterDBEvent once the transaction is committed. Registered under "listeners".
 */
public interface EntityListener {

	default void beforeDBEvent(EntityEvent event) throws Exception {
	}

	default void afterDBEvent(EntityEvent event) throws Exception {
	}
}
