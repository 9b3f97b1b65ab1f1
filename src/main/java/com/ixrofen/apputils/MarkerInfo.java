/*
 * Holds one map marker's user, coordinates, title and address parts, and builds display text from
 * them. parse creates an instance from a shared-location chat message, getAddress joins the
 * address parts up to a chosen detail level with the coordinates as fallback, and toString gives a
 * debug form.
 */
package com.ixrofen.apputils;

import android.text.TextUtils;

import com.google.android.gms.maps.model.Marker;
import com.ixrofen.AppCommon;

public class MarkerInfo {
    /**
     * String fields start as null until assigned; the TextUtils.isEmpty checks below treat null
     * the same as empty.
     */
    public String user;
    public double lat = 0.0d;
    public double lng = 0.0d;
    public Marker marker;

    public String country;
    public String adminArea;
    public String locality;
    public String subLocality;
    public String title;

    public void reset () {
        marker = null;
        user = "";
        lat = lng = 0.0d;

        title = "";
        country = adminArea = locality = subLocality = "";
    }

    /**
     * detailLevel 1 to 4 adds subLocality, locality, adminArea and country in that order, skipping
     * empty parts and separating with ", "; level 2 with subLocality "A" and locality "B" gives
     * "A, B".
     */
    public String getAddress(
            boolean fillCoordinates,
            int detailLevel) {
        StringBuilder sb = new StringBuilder();
        if (detailLevel >= 1 && !TextUtils.isEmpty(subLocality)) {
            sb.append(subLocality);
        }

        if (detailLevel >= 2 && !TextUtils.isEmpty(locality)) {
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(locality);
        }

        if (detailLevel >= 3 && !TextUtils.isEmpty(adminArea)) {
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(adminArea);
        }

        if (detailLevel >= 4 && !TextUtils.isEmpty(country)) {
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(country);
        }

        // Coordinates are added only when they are not both zero, and then only if requested or if
        // no address part was added: an empty address with lat 12.5 and lng 77.1 gives
        // "12.5,77.1".
        if (!((lat == 0.0) && (lng == 0.0))) {
            if (fillCoordinates || sb.length() == 0) {
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                sb.append(lat);
                sb.append(",").append(lng);
            }
        }

        return sb.toString();
    }

    public static MarkerInfo parse(AppCommon.ChatMsg cm) {
        MarkerInfo ui = new MarkerInfo();
        ui.lat = cm.shareLocation.lat;
        ui.lng = cm.shareLocation.lgn;
        // A message with no phone number is treated as the user's own share; the address parts
        // stay unset in either case.
        if (TextUtils.isEmpty(cm.phoneNumber)) {
            ui.user = "self-share";
            ui.title = "self-share";
        } else {
            ui.user = cm.phoneNumber;
            ui.title = cm.displayName;
        }

        return ui;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("MarkerInfo{");
        sb.append("user='").append(user).append('\'');
        sb.append(", geo=" + lat + "," + lng);
        if (!TextUtils.isEmpty(title)) {
            sb.append(", title='").append(title).append('\'');
        }

        if (!TextUtils.isEmpty(subLocality)) {
            sb.append(", subLocality='").append(subLocality).append('\'');
        }
        if (!TextUtils.isEmpty(locality)) {
            sb.append(", locality='").append(locality).append('\'');
        }
        if (!TextUtils.isEmpty(adminArea)) {
            sb.append(", adminArea='").append(adminArea).append('\'');
        }

        sb.append('}');
        return sb.toString();
    }

}
