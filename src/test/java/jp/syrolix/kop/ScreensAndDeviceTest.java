/*
 * Checks the plug-in's screens and device queries, each after launching AltAppBilling with no
 * store bound. It covers the ProgressDialog spinner and its cancel callback, the now-loading
 * overlay kept as the content view's last child, and LegalActivity with its two asset pages. It
 * also covers system settings shared by AltAppBilling and ProviderSettingUtility, the active
 * network, the SIM serial and the files folder.
 */
package jp.syrolix.kop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

import jp.syrolix.kop.utility.ProviderSettingUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class ScreensAndDeviceTest
{
	@Test
	public void theSpinnerShowsItsMessageOnceAndIsDismissed()
	{
		Device.launch(null);

		AltAppBilling.RequestCreateSpinnerProgress("Connecting");
		Dialog spinner = ShadowDialog.getLatestDialog();
		// A second request while the spinner shows opens nothing new: the latest dialog is still
		// the first one, with its first message.
		AltAppBilling.RequestCreateSpinnerProgress("Again");

		assertTrue(spinner instanceof ProgressDialog);
		assertSame(spinner, ShadowDialog.getLatestDialog());
		assertEquals("Connecting", shadowOf((ProgressDialog) spinner).getMessage().toString());
		assertTrue(spinner.isShowing());
		AltAppBilling.RequestFinishSpinnerProgress();
		assertFalse(spinner.isShowing());
	}

	@Test
	public void cancellingTheSpinnerCallsItsCallback()
	{
		final boolean[] cancelled = { false };
		// The builder is used directly on the launched activity, without going through
		// AltAppBilling's static calls.
		new ALTSpinnerProgress.Builder(Device.launch(null)).setCallback(new ALTSpinnerProgress.ICallback()
		{
			@Override
			public void onCancel()
			{
				cancelled[0] = true;
			}
		}).build().start();

		// Dialog.cancel delivers the cancel through a main-thread message, so settle must run
		// before the callback has been called.
		ShadowDialog.getLatestDialog().cancel();
		Device.settle();

		assertTrue(cancelled[0]);
	}

	@Test
	public void theLoadingOverlayShowsAndRunsItsAnimationThenHidesAndStops()
	{
		AltAppBilling activity = Device.launch(null);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The overlay is the last child of the content view, and the drawable of its first child,
		// an image, is the animation.
		ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
		AnimationDrawable animation = (AnimationDrawable) ((ImageView) overlay.getChildAt(0)).getDrawable();

		AltAppBilling.SetLoadingVisibility(true);
		// Settling after each change lets any work the call posted run before the view is checked.
		Device.settle();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(animation.isRunning());

		AltAppBilling.SetLoadingVisibility(false);
		Device.settle();
		assertEquals(View.GONE, overlay.getVisibility());
		assertFalse(animation.isRunning());
	}

	@Test
	public void theTermsScreenShowsThePageOfTheLanguageAndBackClosesIt() throws Exception
	{
		Device.launch(null);

		// Language code 1 gives the English page and labels; the started intent is then built into
		// an activity, as Android would do.
		AltAppBilling.SetLegalVisibility(1);
		Device.settle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, started).setup().get();

		assertEquals(LegalActivity.class.getName(), started.getComponent().getClassName());
		ViewGroup layout = (ViewGroup) legal.findViewById(android.R.id.content);
		assertEquals("file:///android_asset/legal_en.html", shadowOf((WebView) layout.findViewWithTag("WebView")).getLastLoadedUrl());
		assertEquals("Terms Of Use", ((TextView) layout.findViewWithTag("Title")).getText().toString());
		Button back = (Button) layout.findViewWithTag("BackButton");
		assertEquals("Back", back.getText().toString());
		// The back button finishes the screen.
		back.performClick();
		assertTrue(legal.isFinishing());

		// Language code 0 loads legal.html instead.
		LegalActivity japanese = Robolectric.buildActivity(LegalActivity.class, new Intent(legal, LegalActivity.class).putExtra("languageCode", 0)).setup().get();
		assertEquals("file:///android_asset/legal.html", shadowOf((WebView) japanese.findViewById(android.R.id.content).findViewWithTag("WebView")).getLastLoadedUrl());
		// Both pages must exist in the assets and hold at least one byte.
		for (String page : new String[] { "legal.html", "legal_en.html" })
		{
			InputStream in = legal.getAssets().open(page);
			assertTrue(in.read() >= 0);
			in.close();
		}
	}

	@Test
	public void deviceSettingsAreReadAndWrittenOnBothClasses()
	{
		AltAppBilling activity = Device.launch(null);

		// A device reads the moved AUTO_TIME through Settings.System from Settings.Global; Robolectric keeps the two apart.
		Settings.System.putInt(activity.getContentResolver(), Settings.System.AUTO_TIME, 1);
		// Both classes read AUTO_TIME from Settings.System, so each sees the value written above.
		assertTrue(AltAppBilling.GetIsAutoTimeMode());
		assertTrue(ProviderSettingUtility.GetIsAutoTimeMode());
		Settings.System.putInt(activity.getContentResolver(), Settings.System.AUTO_TIME, 0);
		assertFalse(AltAppBilling.GetIsAutoTimeMode());
		assertFalse(ProviderSettingUtility.GetIsAutoTimeMode());

		// A value written through either class is read back by the other and stored in
		// Settings.System, with 0 for false.
		AltAppBilling.SetAccelerometerRotation(true);
		assertTrue(ProviderSettingUtility.GetAccelerometerRotation());
		ProviderSettingUtility.SetAccelerometerRotation(false);
		assertFalse(AltAppBilling.GetAccelerometerRotation());
		assertEquals(0, Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
	}

	@Test
	public void theNetworkCountsAsConnectedOnlyWhenTheActiveOneIs()
	{
		AltAppBilling activity = Device.launch(null);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Only an active network in the connected state counts; a disconnected network, or no
		// active network at all, gives false.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		assertTrue(AltAppBilling.GetConnectedNetwork());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		assertFalse(AltAppBilling.GetConnectedNetwork());
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(AltAppBilling.GetConnectedNetwork());
	}

	@Test
	public void theSimSerialAndTheFilesFolderAreTheDevicesOwn()
	{
		AltAppBilling activity = Device.launch(null);
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		// The line number and device id are set only so that the log check below can look for all
		// three values.
		telephony.setSimSerialNumber("8981100000000000001");
		telephony.setLine1Number("09012345678");
		telephony.setDeviceId("358240051111110");

		// GetSimCountryNumber returns the SIM serial set above.
		assertEquals("8981100000000000001", AltAppBilling.GetSimCountryNumber());
		// No log line may contain any of the three values.
		for (ShadowLog.LogItem line : ShadowLog.getLogs())
		{
			assertFalse(line.msg, line.msg.matches(".*(8981100000000000001|09012345678|358240051111110).*"));
		}
		// GetFilesDir returns the path of the activity's own files folder.
		assertEquals(activity.getFilesDir().getPath(), AltAppBilling.GetFilesDir());
	}
}
