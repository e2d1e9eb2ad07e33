/*
 * Wraps a cancelable spinner-style ProgressDialog built through a fluent Builder. The Builder
 * gathers the context, title, message and callback, and build() hands it to the private
 * constructor, which creates and configures the dialog at once. start() then shows it, and
 * finish() dismisses it and drops both the dialog and the context. The Builder is itself the
 * dialog's cancel listener, so a back press or an outside tap reaches the caller's ICallback.
 */
package jp.syrolix.kop;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

public final class ALTSpinnerProgress
{
    /**
     * Told when the user cancels the dialog, not when finish() closes it.
     */
    public interface ICallback
    {
        void	onCancel( ) ;
    }



    private Context	mContext = null ;
    private ProgressDialog	mDialog = null ;
    private String	mTitle, mMessage ;



    private ALTSpinnerProgress(Builder builder )
    {
        mContext	= builder.context ;
        mTitle	= builder.title ;
        mMessage		= builder.message ;

        mDialog	= new ProgressDialog( mContext ) ;

        mDialog.setTitle( mTitle ) ;
        mDialog.setMessage( mMessage ) ;
        mDialog.setCancelable( true ) ;
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER) ;
        mDialog.setOnCancelListener( builder ) ;

        mDialog.setMax( 100 ) ;
        mDialog.setProgress( 0 ) ;
        // 背景を暗くしない
        mDialog.getWindow().setFlags( 0, WindowManager.LayoutParams.FLAG_DIM_BEHIND ) ;
    }


    /**
     * Does nothing once finish() has run, because finish() sets the dialog to null, so the same
     * instance can't be shown again.
     */
    public void	start( )
    {
        if ( mDialog != null )
            mDialog.show() ;
    }

    public void	finish( )
    {
        if ( mDialog != null )
        {
            mDialog.dismiss() ;
            mDialog	= null ;
        }
        mContext	= null ;
    }


    public static class	Builder implements DialogInterface.OnCancelListener
    {
        private final Context context ;

        private ICallback	callback	= null ;
        private String	title		= "" ;
        private String	message	= "" ;


        public Builder(final Context context)
        {
            this.context	= context ;
        }

        public Builder	setTitle( final String title )
        {
            this.title	= title ;
            return this ;
        }

        public Builder	setMessage( final String msg )
        {
            this.message	= msg ;
            return this ;
        }

        public Builder	setCallback( ICallback callback )
        {
            this.callback	= callback ;
            return this ;
        }

        public ALTSpinnerProgress	build( )
        {
            return new ALTSpinnerProgress( this ) ;
        }

		/**
		 * Runs on a user cancel; the callback is optional, and with none set only the dialog
		 * closes.
		 */
		@Override
		public void onCancel(DialogInterface dialog)
		{
			if ( dialog != null )
			    dialog.cancel() ;

			if ( callback != null )
			    callback.onCancel() ;
		}
    } ;
}
