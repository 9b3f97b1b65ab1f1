/*
 * Finds the device's current usable IP address and describes the connection it belongs to.
 * update() first tries the Wi-Fi address from WifiManager. If that is missing or rejected by
 * isValidIp, it takes the first accepted address from the interface scan in getAdaptorInfo, then
 * adds active-network and telephony details to that Info. The result lives in mInfo, which
 * update() may replace with a new Info object, so callers should read mInfo again after each
 * update() and check isValid() before using it.
 */
package com.ixrofen.apputils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class Adaptor {
    private static final String TAG="Adaptor";
    /**
     * Latest result of update(). It starts as an empty Info with valid false, and update() resets
     * its valid and ip fields before probing.
     */
    public Info mInfo;
    private final Context mContext;

    public Adaptor(Context context) {
        mContext = context;
        mInfo = new Info();
    }

    public boolean isValid() {
        if (mInfo == null) {
            return false;
        }
        return mInfo.valid;
    }

    /**
     * Returns true when an acceptable address was found. Wi-Fi wins whenever it yields a valid
     * address; interfaces are scanned only otherwise. Any exception along the way is swallowed and
     * the method returns found as it stood, so a failure after a successful interface scan still
     * returns true.
     */
    public boolean update() {
        // Clear the previous outcome first so that a probe which finds nothing does not leave the
        // old address marked valid.
        mInfo.valid = false;
        mInfo.ip="";
        boolean found = false;
        try {
            if (mContext != null) {
                Context context = mContext.getApplicationContext();
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiManager.isWifiEnabled()) {
                    String ip = decimalToIp(wifiInfo.getIpAddress());
                    if (isValidIp(ip)) {
                        mInfo.type = "WiFi";
                        mInfo.ip = ip;
                        mInfo.bssid = wifiInfo.getBSSID();
                        mInfo.displayName = wifiInfo.getSSID();
                        mInfo.valid = true;
                        return true;
                    }
                }
            }

            // Interfaces are tried in the order NetworkInterface enumerates them. The first whose
            // recorded address passes isValidIp replaces mInfo outright, so fields set on the old
            // Info (type, bssid, operators) are dropped and start again from Info's defaults.
            for (Info info: getAdaptorInfo()) {
                if (isValidIp(info.ip)) {
                    mInfo = info;
                    mInfo.ip = info.ip;
                    found = true;
                    break;
                }
            }

            // With no acceptable interface address, mInfo is still the object cleared at the start
            // of the call, and update() returns false.
            mInfo.valid = found;

            if(found) {
                if (mContext != null) {
                    boolean isMobileSim = false;
                    TelephonyManager tm = null;
                    String dataState = "";
                    tm = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);

                    if (tm != null) {
                        // Turns the telephony data state into a label that is used below only to
                        // decide the no-active-network case; an unlisted state leaves it empty.
                        switch (tm.getDataState()) {
                            case TelephonyManager.DATA_DISCONNECTED:
                                dataState = "DATA_DISCONNECTED";
                                break;
                            case TelephonyManager.DATA_CONNECTING:
                                dataState = "DATA_CONNECTING";
                                break;
                            case TelephonyManager.DATA_CONNECTED:
                                dataState = "DATA_CONNECTED";
                                break;
                            case TelephonyManager.DATA_SUSPENDED:
                                dataState = "DATA_SUSPENDED";
                                break;
                            default:
                                dataState = "";
                                break;
                        }
                    }

                    ConnectivityManager manager = null;
                    NetworkInfo networkInfo = null;

                    manager = (ConnectivityManager) mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);

                    if (manager != null)
                        networkInfo = manager.getActiveNetworkInfo();

                    // Any connected or connecting active network counts here, whatever its
                    // transport, and that alone switches on the telephony details below.
                    if (networkInfo != null) {
                        if (networkInfo.isConnectedOrConnecting()) {
                            isMobileSim = true;
                            mInfo.mobileDataOperator = networkInfo.getExtraInfo();
                        }
                    }

                    if(networkInfo != null) {
                        mInfo.activeDataOperator = networkInfo.getExtraInfo();
                    }

                    // Operator codes and names come from TelephonyManager. typeInt is the raw
                    // network type and type is its generation label from getNetWorkType; for
                    // example, NETWORK_TYPE_LTE gives "4G".
                    if (isMobileSim && tm != null) {

                        mInfo.networkOperator = tm.getNetworkOperator();
                        mInfo.networkOperatorName = tm.getNetworkOperatorName();
                        mInfo.simOperator = tm.getSimOperator();
                        mInfo.simOperatorName = tm.getSimOperatorName();
                        mInfo.typeInt = tm.getNetworkType();
                        mInfo.isRoaming= tm.isNetworkRoaming();

                        mInfo.type = getNetWorkType(mInfo.typeInt);
                    }

                    // With no active connection, a known data state other than DATA_CONNECTED ends
                    // the call early, returning whether mInfo.ip passes isValidIp. An empty state
                    // or DATA_CONNECTED falls through to return found.
                    if (!isMobileSim) {
                        if (!TextUtils.isEmpty(dataState)) {
                            if (!dataState.equals("DATA_CONNECTED")) {
                                if (isValidIp(mInfo.ip)) {
                                    mInfo.valid = true;
                                    return true;
                                } else {
                                    mInfo.valid = false;
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return found;
    }

    /**
     * Static helper that does not touch mInfo. It returns null for a null context or when there is
     * no active network; otherwise it returns the active network's extra info, the same value
     * update() stores as activeDataOperator.
     */
    public static String getDataSimOperator(Context context) {
        if (context == null)
            return null;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

        if (activeNetwork != null)
            return activeNetwork.getExtraInfo();
        return null;
    }

    private boolean isValidIp(String ip) {
        if (ip != null && !ip.trim().isEmpty()) {
	if(ip.equals("::1")){
		return false;
	}
            if (ip.equals("127.0.0.1") || ip.equals("0.0.0.0") || ip.equals("127.0.0.0") ) {
                return false;
            }
            if (isIPv4Address(ip))
                return true;

            try {
                // Strings containing "dummy" are rejected before parsing, and any parse failure
                // from getByName also yields false.
                if(ip.contains("dummy")){
                    return false;
                }
                InetAddress address = InetAddress.getByName(ip);
                if (address instanceof Inet6Address && !address.isLinkLocalAddress()) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Builds one Info per interface holding its name and display name. The inner loop overwrites
     * info.ip for each address, so only the last address enumerated for an interface is kept, and
     * an interface with no addresses keeps ip empty. An exception during enumeration returns
     * whatever was collected so far.
     */
    private List<Info> getAdaptorInfo() {
        List<Info> nicList = new ArrayList<Info>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                Info info = new Info();
                info.name = intf.getName();
                info.displayName = intf.getDisplayName();

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    info.ip = inetAddress.getHostAddress().toString();
                }
                nicList.add(info);
            }
        } catch (Exception e) {
        }

        return nicList;
    }

    /**
     * Splits the int into four bytes, most significant first. The shift binds tighter than the
     * mask, so each term is (address >> n) & 0xFF, and negative ints still yield 0..255 per byte.
     */
    private String intToDottedStr(int address) {
        return ((0xFF & address >> 24)) + "." + (0xFF & address >> 16) + "."
                + ((0xFF & address >> 8)) + "." + (0xFF & address);
    }

    // WifiInfo reports the address with its bytes in reverse order
    private String decimalToIp(int address) {
        String[] parts = intToDottedStr(address).split("\\.");
        return (parts.length == 4) ? (parts[3] + "." + parts[2]
                + "." + parts[1] + "." + parts[0]) : "0.0.0.0";
    }

        private static final Pattern IPV4_PATTERN =
            Pattern.compile(
            "^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");

        private static boolean isIPv4Address(String input) {
            return IPV4_PATTERN.matcher(input).matches();
        }

    /**
     * Maps a TelephonyManager network type to a generation label. Any type not listed, including
     * NETWORK_TYPE_UNKNOWN, yields an empty string.
     */
    private String getNetWorkType(int typeInt) {

        switch (typeInt) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                	return "2G";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
        }
        return "";
    }

    /**
     * Non-static inner class, so each Info is tied to the Adaptor that created it. The private
     * operator fields are filled only by update() and read back through getActiveDataOperator().
     */
    public class Info{
        public boolean valid;
        public String name = "";
        public String displayName = "";
        public String ip = "";
        public String type = "";
        private String bssid = "";
        private String activeDataOperator = "";
        private String mobileDataOperator = "";
        private String networkOperator="";
        public String networkOperatorName = "";
        private String simOperator ="";
        private String simOperatorName="";
        public int typeInt =0;
        public boolean isRoaming= false;

        /**
         * Returns the first non-empty value among the active network's extra info, the mobile
         * network's extra info and the network operator code; TextUtils.isEmpty treats null as
         * empty. If all three are empty, it falls back to the display name of the owning Adaptor's
         * current mInfo, which need not be this object.
         */
        public String getActiveDataOperator() {
            if (!TextUtils.isEmpty(activeDataOperator)) {
                return  activeDataOperator;
            }
            else if (!TextUtils.isEmpty(mobileDataOperator)) {
                return  mobileDataOperator;
            }
            else if (!TextUtils.isEmpty(networkOperator)) {
                return  networkOperator;
            }
            else{
                return mInfo.displayName;
            }
        }

        @Override
        public String toString() {
            String val ="";

            return val;
        }
    };
}
