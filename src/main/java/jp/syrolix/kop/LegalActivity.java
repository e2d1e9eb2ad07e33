/*
 * Shows a full-screen terms-of-use page built from a layout found by name, with a WebView that
 * loads a bundled HTML asset, a title and a back button, all chosen by the languageCode extra. The
 * back button only finishes the activity.
 */
package jp.syrolix.kop;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

public class	LegalActivity	extends Activity
{
    class ButtonClickListener implements View.OnClickListener
    {
		@Override
		public void onClick(View v)
		{
	        finish() ;
		}
    }


	@Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState ) ;

        i_InitializeLegal( ) ;
	}

    private void i_InitializeLegal( )
    {
    	// 0 selects legal.html and 1 selects legal_en.html; an intent without the extra gets 0.
    	int	languageCode	= getIntent().getIntExtra( "languageCode", 0 ) ;

		int	layoutid	= getResources().getIdentifier( "legal3", "layout", getPackageName() ) ;
		LinearLayout	legalLayout	= (LinearLayout)LayoutInflater.from(this).inflate( layoutid, null ) ;
		legalLayout.setVisibility(View.VISIBLE) ;

		// Must come before setContentView, since Android rejects window feature requests once
		// content is set.
		requestWindowFeature( Window.FEATURE_NO_TITLE ) ;
    	setContentView( legalLayout ) ;
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN ) ;

		// The layout must tag its views WebView, BackButton and Title; a missing tag gives null
		// and a crash on first use.
		WebView webView	= (WebView)legalLayout.findViewWithTag( "WebView" ) ;

    	WebSettings webSettings = webView.getSettings() ;
        // Zoom is enabled, and then the private mBuiltInZoomControls field is forced to false by
        // reflection; if that field can't be reached, the public setter turns the built-in
        // controls off instead.
        webSettings.setBuiltInZoomControls( true ) ;
        webSettings.setSupportZoom( true ) ;
        try
        {
        	  Field field = webSettings.getClass().getDeclaredField( "mBuiltInZoomControls" ) ;
        	  field.setAccessible( true ) ;
        	  field.set( webSettings, false ) ;
        	}
        catch	( Exception e )
        {
        	  e.printStackTrace() ;
        	  //use the old api
        	  webSettings.setBuiltInZoomControls(false);
	     }

    	String	legalPath	= "" ;
    	String	ButtonText	= "" ;
    	String	TitleText	= "" ;
    	// Any other code leaves all three strings empty, so the WebView loads the bare asset root
    	// URL and the button and title are blank.
    	switch ( languageCode )
    	{
        	case	0	:
        		legalPath	= "legal.html" ;
        		ButtonText	= "\u7e67\u3085\u2190\u7e67\ufffd" ;
        		TitleText	= "\u86fb\uff69\u9015\uff68\u9695\u5197\uff74\ufffd" ;
        	    break ;

        	case	1	:
        		legalPath	= "legal_en.html" ;
        		ButtonText	= "Back" ;
        		TitleText	= "Terms Of Use" ;
        		break ;
    	}
    	webView.loadUrl( "file:///android_asset/" + legalPath ) ;

        // タグで戻るボタンを取得
        Button backButton = (Button)legalLayout.findViewWithTag( "BackButton" ) ;
        // ボタン名を設定
        backButton.setText( ButtonText ) ;
        // リスナーをボタンに登録
        backButton.setOnClickListener( new ButtonClickListener() ) ;

        TextView titleText = (TextView)legalLayout.findViewWithTag( "Title" ) ;
        titleText.setText( TitleText ) ;
    }

}
