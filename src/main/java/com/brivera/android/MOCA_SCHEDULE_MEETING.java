/*
 * Describes a scheduled meeting by id, title, host number, participant numbers and start and end
 * times. Two separate checks test the text fields and the time range. getXml serializes the
 * meeting as fixed-order XML elements, optionally base64-encoded.
 */
package com.brivera.android;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class MOCA_SCHEDULE_MEETING {
    private static final String TAG = MOCA_SCHEDULE_MEETING.class.getSimpleName();

    public String id;
    public String title;
    public String host; //mobile no
    public List<String> participants = new ArrayList<>(); //mobile no
    public long startTime;
    public long endTime;

    /**
     * It needs a non-empty id, title and host, and at least one participant. Times are not checked
     * here.
     */
    protected boolean isValid() {
        if (TextUtils.isEmpty(this.id)) {
            return false;
        }
        if (TextUtils.isEmpty(this.title)) {
            return false;
        }
        if (TextUtils.isEmpty(this.host)) {
            return false;
        }
        if (this.participants.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Both times must be positive, and equal start and end pass. For example, start 100 and end
     * 100 gives true, while start 200 and end 100 gives false.
     */
    protected boolean isValidTimeRange() {
        if (this.startTime <= 0) {
            return false;
        }
        if (this.endTime <= 0) {
            return false;
        }
        if (startTime > endTime) {
            return false;
        }
        return true;
    }

    protected  String getXml(boolean isEncode) {
        StringBuilder sb = new StringBuilder();
        sb.append("<id>").append(escapeXml(this.id)).append("</id>");
        sb.append("<title>").append(escapeXml(this.title)).append("</title>");
        sb.append("<host>").append(escapeXml(this.host)).append("</host>");
        // Participants are joined by commas before escaping, so ["a","b"] gives
        // <participants>a,b</participants>, and an empty list gives an empty element.
        sb.append("<participants>").append(escapeXml(TextUtils.join(",", this.participants))).append("</participants>");
        sb.append("<starttime>").append(this.startTime).append("</starttime>");
        sb.append("<endtime>").append(this.endTime).append("</endtime>");

        String xmlString = sb.toString();
        if (isEncode) {
            xmlString = MocaUtil.base64Encode(xmlString, true);
        }
        return xmlString;
    }

    /**
     * Returns null for null input, and StringBuilder then appends the text "null".
     */
    private static String escapeXml(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    @Override
    public String toString() {
        return "";
    }
}
