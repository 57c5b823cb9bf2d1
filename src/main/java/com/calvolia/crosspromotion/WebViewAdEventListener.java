/*
 * Receives every ad event as ad id, event name and data text.
 */
package com.calvolia.crosspromotion;

/**
 * Implemented by Unity to receive the ad events: "shown", "click" and "hidden".
 */
public interface WebViewAdEventListener
{
	void OnAdEventReceived(String adId, String eventId, String data);
}
