/*
 * Finds a usable local network address and connection details and keeps them in the shared mInfo
 * record. update() tries Wi-Fi first: it converts the Wi-Fi integer address with decimalToIp and
 * stops if isValidIp accepts it. Otherwise it lists interfaces with getAdaptorInfo and adopts the
 * first entry whose address passes isValidIp. It then reads the mobile connection and telephony
 * state to add operator, roaming and radio generation. isValid() reports the flag left by the most
 * recent update().
 */
package com.brivera.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 网络适配器
 */
class MocaAdaptor {
    /**
     * One network attachment: getAdaptorInfo fills name, displayName and ip for each interface,
     * and update() adds type, Wi-Fi and telephony details.
     */
    public class Info {
        public String name = "";
        public String displayName = "";
        public String ip = "";
        public String type = "";

        private String bssid = "";
        private String networkOperator = "";
        public String networkOperatorName = "";
        private String simOperator = "";
        private String simOperatorName = "";

        /**
         * Raw TelephonyManager network type code; it stays 0 unless update() read it while
         * READ_PHONE_STATE was granted.
         */
        public int typeInt = 0;
        public boolean valid;
        public boolean isRoaming = false;

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * update() can replace this object with a fresh entry from getAdaptorInfo, so a reference
     * taken before a call may no longer be the current record.
     */
    public Info mInfo;
    private final Context mContext;

    private static final String TAG = "MocaAdaptor";

    public MocaAdaptor(Context context) {
        this.mContext = context;
        mInfo = new Info();
    }

    public boolean isValid() {
        if (mInfo == null) {
            return false;
        }

        return mInfo.valid;
    }

    /**
     * Returns true when a usable address was found; the details are then in mInfo.
     */
    public boolean update() {

        // Only valid and ip are reset here; other fields keep earlier values until overwritten, so
        // a failed call can leave type "WiFi" from a previous run with valid false.
        mInfo.valid = false;
        mInfo.ip = "";

        boolean ret = false;
        try {

            // wifi
            if (mContext != null) {
                WifiManager manager = (WifiManager) mContext
                        .getApplicationContext().getSystemService(
                                Context.WIFI_SERVICE);
                // The connection info is fetched before the enabled check, so this call runs even
                // when Wi-Fi is off.
                WifiInfo info = manager.getConnectionInfo();
                if (manager.isWifiEnabled()) {
                    String ip = decimalToIp(info.getIpAddress());
                    if (this.isValidIp(ip)) {
                        mInfo.type = "WiFi";
                        mInfo.ip = ip;
                        mInfo.bssid = info.getBSSID();
                        mInfo.displayName = info.getSSID();
                        mInfo.valid = true;

                        return true;
                    }
                }
            }

            // other
            List<Info> list = getAdaptorInfo();
            for (Info info : list) {
                if (!isValidIp(info.ip)) {
                    continue;
                }

                mInfo = info;
                info.ip = info.ip;
                mInfo.valid = true;
                ret = true;
                break;
            }

            // The telephony details are read only when an interface was adopted, because the Wi-Fi
            // path has already returned.
            if (ret) {
                String dataState = "";
                boolean isConnected = false;

                TelephonyManager telephonyManager = (TelephonyManager) mContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = connectivityManager
                            .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    // Only the mobile network's state counts here, not the state of the adopted
                    // interface.
                    isConnected = info != null
                            && info.isConnectedOrConnecting();
                    int state = telephonyManager.getDataState();
                    switch (state) {
                        case TelephonyManager.DATA_CONNECTING:
                            dataState = "DATA_CONNECTING";
                            break;
                        case TelephonyManager.DATA_CONNECTED:
                            dataState = "DATA_CONNECTED";
                            break;
                        case TelephonyManager.DATA_SUSPENDED:
                            dataState = "DATA_SUSPENDED";
                            break;
                        case TelephonyManager.DATA_DISCONNECTED:
                            dataState = "DATA_DISCONNECTED";
                            break;
                        default:
                            break;
                    }

                }

                // telephonyManager cannot be null here, since isConnected can only become true
                // inside the null check above.
                if (isConnected) {
                    mInfo.networkOperator = telephonyManager
                            .getNetworkOperator();
                    mInfo.networkOperatorName = telephonyManager
                            .getNetworkOperatorName();
                    mInfo.simOperator = telephonyManager.getSimOperator();
                    mInfo.simOperatorName = telephonyManager.getSimOperatorName();

                    // Without the permission typeInt stays 0 on the freshly adopted entry, and
                    // getNetWorkType(0) gives "", so type is empty.
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        mInfo.typeInt = telephonyManager.getNetworkType();
                    }
                    mInfo.isRoaming = telephonyManager.isNetworkRoaming();
                    mInfo.type = getNetWorkType(mInfo.typeInt);

                }

                // Mobile is neither connected nor connecting and the data state is known but not
                // connected; the result then depends on checking the adopted address again.
                if (!isConnected && !TextUtils.isEmpty(dataState)
                        && !dataState.equals("DATA_CONNECTED")) {
                    if (isValidIp(mInfo.ip)) {
                        mInfo.valid = true;
                        return true;
                    } else {
                        mInfo.valid = false;
                        return false;
                    }
                }

            }

            return ret;
        } catch (Exception e) {
        }

        // Any exception is swallowed and ret is returned, which is already true if an interface
        // was adopted before the failure, for example when mContext is null.
        return ret;
    }

    /**
     * Returns the active network's extra info with every double quote removed, for example
     * "\"internet\"" becomes internet. Returns null for a null context, for no active network, for
     * missing extra info or on any exception.
     */
    public static String getDataSimOperator(Context context) {
        if (context == null)
            return null;

        String dataProvider = null;
        try {
            ConnectivityManager conManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo network = conManager.getActiveNetworkInfo();
            if (network != null) {
                String extraInfo = network.getExtraInfo();
                if (extraInfo != null) {
                    dataProvider = extraInfo.replace("\"", "");
                } else {
                    dataProvider = extraInfo;
                }

            }
        } catch (Exception e) {
        }

        return dataProvider;
    }

    /**
     * Rejects null, blank text and exactly these loopback or unspecified spellings; other
     * spellings of the same addresses pass. Accepts dotted IPv4 matching IPV4_PATTERN, otherwise
     * only text that parses to an IPv6 address that is not link-local.
     */
    private boolean isValidIp(String ip) {
        if (ip == null || ip.trim().isEmpty()) {
            return false;
        }

        if (ip.equals("::1")) {
            return false;
        }

        if (ip.equals("127.0.0.1") || ip.equals("0.0.0.0")
                || ip.equals("127.0.0.0")) {
            return false;
        }

        if (isIPv4Address(ip)) {
            return true;
        }

        try {
            if (ip.contains("dummy")) {
                return false;
            }

            // Text that is not an address literal is resolved as a host name. It is accepted only
            // if the result is IPv6 and not link-local, and any lookup failure returns false.
            InetAddress inetAddress = InetAddress.getByName(ip);
            if (inetAddress instanceof Inet6Address && !inetAddress.isLinkLocalAddress()) {
                return true;
            }

            return false;

        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Builds one entry per interface in enumeration order; an exception part way returns the
     * entries collected so far.
     */
    private List<Info> getAdaptorInfo() {

        List<Info> adaptorInfoList = new ArrayList<Info>();
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface
                    .getNetworkInterfaces();
            while (enumeration.hasMoreElements()) {
                NetworkInterface nif = enumeration.nextElement();
                Info adaptorInfo = new Info();
                adaptorInfo.name = nif.getName();
                adaptorInfo.displayName = nif.getDisplayName();

                Enumeration<InetAddress> addressList = nif.getInetAddresses();
                // Each address overwrites the previous one, so only the last address the interface
                // lists is kept; an interface with none keeps ip "".
                while (addressList.hasMoreElements()) {
                    InetAddress inetAddress = addressList.nextElement();
                    adaptorInfo.ip = inetAddress.getHostAddress();
                }
                adaptorInfoList.add(adaptorInfo);

            }
        } catch (Exception e) {
        }

        return adaptorInfoList;
    }

    private String intToDottedStr(int ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 8) & 0xFF) + "." + ((ip) & 0xFF);
    }

    private String decimalToIp(int ip) {
        String ipTest = intToDottedStr(ip);
        String[] iparray = ipTest.split("\\.");
        if (iparray.length == 4) {
            return iparray[3] + "." + iparray[2] + "." + iparray[1] + "."
                    + iparray[0];
        } else {
            return "0.0.0.0";
        }
    }

    private static final Pattern IPV4_PATTERN = Pattern
            .compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");

    private static boolean isIPv4Address(String input) {
        return IPV4_PATTERN.matcher(input).matches();
    }

    /**
     * Maps a radio type code to a generation label; any code not listed, such as 0, returns an
     * empty string.
     */
    private String getNetWorkType(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_HSPAP:

                return "3G";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "";
        }

    }

}
