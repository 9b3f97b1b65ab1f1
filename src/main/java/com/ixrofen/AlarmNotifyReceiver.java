/*
 * Turns a scheduled meeting alarm broadcast into a high-priority notification with Snooze and
 * Dismiss buttons, and handles those buttons when they come back into the same receiver. An intent
 * with no action builds the notification. SNOOZE cancels the notification and re-arms an
 * AlarmManager alarm ten minutes later, and DISMISS only cancels it. Every outgoing intent is
 * rebuilt from the incoming one by setPutExtra, so the meeting data travels unchanged through each
 * round trip. onReceive must run first on each broadcast, because the helpers read the context,
 * intent and request id it stores in fields.
 */
package com.ixrofen;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MyUtils;
import com.ixrofen.fcm.PendingIntentNotification;

public class AlarmNotifyReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmNotifyReceiver";

	private static final String KEY_REQUEST_ID = "RequestID";
	/**
	 * 600000 ms is ten minutes. It is both the snooze delay and the window before the start time
	 * in which no snooze is re-armed.
	 */
	private static final long SNOOZE_TIME_INTERVAL = 600000L;

	/**
	 * Static, so the last received intent and its id are shared by all instances of this receiver.
	 * Each onReceive overwrites them before any helper reads them.
	 */
	private static Intent mIntent;
	private static int mRequestID   = -1;
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		mIntent = intent;
		if (mIntent == null)
			return;

		try {
			String sId   = mIntent.getStringExtra("SM_ID");
			// Without SM_ID there is no id for the notification or its PendingIntents, so the
			// broadcast is ignored.
			if (TextUtils.isEmpty(sId))
				return;

			// The hash of SM_ID is both the notification id and the PendingIntent request code, so
			// a later alarm for the same meeting replaces its own notification and alarm. Distinct
			// ids whose hashes collide would share them.
			mRequestID   = sId.hashCode();

			String action = mIntent.getAction();
			// No action means either the first alarm or a re-armed snooze alarm, because setSnooze
			// sends its intent without an action.
			if (action == null) {
				sendNotification();
			} else if (action.equals("SNOOZE")) {
				NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
				// The id comes from the extra put by pendingIntentAction and falls back to 0 if
				// absent. Cancelling first removes the shown reminder before a new alarm is set.
				notificationManagerCompat.cancel(mIntent.getIntExtra(KEY_REQUEST_ID, 0));
				setSnooze();
			} else if (action.equals("DISMISS")) {
				NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
				notificationManagerCompat.cancel(mIntent.getIntExtra(KEY_REQUEST_ID, 0));
			}
		} catch (Exception e) {
			// errors while handling the alarm are ignored
		}
	}

	private void sendNotification() {

		// If SM_ENDTIME yields the -1 default, the current time is always past it and nothing is
		// shown; the same happens once the meeting has ended.
		long time = MyUtils.getLong(mIntent.getStringExtra("SM_ENDTIME"), -1);
		if (System.currentTimeMillis() >= time) {
			return;
		}

		long startTime = MyUtils.getLong(mIntent.getStringExtra("SM_STARTTIME"), -1);

		// Tapping the notification opens PendingIntentNotification with the same extras plus the
		// request id. With FLAG_UPDATE_CURRENT, a repeat for this meeting refreshes the extras of
		// the existing PendingIntent.
		Intent intent = new Intent(mContext, PendingIntentNotification.class);
		setPutExtra(intent);
		intent.putExtra(KEY_REQUEST_ID, mRequestID);

		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, mRequestID, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

		boolean enableVibration = false;

		// Do-not-disturb settings are read only while MainActivity exists. Otherwise
		// enableVibration stays false and the alarm sound is used.
		if (MainActivity.getThis() == null)  // Background
		{
		} else { // In App
			AppCommon.DoNotDisturb masterDnD = null;

			SettingsDataManager mDataManager = SettingsDataManager.getInstance();
			if (mDataManager != null && mDataManager.getSettings() != null) {
				masterDnD = mDataManager.getSettings().notifications.doNotDisturb;
			}

			if (masterDnD != null) {
				boolean isDoNotDistrub = false;
				// DnD counts as active either when its schedule is on and the current time is
				// inside it, or when it is switched on without a schedule.
				if (masterDnD.isScheduledOn && masterDnD.isActiveDuration(masterDnD.isAnyDayChecked())) {
					boolean showOnAppNotify = masterDnD.showNotify;
					boolean mute = masterDnD.isVibrate;
					boolean calls = masterDnD.isAnyExceptionsChecked();
					isDoNotDistrub = true;
				} else if (masterDnD.isOn && !masterDnD.isScheduledOn) {
					boolean showOnAppNotify = masterDnD.showNotify;
					boolean mute = masterDnD.isVibrate;
					isDoNotDistrub = true;
				}

				// When true, enableVibration removes the sound and marks the notification silent
				// below. A reminder-only DnD leaves the sound on.
				if ((isDoNotDistrub) && (!masterDnD.isReminderOnly)) {
					enableVibration = true;
				}
			}
		}

		Uri ringtonUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		String address = mIntent.getStringExtra("SM_HOST");
		String displayName;
		// The host is shown as the localized word for "You" when it is the user, otherwise by its
		// contact display name.
		if (MainActivity.isSelf(address))
			displayName = Lang.getText("V394", "You");
		else
			displayName = MocaBridge.getContactDisplayName(address);

		NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationChannel notificationChannel = notificationManager.getNotificationChannel(MainActivity.mNotificationChannelId);
			// The channel is built only if missing. Android keeps a channel's sound and vibration
			// once it exists, so edits to these settings take effect only when the channel is
			// created.
			if (notificationChannel == null) {
				notificationChannel = new NotificationChannel(MainActivity.mNotificationChannelId, MainActivity.mNotificationDesc, NotificationManager.IMPORTANCE_HIGH);

				notificationChannel.enableLights(true);
				notificationChannel.setLightColor(Color.RED);
				notificationChannel.enableVibration(false);
				notificationChannel.setShowBadge(false);

				AudioAttributes.Builder audioAttributes = new AudioAttributes.Builder()
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.setLegacyStreamType(4)
						.setUsage(AudioAttributes.USAGE_ALARM);
				notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), audioAttributes.build());

				notificationManager.createNotificationChannel(notificationChannel);
			}
		}

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, MainActivity.mNotificationChannelId)
				.setContentTitle(mIntent.getStringExtra("SM_TITLE"))
				.setContentText("Organiser : " + displayName )
				.setStyle(new NotificationCompat.BigTextStyle().bigText("Event Time : " + AppUtils.formatLocaleTime(mContext, startTime) + " - " + AppUtils.formatLocaleTime(mContext, time) +"\nOrganiser : "+ displayName))
				.setSound((enableVibration)?null:ringtonUri )
				// From Android 8 the channel's sound ignores setSound, so a muted reminder is marked silent.
				.setSilent(enableVibration)
				.setSmallIcon(R.drawable.profile_icon);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			notificationBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH);
		}

		// Both actions use mRequestID as request code but carry different actions, so Android
		// keeps them as two separate PendingIntents.
		notificationBuilder.addAction(R.drawable.snooze, "Snooze", pendingIntentAction("SNOOZE"));
		notificationBuilder.addAction(R.drawable.dismiss, "Dismiss", pendingIntentAction("DISMISS"));

		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setAutoCancel(true);

		// Posting under mRequestID replaces any earlier notification for the same SM_ID.
		notificationManager.notify(mRequestID, notificationBuilder.build());
	}

	/**
	 * Builds a broadcast back to this receiver carrying the meeting extras, the action and the
	 * notification id that onReceive uses to cancel.
	 */
	private PendingIntent pendingIntentAction(String action) {
		Intent intent = new Intent(mContext, AlarmNotifyReceiver.class);
		setPutExtra(intent);
		intent.setAction(action);
		intent.putExtra(KEY_REQUEST_ID, mRequestID);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return PendingIntent.getBroadcast(mContext, mRequestID, intent, flags);
	}

	private void setSnooze() {
		long time = MyUtils.getLong(mIntent.getStringExtra("SM_STARTTIME"), -1);
		long currentTime = System.currentTimeMillis();

		// Inside the ten minutes before the start no snooze is set. For example, with a start at
		// 10:00, a tap at 09:55 returns, while a tap at 09:40 re-arms for 09:50.
		if (currentTime >= time - SNOOZE_TIME_INTERVAL &&
                currentTime < time)
			return;

		long after = currentTime + SNOOZE_TIME_INTERVAL;

		AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(mContext, AlarmNotifyReceiver.class);
		setPutExtra(alarmIntent);
		// Set after setPutExtra, so the new alarm time overwrites the copied SM_ALARMTIME.
		alarmIntent.putExtra("SM_ALARMTIME", ""+after);
		// No action is set, so this PendingIntent differs from the Snooze and Dismiss ones despite
		// the same request code. When it fires, the alarm takes the sendNotification path.
		PendingIntent pi = PendingIntent.getBroadcast(mContext, mRequestID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
		// RTC_WAKEUP counts wall-clock time and wakes the device when the alarm is due.
		alarmManager.set(AlarmManager.RTC_WAKEUP, after, pi);
	}

	/**
	 * Copies the eight meeting extras from the stored incoming intent, so every follow-up intent
	 * repeats the same meeting data. Missing extras are copied as null.
	 */
	private void setPutExtra(Intent intent) {
		intent.putExtra("SM_TITLE", mIntent.getStringExtra("SM_TITLE"));
		intent.putExtra("SM_ID", mIntent.getStringExtra("SM_ID"));
		intent.putExtra("SM_HOST", mIntent.getStringExtra("SM_HOST"));
		intent.putExtra("SM_STARTTIME", mIntent.getStringExtra("SM_STARTTIME"));
		intent.putExtra("SM_ENDTIME", mIntent.getStringExtra("SM_ENDTIME"));
		intent.putExtra("SM_EVENT_ID", mIntent.getStringExtra("SM_EVENT_ID"));
		intent.putExtra("SM_ALARMTIME", mIntent.getStringExtra("SM_ALARMTIME"));
		intent.putExtra("SM_PARTICIPANTS", mIntent.getStringExtra("SM_PARTICIPANTS"));
	}
}
