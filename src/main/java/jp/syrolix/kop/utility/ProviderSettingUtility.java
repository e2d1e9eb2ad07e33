/*
 * Reads and writes Android system settings through the content resolver of the activity Unity
 * currently holds: whether automatic time is on, and whether the screen rotates with the
 * accelerometer.
 */
package jp.syrolix.kop.utility;

import android.app.Activity;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

public class ProviderSettingUtility {
	/// <summary>
	/// 自動時刻モード設定の読み取り
	/// </summary>
	/// <returns>trueなら自動時刻設定を利用してる</returns>
	public static boolean GetIsAutoTimeMode() {
		// 自動時刻設定を利用するならtrue
		Activity unityActivity = UnityPlayer.currentActivity;
		// Stays 0 when the setting is missing, so a missing setting reads as false.
		int autoTime = 0;
		try {
			autoTime = Settings.System.getInt(unityActivity.getContentResolver(), Settings.System.AUTO_TIME);
		} catch (Settings.SettingNotFoundException e) {
			// 1 : 自動時刻設定, 0 : 自動時刻未設定
		}
		return autoTime > 0;
	};
	public static boolean GetAccelerometerRotation() {
		Activity unityActivity = UnityPlayer.currentActivity;
		int rotation = 0;
		try {
			rotation = Settings.System.getInt(unityActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		} catch (Settings.SettingNotFoundException e) {
			// 設定されていなければ0なので
		}
		// Only exactly 1 counts as on, unlike the time check; a stored 2 gives false.
		return (rotation == 1);
	}

	/**
	 * Writes 1 for true and 0 for false.
	 */
	public static void SetAccelerometerRotation(boolean sw) {
		Activity unityActivity = UnityPlayer.currentActivity;
		if(sw) {
			Settings.System.putInt(unityActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		} else {
			Settings.System.putInt(unityActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		}
	}
}
