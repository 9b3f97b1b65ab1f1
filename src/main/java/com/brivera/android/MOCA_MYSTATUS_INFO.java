/*
 * Holds one status update and its like, dislike and view lists. It can be built with defaults
 * through reset or copied from a stored status row. The stored-row constructor leaves counts at 0,
 * lists empty, fileInfo null and isMuted false. isFt marks Image and Video statuses as carrying a
 * file.
 */
package com.brivera.android;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Mobile status info
 * */
public class MOCA_MYSTATUS_INFO {

    public String id;

    public String mobile;
    /**
     * status caption
     * */
    public String caption;

    /**
     * status type
     * */
    public MocaSettings.MOCA_MYSTATUS_TYPE type = MocaSettings.MOCA_MYSTATUS_TYPE.Text;

    /**
     * status payload.
     */
    public String payload;

    /**
     * status posted/received time
     * */
    public long time;

    /**
     * status direction status: MOCA_DIRECTION_STATUS
     * */
    public MOCA_DIRECTION_STATUS status = MOCA_DIRECTION_STATUS.None;

    /**
     * if FT type status, fileInfo
     * */
    public MOCA_FILE_INFO fileInfo = null;

    /**
     * if true, is the updates viewed by you or others
     * */
    public boolean isViewed = false;

    /**
     * If true, muted
     * */
    public boolean isMuted = false;
    public int likesCount = 0;
    public int dislikesCount = 0;
    public int viewsCount = 0;
    /**
     * Each pair holds a string and a long. The lists are created by field initializers before any
     * constructor body runs, so reset can clear them.
     */
    public List<Pair<String, Long>> likes = new ArrayList<>();
    public List<Pair<String, Long>> dislikes = new ArrayList<>();
    public List<Pair<String, Long>> views = new ArrayList<>();

    public MOCA_MYSTATUS_INFO() {
        reset();
    }

    /**
     * status is not touched here and keeps its None initializer.
     */
    private void reset() {
        this.id = "";
        this.mobile = "";
        this.caption = "";
        this.type = MocaSettings.MOCA_MYSTATUS_TYPE.Text;
        this.payload = "";
        this.time = -1;
        this.isMuted = false;
        this.isViewed = false;
        likesCount = dislikesCount = viewsCount - 1;
        likes.clear();
        dislikes.clear();
        views.clear();
    }

    /**
     * Copies identity, content, time, direction status and viewed flag only. The row's text
     * becomes payload.
     */
    public MOCA_MYSTATUS_INFO(DB_Common.MyStatusValue myStatus) {
        this.id = myStatus.sid;
        this.mobile = myStatus.mobileNo;
        this.caption = myStatus.caption;
        this.type = myStatus.type;
        this.payload = myStatus.text;
        this.time = myStatus.time;
        this.status = myStatus.status;
        this.isViewed = myStatus.isViewed;
    }

    /**
     * Image and Video return true, and every other status type returns false.
     */
    public boolean isFt() {
        switch (this.type) {
            case Image:
            case Video:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        return "";
    }
}
