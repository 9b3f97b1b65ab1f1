package com.ixrofen;

import android.view.View;
import com.brivera.standin.ShadowBriveRaInterface;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CallTest extends CallScreens {

    /**
     * What the phone's display does for the camera preview, which Robolectric leaves undone (README):
     * a shown SurfaceView gets a new surface (destroyed, created, sized).
     */
    private void surface() throws Exception {
        waitFor(() -> find(activity.getWindow().getDecorView(), android.view.SurfaceView.class) != null, "camera preview");
        android.view.SurfaceView view = find(activity.getWindow().getDecorView(), android.view.SurfaceView.class);
        android.view.SurfaceHolder holder = view.getHolder();
        for (android.view.SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceDestroyed(holder);
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, android.graphics.ImageFormat.NV21, view.getWidth(), view.getHeight());
        }
        idle(500);
    }

    /** An incoming video call's ringing screen shows the own camera: its preview gets a surface and the camera opens, which is returned. */
    private android.hardware.Camera ringingPreview() throws Exception {
        waitFor(() -> find(activity.findViewById(R.id.callvfLlLocalVideoHolder), android.view.SurfaceView.class) != null
                && "would like a video call with you".equals(text(R.id.callvfTvStatus)), "own camera shown while ringing");
        android.view.SurfaceView preview = find(activity.findViewById(R.id.callvfLlLocalVideoHolder), android.view.SurfaceView.class);
        surface();
        android.hardware.Camera camera = org.robolectric.util.ReflectionHelpers.getField(preview, "mCamera");
        assertTrue(camera != null && shadowOf(camera).isPreviewing());
        return camera;
    }

    /** The call screen shows the remote and the local video; the camera facing this way (1 front, 0 back) opens and the flip switches it. */
    private void videoShownAndFlipped(int facing) throws Exception {
        waitFor(() -> ((android.view.ViewGroup) activity.findViewById(R.id.callvfLlRemoteVideoHolder)).getChildCount() > 0
                && find(activity.findViewById(R.id.callvfLlLocalVideoHolder), android.view.SurfaceView.class) != null, "remote and local video shown");
        surface();
        assertEquals(facing, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        click(R.id.callvfRlLocalVideoFlipHolder);
        click(R.id.callvfLlCameraFlip);
        animate();
        surface();
        assertEquals(1 - facing, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
    }

    /** Calls (call, answer, reject with a text, call log), then the in-call controls. */
    @Test
    public void callsAndInCallControls() throws Exception {
        for (int facing = 0; facing < 2; facing++) { // the phone's back (0) and front (1) cameras
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            info.facing = facing;
            org.robolectric.shadows.ShadowCamera.addCameraInfo(facing, info);
        }
        begin();
        syncAddressBook();
        activity.doMcChat(BOB);
        idle(500);
        shadowOf(activity).clickMenuItem(R.id.action_call);
        clickDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE); // cancelled: the call set up for it ends
        callBobFromChat();
        assertFalse(ShadowToast.showedToast("Call Connected")); // Bob answered while the call screen showed the call
        androidx.drawerlayout.widget.DrawerLayout drawer = activity.findViewById(R.id.maDrawerLayout);
        assertEquals(androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(android.view.Gravity.LEFT));
        callButton(3); // hang up
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null, "back in the chat");
        assertEquals(AppCommon.CallDirection.Outgoing, AppDataManager.getInstance().getCallLogs().get(0).direction);
        shadowOf(activity).clickMenuItem(R.id.action_call);
        clickDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE); // cancelled after a call: its set-up ends too,
        shadowOf(activity).clickMenuItem(R.id.action_call); // so the next call can be placed
        assertTrue("the prompt, not \"Unable to place a call now.\"", org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        clickDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);

        activity.switchFragment(AppCommon.FragmentType.Calls); // the Recent tab
        idle(500);
        androidx.recyclerview.widget.RecyclerView calls = activity.findViewById(R.id.callsrfRvCalls);
        assertEquals(1, calls.getChildCount());
        calls.getChildAt(0).performClick();
        idle(500);
        shown(CallLogViewFragment.class);
        android.widget.ListView log = activity.findViewById(R.id.clvLvCalls);
        assertEquals(1, log.getAdapter().getCount());
        ShadowBriveRaInterface.presenceFrom(BOB, "busy", "In a meeting"); // refreshes the view: its tab and rows stay
        waitFor(() -> "busy".equals(AppDataManager.getInstance().getMyContact(BOB).presence), "Bob's presence");
        idle(500);
        assertEquals(1, log.getAdapter().getCount());

        String id = ShadowBriveRaInterface.incomingCall(BOB, true);
        idle(500);
        tapNotification();
        ringingPreview();
        click(R.id.callvfIvAccept);
        waitFor(() -> "Connected".equals(text(R.id.callvfTvStatus)), "answered");
        surface(); // the engine started the camera: the preview gets its surface, the front camera opens
        assertEquals(1, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        click(R.id.callvfRlLocalVideoFlipHolder);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.callvfLlCameraFlip).getVisibility());
        click(R.id.callvfLlCameraFlip);
        animate();
        assertFalse(activity.findViewById(R.id.callvfLlCameraFlip).isEnabled()); // taken: locked for 4 s
        surface(); // the preview is put back with its new surface: the back camera opens
        assertEquals(0, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        assertFalse(ShadowToast.showedToast("Unable to process."));
        ShadowBriveRaInterface.remoteEndCall(id);
        waitFor(() -> visible(CallViewFragment.class) == null, "call view closed");
        assertEquals(2, AppDataManager.getInstance().getCallLogs().size());

        activity.doMcChat(BOB); // an outgoing video call from the chat
        idle(500);
        shadowOf(activity).clickMenuItem(R.id.action_chat_more_menu);
        menuItem("Video call");
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> visible(CallViewFragment.class) != null && "Calling".equals(text(R.id.callvfTvStatus))
                && find(activity.findViewById(R.id.callvfLlLocalVideoHolder), android.view.SurfaceView.class) != null, "own camera shown while calling");
        waitFor(() -> "Connected".equals(text(R.id.callvfTvStatus)), "video call connected");
        videoShownAndFlipped(1);
        assertFalse(ShadowToast.showedToast("Unable to process."));
        tap(activity.findViewById(R.id.callvfLlRemoteVideoHolder));
        callButton(3);
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null, "video call ended");

        ShadowBriveRaInterface.incomingCall(BOB, true);
        idle(500);
        tapNotification();
        android.hardware.Camera camera = ringingPreview();
        Thread.sleep(800);
        click(R.id.callvfIvChatNew);
        menuItem("I'll call you later.");
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null && shadowOf(camera).isReleased(), "the chat with the caller, the camera released");
        assertNotNull(find(activity.getWindow().getDecorView(), "I'll call you later."));
        assertTrue(AppDataManager.getInstance().getCallIds().isEmpty());
        String givenUp = ShadowBriveRaInterface.incomingCall(BOB, true);
        idle(500);
        tapNotification();
        android.hardware.Camera previewed = ringingPreview();
        ShadowBriveRaInterface.remoteEndCall(givenUp); // Bob gives up before it is answered
        waitFor(() -> visible(CallViewFragment.class) == null && shadowOf(previewed).isReleased(), "call view closed, the camera released");

        // In-call controls
        callBobFromChat();
        AppCommon.CallObj call = AppDataManager.getInstance().getActiveCallObj();
        callButton(0);
        assertTrue(call.isMute);
        callButton(1);
        assertTrue(call.isSpeaker);
        callButton(2);
        menuItem("Hold");
        assertTrue(call.isHold);
        callButton(2);
        menuItem("Remove hold");
        assertFalse(call.isHold);
        callButton(2);
        menuItem("Add video");
        waitFor(call::isVideo, "video added");
        videoShownAndFlipped(1);
        View remote = activity.findViewById(R.id.callvfLlRemoteVideoHolder);
        tap(remote); // shows the buttons of a video call
        callButton(2);
        menuItem("Pause video");
        assertTrue(call.isPause);
        tap(remote);
        callButton(2);
        menuItem("Resume video");
        assertFalse(call.isPause);

        tap(remote);
        callButton(2);
        menuItem("Call Transfer"); // not bought: nothing happens
        shown(CallViewFragment.class);
        buy();
        activity.onBackPressed(); // the call view: the call floats over the next screen
        idle(500);
        assertNull(visible(CallViewFragment.class));
        assertTrue(FloatingVideoView.mIsShowing);
        tap(activity.findViewById(R.id.cmRlSingleActiveSession));
        shown(CallViewFragment.class);
        videoShownAndFlipped(0); // reopened from the bubble: the back camera chosen before

        int logs = AppDataManager.getInstance().getCallLogs().size();
        tap(activity.findViewById(R.id.callvfLlRemoteVideoHolder));
        callButton(2);
        menuItem("Call Transfer");
        tapRow("Carol");
        click(R.id.cprfIbOK); // Bob is put through to Carol; this phone's leg ends
        waitFor(() -> visible(CallViewFragment.class) != null && "transferring".equals(text(R.id.callvfTvStatus)), "transferring shown");
        waitFor(() -> AppDataManager.getInstance().getCallIds().isEmpty(), "transferred");
        assertNull(visible(CallViewFragment.class));
        assertTrue(ShadowToast.showedToast("Call transferred"));
        assertEquals(logs + 1, AppDataManager.getInstance().getCallLogs().size());
        assertEquals(BOB, AppDataManager.getInstance().getCallLogs().get(0).phoneNumber);

        callBobFromChat();
        callButton(2);
        menuItem("Add video");
        waitFor(() -> AppDataManager.getInstance().getActiveCallObj().isVideo(), "video added");
        tap(activity.findViewById(R.id.callvfLlRemoteVideoHolder));
        callButton(2);
        menuItem("Add Participant"); // the video call becomes a video conference
        tapRow("Carol");
        click(R.id.cprfIbOK);
        waitFor(() -> "Alice's Conference".equals(text(R.id.callvfTvDisplayName)) && "Connected".equals(text(R.id.callvfTvStatus)), "conference connected");
        assertTrue(AppDataManager.getInstance().getActiveCallObj().isVideo());
        conferenceVideoShown();

        activity.switchFragment(AppCommon.FragmentType.Calls); // the Recent tab's menu clears the log, once confirmed
        idle(500);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_clear_callLogs).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_clear_callLogs);
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDataManager.getInstance().getCallLogs().isEmpty());
    }
}
