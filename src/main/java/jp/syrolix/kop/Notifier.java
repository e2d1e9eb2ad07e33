/*
 * Receives alarm broadcasts and turns them into status-bar notifications whose ticker, title and
 * text come from the intent's extras. A broadcast flagged Daily first checks its end date, and
 * once that date has passed it cancels its alarm and shows nothing. Otherwise the notification
 * uses the app's icon, vibrates, opens AltAppBilling when tapped, and is posted under the
 * NotifyType id.
 */
package jp.syrolix.kop;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

public	class	Notifier extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("TAG", "onReceive1") ;

		// Daily、終了日が来ていたら通知ＯＦＦ
		if ( intent.getBooleanExtra("Daily", false ))
		{
			Log.d( "TAG", "AlarmCancelStart" + intent.getIntExtra("EndMonth",  0) ) ;

			Calendar endDate   = Calendar.getInstance() ;
			// EndMonth is 1-based and Calendar months are 0-based, hence the minus one: EndMonth 3
			// gives Calendar.MARCH. The time is the midnight that starts EndDay.
			endDate.set( intent.getIntExtra("EndYear", 2000), intent.getIntExtra("EndMonth", 0) - 1, intent.getIntExtra("EndDay", 1), 0, 0, 0 ) ;	// 終了日
			Calendar today   = Calendar.getInstance() ;		// 本日

			//そのまま比較する
			int ret = endDate.compareTo( today ) ;
			// Because the end date is a midnight, an alarm firing on the end day itself is already
			// later than it: for EndDay 10 and a 09:00 firing, compareTo is negative and the alarm
			// is cancelled without notifying.
			if ( ret == 0 || ret > 0 )
			{
				// 設定なし	または　本日が指定日を過ぎていない
			}
			else
			{
				Log.d( "TAG", "AlarmCancel : " + intent.getStringExtra("Ticker") + ":" + intent.getIntExtra("NotifyType", 0) ) ;

				// Cancelling uses the receiver's own context, which is there while the game is not.
				// The PendingIntent must match the scheduled one: same receiver, request code 0
				// and type NotifyType. Extras play no part in that match, so the type is what
				// separates alarms.
				Intent localintent = new Intent( context, Notifier.class ) ;
				localintent.putExtra( "NotifyType", intent.getIntExtra("NotifyType", 0 ) ) ;
			    localintent.setType( "" + intent.getIntExtra("NotifyType", 0 ) ) ;
				PendingIntent sender = PendingIntent.getBroadcast( context, 0, localintent, PendingIntent.FLAG_UPDATE_CURRENT ) ;

				AlarmManager am	= (AlarmManager)context.getSystemService( Context.ALARM_SERVICE ) ;
				am.cancel( sender ) ;
				
				return ;
			}
		}
		
        // アプリアイコン取得用のApplicationInfo
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo;

        try
        {
            applicationInfo = pm.getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
        }
        catch	( PackageManager.NameNotFoundException e )
        {
            e.printStackTrace();
            // Without the package info there is no icon, so no notification is shown.
            return;
        }

		int appIconResId = applicationInfo.icon;

		// 通知をタップした時に起動するActivity
		Intent ivt = new Intent( context, AltAppBilling.class ) ;
		PendingIntent	pvt	= PendingIntent.getActivity( context, 0, ivt, 0 ) ;

	    // Notificationインスタンス生成
	    NotificationCompat.Builder	builder = new NotificationCompat.Builder( context )
				        .setTicker( intent.getStringExtra("Ticker") )
				        .setContentTitle( intent.getStringExtra("Title") )
				        .setContentText( intent.getStringExtra("Text") )
				        .setSmallIcon( appIconResId ) ;    

    	// No initial delay, then three 200 ms pulses separated by 100 ms pauses.
    	long[] ls = new long[]{0, 200, 100, 200, 100, 200} ;//OFF/ON/OFF/ON/OFF/ON...
	    builder.setVibrate( ls ) ;

	    builder.setAutoCancel( true ) ;
	    // Notificationを作成
	    Notification notification = builder.setContentIntent( pvt ).build() ;

	    // A repeated NotifyType replaces the earlier notification of that type; with no extra the
	    // id is 1000.
	    NotificationManager	manager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE ) ;
	    // id を変えることで複数のNotificationを一度に送信できる
	    manager.notify( intent.getIntExtra( "NotifyType", 1000 ), notification ) ;
	}
}
