package com.calvodex.sdpod.v3api.listener;

/** Listener of broadcast messages (announcements shown to users). */
public class BroadCastMesgListener implements EntityListener {
}
