/*
 * Routes broadcasts to a single listener given at construction and builds the IntentFilter that
 * decides which system and app actions reach it. The owner creates it with a listener and
 * registers it using getAppFilter, then handles each delivered intent in onAppBroadcastReceive.
 * getUserInputMessage reads inline reply text out of such an intent.
 */
package com.ixrofen;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

public class AppBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "AppBroadcastReceiver";
	/**
	 * Every action name declared here begins with the value of PREFIX.
	 */
	public static final String VIEW_MISSED 			    = "NBVIEWMISSED";
	public static final String SS_VIEW_NOW         	    = "NBSSVIEWNOW";
	public static final String SS_VIEW_LATER      	    = "NBSSVIEWLATER";
	public static final String AV_CALL_ACCEPT           = "NBAVCALLACCEPT"; // av call notifications
	public static final String AV_CALL_REJECT           = "NBAVCALLREJECT"; // av call notifications
	public static final String AV_CALL_DISMISS          = "NBAVCALLDISMISS";
	public static final String AV_CONTENT				= "NBAVCONTENT";
	public static final String CALL_BACK                = "NBCALLBACK";
	public static final String CHAT_MSG_REPLY           = "NBCHATMSGREPLY";
	public static final String MARK_AS_READ             = "NBMARKASREAD";
	/**
	 * Private, so only this class's filter refers to it.
	 */
	private static final String CLOSE         	        = "NBCLOSE";
	public static final String NOTIFICATION_DISMISS     = "NBNOTIFICATIONDISMISS";
	public static final String PREFIX = "NB";
	/**
	 * Must be non-null, since onReceive calls it for every intent without a check.
	 */
	private final OnAppBroadcastListener mListener;

	public AppBroadcastReceiver(OnAppBroadcastListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mListener.onAppBroadcastReceive(context, intent);
	}

	/**
	 * With isAllFilter true, the filter also takes screen, headset, battery, connectivity, ringer,
	 * locale, location provider, audio and Bluetooth changes, plus the reply, mark-as-read, close
	 * and notification-dismiss actions. With false, only screen-off is added before the shared
	 * actions.
	 */
	public IntentFilter getAppFilter(boolean isAllFilter) {
		IntentFilter intentFilter = new IntentFilter();
		if (isAllFilter) {
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
			intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
			intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
			intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			intentFilter.addAction(AppBroadcastReceiver.CHAT_MSG_REPLY);
			intentFilter.addAction(AppBroadcastReceiver.MARK_AS_READ);
			intentFilter.addAction(AppBroadcastReceiver.CLOSE);
			intentFilter.addAction(AppBroadcastReceiver.NOTIFICATION_DISMISS);
		} else {
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		}

		// These seven call and view actions are registered in both modes.
		intentFilter.addAction(AppBroadcastReceiver.AV_CALL_ACCEPT);
		intentFilter.addAction(AppBroadcastReceiver.AV_CALL_REJECT);
		intentFilter.addAction(AppBroadcastReceiver.SS_VIEW_NOW);
		intentFilter.addAction(AppBroadcastReceiver.SS_VIEW_LATER);
		intentFilter.addAction(AppBroadcastReceiver.AV_CALL_DISMISS);
		intentFilter.addAction(AppBroadcastReceiver.CALL_BACK);
		intentFilter.addAction(AppBroadcastReceiver.VIEW_MISSED);
		return intentFilter;
	}

	/**
	 * Returns an empty string when the intent carries no RemoteInput results. It returns null when
	 * the results lack replyTag, as Bundle.getCharSequence does for a missing key.
	 */
	public static CharSequence getUserInputMessage(Intent intent, String replyTag) {
		Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
		if (remoteInput != null) {
			return remoteInput.getCharSequence(replyTag);
		}
		return "";
	}

	public interface OnAppBroadcastListener {
		void onAppBroadcastReceive(Context context, Intent intent);
	}
}
