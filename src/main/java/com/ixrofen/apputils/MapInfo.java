/*
 * Holds one map participant's user id, display name, presence, coordinates, address and distance
 * as strings, plus static helpers for checking coordinates and measuring distance. setDisplayName
 * reads userId, so setUserId has to run first for its fallback to apply. isNewLocation combines
 * the string validity check with a textual comparison against the stored pair, and
 * getDistanceFromLatLonInKm uses deg2rad and round to give kilometres to three decimals.
 */
package com.ixrofen.apputils;

import android.location.Location;
import android.text.TextUtils;

public class MapInfo {

    /**
     * Every string field starts non-null, and presence starts as "offline".
     */
    private String title = "";
    private String userId = "";
    private String displayName = "";
    private String presence = "offline";
    private String latitude = "";
    private String longitude = "";
    private String address = "";
    private String distance = "";
    private boolean isRelocate;
    private boolean isMiles;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public boolean isRelocate() {
        return isRelocate;
    }

    public void setRelocate(boolean relocate) {
        isRelocate = relocate;
    }

    public boolean isMiles() {
        return isMiles;
    }

    public void setMiles(boolean miles) {
        isMiles = miles;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        // With an empty name, falls back to the part of userId before its first underscore: userId
        // "abc_123" gives "abc", and a userId starting with "_" gives an empty name.
        if (TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(this.userId) && this.userId.contains("_")) {
            String[] split = this.userId.split("_");
            this.displayName = split[0];
        } else {
            this.displayName = displayName;
        }
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setPresence(String presence) {
        this.presence = presence;
    }

    public String getPresence() {
        return presence;
    }

    public static boolean isValidLocation (Location location) {
        if (location == null) {
            return false;
        } else {
            // Both coordinates must be nonzero, so a fix with latitude 0 and longitude 10 is
            // reported invalid.
            return (location.getLatitude() != 0 && location.getLongitude() != 0);
        }
    }

    public static boolean isValidLocation (String latitude, String longitude) {
        if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude)) {
            return false;
        } else {
            // Only these three spellings count as the zero point, and both values must use the
            // same one: ("0", "0.0") passes as valid.
            if (latitude.equals("0") && longitude.equals("0")) {
                return false;
            } else if (latitude.equals("0.0") && longitude.equals("0.0")) {
                return false;
            } else if (latitude.equals("0.000000") && longitude.equals("0.000000")) {
                return false;
            } else {
                return true;
            }
        }
    }

    public boolean isNewLocation(String latitude, String longitude) {
        if (!isValidLocation(latitude, longitude)) {
            return false;
        }
        // Compares text, not numbers, so "1.50" against a stored "1.5" counts as new; the stored
        // pair is not updated here.
        return (!latitude.equals(this.latitude) || !longitude.equals(this.longitude));
    }

    /**
     * Haversine distance between two geo points.
     *
     * @return the distance in km, rounded to 3 decimal places
     */
    public static double getDistanceFromLatLonInKm(double lat1, double lon1, double lat2, double lon2) {
        // R is the mean earth radius; a is the squared half-chord between the points and c the
        // central angle in radians, so R times c is the arc length.
        int R = 6371; // Radius of the earth in km
        double dLat = deg2rad(lat2 - lat1);
        double dLon = deg2rad(lon2 - lon1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c; // Distance in km
        return round(d, 3);
    }

    private static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // Scales, rounds to the nearest whole number and scales back: 1.23456 with places 3
        // becomes 1234.56, then 1235, then 1.235.
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    private static double deg2rad(double deg) {
        return deg * (Math.PI/180);
    }

    @Override
    public String toString() {
        return "";
    }
}
