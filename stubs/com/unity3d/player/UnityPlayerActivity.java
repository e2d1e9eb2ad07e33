// Stand-in for the Unity player's activity (the engine, which the game brings): it makes itself
// the current activity when it is created, as the player does, and shows nothing of its own.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
