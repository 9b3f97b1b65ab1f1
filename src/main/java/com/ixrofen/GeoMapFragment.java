package com.ixrofen;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MapInfo;
import com.ixrofen.apputils.MyUtils;
import com.ixrofen.apputils.ShareLocation;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The "share location" screen of a chat (or of a blast to several contacts). It shows a map with
 * the device's location, which a tap on the map moves to another place. Share hands the chosen
 * place to the chat view (ShareLocation.setChatViewSendLocation) and goes back; the chat view
 * sends it. Locations the contacts of this chat share while the map is open appear as their own
 * markers (updateExternalMarker).
 */
public class GeoMapFragment extends SuperFragment implements OnMapReadyCallback {
    private static final String TAG = "GeoMapFragment";
    private static final float DEFAULT_ZOOM = 15f;
    private static GeoMapFragment mThis = null;

    private final List<AppCommon.MyContact> mContacts = new ArrayList<>();
    private final Map<String, Marker> mExternalMarkers = new HashMap<>();
    private final Handler mHandler = new Handler();
    private MapView mMapView;
    private GoogleMap mMap;
    private Marker mSelfMarker;
    private TextView mTvLocation;
    private LatLng mSelected = null;

    public GeoMapFragment() {
        mFragmentType = AppCommon.FragmentType.GeoMapView;
    }

    /**
     * A contact for one chat, or the list of a blast's contacts.
     */
    public void setInitValues(Object object) {
        mContacts.clear();
        if (object instanceof AppCommon.MyContact) {
            mContacts.add((AppCommon.MyContact) object);
        } else if (object instanceof List) {
            for (Object item : (List<?>) object) {
                if (item instanceof AppCommon.MyContact) mContacts.add((AppCommon.MyContact) item);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.geo_map_fragment, container, false);
        mMapView = view.findViewById(R.id.gmfMapView);
        mTvLocation = view.findViewById(R.id.gmfTvLocation);
        Button btnShare = view.findViewById(R.id.gmfBtnShare);

        view.setBackgroundColor(MainActivity.getColorAppBgLite());
        mTvLocation.setTextColor(MainActivity.getColorAppDisplayText());
        btnShare.setText(Lang.getText("", "Share location"));
        btnShare.setBackgroundColor(MainActivity.getColorPrimaryMedium());
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLocation();
            }
        });

        String subTitle = mContacts.size() == 1 ? mContacts.get(0).displayName : null;
        MainActivity.getThis().setActionBarTitle(Lang.getText("", "Share location"), subTitle);

        try {
            MapsInitializer.initialize(MainActivity.getThis());
            mMapView.onCreate(savedInstanceState);
            mMapView.getMapAsync(this);
        } catch (Exception e) {
            // Without a map the device location can still be shared.
            mMapView.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Also called again once the location permission is granted.
     */
    @Override
    public void onStart() {
        super.onStart();
        mMapView.onStart();
        if (!AppPermission.has(AppPermissionType.ACCESS_FINE_LOCATION, false)) {
            AppPermission.requestPermission(AppPermission.MOCA_MAP_LOCATION_PERMISSION, AppPermissionType.ACCESS_FINE_LOCATION);
        } else {
            GPSTrack.checkLocationPermission(MainActivity.getThis());
        }
        if (mSelected == null) {
            setSelected(getDeviceLocation(), true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mMapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        mMapView.onDestroy();
        mMap = null;
        mSelfMarker = null;
        mExternalMarkers.clear();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * The device's location from the app's tracker, else the last one stored; null when neither
     * is known.
     */
    private LatLng getDeviceLocation() {
        if (AppPermission.has(AppPermissionType.ACCESS_FINE_LOCATION, false)) {
            if (ContactMapFragment.mGpsTrack == null) {
                ContactMapFragment.mGpsTrack = new GPSTrack(MainActivity.getThis(), ContactMapFragment.mGpsTrackerListener);
            }
            Location location = ContactMapFragment.mGpsTrack.getLocation();
            if (MapInfo.isValidLocation(location)) {
                return new LatLng(location.getLatitude(), location.getLongitude());
            }
        }
        String[] stored = SharedPref.getLocation();
        if (MapInfo.isValidLocation(stored[0], stored[1])) {
            return new LatLng(MyUtils.getDouble(stored[0], 0), MyUtils.getDouble(stored[1], 0));
        }
        return null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                setSelected(latLng, false);
            }
        });
        setSelected(mSelected, true);
    }

    private void setSelected(LatLng latLng, boolean moveCamera) {
        if (latLng == null) {
            mTvLocation.setText(Lang.getText("", "Tap on the map to choose a location"));
            return;
        }
        mSelected = latLng;
        mTvLocation.setText(latLng.latitude + ", " + latLng.longitude);
        if (mMap == null) {
            return;
        }
        if (mSelfMarker == null) {
            mSelfMarker = mMap.addMarker(new MarkerOptions().position(latLng).title(Lang.getText("", "Share location")));
        } else {
            mSelfMarker.setPosition(latLng);
        }
        if (moveCamera) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM));
        }
    }

    private void shareLocation() {
        if (mSelected == null) {
            ToastMgr.add(Lang.getText("", "Location not available"), mFragmentType.ordinal());
            return;
        }
        ShareLocation location = new ShareLocation(mSelected.latitude, mSelected.longitude);
        if (mMap != null) {
            location.zoomLevel = (int) mMap.getCameraPosition().zoom;
        }
        ShareLocation.setChatViewSendLocation(location);
        MainActivity.getThis().onBackPressed();
    }

    /**
     * Shows a location shared in this chat while the map is open; one marker per sender, moved to
     * the sender's latest location.
     */
    public static void updateExternalMarker(final AppCommon.ChatMsg msg) {
        if (!isActive() || msg == null || msg.shareLocation == null || !msg.shareLocation.isValidLocation()) {
            return;
        }
        final GeoMapFragment fragment = mThis;
        if (!fragment.isChatMsg(msg)) {
            return;
        }
        fragment.mHandler.post(new Runnable() {
            @Override
            public void run() {
                fragment.addExternalMarker(msg);
            }
        });
    }

    private boolean isChatMsg(AppCommon.ChatMsg msg) {
        for (AppCommon.MyContact contact : mContacts) {
            if (msg.isGroup ? (contact.isGroup && msg.gid.equals(contact.gid)) : (!contact.isGroup && msg.phoneNumber.equals(contact.phoneNumber))) {
                return true;
            }
        }
        return false;
    }

    private void addExternalMarker(AppCommon.ChatMsg msg) {
        if (mMap == null) {
            return;
        }
        LatLng latLng = new LatLng(msg.shareLocation.lat, msg.shareLocation.lgn);
        Marker marker = mExternalMarkers.get(msg.phoneNumber);
        if (marker == null) {
            marker = mMap.addMarker(new MarkerOptions().position(latLng)
                    .title(MocaBridge.getContactDisplayName(msg.phoneNumber))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
            mExternalMarkers.put(msg.phoneNumber, marker);
        } else {
            marker.setPosition(latLng);
        }
    }

    private static void setThis(GeoMapFragment fragment) {
        mThis = fragment;
    }

    public static GeoMapFragment getThis() {
        return mThis;
    }

    public static boolean isActive() {
        return mThis != null && mThis.isActiveView();
    }
}
