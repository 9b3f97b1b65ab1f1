/*
 * Tracks the device location through Android's LocationManager and keeps the latest valid fix in
 * one static Location shared by every instance, also saved through SharedPref. Update interval,
 * distance and enabled flags live in static fields filled by loadInfo or setInfo, and setInfo also
 * acts on the most recently constructed instance through mThis. getLocation registers this object
 * for updates on each enabled provider in turn and returns a copy of the best fix it has. Later
 * fixes arrive in onLocationChanged and are passed to the listener. A single static dialog asks
 * the user to turn providers on, and it stops asking after Cancel.
 */
package com.ixrofen;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MapInfo;
import com.ixrofen.apputils.MyUtils;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.theme.CustomTheme;

public class GPSTrack extends Service implements LocationListener {
	public interface OnGpsTrackerListener {
		void onGpsTracker(boolean isTimer, Location location, boolean showMyPin);
	}
	
	private static final String TAG = "GPSTrack";
	/**
	 * Shared last valid fix: it starts as an empty passive-provider Location, only updateLocation
	 * overwrites it, and getLocation returns a copy of it when no provider has a fix.
	 */
	private static final Location mLocation = new Location(LocationManager.PASSIVE_PROVIDER);
	private static boolean mIsEnabled = false;
	private static boolean mIsBroadcastGeo = false;
	private static AlertDialog mAlertDialog = null;
	/**
	 * Set by Cancel in the settings dialog; while true checkLocationPermission shows nothing,
	 * until Settings is pressed or setInfo disables services.
	 */
	private static boolean mIsPermissionDenied = false;
	/**
	 * Most recently constructed instance, used by the static setInfo; null until the first
	 * constructor call.
	 */
	private static GPSTrack mThis = null;
	private final Context mContext;
	private boolean mCanGetLocation = false;
	private LocationManager mLocationManager;
	
	/**
	 * Both limits are read only when requestLocationUpdates is called, so new values take effect
	 * on the next getLocation, not on updates already registered.
	 */
	private static long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
	private static long MIN_TIME_BW_UPDATES = 5000; // milliseconds
	private OnGpsTrackerListener mListener = null;
	
	public GPSTrack(Context context, OnGpsTrackerListener listener) {
		mContext = context;
		mListener = listener;
		mThis = this;
	}

	public static void loadInfo() {
		final AppCommon.Settings app = SettingsDataManager.getInstance().getSettings();
		mIsEnabled = app.location.isEnableServices;
		mIsBroadcastGeo = app.location.isGeoBroadcast;
		// Example: a seconds display of "5" gives 5 * 1000 = 5000 passed to MyUtils.getLong with 5
		// as the second argument; parseInt throws if a display text is not a whole number, and
		// nothing here catches it.
		MIN_TIME_BW_UPDATES = MyUtils.getLong(Integer.parseInt(app.location.secondsType.getDisplay())*1000, 5);
		MIN_DISTANCE_CHANGE_FOR_UPDATES = MyUtils.getLong(Integer.parseInt(app.location.distanceType.getDisplay()), 10);
	}
	
	public static boolean isEnabled() { return mIsEnabled; }
	public static boolean isBroadcastGeo() { return mIsBroadcastGeo; }
	
	/**
	 * timer_sec is seconds, e.g. 30 becomes 30000 ms. Enabling re-requests updates right away and
	 * pushes the result with isTimer and showMyPin both true; disabling removes the updates and
	 * clears the denied flag so the dialog can appear again.
	 */
	public static void setInfo(final boolean enabled_services, final long timer_sec, final long distance) {
		MIN_DISTANCE_CHANGE_FOR_UPDATES = distance;// distance in meters
		MIN_TIME_BW_UPDATES = timer_sec * 1000;	// seconds
		mIsEnabled = enabled_services;
		
		if(mThis == null) return;
		
		if(mIsEnabled) {
			// getLocation never returns null, so the listener is called even when no provider has
			// a fix, and it then gets a copy of the stored fix.
			Location loc = mThis.getLocation();
			if(loc != null) {
				if(mThis.mListener != null) {
					mThis.mListener.onGpsTracker(true, loc, true);
				}
			}
		} else {
			mThis.stop();
			mIsPermissionDenied = false;
		}
	}
	
	public void setListener(OnGpsTrackerListener listener) { mListener = listener; }
	
	public Location getLocation() {
		Location loc = _getLocation();
		if(loc != null) {
			updateLocation(loc);	// update default location so that app can use this value whenever is wanted
			// Both branches return a new Location, so callers never hold the shared static
			// instance.
			return new Location(loc);
		}
		return new Location(mLocation);
	}

	/**
	 * Returns null when there is no context, when neither location permission is granted (after a
	 * toast), or when no provider is enabled. Exceptions are swallowed and the value found so far
	 * is returned. Each enabled provider first registers this object and then reads its last-known
	 * fix, and the search stops at the first non-null fix. Example: GPS on with no cached fix and
	 * network on with one means both are registered and the network fix is returned.
	 */
	private Location _getLocation() {
		Location location = null;
		
		try {
			if(mContext == null) return null;
			
			mLocationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
			
            boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			boolean isPassiveEnabled = mLocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
			
			if (isGPSEnabled || isNetworkEnabled || isPassiveEnabled) {
				// Nothing in this class sets this back to false, so it stays true once any
				// provider has been seen enabled.
				mCanGetLocation = true;
				// Either fine or coarse permission is enough; the call fails only when both are
				// missing.
				if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					ToastMgr.add(AppPermissionType.ACCESS_FINE_LOCATION.getErrMsg(), -1);
					return null;
				}
				
				// providers are tried in order: GPS, network, passive
				if (isGPSEnabled) {
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					
					if (location != null) {
						return location;
					}
				}
				
				if (isNetworkEnabled) {
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (location != null) {
						return location;
					}
				}
				
				if (isPassiveEnabled) {
					mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					location = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				}
			}
		} catch (Exception e) {}
		
		return location;
	}
	
	/**
	 * Stop using GPS listener
	 * Calling this function will stop using GPS in your app
	 * */
	private void stop(){
		// mLocationManager is assigned only in _getLocation, so nothing is removed if no location
		// was ever requested.
		if(mLocationManager != null){
			mLocationManager.removeUpdates(GPSTrack.this);
		}		
	}
	
	/**
	 * Function to check GPS/wifi enabled
	 * @return boolean
	 * */
	public boolean canGetLocation() {
		return mCanGetLocation;
	}
	
	/**
	 * Shows the settings alert dialog when no location provider is enabled
	 * */
	public static void checkLocationPermission(Context context) {
		// A previous Cancel suppresses the prompt entirely, even when providers are still off.
		if(mIsPermissionDenied) return;

		if(!isProviderEnabled(context)) {
			showSettingsAlert(context);
		}
	}
	/**
	 * Only GPS and network count here; passive, which _getLocation also accepts, is ignored.
	 */
	public static boolean isProviderEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);

		// getting GPS status
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// getting network status
		return (isGPSEnabled || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}
	private static void showSettingsAlert(final Context context){
		// check if alert dialog is created
		if(mAlertDialog != null) {
			// At most one dialog at a time: one still showing blocks a new one, and a dismissed
			// one is dropped and rebuilt.
			if(mAlertDialog.isShowing()) {
				return;
			} else {
				mAlertDialog = null;
			}
		}

		int style = CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, style);

		// Setting Dialog Title
		alertDialog.setTitle(Lang.getText("W243", "Required Location"));

		// Setting Dialog Message
		alertDialog.setMessage(Lang.getText("W244", "Location is not enabled. Do you want to go to settings menu?"));

		// On Positive Button
		alertDialog.setPositiveButton(Lang.getText("D6", "Settings"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				// Choosing Settings clears any earlier denial, so later checks may prompt again if
				// location is still off.
				mIsPermissionDenied = false;

				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				context.startActivity(intent);
			}
		});

		// On Negative Button
		alertDialog.setNegativeButton(Lang.getText("D22", "Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mIsPermissionDenied = true;	// set as denied (will stop requesting)

				dialog.cancel();
			}
		});

		// Showing Alert Message
		mAlertDialog = alertDialog.show();

		// Set Dialog Background
		CustomTheme.getInstance().setDialogBackground(mAlertDialog.getWindow());
	}

    @Override
	public IBinder onBind(Intent arg0) { return null; }

	private void updateLocation(Location location) {
		// Fixes rejected by MapInfo.isValidLocation leave the shared fix and saved coordinates
		// unchanged; coordinates are saved as decimal strings.
		if(MapInfo.isValidLocation(location)) {
			mLocation.set(location);
			SharedPref.saveLocation(""+location.getLatitude(), ""+location.getLongitude());
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		updateLocation(location);
		if(mListener != null) {
			// The listener gets every callback fix, even one updateLocation rejected, with
			// showMyPin false unlike setInfo.
			mListener.onGpsTracker(true, location, false);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
