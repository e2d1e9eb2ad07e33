package jp.syrolix.kop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import standin.StoreBillingService;

/** Plays what Android and the other programs do around the plug-in, through the stand-ins. */
public final class Device
{
	private Device()
	{
	}

	/** Stocks the store with the game's products, lead_5 to lead_250. */
	public static StoreBillingService sellLeads(StoreBillingService store)
	{
		for (String id : new String[] { "lead_5", "lead_25", "lead_50", "lead_100", "lead_150", "lead_250" })
		{
			store.sell(id, "\u00a5" + id.substring(5) + "00", id.substring(5) + " leads");
		}
		return store;
	}

	/** Launches the game's main activity as Android does, with the store answering its bind (null: a device without the store). */
	public static AltAppBilling launch(StoreBillingService store)
	{
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (store != null)
		{
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					bind, new ComponentName("com.android.vending", StoreBillingService.class.getName()), store);
		}
		else
		{
			shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(bind.getAction());
		}
		UnityPlayer.sentMessages.clear();
		AltAppBilling activity = Robolectric.setupActivity(AltAppBilling.class);
		settle();
		return activity;
	}

	/** Lets AsyncTasks (run one at a time by AsyncTask.execute) and the main looper run until neither has work left. */
	public static void settle()
	{
		long end = System.currentTimeMillis() + 20000;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end)
			{
				throw new IllegalStateException("background work did not finish");
			}
			Thread.yield();
		}
		while (backgroundBusy() || !shadowOf(Looper.getMainLooper()).isIdle());
	}

	private static boolean backgroundBusy()
	{
		// The serial executor's active task is cleared only once its queue is empty and the last task has run.
		synchronized (AsyncTask.SERIAL_EXECUTOR)
		{
			return ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null;
		}
	}

	/** Hands the answer of the store's purchase screen, which the activity opened, back to it, as the store does. */
	public static Intent answerPurchaseScreen(Activity activity, StoreBillingService store)
	{
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		Intent answer = store.purchaseScreen(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		int result = answer.getIntExtra("RESPONSE_CODE", 0) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		shadowOf(activity).callOnActivityResult(request.requestCode, result, answer);
		settle();
		return answer;
	}

	/** The activities that Android offers for the intent. */
	public static List<String> handlers(Intent intent)
	{
		List<String> names = new ArrayList<String>();
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0))
		{
			names.add(info.activityInfo.name);
		}
		return names;
	}
}
