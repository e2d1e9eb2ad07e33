/*
 * Drives the game's Java plug-in from a script of calls under Robolectric. main chooses a free
 * loopback port and stores it, with the calls file path, in system properties; these point
 * twitter4j's endpoints and the HTTP proxy at that port. main then runs play as a single JUnit
 * test. play starts a local TwitterServer on the port, launches AltAppBilling with a store stocked
 * by Device.sellLeads, and runs each line of the file through waitSeconds or call. After the
 * launch and after every line, report settles pending work, answers any new purchase screen or
 * browser hand-off, and prints only what changed, using counters and snapshots kept in fields.
 */
package jp.syrolix.kop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StoreBillingService;
import standin.TwitterServer;

/**
 * The start: plays the Unity player's part under Robolectric. It launches AltAppBilling as Android
 * launches the game's main activity, with the store stand-in (unpaid) bound and the Twitter
 * stand-in running, then makes the game's calls from a calls file, as Unity's
 * AndroidJavaClass.CallStatic does, and prints what each gives. Where a call hands over to the
 * browser, the store's purchase screen or an alarm, it plays that part through the stand-ins.
 *
 * A call is a line: a method of AltAppBilling (utility.ProviderSettingUtility.Name for that class),
 * then its arguments separated by spaces, text with spaces in double quotes, null for null.
 * "wait N" lets N seconds pass and fires the alarms that fall due; a line starting with # is a
 * comment.
 */
@RunWith(RobolectricTestRunner.class)
public class GameCalls
{
	/**
	 * Each match is one word: group 1 is the text inside double quotes, spaces kept and possibly
	 * empty, and group 2 is a run of non-space characters. For example, Foo "a b" 3 gives Foo, a b
	 * and 3; a quoted word cannot itself hold a quote.
	 */
	private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	private final Context app = RuntimeEnvironment.getApplication();
	private AltAppBilling activity;
	private StoreBillingService store;
	private TwitterServer twitter;
	/**
	 * The purchase-screen request that was last answered; report compares requests by identity, so
	 * each new request is answered once.
	 */
	private ShadowActivity.IntentSenderRequest purchase;
	/**
	 * How many game messages, toasts, Twitter posts and result log lines have been printed so far;
	 * report prints from these positions on and then moves them forward.
	 */
	private int messages, toasts, posts, results;
	/**
	 * The notification lines seen at the previous report, so only newly posted ones are printed.
	 */
	private final List<String> notifications = new ArrayList<String>();
	/**
	 * The last printed spinner and overlay states; they start empty, which differs from every
	 * state string, so the first report prints both.
	 */
	private String dialog = "", overlay = "";

	public static void main(String[] args) throws Exception
	{
		// Exactly one argument, the calls file, is accepted; any other count exits with status 2,
		// apart from the 0 or 1 that the run itself returns.
		if (args.length != 1)
		{
			System.err.println("usage: GameCalls CALLS_FILE");
			System.exit(2);
		}
		int port;
		// Binding port 0 makes the system choose a free loopback port; the socket closes at the
		// end of the block, so TwitterServer can open the same port in play.
		try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress()))
		{
			port = free.getLocalPort();
		}
		String twitter = "http://127.0.0.1:" + port;
		// play runs inside JUnitCore, so it gets the file path and the port only through these
		// properties; play expects main to have set them.
		System.setProperty("game.calls", args[0]);
		System.setProperty("twitter.port", String.valueOf(port));
		// twitter4j reads its REST and OAuth endpoints from these properties, so its requests go
		// to the local server.
		System.setProperty("twitter4j.restBaseURL", twitter + "/1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", twitter + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", twitter + "/oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", twitter + "/oauth/access_token");
		// Plain HTTP requests made through the JVM's proxy settings also reach the local server,
		// on the same port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("robolectric.usePreinstrumentedJars", "false");

		// Every failure is printed with its stack trace, and the exit status is 0 when the test
		// passed and 1 otherwise.
		Result result = new JUnitCore().run(GameCalls.class);
		for (Failure failure : result.getFailures())
		{
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception
	{
		// Integer.getInteger reads the port that main stored; the calls and the report all share
		// this one server.
		twitter = new TwitterServer(Integer.getInteger("twitter.port"), new File("stubs/media"));
		// The server is stopped in finally, whether the calls end normally or throw.
		try
		{
			// The store gets the six lead products, and it answers the activity's bind during
			// launch.
			store = Device.sellLeads(new StoreBillingService(app));
			// The SIM serial is set before the activity starts, so calls that read it find a
			// value.
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8981100000000000001");
			// launch binds the store for the billing intent and settles the activity's start-up
			// work before it returns.
			activity = Device.launch(store);
			System.out.println("Android launches AltAppBilling");
			// The first report prints what the launch alone produced.
			report();
			// Lines are trimmed first, so indented comments and blank lines are also skipped;
			// every other line is echoed after "> " before it runs.
			for (String line : Files.readAllLines(Paths.get(System.getProperty("game.calls")), StandardCharsets.UTF_8))
			{
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
				{
					continue;
				}
				System.out.println("> " + line);
				if (line.startsWith("wait "))
				{
					// "wait 5" becomes waitSeconds(5); a word that is not a number makes parseInt
					// throw, and the run ends as a failed test.
					waitSeconds(Integer.parseInt(line.substring(5).trim()));
				}
				else
				{
					call(line);
				}
				report();
			}
		}
		finally
		{
			twitter.stop();
		}
	}

	/** Calls a static method by name, as CallStatic does, and prints its result. */
	private void call(String line) throws Exception
	{
		// The group-1 check comes first, so a quoted "null" stays the text null, while a bare null
		// becomes a Java null.
		List<String> words = new ArrayList<String>();
		for (Matcher m = ARGUMENT.matcher(line); m.find();)
		{
			words.add(m.group(1) != null ? m.group(1) : m.group(2).equals("null") ? null : m.group(2));
		}
		// The first word names the method; play skips empty lines, so at least one word is always
		// present.
		String name = words.remove(0);
		// A dotted name splits at its last dot: utility.ProviderSettingUtility.Name gives the
		// class jp.syrolix.kop.utility.ProviderSettingUtility and the method Name. Without a dot,
		// the method is looked up on AltAppBilling.
		int dot = name.lastIndexOf('.');
		Class<?> owner = dot < 0 ? AltAppBilling.class : Class.forName("jp.syrolix.kop." + name.substring(0, dot));
		name = name.substring(dot + 1);
		// getMethods gives public methods only. The first one whose name matches and whose
		// parameter count equals the number of words is called, as is any varargs method of that
		// name. Among such candidates, the order that getMethods returns decides, and that order
		// is unspecified.
		for (Method method : owner.getMethods())
		{
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(name) && (types.length == words.size() || method.isVarArgs()))
			{
				Object[] arguments = new Object[types.length];
				for (int i = 0; i < types.length; i++)
				{
					// A varargs method's last parameter gets every remaining word as one String
					// array; for example, RequestGetAccountItemInfos lead_25 not_sold passes an
					// array of two. The other parameters go through convert.
					arguments[i] = method.isVarArgs() && i == types.length - 1
							? words.subList(i, words.size()).toArray(new String[0])
							: convert(words.get(i), types[i]);
				}
				// A null receiver suits static methods; an exception thrown inside the method
				// comes out wrapped and fails the run.
				Object result = method.invoke(null, arguments);
				// Void methods print nothing; other methods print their result through string
				// concatenation, so a null result shows as null.
				if (method.getReturnType() != void.class)
				{
					System.out.println("  = " + result);
				}
				return;
			}
		}
		// Reached when no public method of that name takes that many words.
		throw new IllegalArgumentException("no call " + name + " with " + words.size() + " arguments");
	}

	private static Object convert(String word, Class<?> type)
	{
		// Only int and boolean parameters are parsed; any other type receives the word itself.
		// Integer.valueOf throws on a non-number, and Boolean.valueOf gives true only for "true"
		// in any case, so "1" becomes false.
		if (type == int.class)
		{
			return Integer.valueOf(word);
		}
		if (type == boolean.class)
		{
			return Boolean.valueOf(word);
		}
		return word;
	}

	/**
	 * Lets the seconds pass and fires the alarms that have fallen due, as the device does: a
	 * repeating alarm fires once for the intervals it missed, then falls due at its next interval.
	 */
	private void waitSeconds(int seconds) throws Exception
	{
		// Real time passes as well, because alarms are compared with System.currentTimeMillis
		// below; the main looper's clock then advances by the same seconds, so its delayed
		// messages run.
		Thread.sleep(seconds * 1000L);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// now is read once, after the sleep, so every alarm is judged against the same moment.
		long now = System.currentTimeMillis();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms())
		{
			// Alarms still in the future are left as they are.
			if (alarm.triggerAtTime <= now)
			{
				System.out.println("  alarm fires for Notifier, type " + shadowOf(alarm.operation).getSavedIntent().getType());
				if (alarm.interval > 0)
				{
					// This gives the first interval boundary after now. With trigger 1000,
					// interval 300 and now 1700, (700 / 300 + 1) * 300 = 900, so next is 1900.
					// However many intervals were missed, the alarm is sent only once.
					long next = alarm.triggerAtTime + ((now - alarm.triggerAtTime) / alarm.interval + 1) * alarm.interval;
					// Setting an alarm again with the same PendingIntent replaces the old one, as
					// AlarmManager does, so the alarm moves to next before its operation is sent
					// directly.
					manager.setRepeating(alarm.type, next, alarm.interval, alarm.operation);
					alarm.operation.send();
				}
				else
				{
					// A one-shot alarm is fired through the shadow alarm manager.
					shadowOf(manager).fireAlarm(alarm);
				}
			}
		}
	}

	/** Lets the work finish, plays the programs that the plug-in handed over to, and prints what the game and the user got. */
	private void report() throws Exception
	{
		// Settling first lets the AsyncTasks and main-thread messages of the last call finish, so
		// everything printed below shows their full effect.
		Device.settle();
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		// getLastIntentSenderRequest keeps returning the same object until a new request is made,
		// so the identity check answers each purchase screen once.
		if (request != null && request != purchase)
		{
			purchase = request;
			// answerPurchaseScreen takes the purchase intent off the started-activities queue and
			// settles, so the loop below never sees that intent.
			Intent answer = Device.answerPurchaseScreen(activity, store);
			System.out.println("  the store's purchase screen answers RESPONSE_CODE " + answer.getIntExtra("RESPONSE_CODE", 0));
		}
		// Drains every activity started since the last report; getNextStartedActivity removes each
		// intent as it returns it.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
		{
			// An http VIEW intent is the browser opening the authorization page. The local server
			// approves it and returns the callback URL, which must resolve to AltAppBilling
			// through the app's intent filters. It is then delivered through onNewIntent, and
			// settling lets the token exchange finish.
			if (Intent.ACTION_VIEW.equals(started.getAction()) && started.getDataString().startsWith("http"))
			{
				System.out.println("  the browser opens " + started.getDataString() + " and the player approves");
				Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(twitter.approve(started.getDataString())));
				if (!Device.handlers(callback).contains(AltAppBilling.class.getName()))
				{
					throw new IllegalStateException("Android routes no " + callback.getDataString() + " to AltAppBilling");
				}
				System.out.println("  the browser hands " + callback.getDataString() + " to " + AltAppBilling.class.getName());
				activity.onNewIntent(callback);
				Device.settle();
			}
			else
			{
				System.out.println("  screen started: " + started);
				// Only screens in the app's own package are built and described; other intents are
				// just printed.
				if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName()))
				{
					open(started);
				}
			}
		}
		// Newlines in a status are shown as \n, so each post stays on one output line.
		for (; posts < twitter.posts.size(); posts++)
		{
			TwitterServer.Post post = twitter.posts.get(posts);
			System.out.println("  Twitter receives the status \"" + post.text.replace("\n", "\\n") + "\" with an image of " + post.mediaBytes + " bytes");
		}
		List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("result");
		for (; results < lines.size(); results++)
		{
			System.out.println("  log result: " + lines.get(results).msg);
		}
		// Each message is an array of object name, method and argument, printed in the form of a
		// call.
		for (; messages < UnityPlayer.sentMessages.size(); messages++)
		{
			String[] m = UnityPlayer.sentMessages.get(messages);
			System.out.println("  the game receives " + m[0] + "." + m[1] + "(\"" + m[2] + "\")");
		}
		// When several toasts appear between two reports, only the latest one's text is printed.
		if (ShadowToast.shownToastCount() > toasts)
		{
			toasts = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		// Each notification is reduced to ticker, title and text joined by " | "; a line is
		// printed only when it was absent from the previous snapshot.
		List<String> now = new ArrayList<String>();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
		{
			now.add(n.tickerText + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		for (String n : now)
		{
			if (!notifications.contains(n))
			{
				System.out.println("  notification posted: " + n);
			}
		}
		// "cleared" is printed only when the set goes from some notifications to none; removing
		// some but not all prints nothing.
		if (now.isEmpty() && !notifications.isEmpty())
		{
			System.out.println("  notifications cleared");
		}
		notifications.clear();
		notifications.addAll(now);
		Dialog latest = ShadowDialog.getLatestDialog();
		// A showing dialog is taken to be the ProgressDialog spinner; its state line prints only
		// when it changes.
		dialog = printChange(dialog, latest != null && latest.isShowing() ? "spinner shows \"" + shadowOf((ProgressDialog) latest).getMessage() + "\"" : "no spinner");
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The overlay is taken to be the last child of the activity's content view; only a change
		// between shown and hidden is printed.
		overlay = printChange(overlay, "now-loading overlay " + (content.getChildAt(content.getChildCount() - 1).getVisibility() == View.VISIBLE ? "shows" : "hidden"));
	}

	/** Opens one of the plug-in's screens from the intent that started it, as Android does, and prints what it shows. */
	private static void open(Intent started) throws ClassNotFoundException
	{
		// setup takes the activity through create, start and resume with the intent that started
		// it.
		Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
		View shown = screen.getWindow().getDecorView();
		// A screen with a view tagged Title must also have views tagged WebView and BackButton,
		// whose page and label are printed; without a Title view, only the class name is printed.
		TextView title = shown.findViewWithTag("Title");
		System.out.println("  " + screen.getLocalClassName() + " opens" + (title == null ? "" : ": title \"" + title.getText()
				+ "\", page " + shadowOf((WebView) shown.findViewWithTag("WebView")).getLastLoadedUrl()
				+ ", button \"" + ((TextView) shown.findViewWithTag("BackButton")).getText() + "\""));
	}

	/**
	 * Prints now when it differs from before, and returns now for the caller to store as its next
	 * before.
	 */
	private static String printChange(String before, String now)
	{
		if (!now.equals(before))
		{
			System.out.println("  " + now);
		}
		return now;
	}
}
