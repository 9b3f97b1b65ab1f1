/*
 * Declares the callbacks a video layer implements: camera start, resume, stop and info, display
 * creation and recreation, view updates, frame-reception toggling and a native bitmap flag. Start,
 * resume, create and recreate calls take a user id, width, height and cid.
 */
package com.brivera.android;

public abstract class MocaVideoCB {

    protected abstract void UpdateView(String userId, boolean stopCamera, int count);

    protected abstract void stopReceivingFrames(boolean isStopReceiving);

    protected abstract void SetNativeBitmap(boolean status);

    protected abstract void StartCamera(String selecteduser, int wd, int ht, int cid);

    protected abstract String GetCameraInfo();

    protected abstract void ResumeCamera(String selecteduser, int wd, int ht, int cid);

    protected abstract void CreateDisplay(String selecteduser, int wd, int ht, int cid);

    protected abstract void RecreateDisplay(String selecteduser, int wd, int ht, int cid);

    protected abstract void StopCamera(String selecteduser);
}
