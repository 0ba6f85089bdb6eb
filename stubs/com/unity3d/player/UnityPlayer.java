// Stand-in for Unity's player: a message to the game's C# side is written to the log under one tag.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static final String TAG = "UnityPlayer";

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only logs here; Unity calls the named C# method instead.
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
