package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayer, which the Unity host sets up in a real game. Only the field
 * that the plug-ins read: the host's current activity.
 */
public class UnityPlayer
{
	/**
	 * Nothing in this stub assigns this field, so it stays null until other code sets it, unlike
	 * Unity, whose player sets it to the host activity.
	 */
	public static Activity currentActivity;
}
