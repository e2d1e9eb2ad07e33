/*
 * Posts a tweet with the typed text and an image fetched from a fixed web address. A tap disables
 * the button and starts an AsyncTask that streams the image, attaches it and calls updateStatus
 * off the main thread. onPostExecute then either shows a toast and closes the activity, or
 * re-enables the button and shows a different toast so the user can retry.
 */
package jp.syrolix.kop;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class	TweetActivity	extends FragmentActivity
{
	private Twitter mTwitter ;

	private EditText mInputText;

	@Override
	protected		void		onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState ) ;
		setContentView( R.layout.activity_tweet ) ;

		// Twitterインスタンスを取得
		mTwitter = TwitterUtils.getTwitterInstance( this ) ;

		mInputText = (EditText)findViewById(R.id.input_text) ; 

		View button = findViewById(R.id.action_tweet) ;
		button.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					v.setEnabled( false ) ;
					tweet() ;
				}
			}
		) ;
	}

	private void	tweet( )
	{
		AsyncTask<String, Void, Boolean> task	= new AsyncTask<String, Void, Boolean>( )
		{
			@Override
			protected Boolean doInBackground(String... params)
			{
				Boolean ret	= false ;

				try
				{
					StatusUpdate status	= new StatusUpdate( params[0] ) ;

					// The try-with-resources closes the image stream after posting, whether
					// updateStatus succeeds or throws.
					try ( InputStream image = (new URL("http://media.example/wp-content/uploads/2014/08/cat.png")).openStream() )
					{
						// The stream is read during updateStatus, so the post has to happen inside
						// this try block while the stream is still open.
						status.media( "image.jpg", image ) ;
						mTwitter.updateStatus( status ) ;
					}
					catch (MalformedURLException e)
					{
						e.printStackTrace() ;
					}
					catch (IOException e)
					{
						// Without the image nothing is posted.
						e.printStackTrace() ; return false ;
					}

					ret	= true ;
			
					Log.v( "c", "c") ;

				}
				catch (TwitterException e)
				{
					// A TwitterException, like an image that can't be fetched, reports failure to onPostExecute.
					e.printStackTrace() ; ret	= false ;
				}

				return ret ;
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				// False comes only from an IOException while fetching the image or from a
				// TwitterException.
				if ( result )
				{
					showToast("\u7e5d\ufffd\u7e67\uff64\u7e5d\uff7c\u7e5d\u533b\u2032\u87b3\u5fa1\uff7a\ufffd\u7e3a\u52b1\u222a\u7e3a\u52b1\u25c6\ufffd\uff7c\ufffd") ;
					finish() ;
				}
				else
				{
					// Looked up again because the clicked view isn't kept; re-enabling it lets the
					// user try again.
					findViewById( R.id.action_tweet ).setEnabled( true ) ;
					showToast("\u7e5d\ufffd\u7e67\uff64\u7e5d\uff7c\u7e5d\u533b\u2193\u879f\uff71\u8b28\u52b1\uff20\u7e3a\uff7e\u7e3a\u52b1\u25c6\u7e32\u3085\ufffd\u3085\ufffd\ufffd") ;
				}
			}
		} ;

		// The button stays disabled while a post is under way, so a second tap can't post it again.
		task.execute( mInputText.getText().toString() ) ;
	}

	private void	showToast( String text )
	{
		Toast.makeText( this, text, Toast.LENGTH_SHORT).show() ;
	}
}
