/*
 * Launches the game's activity under Robolectric and checks what its creation leaves behind: it
 * becomes the Unity player's current activity, the next recorded service intent carries the
 * billing bind action for the store's package, and a hidden overlay holding an animation sits in
 * the content frame.
 */
package jp.syrolix.kop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launchSetsTheCurrentActivityBindsTheStoreAndAddsTheHiddenOverlay()
	{
		AltAppBilling activity = Robolectric.setupActivity(AltAppBilling.class);

		assertSame(activity, UnityPlayer.currentActivity);
		Intent bind = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.android.vending.billing.InAppBillingService.BIND", bind.getAction());
		assertEquals("com.android.vending", bind.getPackage());
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The overlay is taken as the content frame's last child, so it must be added after
		// anything else the activity puts there.
		View overlay = content.getChildAt(content.getChildCount() - 1);
		assertEquals(View.GONE, overlay.getVisibility());
		assertTrue(((ImageView) ((ViewGroup) overlay).getChildAt(0)).getDrawable() instanceof AnimationDrawable);
	}
}
