package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine: the game's activity, and the messages that Unity passes on to a
 * game object, logged as one line "object.method(message)" under the tag "Unity".
 */
public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String object, String method, String message) {
		Log.d("Unity", object + "." + method + "(" + message + ")");
	}
}
