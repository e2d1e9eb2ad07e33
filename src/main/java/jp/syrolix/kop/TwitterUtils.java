/*
 * Builds a twitter4j client and keeps the Twitter login and one tweet state in the private
 * preferences file named twitter. getTwitterInstance sets the consumer key and secret from string
 * resources, then adds the saved access token only when hasAccessToken finds both of its parts,
 * which storeAccessToken writes together. storeTweet and tweetState keep a single int, and
 * tweetState gives 0 when nothing is stored.
 */
package jp.syrolix.kop;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Makes the Twitter instance with the app's consumer key and the stored access token, and keeps
 * the access token and the tweet state (0 sending, 1 done, 2 failed) in the app's preferences.
 */
public class	TwitterUtils
{
	private static final String	PREFERENCES	= "twitter" ;
	private static final String	TOKEN			= "token" ;
	private static final String	TOKEN_SECRET	= "token_secret" ;
	private static final String	TWEET			= "tweet" ;

	public static Twitter	getTwitterInstance( Context context )
	{
		Twitter twitter	= new TwitterFactory().getInstance() ;
		twitter.setOAuthConsumer( context.getString( R.string.twitter_consumer_key ), context.getString( R.string.twitter_consumer_secret ) ) ;

		if ( hasAccessToken( context ) )
		{
			twitter.setOAuthAccessToken( new AccessToken( preferences( context ).getString( TOKEN, null ), preferences( context ).getString( TOKEN_SECRET, null ) ) ) ;
		}
		return twitter ;
	}

	public static void	storeAccessToken( Context context, AccessToken accessToken )
	{
		// commit writes synchronously, so the token and secret are saved together before this
		// returns.
		preferences( context ).edit()
			.putString( TOKEN, accessToken.getToken() )
			.putString( TOKEN_SECRET, accessToken.getTokenSecret() )
			.commit() ;
	}

	public static boolean	hasAccessToken( Context context )
	{
		// Both parts must be present; a token stored without its secret counts as no token.
		return preferences( context ).getString( TOKEN, null ) != null && preferences( context ).getString( TOKEN_SECRET, null ) != null ;
	}

	public static void	storeTweet( Context context, int state )
	{
		preferences( context ).edit().putInt( TWEET, state ).commit() ;
	}

	public static int	tweetState( Context context )
	{
		return preferences( context ).getInt( TWEET, 0 ) ;
	}

	private static SharedPreferences	preferences( Context context )
	{
		return context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE ) ;
	}
}
