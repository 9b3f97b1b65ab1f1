package com.ixrofen;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brivera.android.Moca;

/**
 * Unbound service, since onBind returns null. It exists to receive onTaskRemoved when the user
 * swipes the app away.
 */
public class NotificationHandleService extends Service {
	private static final String TAG = "NotificationHandleService";
	public NotificationHandleService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/*
	Android doesn't provide any direct callback event when the app is terminated by the user.
	The only way to detect this scenario is through handling the onTaskRemoved() operation of the
	service.
	*/
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// app killed by user
		if (MainActivity.isAppDestroyed()) {
			if (Moca.instance() != null) {
				Moca.instance().finalize("bykill");
			}
		}
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancelAll();
		}
		stopSelf();		// stop the service
	}
}
