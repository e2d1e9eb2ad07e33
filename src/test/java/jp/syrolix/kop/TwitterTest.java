/*
 * Drives the plug-in's Twitter paths against one TwitterServer started for the whole class, so its
 * posts list grows across tests. A sign-in goes through browse or signIn, which have the server
 * approve a request token and give back the redirect. After each step the test calls
 * Device.settle, then checks what the server recorded, the state CheckTweet reports, and whether a
 * screen finished.
 */
package jp.syrolix.kop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.TwitterServer;
import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest
{
	private static final File IMAGE = new File("stubs/media/wp-content/uploads/2014/08/cat.png");
	private static TwitterServer twitter;

	private final Context app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startTwitter() throws IOException
	{
		// Integer.getInteger gives null when twitter.port is unset, and unboxing it into the int
		// parameter then throws, so the build must set that property.
		twitter = new TwitterServer(Integer.getInteger("twitter.port"), new File("stubs/media"));
	}

	@AfterClass
	public static void stopTwitter()
	{
		twitter.stop();
	}

	/** Plays the browser that the app opened: the user approves, and the page's redirect comes back. */
	private Intent browse() throws IOException
	{
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith(System.getProperty("twitter4j.oauth.authorizationURL") + "?oauth_token="));
		// approve follows the sign-in itself and returns the 302 target, so this intent carries
		// the callback with oauth_token and oauth_verifier as a browser would hand it back.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(twitter.approve(browser.getDataString())));
	}

	private void signIn() throws Exception
	{
		// Runs the whole OAuth exchange with no activity, so a later launch already finds a stored
		// token.
		Twitter client = TwitterUtils.getTwitterInstance(app);
		RequestToken request = client.getOAuthRequestToken("gabu://twitter");
		String verifier = Uri.parse(twitter.approve(request.getAuthorizationURL())).getQueryParameter("oauth_verifier");
		TwitterUtils.storeAccessToken(app, client.getOAuthAccessToken(request, verifier));
	}

	private static TwitterServer.Post lastPost()
	{
		return twitter.posts.get(twitter.posts.size() - 1);
	}

	@Test
	public void withoutATokenTheGameSignsInThroughTheBrowserThenPosts() throws Exception
	{
		AltAppBilling activity = Device.launch(null);

		AltAppBilling.OAuth("text", "link", null);
		Device.settle();
		Intent callback = browse();
		assertTrue(Device.handlers(callback).contains(AltAppBilling.class.getName()));

		// The same token and verifier under another scheme and host must be ignored: no token gets
		// stored.
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback.getDataString().replace("gabu://twitter", "http://media.example/"))));
		Device.settle();
		assertFalse(TwitterUtils.hasAccessToken(app));

		activity.onNewIntent(callback);
		Device.settle();
		assertTrue(TwitterUtils.hasAccessToken(app));
		// Text and link arrive joined by a newline; 1 is the state after this post, against 2 for
		// the refused one below.
		assertEquals("text\nlink", lastPost().text);
		assertEquals(1, AltAppBilling.CheckTweet());
	}

	@Test
	public void withAStoredTokenTheGamePostsAtOnceWithTheImageFileWhenItExists() throws Exception
	{
		signIn();
		AltAppBilling activity = Device.launch(null);
		File image = new File(activity.getFilesDir(), "shot.png");
		FileOutputStream out = new FileOutputStream(image);
		// 1234 zero bytes give a file of known size, so mediaBytes on the server proves the file
		// itself was uploaded.
		out.write(new byte[1234]);
		out.close();

		AltAppBilling.OAuth("text", "link", image.getPath());
		Device.settle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("text\nlink", lastPost().text);
		assertEquals(1234, lastPost().mediaBytes);

		AltAppBilling.OAuth("again", "link", new File(activity.getFilesDir(), "missing.png").getPath());
		Device.settle();
		assertEquals("again\nlink", lastPost().text);
		assertEquals(0, lastPost().mediaBytes);
	}

	@Test
	public void aPostThatTheServerRefusesGivesTweetStateTwo()
	{
		// The server never issued this token, so its update answers 401, which the game reports as
		// state 2.
		TwitterUtils.storeAccessToken(app, new AccessToken("9-unknown", "secret"));
		Device.launch(null);

		AltAppBilling.OAuth("text", "link", null);
		Device.settle();

		assertEquals(2, AltAppBilling.CheckTweet());
		AltAppBilling.SetTweet(0);
		assertEquals(0, AltAppBilling.CheckTweet());
	}

	@Test
	public void theSignInScreenStoresTheTokenAndCloses() throws Exception
	{
		TwitterOAuthActivity screen = Robolectric.setupActivity(TwitterOAuthActivity.class);
		Device.settle();

		Intent callback = browse();
		assertTrue(Device.handlers(callback).contains(TwitterOAuthActivity.class.getName()));
		screen.onNewIntent(callback);
		Device.settle();

		assertTrue(TwitterUtils.hasAccessToken(app));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theComposeScreenPostsTheTypedTextWithTheFetchedImageAndStaysOpenWhileTheImageCannotBeFetched() throws Exception
	{
		signIn();
		TweetActivity screen = Robolectric.setupActivity(TweetActivity.class);
		((EditText) screen.findViewById(R.id.input_text)).setText("hello");
		int posted = twitter.posts.size();

		// Binding port 0 and closing it leaves a port with nothing listening, so requests sent
		// through the JVM's http proxy fail and the image cannot be fetched.
		ServerSocket unreachable = new ServerSocket(0);
		unreachable.close();
		System.setProperty("http.proxyPort", String.valueOf(unreachable.getLocalPort()));
		try
		{
			screen.findViewById(R.id.action_tweet).performClick();
			Device.settle();
		}
		finally
		{
			// Restored in finally, so the retry and later tests reach the server as proxy again
			// even if the click throws.
			System.setProperty("http.proxyPort", System.getProperty("twitter.port"));
		}
		assertEquals(posted, twitter.posts.size());
		assertFalse(screen.isFinishing());

		assertTrue(screen.findViewById(R.id.action_tweet).isEnabled());
		screen.findViewById(R.id.action_tweet).performClick();
		Device.settle();

		assertEquals("hello", lastPost().text);
		assertEquals(IMAGE.length(), lastPost().mediaBytes);
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(screen.isFinishing());
	}
}
