package com.calvodex.sdpod.v3api.listener;

/** Listener of announcements. */
public class AnnouncementListener extends BroadCastMesgListener {
}
