package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's own UnityPlayer, which the Unity engine brings to a game: only the two
 * members the plug-in uses. It is compiled with the plug-in and left out of its jar.
 */
public class UnityPlayer {

	/** The Activity that Unity runs in; null while Unity has none. */
	public static Activity currentActivity;

	/** Logs what Unity would hand to the method of the game object. */
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		// Nothing reaches a game object here, unlike Unity, which delivers the message. Tests read
		// this log line.
		Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
	}
}
