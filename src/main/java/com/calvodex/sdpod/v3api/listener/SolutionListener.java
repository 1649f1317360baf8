package com.calvodex.sdpod.v3api.listener;

/** Listener of solutions. */
public class SolutionListener implements EntityListener {
}
