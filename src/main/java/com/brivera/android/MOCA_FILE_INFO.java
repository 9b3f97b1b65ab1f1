/*
 * Wraps one media file attached to a message, either built from a stored media row or as a bare
 * placeholder holding only an id. The static get method selects between these by message type and,
 * when asked, marks the stored row Failed before wrapping it. Fields left unset keep their
 * defaults: empty strings, and -1 for size and slide count.
 */
package com.brivera.android;

import android.content.ContentValues;

/**
 * Mediafile info
 * */
public class MOCA_FILE_INFO {

    public String id;

    /**
     * Media file Source Path on local device
     * */
    public String path = "";

    /**
     * Media file name
     * */
    public String name = "";

    /**
     * Media file size
     * */
    public long size = -1;

    public int slideCount = -1;

    /**
     * Media file upload status: @see com.brivera.android.MocaCommon.MOCA_FILE_STATUS
     * */
    public String status = "";

    /**
     * CDN url of the thumnailed media file
     * */
    public String thumbnailUrl = "";

    /**
     * if true media file is uploaded, else downloaded
     * */
    public boolean isUpload;

    /**
     * Copies a stored media row. The status keeps only the string form of the stored enum value,
     * and thumbnailUrl stays empty.
     */
    protected MOCA_FILE_INFO(DB_Common.MediaValue value) {
        this.isUpload = value.isUpload;
        this.id = value.fileId;
        this.name = value.fileName;
        this.path = value.filePath;
        this.size = value.fileSize;
        this.status = "" + value.fileStatus;
        this.slideCount = value.slideCount;
    }

    /**
     * Builds a placeholder that holds only direction and id; every other field keeps its default.
     */
    public MOCA_FILE_INFO(boolean isUpload, String id) {
        this.isUpload = isUpload;
        this.id = id;
    }

    /**
     * Only the five media types reach the table lookup, which uses messageId as the file id, and
     * all other types return null. When no row exists, the result is a download placeholder with
     * isUpload false.
     */
    public static MOCA_FILE_INFO get(String messageId, MOCA_IM_TYPE type, boolean markFailed) {
        switch (type) {
            case Picture:
            case Audio:
            case Video:
            case File:
            case DocShare: {
                DB_Common.MediaValue existingValue = DB_MediaTable.getInstance().getByFileId(messageId);
                if (existingValue != null) {
                    if (markFailed) {
                        // The in-memory row is changed as well as the database, so the returned
                        // info already shows Failed without reading the row again.
                        existingValue.fileStatus = MocaCommon.MOCA_FILE_STATUS.Failed;
                        ContentValues updatedValues = new ContentValues();
                        // The database column holds the enum ordinal, while the returned object
                        // holds the enum's string form.
                        updatedValues.put(DB_MediaTable.Column.Status.name(),
                            MocaCommon.MOCA_FILE_STATUS.Failed.ordinal());
                        DB_MediaTable.getInstance().update(updatedValues, existingValue.fileId);
                    }
                    return new MOCA_FILE_INFO(existingValue);
                }
                return new MOCA_FILE_INFO(false, messageId);
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public String toString() {
        return "";
    }
}
