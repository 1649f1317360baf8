package com.calvodex.sdpod.v3api.listener;

/**
 * Listener of attachments; the MSP one marks account attachments global.
 */
public class AttachmentListener implements EntityListener {
}
