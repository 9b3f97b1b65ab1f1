/*
 * Shows a small undimmed dialog holding a map with one titled marker at the given coordinates.
 * show closes any earlier dialog and builds a new one. It drives the MapView's onCreate and
 * onResume by hand and requests the map asynchronously, with this object as the callback.
 * onMapReady then places the marker using the title and position that show stored. The window size
 * is set after show, from fixed dp targets capped to the display area.
 */
package com.ixrofen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ScreenInfo.DisplayArea;

public class LocationShareDialog implements OnMapReadyCallback {
    private final Context mContext;
    private Dialog mDialog = null;

    private String mTitle="Marker in Sydney";
    private LatLng mLatLng= new LatLng(-34, 151);

    public LocationShareDialog(Context context) {
        mContext = context;
    }

    public void show(String title, double latitude,double longitude) {
        // Closing the previous dialog first keeps at most one open before mDialog is reassigned
        // below.
        dismiss();
        mTitle = title;
        mLatLng = new LatLng(latitude,longitude);
        // A null title falls back to the coordinates, e.g. 1.5 and 2.25 give the title 1.5,2.25.
        if (mTitle == null){
            mTitle = latitude+","+longitude;
        }
        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mDialog.setContentView(R.layout.location_share_dialog);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only the current dialog's dismissal clears the field, so a late callback from a
                // replaced dialog is ignored.
                if (dialog == mDialog) {
                    dismiss();
                }
            }
        });
        MapView mapView = mDialog.findViewById(R.id.mapView);
        MapsInitializer.initialize(MainActivity.getThis());
        mapView.onCreate(mDialog.onSaveInstanceState());
        mapView.onResume();
        mapView.getMapAsync(this);
        mDialog.show();
        setSize();

    }
    private void setSize() {
        // Targets in dp before conversion are 280 by 250 when ScreenInfo.NORMAL is set, otherwise
        // 420 by 380. Each converted value is then capped to the display area, so a display
        // narrower than the converted width gets its full width.
        int maxWidth = ScreenInfo.NORMAL?280:420;
        int maxHeight = ScreenInfo.NORMAL?250:380;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(mDialog.getWindow().getAttributes());
        maxWidth = ScreenInfo.getDPIvalue(maxWidth);
        maxHeight = ScreenInfo.getDPIvalue(maxHeight);
        DisplayArea displayArea = ScreenInfo.getDisplayAreaSize();
        maxWidth = Math.min(displayArea.width,maxWidth);
        maxHeight = Math.min(displayArea.height,maxHeight);
        lp.width = maxWidth;
        lp.height = maxHeight;
        mDialog.getWindow().setAttributes(lp);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.addMarker(new MarkerOptions().position(mLatLng).title(mTitle));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(mLatLng));
        UiSettings settings = googleMap.getUiSettings();
        settings.setZoomControlsEnabled(true);
        // After the instant move, the camera animates to zoom level 5 around the marker.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 5));
    }

    /**
     * Can be called repeatedly: it dismisses the dialog only if it is showing, and clears the
     * field whenever one was held.
     */
    public void dismiss() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
    }
}
