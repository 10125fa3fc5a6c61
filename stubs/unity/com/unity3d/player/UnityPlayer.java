// Stand-in for Unity's player (not rebuilt here): it keeps the current activity and logs each
// message that the plug-in sends to Unity, under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		// This only logs, where Unity delivers the message to the game object.
		Log.i("Unity", gameObject + "/" + methodName + ": " + message);
	}
}
