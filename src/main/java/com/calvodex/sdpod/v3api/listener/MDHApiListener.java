package com.calvodex.sdpod.v3api.listener;

/**
 * Listener of the writes made through the multi-helpdesk API; the listener defaults.
 */
public class MDHApiListener implements EntityListener {
}
