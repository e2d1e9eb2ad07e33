/*
 * Runs the Twitter OAuth sign-in through twitter4j. onCreate shows a layout found by name and
 * starts a background request for a request token, whose authorization URL is then opened in the
 * browser. When the browser redirects to the callback URL, onNewIntent takes the verifier and, in
 * the background, exchanges it together with the saved request token for an access token. It then
 * stores that token through TwitterUtils and closes. mRequestToken is the state the two steps
 * share, so the exchange works only after the first step has filled it.
 */
package jp.syrolix.kop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterOAuthActivity	extends Activity
{
	private Twitter	mTwitter ;

	private RequestToken mRequestToken ;

	private String mCallbackURL ;


	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState ) ;
		Log.v( "DebugLog", "1111111" ) ;

		int	layoutid	= getResources().getIdentifier( "activity_twitter_oauth", "layout", getPackageName() ) ;
		Log.v( "DebugLog", "2222222" ) ;
		RelativeLayout	oauthLayout	= (RelativeLayout)LayoutInflater.from(this).inflate( layoutid, null ) ;
		Log.v( "DebugLog", "3333333" ) ;
    	setContentView( oauthLayout ) ;
    	Log.v( "DebugLog", "4444444" ) ;

		mCallbackURL = "gabu://twitter" ;

		mTwitter	= TwitterUtils.getTwitterInstance( this ) ;

		Log.v( "DebugLog", "555555555" ) ;

		startAuthorize( ) ;

		Log.v( "DebugLog", "666666666" ) ;
	}

	private void startAuthorize( )
	{
		Log.v( "DebugLog", "startAuthorize" ) ;

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
		{
			@Override
			protected void onPostExecute( String url )
			{
				// A null URL means the token request failed; then no browser opens and no message
				// is shown.
				if ( url != null )
				{
					// ブラウザでURLを開く
					Intent intent	= new Intent( Intent.ACTION_VIEW, Uri.parse( url ) ) ;
					startActivity( intent ) ;
				}
			}

			@Override
			protected String	doInBackground( Void... params )
			{
				String	ret	= null ;
				try
				{
					mRequestToken	= mTwitter.getOAuthRequestToken( mCallbackURL ) ;
					ret	= mRequestToken.getAuthorizationURL( ) ;
				}
				catch (TwitterException e)
				{
					e.printStackTrace( ) ;
				}
				return	ret ;
			}
		} ;
		task.execute( ) ;
	}

	@Override
	public void onNewIntent( Intent intent )
	{
		// Any other intent, or one without data, is ignored.
		if ( intent == null || intent.getData() == null || intent.getData().toString().startsWith( mCallbackURL ) == false )
		{
			return ;
		}
		String verifier = intent.getData().getQueryParameter("oauth_verifier") ;

		AsyncTask<String, Void, AccessToken> task = new AsyncTask<String, Void, AccessToken>()
		{

			@Override
			protected void onPostExecute( AccessToken accessToken )
			{
				if ( accessToken != null )
				{
					showToast("\u96b1\u5d0e\uff68\uff7c\u8b0c\u4ed9\u7ca5\ufffd\uff7c\ufffd") ;
					successOAuth( accessToken ) ;
				}
				else
				{
					//失敗
					showToast("\u96b1\u5d0e\uff68\uff7c\u879f\uff71\u8b28\u52b1\ufffd\u3085\ufffd\u3085\ufffd\ufffd") ;
				}
			}

			@Override
			protected AccessToken	doInBackground(String... params)
			{
				AccessToken	ret	= null ;
				try
				{
					// Runs off the main thread because it is a network call; a failure yields
					// null, which onPostExecute reports with a toast.
					ret = mTwitter.getOAuthAccessToken( mRequestToken, params[ 0 ]) ;
				}
				catch (TwitterException e)
				{
					e.printStackTrace() ;
				}

				return ret ;
			}
		} ;
		task.execute( verifier ) ;
	}

	private void successOAuth( AccessToken accessToken )
	{
		TwitterUtils.storeAccessToken( this, accessToken ) ;
		finish() ;
	}

	private void showToast( String message )
	{
		Toast.makeText( this, message, Toast.LENGTH_SHORT).show() ;
	}
}
