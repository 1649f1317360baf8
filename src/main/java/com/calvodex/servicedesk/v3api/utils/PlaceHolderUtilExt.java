package com.calvodex.servicedesk.v3api.utils;

/**
 * Values of the placeholders of v3 API fields (e.g. the signed-in user's account); an edition's
 * class, registered under PLACEHOLDER_UTIL, adds its own.
 */
public class PlaceHolderUtilExt {
}
