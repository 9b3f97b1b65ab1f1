/*
 * Represents one chat message, either with defaults or copied from a stored message row. The row
 * constructor normalizes ttl and recall, then fills the message text along one of four paths:
 * empty, a deleted placeholder, raw session text, or base64-decoded content. The helpers classify
 * the type as file transfer and read the recall flag.
 */
package com.brivera.android;

import android.text.TextUtils;

/**
 * IM contact
 * */
public class MOCA_IM {

    public String imId;

    /**
     * Group Id
     * */
    public String gid;

    /**
     * If {@code true}, message is received from the  sender, else its sent by the user
     * */
    public boolean isReceived;

    /**
     * User mobile number
     * */
    public String mobileno;

    /**
     * If true, message is compressed before storing in db
     * */
    public boolean isCompressed;

    /**
     * Text message
     * */
    public String message;

    public String ttl;

    /**
     * Instant Message Type
     * */
    public MOCA_IM_TYPE type;

    /**
     * Message send/received time
     * */
    public long time;
    public long readTime;
    public long lastEditTime;

    /**
     * Local status of message
     * */
    public MOCA_DIRECTION_STATUS localStatus;


    /**
     * Status of message(read/Sent)
     * */
    public MOCA_DIRECTION_STATUS status;

    public MocaSettings.ReviewStatus reviewStatus;
    public String reviewBy;

    /**
     * Track id of the message
     * */
    public String trackId;

    /**
     * Determies whether the message is starred or not
     * */
    public boolean isStarred;
    public boolean isEdited;
    public boolean mark4Delete;

    /**
     * true if message sent/received by fcm
     */
    public boolean isFcm;
    public String recall;
    public boolean mark4DelOnMo;
    public boolean mark4DelOnMt;
    public MOCA_FILE_INFO fileInfo;

    /**
     * Defaults describe an outgoing, already-read text message with all times -1. isStarred,
     * isEdited and fileInfo keep their Java defaults.
     */
    MOCA_IM() {
        imId = "";
        gid = "";
        isReceived = false;
        mobileno = "";
        message = "";
        isCompressed = false;
        ttl = "";
        type = MOCA_IM_TYPE.Text;
        time = -1;
        readTime = -1;
        lastEditTime = -1;
        localStatus = MOCA_DIRECTION_STATUS.Read;
        status = MOCA_DIRECTION_STATUS.Sent;
        reviewStatus = MocaSettings.ReviewStatus.None;
        reviewBy = "";
        trackId = "";
        mark4Delete = false;
        isFcm = false;
        recall = "";
        mark4DelOnMo = false;
        mark4DelOnMt = false;
    }

    /**
     * An index that is negative or past the last constant throws inside the try and falls back to
     * None.
     */
    public void setReviewStatus(int status) {
        try {
            reviewStatus = MocaSettings.ReviewStatus.values()[status];
        } catch (Exception ex) {
            reviewStatus = MocaSettings.ReviewStatus.None;
        }
    }

    /**
     * fileInfo is not set here and stays null.
     */
    MOCA_IM(DB_Common.ImValue value, boolean includeMessage) {
        imId = value.imId;
        gid = value.gid;
        isReceived = value.isReceived;
        mobileno = value.rMobileNo;
        type = value.type;
        isCompressed = value.isCompressed;
        time = value.time;
        readTime = value.readTime;
        lastEditTime = value.lastEditTime;
        // A stored literal "null", in any case, is treated the same as an empty ttl.
        if (!TextUtils.isEmpty(value.ttl) && !value.ttl.equalsIgnoreCase("null")) {
            ttl = value.ttl;
        } else {
            ttl = "";
        }
        localStatus = value.localStatus;
        status = value.status;
        reviewStatus = value.reviewStatus;
        reviewBy = value.reviewBy;
        trackId = value.trackId;
        isStarred = value.isStarred;
        isEdited  = value.isEdited;
        mark4Delete = value.mark4Delete;
        recall = value.recall;
        // A row deleted with no recall value gets "true". recalled() checks only for "1", so that
        // value makes it return false.
        if(mark4Delete && TextUtils.isEmpty(recall)) {
            recall = "true";
        }
        // With includeMessage false, the message is left empty.
        if (includeMessage) {
            // The deleted placeholder takes precedence over every decoding path.
            if (mark4Delete) {
                this.message = "[Deleted]";
            } else {
                if(!value.isSessionTypeMedia() && value.isSessionType()) { // session text message: assigned directly without base64 decoding
                    if(value.isCompressed) {
                        // This call works on the row itself, so message and isCompressed are read
                        // back from the row afterward, not from values taken before it.
                        DB_Common.checkAndDecompress("MOCA_IM()",false,value);
                        this.message = value.message;
                        this.isCompressed = value.isCompressed;
                    } else {
                        this.message = value.message;
                        this.isCompressed = false;
                    }
                } else {
                    // Every non-session text row and every media row stores base64, so it is
                    // decoded here.
                    this.message = MocaUtil.base64Decode(value.message);
                }
            }
        } else {
            message = "";
        }
    }

    /**
     * The five file-carrying types return true and the three text and UI types return false. The
     * trailing return exists because Java needs one after a switch, even though every constant is
     * listed.
     */
    protected boolean isFt() {
        switch (type) {
            case Audio:
            case Video:
            case Picture:
            case File:
            case DocShare: {
                return true;
            }
            case Text:
            case UiInfo:
            case UiError: {
                return false;
            }
        }

        return false;
    }

    /**
     * Only the exact string "1" counts as recalled, and null or empty counts as not recalled.
     */
    public boolean recalled() {
        if (!TextUtils.isEmpty(recall)) {
            return recall.equals("1");
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "";
    }
}
