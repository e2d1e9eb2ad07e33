// Stand-in for the Unity player (a whole engine, which the game brings): only what the plug-in calls.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
	/** The game's activity, set when it is created. */
	public static Activity currentActivity;

	/** What the game has received, each as { object, method, message }, oldest first. */
	public static final List<String[]> sentMessages = new ArrayList<String[]>();

	/** Hands a message to a method of a game object in the game's scripts; here it is kept and logged. */
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
		sentMessages.add(new String[] { gameObject, method, message });
	}
}
