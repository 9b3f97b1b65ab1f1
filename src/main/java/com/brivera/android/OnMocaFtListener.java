/*
 * Callback for file transfers: one overload reports a status change with a description, and the
 * other reports byte progress for the current file and for the total.
 */
package com.brivera.android;

interface OnMocaFtListener {

    void onMocaFtStatus(MocaFileInfo mocaFileInfo, boolean isUpLoadble, MocaCommon.MOCA_FILE_STATUS status, String desc);

    void onMocaFtStatus(MocaFileInfo mocaFileInfo, long currentFileSize, long currentTotalFileSize);
}
