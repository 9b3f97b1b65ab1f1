/*
 * Static helpers: cached hardware probes for the CPU's maximum clock and total RAM, the current
 * DNS servers as an XML fragment, and timestamp formatting. Each probe caches its result in a
 * static field where -1 means not yet read. Because a failed read leaves -1, the next call tries
 * again.
 */
package com.brivera.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Utilities
 */
public class MocaAppUtils {

    public static final String TAG = "MocaAppUtils";

    public static long getProcessorSpeedInKHz() {
        if (mProcessorSpeedInKHz != -1) {
            return mProcessorSpeedInKHz;
        }

        // The cpu0 cpufreq maximum frequency is read through a cat process; the kernel reports it
        // in kHz.
        String[] cmd = new String[]{"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
        ProcessBuilder processBuilder;
        try {

            StringBuilder sb = new StringBuilder();
            InputStream is = null;

            String input;
            try {
                processBuilder = new ProcessBuilder(cmd);

                Process process = processBuilder.start();
                is = process.getInputStream();
                byte[] buffer = new byte[1024];
                while (is.read(buffer) != -1) {
                    // The whole 1024-byte buffer is converted, so unused bytes become NUL
                    // characters. trim() below strips them with the trailing newline, turning
                    // "1800000\n" plus padding into "1800000".
                    input = new String(buffer);
                    sb.append(input);
                }

                // -1 is passed as the second argument to MocaUtil.parseLong; only this assignment
                // updates the cache.
                mProcessorSpeedInKHz = MocaUtil.parseLong(sb.toString().trim(), -1);
            } catch (Exception ex1) {
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } catch (Exception ex) {
        }
        return mProcessorSpeedInKHz;
    }

    private static long mProcessorSpeedInKHz = -1;

    private static long mTotalRamInKb = -1;

    public static long getTotalRamInKB() {

        if (mTotalRamInKb != -1) {
            return mTotalRamInKb;
        }

        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            // Only the first line is read, which on Linux is the MemTotal entry.
            String firstline = reader.readLine();
            // Every non-digit is stripped, so "MemTotal:  3875432 kB" becomes 3875432.
            mTotalRamInKb = Long.parseLong(firstline.replaceAll("[^0-9]", ""));
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return mTotalRamInKb;
    }

    /**
     * Requires MocaImpl.mContext to be set; a null context or any other exception yields an empty
     * string, because output is appended only after collection.
     */
    protected static String getDnsList() {
        StringBuilder result = new StringBuilder();

        try {
            List<String> dnsList = new ArrayList<>();
            ConnectivityManager cm = (ConnectivityManager) MocaImpl.mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            // From API 23 only the active network is asked. Older releases gather servers from
            // every connected network, so a server shared by two networks appears twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = cm.getActiveNetwork();
                if (activeNetwork != null) {
                    LinkProperties linkProperties = cm.getLinkProperties(activeNetwork);
                    if (linkProperties != null) {
                        for (InetAddress dns : linkProperties.getDnsServers()) {
                            String dnsAddress = dns.getHostAddress();
                            if (!TextUtils.isEmpty(dnsAddress)) {
                                dnsList.add(dnsAddress);
                            }
                        }
                    }
                }
            } else {
                Network[] networks = cm.getAllNetworks();

                for (Network network : networks) {
                    NetworkInfo networkInfo = cm.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.isConnected()) {
                        LinkProperties linkProperties = cm.getLinkProperties(network);
                        if (linkProperties != null) {
                            for (InetAddress dns : linkProperties.getDnsServers()) {
                                String dnsAddress = dns.getHostAddress();
                                if (!TextUtils.isEmpty(dnsAddress)) {
                                    dnsList.add(dnsAddress);
                                }
                            }
                        }
                    }
                }
            }

            // For servers a and b this gives
            // <dnsservers><dnsserver>a</dnsserver><dnsserver>b</dnsserver></dnsservers>; with no
            // servers the result is "".
            if (dnsList.size() != 0) {
                result.append("<dnsservers>");

                for (String dns : dnsList) {
                    result.append("<dnsserver>").append(dns).append("</dnsserver>");
                }

                result.append("</dnsservers>");
            }
        } catch (Exception e) {
        }
        return result.toString();
    }

    protected static String now(String format, long time) {
        // Zero and negative times are returned as plain decimal text, so 0 gives "0" and -5 gives
        // "-5".
        if (time <= 0) {
            return "" + time;
        }

        String fmt = format;
        // A null or empty format falls back to day/month/year with a 24-hour time, in the default
        // locale and time zone.
        if (TextUtils.isEmpty(fmt)) {
            fmt = "dd/MM/yy HH:mm:ss";
        }

        SimpleDateFormat sdFormat = new SimpleDateFormat(fmt, Locale.getDefault());

        return sdFormat.format(new Date(time));
    }

}
