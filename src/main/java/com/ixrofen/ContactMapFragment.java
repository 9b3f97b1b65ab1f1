/*
 * Shows contacts' locations as pins on a map web page in a WebView and drives that page through
 * JavaScript calls. A static list of MapInfo entries holds every known user, including one "Self"
 * entry. updateMapInfo turns an entry's title into a pin command, and jsMethodCall sends it to the
 * page only while the attached instance (mThis) has a valid URL and no page error. loadPage builds
 * the map URL from the self location and secure parameters, and onPageFinished replays the stored
 * entries once the page is ready. A static GPS listener, driven by a delayed Handler loop,
 * publishes the own location when enough time has passed or the device moved far enough, and moves
 * the Self pin. Search and presence filters split the entries into shown and hidden lists, which
 * addRemovePin works through one pin at a time with delays.
 */
package com.ixrofen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MapInfo;
import com.ixrofen.apputils.MyUtils;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.dialogs.CustomPopupMenu;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Most state is static so the GPS listener, the delayed runnables and other classes can reach pins
 * and the WebView without a fragment reference; the current instance is reached through mThis, set
 * in onAttach. The class is its own listener for the two footer checkboxes.
 */
public class ContactMapFragment extends SuperFragment implements CompoundButton.OnCheckedChangeListener {
	
	private static final String TAG = "ContactMapFragment";

	/**
	 * Title values that pick the branch taken in updateMapInfo; ADD_MAP, MOVE_PIN and UPDATE_PIN
	 * are public and non-final, so other classes can read them.
	 */
	public static String ADD_MAP = "Add Map";
	private static final String SHOW_MAP = "Show Map";
	private static final String DELETE_ONLY_MAP = "Delete Only Map";
	public static String MOVE_PIN = "Move Pin";
	public static String UPDATE_PIN = "Update Pin";
	/**
	 * Static so the static setFilterText can relabel it; it stays null until findViewById has run,
	 * and setFilterText checks for that.
	 */
	private static TextView mTvSelectedUser;

	/**
	 * Every known pin, with at most one "Self" entry from addSelfInfo; all lookups compare user
	 * ids case-insensitively, and the list outlives any one fragment instance.
	 */
	private static final ArrayList<MapInfo> mMapInfoList = new ArrayList<>();
	/**
	 * Pending request to focus one pin; showPin clears it only after it finds a match.
	 */
	private static String mPinContactNo = null;
	/**
	 * Entries offered in the filter dialog; its size is shown in the footer label as "Filter (n)".
	 */
	private static final ArrayList<MapInfo> mFilterList = new ArrayList<>();

	public static GPSTrack mGpsTrack;
	/**
	 * Distance threshold in meters for republishing the own location; setGpsTracker replaces it
	 * from the settings, keeping 10 if the value can't be parsed.
	 */
	private static int mDistanceInMeter = 10;
	/**
	 * Poll interval and republish period in seconds; setGpsTracker replaces it from the settings,
	 * keeping 15 if the value can't be parsed.
	 */
	private static int mDurationInSec = 15;
	/**
	 * When false, postRequest only cancels the pending poll, so the timed location loop stops.
	 */
	private static boolean mAbleToBroadcast = false;

	/**
	 * True when the page was loaded without a valid self location; the next GPS move then centers
	 * the map on Self once and clears it.
	 */
	private boolean mIsSelfPinEmpty = false;
	/**
	 * Set after the first self move while the fragment is active; from then on, finished page
	 * loads and later fixes that ask for it call ShowPin for Self.
	 */
	private boolean mIsShowSelf = false;

	/**
	 * A contact gives its phone number and a MapInfo gives its user id; any other object leaves no
	 * pending pin. The value is used when showPin runs on page load or pin arrival.
	 */
	public static void setInitValues(Object object) {
		mPinContactNo = null;
		if (object instanceof AppCommon.MyContact)
			mPinContactNo = ((AppCommon.MyContact) object).phoneNumber;
		else if (object instanceof MapInfo)
			mPinContactNo = ((MapInfo) object).getUserId();
	}

	private LinearLayout mLlFooter;
	private CheckBox mCbAll;
	private TextView mTvLoading;
	private WebView mWvLoadMap;
	private SeekBar mSbZoom;
	private boolean mIsPresence = false;

	private CustomPopupMenu mFilterPopupMenu = null;
	private final List<CustomPopupMenu.CustomPopupMenuItem> mFilterPopupMenuItems = new ArrayList<>();

	private AlertDialog mAlertFilterUsers;
	private final Handler mHandler = new Handler();
	private AlertDialog mAlertPresence;

	/**
	 * True only after loadPage found a ready server and a map URL; jsMethodCall does nothing while
	 * it is false.
	 */
	private boolean mIsValidUrl = false;
	/**
	 * Set by load or SSL errors and reset when a page starts; it blocks JavaScript calls and makes
	 * onPageFinished show the network-error page.
	 */
	private boolean mIsWebPageError = false;

	/**
	 * The fragment type is also used as the toast channel for this screen's messages.
	 */
	public ContactMapFragment() {
		mFragmentType = AppCommon.FragmentType.ContactMap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact_map_fragment, container, false);
		// All view binding, theming and the first page load happen in findViewById.
		findViewById(view);
		MainActivity.getThis().setActionBarTitle(Lang.getText("V179", "Map"), null);
		return view;
	}

	/**
	 * Binds and themes the views and configures the WebView. It then either asks the user to
	 * enable location, when the setting is off, or checks the permission and loads the page at
	 * once with a fresh GPS request.
	 */
	private void findViewById(View view) {
		RelativeLayout rlRoot = (RelativeLayout) view.findViewById(R.id.cmfRlRoot);
		final LinearLayout llLocation = (LinearLayout) view.findViewById(R.id.cmfLlLocation);
		TextView tvLocation = (TextView) view.findViewById(R.id.cmfTvLocation);
		mTvLoading = (TextView) view.findViewById(R.id.cmfTvLoading);
		Button button = (Button) view.findViewById(R.id.cmfBtnOk);

		mLlFooter = (LinearLayout) view.findViewById(R.id.cmfLlFooter);
		CheckBox cbShowSelf = (CheckBox) view.findViewById(R.id.cmfCbShowSelfMarker);
		mCbAll = (CheckBox) view.findViewById(R.id.cmfCbShowAllMarker);
		mTvSelectedUser = (TextView) view.findViewById(R.id.cmfTvSelectedUser);

		mCbAll.setOnCheckedChangeListener(this);
		mLlFooter.setBackgroundColor(CustomTheme.isDarkTheme() ? MainActivity.getColorPrimary() : MainActivity.getColorAppBg());
		mCbAll.setTextColor(MainActivity.getColorAppDisplayText());
		cbShowSelf.setTextColor(MainActivity.getColorAppDisplayText());
		mTvSelectedUser.setTextColor(MainActivity.getColorAppDisplayText());
		Drawable leftDrawable = BitmapUtils.getColorFilter(R.drawable.drop_down, Color.WHITE, MainActivity.getColorAppDisplaySubText());
		mTvSelectedUser.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, leftDrawable, null);

		cbShowSelf.setOnCheckedChangeListener(this);
		mTvSelectedUser.setText(Lang.getText("", "Filter"));

		// The footer stays hidden; onPageFinished also hides it on both success and error.
		mLlFooter.setVisibility(View.GONE);
		mSbZoom = (SeekBar) view.findViewById(R.id.cmfSbZoom);
		mWvLoadMap = (WebView) view.findViewById(R.id.amWvLoadMap);
		WebSettings webSettings = mWvLoadMap.getSettings();
		// JavaScript is required because every pin change is sent with evaluateJavascript; zoom is
		// handled by the seek bar instead of WebView zoom.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setSupportZoom(false);
		mWvLoadMap.setBackgroundColor(MainActivity.getColorAppBgLite());
        mTvLoading.setTextColor(MainActivity.getColorAppDisplayText());
		rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());

		// The zoom bar stays hidden until a page loads; its starting progress is 15.
		mSbZoom.setVisibility(View.GONE);
		mSbZoom.setProgress(15);
		mSbZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				// Only user drags send SetZoom, so setting the progress in code never reaches the
				// page; the information flag lets the call pass even when the fragment is not
				// reported active.
				if (fromTouch)
					jsMethodCall("SetZoom(" + progress + ")", true);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// The location prompt is shown only when location services are off in the app settings;
		// otherwise the page loads immediately and asks for a fresh fix.
		if (!SettingsDataManager.getInstance().getSettings().location.isEnableServices) {
			llLocation.setVisibility(View.VISIBLE);
			tvLocation.setText(Lang.getText("", "Do you want enable the location?"));
			button.setText(Lang.getText("D27", "OK"));
			llLocation.setBackgroundColor(MainActivity.getColorAppBg());
			button.setBackgroundColor(MainActivity.getColorPrimaryMedium());
		} else {
			llLocation.setVisibility(View.GONE);
			GPSTrack.checkLocationPermission(MainActivity.getThis());
			loadPage(true);
		}

		// Turning the setting on is saved first, so GPSTrack.setInfo reads the enabled flag
		// together with the interval (default 15 s) and distance (default 10 m); a fresh fix is
		// requested only if GPS is actually enabled.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				llLocation.setVisibility(View.GONE);

				AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
				settings.location.isEnableServices = true;
				SettingsDataManager.getInstance().save();

				GPSTrack.checkLocationPermission(MainActivity.getThis());
				GPSTrack.setInfo(settings.location.isEnableServices, MyUtils.getLong(settings.location.secondsType.getDisplay(), 15L), MyUtils.getLong(settings.location.distanceType.getDisplay(), 10L));
				loadPage(GPSTrack.isEnabled());
			}
		});

		mTvSelectedUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty filter list opens no dialog.
				if (mFilterList.size() > 0)
					showFilterDialog(true);
			}
		});
	}

	/**
	 * Builds the map URL and loads it. Example: mapUrl "M" with Self at 12.5, 77.1 gives
	 * "M?userId=Self&latitude=12.5&longitude=77.1", and getSecureParams then appends its
	 * parameters after "&". The self coordinates come from a fresh fix when requested, otherwise
	 * from the location stored in SharedPref.
	 */
	public void loadPage(boolean requestLatLong) {
		String url = MainActivity.mLoginInfo.mapUrl;
		// Without a ready REST server or a map URL, the "Server not found" page is shown and
		// mIsValidUrl stays false, so every later JavaScript call is ignored.
		if (!MainActivity.mLoginInfo.isWebServerRestReady || TextUtils.isEmpty(url)) {
			mIsValidUrl = false;
			loadPageNotFound(false);
			return;
		}

		// The client must be set before loadUrl so onPageStarted and onPageFinished run for this
		// load.
		mWvLoadMap.setWebViewClient(new MyWebViewClient());
		mIsValidUrl = true;
		mIsWebPageError = false;

		// One tracker is shared by all instances and by setGpsTracker; it is created on first use.
		if (ContactMapFragment.mGpsTrack == null) {
			ContactMapFragment.mGpsTrack = new GPSTrack(getActivity(), ContactMapFragment.mGpsTrackerListener);
		}

		MapInfo mapInfo = null;
		if (requestLatLong) {
			Location location = ContactMapFragment.mGpsTrack.getLocation();
			if (location != null)
				mapInfo = addSelfInfo(location.getLatitude() + "", location.getLongitude() + "");
		}

		// Falls back to the stored location when there was no fix or the fix was invalid; element
		// 0 is taken as latitude and element 1 as longitude.
		if (mapInfo == null || !MapInfo.isValidLocation(mapInfo.getLatitude(), mapInfo.getLongitude())) {
			String latitude, longitude;
			String[] latitudeArray = SharedPref.getLocation();
			latitude = latitudeArray[0];
			longitude = latitudeArray[1];
			mapInfo = addSelfInfo(latitude, longitude);
		}

		// The location is published to the server only for a fresh request and only while the
		// login is active with geo broadcast on.
		if (requestLatLong && MainActivity.mLoginInfo.IsActive && MainActivity.mLoginInfo.broadcastGeo && !TextUtils.isEmpty(mapInfo.getLatitude()))
			Moca.instance().publishLocation(mapInfo.getLatitude(), mapInfo.getLongitude());

		final String secUrl = getSecureParams(url + "?userId=" + mapInfo.getUserId() + "&latitude=" + mapInfo.getLatitude() + "&longitude=" + mapInfo.getLongitude());
		// Recorded so the first valid GPS move can center the map on Self.
		mIsSelfPinEmpty = !MapInfo.isValidLocation(mapInfo.getLatitude(), mapInfo.getLongitude());

		// The load is posted 10 ms later on the WebView's queue, not run inline.
		mWvLoadMap.postDelayed(new Runnable() {
			@Override
			public void run() {
				mWvLoadMap.loadUrl(secUrl);
			}
		}, 10);
	}

	/**
	 * Removing the client keeps onPageFinished from replaying pins over the error page. The
	 * invalidated menu and the hidden loading label leave the screen in its idle state.
	 */
	private void loadPageNotFound(boolean isNetworkError) {
		mWvLoadMap.setWebViewClient(null);
		mTvLoading.setVisibility(View.GONE);
		MainActivity.getThis().invalidateOptionsMenu();

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<html><body>");
		stringBuilder.append("<center>");
		stringBuilder.append("<h1> </h1>");

		if (isNetworkError)
			stringBuilder.append("<h5>If you are unable to load any pages, check your device's data or Wi-Fi connection.</h5>");
		else
			stringBuilder.append("<h2>Server not found</h2>");

		stringBuilder.append("</center>");
		stringBuilder.append("</body></html>");
		String data = stringBuilder.toString();
		mWvLoadMap.loadData(data, "text/html", "UTF-8");
	}

	/**
	 * Appends Moca's "map" secure parameters to the URL. Example: "u?id=1" with {a=1, b=2} becomes
	 * "u?id=1&a=1&b=2", in the map's key order. With no parameters the URL is returned unchanged.
	 */
	public static String getSecureParams(String url) {
		StringBuilder sb = new StringBuilder(url);
		// Append the secure params for the map to the url
		Map<String, String> params = Moca.instance().getSecureParams("map");
		Set<String> key = params.keySet();
		int keySize = key.size();
		if (keySize == 0)
			return sb.toString();

		// The separator depends on whether the URL already has a query string.
		if (!url.contains("?"))
			sb.append("?");
		else
			sb.append("&");

		for (String string : key) {
			String keyString = params.get(string);
			sb.append(string);
			sb.append("=");
			sb.append(keyString);
			sb.append("&");
		}
		// Removes the "&" left after the last pair; this point is reached only when at least one
		// pair was added.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	@Override
	public void onAttach(Context context) {
		// mThis is set before super.onAttach so the static helpers reach this instance as early as
		// possible.
		setThis(this);
		super.onAttach(context);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Without fine-location permission a request is made; with it, only a toast warns when the
		// device location provider is off.
		if (!AppPermission.has(AppPermissionType.ACCESS_FINE_LOCATION, false))
			AppPermission.requestPermission(AppPermission.MOCA_MAP_LOCATION_PERMISSION, AppPermissionType.ACCESS_FINE_LOCATION);
		else if (!GPSTrack.isProviderEnabled(getActivity()))
			ToastMgr.add(Lang.getText("", "Device location server is not enabled"), mFragmentType.ordinal());
	}

	/**
	 * Self is matched by user id; any other value is matched by user id, or else by a user id
	 * starting with "number_". mPinContactNo is cleared only once a match is found. Until then the request stays
	 * pending, and ADD_MAP retries it when a new pin arrives.
	 */
	private static void showPin() {
		if (TextUtils.isEmpty(mPinContactNo))
			return;

		MapInfo mapInfo;
		if (mPinContactNo.equalsIgnoreCase("Self")) {
			mapInfo = getMapInfoByUserId(mPinContactNo);
		} else {
			mapInfo = getMapInfoByUserId(mPinContactNo);
			if (mapInfo == null)
				mapInfo = getMapInfoByContactNo(mPinContactNo);
		}
		// The pending request is cleared only on a match; the SHOW_MAP title makes updateMapInfo
		// issue ShowPin for that user.
		if (mapInfo != null) {
			mPinContactNo = null;
			mapInfo.setTitle(SHOW_MAP);
			updateMapInfo(mapInfo);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The location-settings action is always made visible, with localized text.
		MenuItem menuItem = menu.findItem(R.id.action_location);
		menuItem.setVisible(true).setTitle(Lang.getText("V213", "Location Settings"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_filter: {
				showFilterPopupMenu(true);
			}
			return true;

			case R.id.action_location: {
				// Opens the settings screen on its location section.
				MainActivity.getThis().switchFragment(AppCommon.FragmentType.Settings, SettingsRecyclerviewFragment.prepareInitValues("type", "location"));
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Always tears down an open menu first, so passing false only closes it. The two items switch
	 * back to all pins or open the presence choice, and any click closes the menu.
	 */
	private void showFilterPopupMenu(boolean showing) {
		if (mFilterPopupMenu != null) {
			if (mFilterPopupMenu.isShowing())
				mFilterPopupMenu.dismiss();
			mFilterPopupMenu = null;
		}

		if (!showing)
			return;

		mFilterPopupMenuItems.clear();
		mFilterPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("all", -1, Lang.getText("", "All")));
		mFilterPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("presence", -1, Lang.getText("D5", "Presence")));

		mFilterPopupMenu = new CustomPopupMenu(getActivity(), -1, null, null);
		mFilterPopupMenu.setItems(mFilterPopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
			@Override
			public void onCustomPopupMenuItemClick(int position, boolean isSelected, CustomPopupMenu.CustomPopupMenuItem item) {
				if (isSelected && item != null) {
					switch (item.id) {
						case "all":
							showAllPins(true);
							MainActivity.getThis().invalidateOptionsMenu();
							break;
						case "presence":
							mIsPresence = true;
							showPresenceDialog(true);
							MainActivity.getThis().invalidateOptionsMenu();
							break;
						default:
					}
				}
				showFilterPopupMenu(false);
			}
		});

		mFilterPopupMenu.setWidth(ScreenInfo.getDPIvalue((ScreenInfo.NORMAL) ? 150 : 200));
		mFilterPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(35));
		mFilterPopupMenu.setOutsideTouchable(true);
		mFilterPopupMenu.setGravity(Gravity.TOP | Gravity.END);
		mFilterPopupMenu.setAppBgColor(false);
		mFilterPopupMenu.showAsDialog();
	}

	/**
	 * Rebuilds the filter list from every entry except Self and leaves presence mode. Only when
	 * showAll is true are those pins shown through addRemovePin; onPageFinished passes false just
	 * to rebuild the list.
	 */
	public void showAllPins(boolean showAll) {
		ArrayList<MapInfo> tempMapInfo = new ArrayList<>();
		int size = mMapInfoList.size();
		for (int i = 0; i < size; i++) {
			MapInfo mapInfo = mMapInfoList.get(i);
			if (mapInfo.getUserId().equalsIgnoreCase("self"))
				continue;
			tempMapInfo.add(mapInfo);
		}
		setFilterList(tempMapInfo);
		mIsPresence = false;

		if (showAll) {
			addRemovePin(true, tempMapInfo);
		}
		// Checking the box fires onCheckedChanged, which calls showAllPins(true) again; the box is
		// then checked, so the call does not repeat.
		if (mCbAll != null && !mCbAll.isChecked())
			mCbAll.setChecked(true);
	}

	/**
	 * Numbers adjacent equal display names, compared case-insensitively: "Ann", "Ann", "Ann"
	 * become "Ann", "Ann(1)", "Ann(2)". The comparison uses the name read before the suffix is
	 * added. The rename is written to the MapInfo object itself, which is also the entry held in
	 * mMapInfoList.
	 */
	private void setFilterList(ArrayList<MapInfo> mapInfoList) {
		mFilterList.clear();
		String displayName = null;
		int index = 0;

		for (MapInfo mapInfo : mapInfoList) {
			if (mapInfo.getDisplayName().equalsIgnoreCase(displayName))
				index++;
			else
				index = 0;
			displayName = mapInfo.getDisplayName();

			if (index > 0)
				mapInfo.setDisplayName(mapInfo.getDisplayName() + "(" + index + ")");

			mFilterList.add(mapInfo);
		}
		setFilterText();
	}

	/**
	 * Offers four localized presence values; the chosen one is lowercased and passed to
	 * updateListView as a presence filter with no search text.
	 */
	private void showPresenceDialog(boolean visible) {
		if (mAlertPresence != null && mAlertPresence.isShowing()) {
			mAlertPresence.dismiss();
			mAlertPresence = null;
		}
		if (!visible)
			return;

		int theme = (CustomTheme.isDarkTheme()) ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.getThis(), theme);
		alertBuilder.setTitle(Lang.getText("D5", "Presence"));

		final List<String> mPresenseArray = new ArrayList<>();
		mPresenseArray.add(Lang.getText("D8", "Online"));
		mPresenseArray.add(Lang.getText("D11", "Offline"));
		mPresenseArray.add(Lang.getText("D10", "Away"));
		mPresenseArray.add(Lang.getText("D9", "Busy"));

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MainActivity.getThis(), android.R.layout.simple_list_item_single_choice, mPresenseArray) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				super.getView(position, convertView, parent);
				View view = super.getView(position, convertView, parent);
				CheckedTextView textView = (CheckedTextView) view.findViewById(android.R.id.text1);
				// Each row's text gets the app display color so it stays readable on the themed
				// dialog background.
				textView.setTextColor(MainActivity.getColorAppDisplayText());
				return view;
			}
		};
		alertBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String status = mPresenseArray.get(which);
				if (status != null)
					status = status.toLowerCase();
				updateListView(true, null, status);
			}
		});
		mAlertPresence = alertBuilder.create();
		mAlertPresence.show();
		CustomTheme.getInstance().setDialogBackground(mAlertPresence.getWindow());
	}

	/**
	 * Turns an entry's title into a map command. ADD_MAP updates a known user's coordinates and
	 * re-adds the pin with relocate 'true'; for a new user it sends the entry's own relocate flag,
	 * stores the entry and retries any pending showPin. "Delete Map" drops the entry and then
	 * deletes the pin only if the entry was stored, while DELETE_ONLY_MAP deletes the pin but
	 * keeps the entry. The other branches act only on users already stored, and an unknown title
	 * does nothing.
	 */
	public static void updateMapInfo(MapInfo mapInfo) {
		String title = mapInfo.getTitle();
		String userId = mapInfo.getUserId();
		if (title.equals(ADD_MAP)) {
			MapInfo exists = getMapInfoByUserId(userId);
			if (exists != null) {
				exists.setLatitude(mapInfo.getLatitude());
				exists.setLongitude(mapInfo.getLongitude());
				// Every argument goes through jsEscape so quotes in names or ids cannot end the
				// JavaScript string literal.
				jsMethodCall("AddPin( '" + jsEscape(exists.getUserId()) + "','" + jsEscape(exists.getLatitude()) + "','" + jsEscape(exists.getLongitude()) + "','" + jsEscape(exists.getDisplayName()) + "','true')");
			} else {
				jsMethodCall("AddPin( '" + jsEscape(mapInfo.getUserId()) + "','" + jsEscape(mapInfo.getLatitude()) + "','" + jsEscape(mapInfo.getLongitude()) + "','" + jsEscape(mapInfo.getDisplayName()) + "','" + jsEscape(mapInfo.isRelocate()) + "')");
				mMapInfoList.add(mapInfo);   // Store user location information
				showPin();
			}
		} else if (title.equals(SHOW_MAP)) {
			MapInfo exists = getMapInfoByUserId(userId);
			if (exists != null) {
				jsMethodCall("ShowPin( '" + jsEscape(userId) + "' )");
			}
		} else if (title.equals("Delete Map")) {
			if (removeUser(userId) == true) {
				jsMethodCall("DeletePin( '" + jsEscape(userId) + "' )");
			}
		} else if (title.equals(DELETE_ONLY_MAP)) {
			jsMethodCall("DeletePin( '" + jsEscape(userId) + "' )");
		} else if (title.equals(MOVE_PIN)) {
			MapInfo exists = getMapInfoByUserId(userId);
			if (exists != null) {
				exists.setLatitude(mapInfo.getLatitude());
				exists.setLongitude(mapInfo.getLongitude());
				jsMethodCall("MovePin( '" + jsEscape(mapInfo.getUserId()) + "','" + jsEscape(mapInfo.getLatitude()) + "','" + jsEscape(mapInfo.getLongitude()) + "','" + jsEscape(mapInfo.getPresence()) + "','" + jsEscape(mapInfo.getDisplayName()) + "')");
			}
		} else if (title.equals("Locate PinByAddr")) {
			MapInfo exists = getMapInfoByUserId(userId);
			if (exists != null) {
				exists.setAddress(mapInfo.getAddress());
				exists.setDistance(mapInfo.getDistance());
				exists.setMiles(mapInfo.isMiles());
				jsMethodCall("LocatePinbyAddr( '" + jsEscape(mapInfo.getUserId()) + "','" + jsEscape(mapInfo.getAddress()) + "','" + jsEscape(mapInfo.getDistance()) + "','" + jsEscape(mapInfo.isMiles()) + "')");
			}
		} else if (title.equals("Update DisplayName")) {
			MapInfo exists = getMapInfoByUserId(userId);
			if (exists != null) {
				exists.setDisplayName(mapInfo.getDisplayName());
				jsMethodCall("UpdateDisplayName( '" + jsEscape(mapInfo.getUserId()) + "','" + jsEscape(mapInfo.getDisplayName()) + "')");
			}
		} else if (title.equals(UPDATE_PIN)) {
			MapInfo exists = getMapInfoByUserId(userId);
			// Presence is updated only when a non-empty value is given, so an empty presence
			// leaves the pin unchanged.
			if (exists != null && !TextUtils.isEmpty(mapInfo.getPresence())) {
				exists.setPresence(mapInfo.getPresence());
				jsMethodCall("UpdatePin( '" + jsEscape(mapInfo.getUserId()) + "','" + jsEscape(mapInfo.getPresence()) + "')");
			}
		}
	}

	/**
	 * Shared handler for GPS fixes and for the timed poll. _mSentAt starts at -1, so the first
	 * valid fix always counts as time elapsed and is published. Example with 15 s and 10 m: a fix
	 * 5 s after the last send and 12 m away is published; one 8 m away is not.
	 */
	public static GPSTrack.OnGpsTrackerListener mGpsTrackerListener = new GPSTrack.OnGpsTrackerListener() {
		private double _mSentLat = 0, _mSentLgn = 0;
		private long _mSentAt = -1;

		@Override
		public void onGpsTracker(boolean isTimer, Location location, boolean showMyPin) {
			double currentLat = 0, currentLgn = 0;
			if (location != null) {
				currentLat = location.getLatitude();
				currentLgn = location.getLongitude();
			}

			// The next poll is scheduled before the fix is checked, so a null or invalid fix still
			// keeps the timed loop running.
			postRequest(mDurationInSec * 1000);

			if (location == null || !MocaSettings.MOCA_LOCATION.isValid(currentLat + "", currentLgn + ""))
				return;

			if (MainActivity.mLoginInfo.IsActive && MainActivity.mLoginInfo.broadcastGeo) {
				double distance = 0.0;
				long elapsedTime = System.currentTimeMillis() - _mSentAt;
				boolean timeElapsed = elapsedTime > (mDurationInSec * 1000);

				if (timeElapsed) {
					publishLocation("Time-" + elapsedTime, currentLat, currentLgn);
				} else {
					// The helper returns kilometers; multiplying by 1000 gives meters to compare
					// with mDistanceInMeter.
					distance = MapInfo.getDistanceFromLatLonInKm(_mSentLat, _mSentLgn, currentLat, currentLgn) * 1000;
					if (distance > mDistanceInMeter) {
						publishLocation("duration-" + distance, currentLat, currentLgn);
					}
				}
			}

			// Passing nulls fetches the Self entry, or creates it, and refreshes its presence; the
			// coordinates are set just below only when the fix differs from the stored one.
			MapInfo mapInfo = addSelfInfo(null, null);
			if (mapInfo.isNewLocation(currentLat + "", currentLgn + "")) {
				mapInfo.setLatitude(currentLat + "");
				mapInfo.setLongitude(currentLgn + "");

				if (isActive()) {
					jsMethodCall("MovePin( '" + jsEscape(mapInfo.getUserId()) + "','" + jsEscape(mapInfo.getLatitude()) + "','" + jsEscape(mapInfo.getLongitude()) + "','" + jsEscape(mapInfo.getPresence()) + "','" + jsEscape(mapInfo.getDisplayName()) + "')");
					// A caller asking to show the own pin re-centers on Self once it has been
					// shown before. Otherwise, if the page loaded without a self location, the
					// first move centers on Self once. Timed polls pass false for showMyPin.
					if (mThis.mIsShowSelf && showMyPin)
						jsMethodCall("ShowPin( 'Self' )");
					else if (mThis.mIsSelfPinEmpty) {
						mThis.mIsSelfPinEmpty = false;
						jsMethodCall("ShowPin( 'Self' )");
					}
					mThis.mIsShowSelf = true;
				}
			}
		}

		// Records when and where the location was last published; these values are the baseline
		// for the next time and distance checks.
		private void publishLocation(String timeOrDuration, double currentLat, double currentLgn) {
			_mSentAt = System.currentTimeMillis();
			_mSentLat = currentLat;
			_mSentLgn = currentLgn;
			Moca.instance().publishLocation("" + currentLat, "" + currentLgn);
		}
	};

	/**
	 * Keeps exactly one "Self" entry. On creation it takes the login display name and presence; an
	 * existing entry gets the current presence and the relocate flag. The coordinates are replaced
	 * only when isNewLocation says they differ.
	 */
	public static MapInfo addSelfInfo(String lattitude, String longitude) {
		MapInfo mapInfo = getMapInfoByUserId("Self");
		if (mapInfo == null) {
			mapInfo = new MapInfo();
			mapInfo.setUserId("Self");
			mapInfo.setDisplayName(MainActivity.mLoginInfo.displayName);
			mapInfo.setPresence(MainActivity.mLoginInfo.presence + "");
			mMapInfoList.add(mapInfo);   // Store user location information
		} else {
			mapInfo.setPresence(MainActivity.mLoginInfo.presence + "");
			mapInfo.setRelocate(true);
		}

		if (mapInfo.isNewLocation(lattitude, longitude)) {
			mapInfo.setLatitude(lattitude);
			mapInfo.setLongitude(longitude);
		}
		return mapInfo;
	}

	/**
	 * Applies the location settings to GPSTrack and to the static thresholds, then starts the
	 * timed poll only when services and geo broadcast are both enabled and the device provider is
	 * on. The permission check runs only while the map is the active view.
	 */
	public static void setGpsTracker() {
		AppCommon.Settings appSettings = SettingsDataManager.getInstance().getSettings();

		if (isActive())
			GPSTrack.checkLocationPermission(MainActivity.getThis());

		GPSTrack.setInfo(appSettings.location.isEnableServices, MyUtils.getLong(appSettings.location.secondsType.getDisplay(), 5L), MyUtils.getLong(appSettings.location.distanceType.getDisplay(), 10L));
		mDistanceInMeter = MyUtils.getInt(appSettings.location.distanceType.getDisplay(), 10);
		mDurationInSec = MyUtils.getInt(appSettings.location.secondsType.getDisplay(), 15);

		// Turning off services or broadcast clears mAbleToBroadcast, so any later postRequest just
		// cancels the pending poll.
		if (!appSettings.location.isEnableServices || !appSettings.location.isGeoBroadcast) {
			mAbleToBroadcast = false;
			return;
		}

		if (mGpsTrack == null) {
			mGpsTrack = new GPSTrack(MainActivity.getThis(), mGpsTrackerListener);
		}
		mAbleToBroadcast = GPSTrack.isProviderEnabled(MainActivity.getThis());
		postRequest(mDurationInSec * 1000);
	}

	private static final Handler mHander = new Handler();
	/**
	 * Each run feeds the tracker's latest location to the listener as a timer call that doesn't
	 * ask to show the own pin; the listener posts the next run, which forms the loop.
	 */
	private static final Runnable mDelayLocationRequest = new Runnable() {
		@Override
		public void run() {
			if (MainActivity.mLoginInfo.IsActive && MainActivity.mLoginInfo.broadcastGeo)
				ContactMapFragment.mGpsTrackerListener.onGpsTracker(true, ContactMapFragment.mGpsTrack.getLocation(), false);
		}
	};

	/**
	 * Removing first keeps at most one poll pending. A zero or negative delay, or broadcasting
	 * being off, leaves none pending.
	 */
	public static void postRequest(long millis) {
		mHander.removeCallbacks(mDelayLocationRequest);
		if (millis <= 0 || !mAbleToBroadcast)
			return;
		mHander.postDelayed(mDelayLocationRequest, millis);
	}

	/**
	 * The self checkbox focuses the Self pin on both check and uncheck. The all checkbox acts only
	 * when checked.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.cmfCbShowSelfMarker:
				mPinContactNo = "Self";
				showPin();
				break;
			case R.id.cmfCbShowAllMarker:
				if (isChecked) {
					showAllPins(true);
					MainActivity.getThis().invalidateOptionsMenu();
				}
				break;
		}
	}

	/**
	 * Last search text; when a non-filter update arrives with no search text and no presence, all
	 * pins are shown again.
	 */
	private String mSearchSqrStr = "";

	public void doSearch(boolean filter, String searchText) {
		mSearchSqrStr = searchText;
		updateListView(filter, searchText, null);
	}

	/**
	 * With filter on, each non-Self entry becomes a marker if its presence equals the given one
	 * (case-insensitive), or if its lowercased name contains searchText, or if its user id starts
	 * with "+", the login country code and searchText. With code 91 and search "98", the id
	 * "+9198…" matches. Markers are shown and the rest are hidden, and the "all" box is unchecked.
	 */
	private void updateListView(boolean filter, String searchText, String presence) {
		mFilterList.clear();
		if (filter) {
			ArrayList<MapInfo> tempContactList = new ArrayList<>();
			ArrayList<MapInfo> tempMarkerList = new ArrayList<>();
			if (mMapInfoList.size() > 0) {
				for (int i = 0; i < mMapInfoList.size(); i++) {
					MapInfo mapInfo = mMapInfoList.get(i);
					if (mapInfo.getUserId().equalsIgnoreCase("self"))
						continue;
					boolean isMarker = false;
					if (!TextUtils.isEmpty(presence) && presence.equalsIgnoreCase(mapInfo.getPresence()))
						isMarker = true;
					//location display name or mobile no
					else if (!TextUtils.isEmpty(searchText) && (mapInfo.getDisplayName().toLowerCase().contains(searchText) || mapInfo.getUserId().startsWith("+" + MainActivity.mLoginInfo.ccode + searchText)))
						isMarker = true;

					if (isMarker)
						tempMarkerList.add(mapInfo);
					else
						tempContactList.add(mapInfo);
				}
			}
			if (mCbAll.isChecked())
				mCbAll.setChecked(false);
			if (tempMarkerList.size() == 0 && mFilterList.size() > 0)
				mFilterList.clear();

			setFilterList(tempMarkerList);
			// Shown pins are processed before hidden ones; each call works through its own list,
			// both through the same handler.
			addRemovePin(true, tempMarkerList);
			addRemovePin(false, tempContactList);
		} else if (TextUtils.isEmpty(mSearchSqrStr) && presence == null) {
			showAllPins(true);
		}
		setFilterText();
	}

	/**
	 * Static so the static pin helpers can refresh the count; the text is not localized.
	 */
	private static void setFilterText() {
		if (mTvSelectedUser != null)
			mTvSelectedUser.setText("Filter (" + mFilterList.size() + ")");
	}

	/**
	 * Lists the filter entries by name. Tapping a name with a valid location centers that pin and
	 * closes the dialog; tapping one without a valid location shows a toast and leaves the dialog
	 * open.
	 */
	private void showFilterDialog(boolean visible) {
		if (mAlertFilterUsers != null) {
			if (mAlertFilterUsers.isShowing())
				mAlertFilterUsers.dismiss();
			mAlertFilterUsers = null;
		}
		if (!visible) return;

		int theme = (CustomTheme.isDarkTheme()) ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
		AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.getThis(), theme);

		View dialogView = MainActivity.getThis().getLayoutInflater().inflate(R.layout.geomap_marker_listview, null);

		ArrayList<MapInfo> userList = mFilterList;
		// Sorting happens in place on mFilterList, so a row position in the adapter is the same
		// index that onItemClick reads back from mFilterList.
		Collections.sort(userList, new SortDisplayName());
		ArrayList<String> userMobileNumbers = new ArrayList<>();
		for (MapInfo entry : userList) {
			userMobileNumbers.add(entry.getDisplayName());
		}

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, userMobileNumbers);
		ListView lvAllMarker = (ListView) dialogView.findViewById(R.id.gmlLvMarkerlist);

		TextView tvTitle = (TextView) dialogView.findViewById(R.id.gmlTvTitle);
		tvTitle.setBackgroundColor(MainActivity.getColorAppIcon(false));
		tvTitle.setText("All Marker");

		lvAllMarker.setAdapter(arrayAdapter);
		lvAllMarker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View pos, int position, long id) {
				MapInfo mapInfo = mFilterList.get(position);
				if (!MapInfo.isValidLocation(mapInfo.getLatitude(), mapInfo.getLongitude())) {
					ToastMgr.add(Lang.getText("W70", "Contact location is not available."), mFragmentType.ordinal());
					return;
				}

				mapInfo.setTitle(SHOW_MAP);
				updateMapInfo(mapInfo);
				mAlertFilterUsers.dismiss();
			}
		});

		alert.setView(dialogView);
		mAlertFilterUsers = alert.create();
		mAlertFilterUsers.show();
		CustomTheme.getInstance().setDialogBackground(mAlertFilterUsers.getWindow());
	}

	/**
	 * Orders entries by display name, ignoring case.
	 */
	private static class SortDisplayName implements Comparator<MapInfo> {
		@Override
		public int compare(MapInfo mapInfo1, MapInfo mapInfo2) {
			String user1 = mapInfo1.getDisplayName();
			String user2 = mapInfo2.getDisplayName();
			return user1.compareToIgnoreCase(user2);
		}
	}

	/**
	 * Takes entries from the end of the list, one per step, and removes them from the caller's
	 * list. Self is skipped. A hidden entry gets DELETE_ONLY_MAP after 50 ms; an offline entry
	 * being shown gets MOVE_PIN after 50 ms. An online entry being shown gets MOVE_PIN at 25 ms
	 * and UPDATE_PIN at 50 ms, and then the next step starts, so three shown online pins take
	 * about 150 ms. The walk stops when the fragment is no longer active.
	 */
	private void addRemovePin(final boolean show, final ArrayList<MapInfo> mapInfoList) {
		if (mapInfoList.size() == 0 || !isActive())
			return;

		final MapInfo mapInfo = mapInfoList.remove(mapInfoList.size() - 1);
		if (mapInfo.getUserId().equalsIgnoreCase("self")) {
			addRemovePin(show, mapInfoList);
			return;
		}

		if (!show || mapInfo.getPresence().equalsIgnoreCase("offline")) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mapInfo.setTitle(show ? MOVE_PIN : DELETE_ONLY_MAP);
					updateMapInfo(mapInfo);
					addRemovePin(show, mapInfoList);
				}
			}, 50);
			return;
		}

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mapInfo.setTitle(MOVE_PIN);
				updateMapInfo(mapInfo);
			}
		}, 25);

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mapInfo.setTitle(UPDATE_PIN);
				updateMapInfo(mapInfo);
				addRemovePin(show, mapInfoList);
			}
		}, 50);
	}

	/**
	 * Ordinary commands are dropped while the fragment is not the active view.
	 */
	private static void jsMethodCall(String script) {
		jsMethodCall(script, false);
	}

	/**
	 * The information flag skips only the active-view check. An instance, a WebView, a valid URL
	 * and an error-free page are still required. The script is posted 10 ms later on the WebView's
	 * queue and its result is ignored.
	 */
	private static void jsMethodCall(final String script, boolean information) {
		if (!isActive() && !information)
			return;
		if (mThis == null || mThis.mWvLoadMap == null || !mThis.mIsValidUrl || mThis.mIsWebPageError)
			return;

		mThis.mWvLoadMap.postDelayed(new Runnable() {
			@Override
			public void run() {
				mThis.mWvLoadMap.evaluateJavascript(script, null);
			}
		}, 10);
	}

	private static String jsEscape(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c < 0x20 || c == '<' || c == '>' || c == 0x2028 || c == 0x2029)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	public static MapInfo getMapInfoByUserId(String userId) {
		return getMapInfoByUserId(userId, true);
	}

	/**
	 * Returns the first entry whose id matches case-insensitively, or null for an empty id or an
	 * empty list.
	 */
	public static MapInfo getMapInfoByUserId(String userId, boolean match) {
		MapInfo mapInfo = null;
		if (!TextUtils.isEmpty(userId) && mMapInfoList.size() > 0) {
			for (int i = 0; i < mMapInfoList.size(); i++) {
				mapInfo = mMapInfoList.get(i);
				if (mapInfo.getUserId().equalsIgnoreCase(userId))
					return mapInfo;
			}
		}
		return null;
	}

	/**
	 * Matches ids with the number followed by "_" as a prefix, case-sensitively: "123" finds
	 * "123_a" but not "1234_a".
	 */
	public static MapInfo getMapInfoByContactNo(String contactNo) {
		MapInfo mapInfo = null;
		if (!TextUtils.isEmpty(contactNo)) {
			for (int i = 0; i < mMapInfoList.size(); i++) {
				mapInfo = mMapInfoList.get(i);
				if (mapInfo.getUserId().startsWith(contactNo + "_"))
					return mapInfo;
			}
		}
		return null;
	}

	/**
	 * Removes only the first case-insensitive match and reports whether one was found, which
	 * decides if "Delete Map" sends DeletePin.
	 */
	private static boolean removeUser(String userId) {
		if (mMapInfoList.size() != 0 && !TextUtils.isEmpty(userId)) {
			for (int i = 0; i < mMapInfoList.size(); i++) {
				MapInfo mapInfo = mMapInfoList.get(i);
				if (mapInfo.getUserId().equalsIgnoreCase(userId)) {
					mMapInfoList.remove(i);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Closes every popup and dialog this screen may have opened, so none stays on screen after the
	 * view goes away.
	 */
	@Override
	public void onPause() {
		AppUtils.dismissSubscribeDialog();
		showFilterPopupMenu(false);
		showPresenceDialog(false);
		showFilterDialog(false);
		super.onPause();
	}

	/**
	 * Browser history in the WebView is used first; false lets the caller handle back.
	 */
	public boolean onBackPressed() {
		if (mWvLoadMap.canGoBack()) {
			mWvLoadMap.goBack();
			return true;
		}
		return false;
	}

	/**
	 * Marks every entry, Self included, with the localized offline text and sends UpdatePin for
	 * each; these calls are dropped while the map is not active.
	 */
	public static void setContactOffline() {
		if (mMapInfoList.size() == 0)
			return;

		for (int i = 0; i < mMapInfoList.size(); i++) {
			MapInfo mapInfo = mMapInfoList.get(i);
			mapInfo.setPresence(Lang.getText("D11", "Offline"));
			mapInfo.setTitle(UPDATE_PIN);
			jsMethodCall("UpdatePin( '" + jsEscape(mapInfo.getUserId()) + "','" + jsEscape(mapInfo.getPresence()) + "')");
		}
	}

	public void update(boolean showVisibility) {
	}

	/**
	 * Handles page lifecycle, pin links and load errors for the map page.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mTvLoading.setVisibility(View.VISIBLE);
			// Each new load starts with no error recorded.
			mIsWebPageError = false;
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				if (doAdhocAction(url)) {
					return true;
				} else if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mailto:") || url.startsWith("geo:0,0?q=") || url.startsWith("mocalocationservices://") || url.startsWith("ucclocationservices://") || url.startsWith("maps:")) {
					view.clearHistory();
					return true;
				}
			} catch (Exception e) {
			}
			return false;
		}

		// Opens the contact popup for pin links split by "_"; the second part is the contact number or "Self"
		private boolean doAdhocAction(String url) {
			// Example: "x_Self" opens the popup for the own mobile number whatever the first part
			// is, while "a-userid_123" opens contact "123". A number not yet known is added as a
			// contact with the number as its name.
			String[] urlInfo = url.split("_");
			if (urlInfo.length < 2)
				return false;

			String phoneNumber = urlInfo[1];
			if (phoneNumber.equalsIgnoreCase("Self"))
				phoneNumber = MainActivity.mLoginInfo.mobileNo;
			else if (!urlInfo[0].contains("userid"))
				return false;

			AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(phoneNumber);
			if (contact == null)
				contact = AppDataManager.getInstance().addContact(phoneNumber, phoneNumber, null);

			MainActivity.getThis().showContactPopupDialog(MainActivity.getThis(), contact, null);
			return true;
		}

		/**
		 * On success the page is prepared again: the old Self pin is deleted, the zoom is set to
		 * 17 and the stored entries are replayed. Then the filter list is rebuilt without sending
		 * pins, Self is shown if it was shown before, and any pending pin is focused. Invalid or
		 * failed loads only hide the controls, and a failure also shows the network-error page.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mTvLoading.setVisibility(View.GONE);

			if (!mIsValidUrl || mIsWebPageError) {
				if (mIsWebPageError)
					loadPageNotFound(true);
				mLlFooter.setVisibility(View.GONE);
				mSbZoom.setVisibility(View.GONE);
				return;
			}

			MainActivity.getThis().invalidateOptionsMenu();
			mSbZoom.setVisibility(View.VISIBLE);
			mLlFooter.setVisibility(View.GONE);

			// Remove old self location
			jsMethodCall("DeletePin( 'Self' )");
			jsMethodCall("SetZoom(17)", true);

			boolean myPin = false;
			for (int i = 0; i < mMapInfoList.size(); i++) {
				MapInfo mapInfo = mMapInfoList.get(i);
				// Once Self is seen the flag stays set: earlier entries without a valid location
				// are skipped, while Self and later ones are still sent MovePin, and UpdatePin
				// with SetZoom(15) when they have a presence.
				if (!myPin && mapInfo.getUserId().equalsIgnoreCase("Self"))
					myPin = true;

				if (!MapInfo.isValidLocation(mapInfo.getLatitude(), mapInfo.getLongitude())) {
					if (!myPin)
						continue;

					jsMethodCall("MovePin( '" + jsEscape(mapInfo.getUserId()) + "','" + jsEscape(mapInfo.getLatitude()) + "','" + jsEscape(mapInfo.getLongitude()) + "','" + jsEscape(mapInfo.getPresence()) + "','" + jsEscape(mapInfo.getDisplayName()) + "')");

					if (!TextUtils.isEmpty(mapInfo.getPresence())) {
						// These calls use the information flag so they pass even when the fragment
						// is not reported active.
						jsMethodCall("UpdatePin( '" + jsEscape(mapInfo.getUserId()) + "','" + jsEscape(mapInfo.getPresence()) + "')", true);
						jsMethodCall("SetZoom(15)", true);
					}
					continue;
				}

				jsMethodCall("MovePin( '" + jsEscape(mapInfo.getUserId()) + "','" + jsEscape(mapInfo.getLatitude()) + "','" + jsEscape(mapInfo.getLongitude()) + "','" + jsEscape(mapInfo.getPresence()) + "','" + jsEscape(mapInfo.getDisplayName()) + "')");

				if (!TextUtils.isEmpty(mapInfo.getPresence()))
					jsMethodCall("UpdatePin( '" + jsEscape(mapInfo.getUserId()) + "','" + jsEscape(mapInfo.getPresence()) + "')", true);
			}

			showAllPins(false);
			if (mIsShowSelf)
				jsMethodCall("ShowPin( 'Self' )");
			showPin();
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// A toast appears only for the first error of a load; the flag then makes
			// onPageFinished show the network-error page.
			if (error != null && !mIsWebPageError)
				ToastMgr.add(Lang.getText("W122", "Unable to load map. Try again later."), mFragmentType.ordinal());
			mIsWebPageError = true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The error is marked before handling, so the page counts as failed while AppUtils
			// shows the SSL error for the handler.
			mIsWebPageError = true;
			AppUtils.showSslError(mFragmentType, handler);
		}
	}

	/**
	 * True only when an instance is attached and its view is active.
	 */
	public static boolean isActive() {
		if (mThis == null)
			return false;
		return mThis.isActiveView();
	}

	private static void setThis(ContactMapFragment fragment) {
		mThis = fragment;
	}

	public static ContactMapFragment getThis() {
		return mThis;
	}

	/**
	 * The most recently attached instance; set in onAttach and used by every static helper that
	 * touches the WebView.
	 */
	private static ContactMapFragment mThis = null;
}
