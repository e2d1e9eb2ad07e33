/*
 * Checks the local notifications that AltAppBilling schedules through AlarmManager: SendNotify
 * after a number of seconds, SendNotifyTimeSet at a date and time, SendNotifyDaily between a start
 * and an end date, and the CancelNotify and DeleteAllNotify removals. Tests fire alarms by hand
 * through the shadow alarm manager, and fire then settles so the posting work finishes. The shadow
 * notification manager then shows what was posted under each id.
 */
package jp.syrolix.kop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	private final ShadowNotificationManager posted = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

	/**
	 * Fails unless exactly one alarm is scheduled, and returns that alarm.
	 */
	private ScheduledAlarm onlyAlarm()
	{
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		return scheduled.get(0);
	}

	/**
	 * Settling after firing lets any background or main-thread work that posts the notification
	 * finish before the checks.
	 */
	private void fire(ScheduledAlarm alarm)
	{
		alarms.fireAlarm(alarm);
		Device.settle();
	}

	private static int[] date(Calendar calendar)
	{
		// Calendar months count from 0, so 1 is added to give 1 to 12, the form the notify calls
		// take.
		return new int[] { calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH) };
	}

	@Test
	public void aNotificationAfterSecondsIsPostedWhenItsAlarmFiresAndOpensTheGame()
	{
		Device.launch(null);
		long before = System.currentTimeMillis();

		AltAppBilling.SendNotify(7, "ticker", "title", "text", 60);
		ScheduledAlarm alarm = onlyAlarm();
		// The trigger must lie between the clock before the call and the clock after it, each plus
		// 60 seconds, so the exact moment of scheduling does not matter.
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
		fire(alarm);

		Notification notification = posted.getNotification(7);
		assertEquals("ticker", notification.tickerText.toString());
		assertEquals("title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification opens AltAppBilling.
		assertEquals(AltAppBilling.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aNotificationAtADateIsSetOnlyForAMomentNotPast()
	{
		Device.launch(null);
		Calendar next = Calendar.getInstance();
		next.add(Calendar.YEAR, 1);
		// A date one year ahead; the same date two years earlier is past and schedules nothing,
		// while the date ahead gets one alarm at 9:30 local time.
		int[] day = date(next);

		AltAppBilling.SendNotifyTimeSet(3, "ticker", "title", "text", day[0] - 2, day[1], day[2], 9, 30);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		AltAppBilling.SendNotifyTimeSet(3, "ticker", "title", "text", day[0], day[1], day[2], 9, 30);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(onlyAlarm().triggerAtTime);
		assertEquals(day[0], at.get(Calendar.YEAR));
		assertEquals(9 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
	}

	@Test
	public void aDailyNotificationPostsUntilItsEndDateThenCancelsItsAlarm()
	{
		Device.launch(null);
		Calendar today = Calendar.getInstance();
		int[] start = date(today);
		today.add(Calendar.DAY_OF_MONTH, 2);
		int[] end = date(today);

		AltAppBilling.SendNotifyDaily(4, "ticker", "title", "text", start[0], start[1], start[2], end[0], end[1], end[2], 8, 0);
		// A daily notification repeats at AlarmManager.INTERVAL_DAY.
		assertEquals(AlarmManager.INTERVAL_DAY, onlyAlarm().interval);
		fire(onlyAlarm());
		assertEquals("title", posted.getNotification(4).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		AltAppBilling.DeleteAllNotify();
		assertEquals(0, posted.size());
		// The whole range lies in the previous year. When its alarm fires with
		// UnityPlayer.currentActivity set to null, nothing is posted and the alarm is cancelled.
		AltAppBilling.SendNotifyDaily(4, "ticker", "title", "text", start[0] - 1, start[1], start[2], start[0] - 1, start[1], start[2], 8, 0);
		UnityPlayer.currentActivity = null;
		fire(onlyAlarm());
		assertNull(posted.getNotification(4));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void cancellingRemovesTheAlarmOfThatTypeOnly()
	{
		Device.launch(null);
		AltAppBilling.SendNotify(1, "one", "one", "one", 30);
		AltAppBilling.SendNotify(2, "two", "two", "two", 30);

		AltAppBilling.CancelNotify(1);

		// Alarms are told apart by their intent's type, the notification id as text, so cancelling
		// 1 leaves only the alarm of type "2".
		assertEquals("2", shadowOf(onlyAlarm().operation).getSavedIntent().getType());
	}
}
