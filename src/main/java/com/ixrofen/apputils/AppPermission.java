/*
 * Coordinates Android runtime permission requests through static state. Callers check a permission
 * with has(), stash any follow-up data in mAppPermissionCallInfo, mAppPermissionMeetingInfo or
 * mAppPermissionGroupCallMembers, and call requestPermission() with one of the request codes
 * below. onRequestPermissionsResult() then routes the system's answer by request code to the call,
 * chat, settings, status, map or call-bridge code, which reads the stashed values. init(Activity)
 * must run before requestNeededPermissions(), which uses the stored activity.
 */
package com.ixrofen.apputils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brivera.android.Moca;
import com.ixrofen.AppCommon;
import com.ixrofen.AppDataManager;
import com.ixrofen.CallViewFragment;
import com.ixrofen.ChatViewRecyclerViewFragment;
import com.ixrofen.ContactMapFragment;
import com.ixrofen.GPSTrack;
import com.ixrofen.GeoMapFragment;
import com.ixrofen.MainActivity;
import com.ixrofen.MocaBridge;
import com.ixrofen.OnBriveRaListener;
import com.ixrofen.RegistrationFragment;
import com.ixrofen.SettingsFragment;
import com.ixrofen.SettingsRecyclerviewFragment;
import com.ixrofen.dialogs.CustomPicturePopup;
import com.ixrofen.mystatus.MyStatusListFragment;
import com.ixrofen.mystatus.MyStatusUpdateListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppPermission {
    private static final String TAG = "AppPermission";
    /**
     * Members for a pending group call. They are read only when a bridge call request is granted
     * while mAppPermissionCallInfo is "conf".
     */
    public static List<String> mAppPermissionGroupCallMembers = new ArrayList<>();

    /**
     * Request codes passed to requestPermission() and matched in onRequestPermissionsResult(). The
     * switch there needs every value to be distinct; all fall in 2001-2031 except the camera
     * variant 20091.
     */
    public static final int CHATVIEW_RECORD_AUDIO_PERMISSION        = 2001;
    public static final int CHATVIEW_RECORD_VIDEO_PERMISSION        = 2002;
    public static final int CHATVIEW_ATTACH_VIDEO_PERMISSION        = 2003;
    public static final int CHATVIEW_ATTACH_GALLERY_STORAGE_PERMISSION  = 2004;
    public static final int CHATVIEW_ATTACH_AUDIO_STORAGE_PERMISSION    = 2005;
    public static final int CHATVIEW_ATTACH_VIDEO_STORAGE_PERMISSION    = 2006;
    public static final int CHATVIEW_ATTACH_DOCS_STORAGE_PERMISSION     = 2007;
    public static final int CHATVIEW_ATTACH_DOCSHARE_STORAGE_PERMISSION = 2008;
    public static final int CHATVIEW_ATTACH_CAMERA_PERMISSION           = 2009;
    public static final int MOCA_BRIDGE_AUDIO_CALL                      = 2010;
    public static final int MOCA_BRIDGE_VIDEO_CALL                      = 2011;
    public static final int CHATVIEW_ATTACH_CAMERA2_PERMISSION          = 20091;

    public static final int CHAT_VIEW_TAKE_PICTURE_CAMERA_PERMISSION    = 2028;
    public static final int CHAT_VIEW_SCRIBBLEPAD_STORAGE_PERMISSION    = 2031;

    public static final int QR_SCANNER_CAMERA_PERMISSION                = 2014;
    public static final int MEETING_CALENDAR_PERMISSION                 = 2015;
    public static final int MOCA_ADD_VIDEO_PERMISSION                   = 2016;
    public static final int MOCA_ACCEPT_CALL_PERMISSION                 = 2017;
    public static final int MOCA_MAP_LOCATION_PERMISSION                = 2018;
    public static final int MOCA_REQ_ADD_VIDEO_PERMISSION               = 2019;
    public static final int MOCA_REGISTER_SMS_PERMISSION                = 2020;
    public static final int MOCA_BRIDGE_JOIN_SMEETING                   = 2021;
    public static final int MOCA_SYNC_CONTACTS_PERMISSION               = 2022;
    public static final int MOCA_WALLPAPER_CAMERA_PERMISSION            = 2023;
    public static final int MOCA_WALLPAPER_STORAGE_PERMISSION           = 2024;

    public static final int MOCA_STATUS_CAMERA_PERMISSION               = 2025;
    public static final int MOCA_STATUS_STORAGE_PERMISSION              = 2026;
    public static final int MOCA_STATUS_RECORD_VIDEO_PERMISSION         = 2027;

    public static final int CHAT_VIEW_AUDIO_CALL                        = 2029;
    public static final int CHAT_VIEW_VIDEO_CALL                        = 2030;

    /**
     * Set by init(). When mActivity is present, has() checks permissions against it instead of the
     * context passed in.
     */
    private static Activity             mActivity;
    private static Context              mContext;

    private static long                 mReqPermissionAt                = -1;
    private static long                 mReqPermissionDuration          = 0;
    private static int                  mReqPermissionsCount            = 0;

    /**
     * Hand-off value written before a request and consumed when the result arrives. It holds the
     * MocaBridge.callStart argument or "conf" for bridge calls, "meetId::fullCallId" for a
     * requested add-video, or a decimal item position for the QR scanner.
     */
    public static String                mAppPermissionCallInfo          = "";
    public static String                mStaticCropInfo                 = "";
    /**
     * Meeting used by the calendar or scheduled-meeting action when its permission result arrives;
     * joining a scheduled meeting clears it after use.
     */
    public static AppCommon.MeetingInfo mAppPermissionMeetingInfo       = null;


    /**
     * Always replaces both stored references, keeping the application context rather than the
     * activity in mContext.
     */
    public static void init(Activity activity) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
    }

    /**
     * Fills mContext only while it is still unset, so it never overrides a context stored by an
     * earlier init call.
     */
    public static void init(Context context) {
        if (mContext == null) {
            mContext = context;
        }
    }

    /**
     * Asks in one dialog for whichever of the nine listed permissions are not yet granted. Returns
     * true if a request was made and false when all are already granted. The request code is ALL's
     * ordinal, 14, which matches no case in the switch of onRequestPermissionsResult. It needs
     * init(Activity) first, because it checks and requests through mActivity.
     */
    public static boolean requestNeededPermissions() {
        String[] permissions = {
            AppPermissionType.READ_EXTERNAL_STORAGE.get(),
            AppPermissionType.WRITE_EXTERNAL_STORAGE.get(),
            AppPermissionType.MODIFY_AUDIO_SETTINGS.get(),
            AppPermissionType.VIBRATE.get(),
            AppPermissionType.WAKE_LOCK.get(),
            AppPermissionType.READ_CONTACTS.get(),
            AppPermissionType.WRITE_CONTACTS.get(),
            AppPermissionType.READ_PHONE_STATE.get(),
            AppPermissionType.ACCESS_FINE_LOCATION.get(),
        };

        List<String> pendingPermissions = new ArrayList<>();

        for(String permit : permissions) {
            if( ContextCompat.checkSelfPermission( mActivity, permit ) != PackageManager.PERMISSION_GRANTED ) {
                pendingPermissions.add(permit);
            }
        }

        if (pendingPermissions.size() == 0) {
            return false;
        }

        String[] neededPermissions = pendingPermissions.toArray(new String[0]);

        ActivityCompat.requestPermissions(mActivity, neededPermissions, AppPermissionType.ALL.ordinal());
        return true;
    }

    /**
     * Convenience overload that checks against MainActivity.getThis().
     */
    public static boolean has(AppPermissionType type, boolean toastError) {
        Context context = MainActivity.getThis();
        return has(context, type, toastError);
    }

    /**
     * For the two storage types, a granted permission is not enough on its own: the external
     * storage directory from FileUtils must also be readable or writable respectively. When the
     * result is false and toastError is set, the type's error message is queued with ToastMgr.
     */
    public static boolean has(Context context, AppPermissionType type, boolean toastError) {
        boolean status = ContextCompat.checkSelfPermission(mActivity != null ? mActivity : context, type.get()) == PackageManager.PERMISSION_GRANTED;
        if (status) {
            if (type == AppPermissionType.READ_EXTERNAL_STORAGE) {
                File fExtSdCard = FileUtils.getExternalStorageDir(mActivity != null ? mActivity : context, false);
                File fileDir = new File(fExtSdCard.getPath());
                status = fileDir.canRead();
            }
            else if (type == AppPermissionType.WRITE_EXTERNAL_STORAGE) {
                File fExtSdCard = FileUtils.getExternalStorageDir(mActivity != null ? mActivity : context, false);
                File fileDir = new File(fExtSdCard.getPath());
                status = fileDir.canWrite();
            }
        }

        if (toastError && !status) {
            ToastMgr.add(type.getErrMsg());
        }

        return status;
    }

    /**
     * Requests the given permissions through MainActivity.getThis() with the caller's code; a null
     * or empty list does nothing. Callers should stash any follow-up data in the static fields
     * before calling, since the result is handled later in onRequestPermissionsResult().
     */
    public static void requestPermission(int code, AppPermissionType... permission) {
        if (permission == null || permission.length == 0) {
            return;
        }

        List<String> list = new ArrayList<>();
        for (AppPermissionType type : permission) {
            list.add(type.get());
        }

        if (list.size() == 0) {
            return;
        }

        String [] permits = list.toArray(new String[0]);
        ActivityCompat.requestPermissions(MainActivity.getThis(), permits, code);
    }

    /**
     * Routes a permission result by request code. Below API level M, nothing happens beyond
     * refreshing Moca's permission state. An empty grantResults, as when a request is interrupted,
     * contains no denial and so is routed like a full grant.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Refreshes Moca's permission state first, for every request code and outcome.
        if(Moca.instance() != null){
            Moca.instance().updatePermissions();
        }
        int i;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
            if (AppDataManager.getInstance().getCallIds().size() > 0 ) {
                // While a call is listed, the whole result goes to the active call view for the
                // first call id. The exception is when mAppPermissionCallInfo holds a
                // "meetId::fullCallId" pair awaiting add-video.
                if (CallViewFragment.isActive(AppDataManager.getInstance().getCallIds().get(0)) && !mAppPermissionCallInfo.contains("::")){
                    CallViewFragment.getThis().onRequestPermissionResult(requestCode, permissions, grantResults);
                    return;
                }else if (OnBriveRaListener.getThis() != null) {
                    // Any denial returns here, before the SMS and switch handling below; a denied
                    // add-video request also drops its pending call info.
                    for (i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            // only allow mCaps if all mPermissions are granted
                            if (requestCode == MOCA_REQ_ADD_VIDEO_PERMISSION) {
                                mAppPermissionCallInfo = "";
                            }
                            return;
                        }
                    }
                    if (requestCode == MOCA_REQ_ADD_VIDEO_PERMISSION){
                        // Example: "m1::c7" splits into meetId "m1" and fullCallId "c7". The info
                        // is cleared afterwards so that a later result cannot reuse it.
                        String[] infos = mAppPermissionCallInfo.split("::");
                        String meetId = infos[0];
                        String fullCallId = infos[1];
                        OnBriveRaListener.getThis().doAddVideo(meetId, fullCallId);
                        mAppPermissionCallInfo = "";
                    }
                }
            }

            // The registration screen gets the raw results even when some were denied, since this
            // runs before the all-granted check below.
            if (requestCode == MOCA_REGISTER_SMS_PERMISSION && RegistrationFragment.isActive()) {
                RegistrationFragment.getThis().onRequestPermissionResult(grantResults);
            }
            // only allow mCaps if all mPermissions are granted
            for (i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    return;
                }
            }

            switch (requestCode) {
                case CHATVIEW_RECORD_AUDIO_PERMISSION:
                case CHATVIEW_RECORD_VIDEO_PERMISSION:
                case CHATVIEW_ATTACH_CAMERA_PERMISSION:
                case CHATVIEW_ATTACH_CAMERA2_PERMISSION:
                case CHATVIEW_ATTACH_VIDEO_PERMISSION:
                case CHATVIEW_ATTACH_GALLERY_STORAGE_PERMISSION:
                case CHATVIEW_ATTACH_AUDIO_STORAGE_PERMISSION:
                case CHATVIEW_ATTACH_VIDEO_STORAGE_PERMISSION:
                case CHATVIEW_ATTACH_DOCS_STORAGE_PERMISSION:
                case CHATVIEW_ATTACH_DOCSHARE_STORAGE_PERMISSION:
                    if (ChatViewRecyclerViewFragment.isActive()) {
                        ChatViewRecyclerViewFragment.getThis().onRequestPermissionResult(requestCode);
                    }
                    break;

                case QR_SCANNER_CAMERA_PERMISSION:
                    if (SettingsRecyclerviewFragment.isActive()) {
                        // mAppPermissionCallInfo must hold the settings item position as a decimal
                        // string such as "3"; anything else makes parseInt throw.
                        int item = Integer.parseInt(mAppPermissionCallInfo);
                        SettingsRecyclerviewFragment.getThis().onItemClick(item);
                    } else if (SettingsFragment.isActive()) {
                        int item = Integer.parseInt(mAppPermissionCallInfo);
                        SettingsFragment.getThis().onItemClick(null, null, item, -1);
                    }
                    break;

                case MEETING_CALENDAR_PERMISSION:
                    // If the settings list exists, it handles the result itself; otherwise the
                    // stashed meeting gets a reminder calendar event directly.
                    if (SettingsRecyclerviewFragment.getThis() != null) {
                        SettingsRecyclerviewFragment.getThis().onRequestPermissionsResult( requestCode, permissions, grantResults);
                    } else {
                        AppDataManager.getInstance().createRemainderCalendarEvent(mAppPermissionMeetingInfo);
                    }
                    break;

                case MOCA_BRIDGE_AUDIO_CALL:
                case MOCA_BRIDGE_VIDEO_CALL:
                    // for group call
                    if (mAppPermissionCallInfo.equals("conf")) {
                        MocaBridge.groupCallStart(mAppPermissionCallInfo, mAppPermissionGroupCallMembers, requestCode == MOCA_BRIDGE_VIDEO_CALL);
                        return;
                    }
                    MocaBridge.callStart(mAppPermissionCallInfo, requestCode == MOCA_BRIDGE_VIDEO_CALL);
                    break;

                case MOCA_BRIDGE_JOIN_SMEETING:
                    MocaBridge.joinScheduledMeeting(mAppPermissionMeetingInfo);
                    mAppPermissionMeetingInfo = null;
                    break;

                case MOCA_SYNC_CONTACTS_PERMISSION:
                    // Checks contacts permission again through MainActivity.getThis() before
                    // starting the sync.
                    if (has(AppPermissionType.READ_CONTACTS, false)) {
                        Moca.instance().synchronizeContacts(false);
                    }
                    break;

                case MOCA_WALLPAPER_CAMERA_PERMISSION:
                case MOCA_WALLPAPER_STORAGE_PERMISSION:
                    CustomPicturePopup.onRequestPermissionResult(requestCode);
                    break;

                case MOCA_STATUS_CAMERA_PERMISSION:
                case MOCA_STATUS_STORAGE_PERMISSION:
                case MOCA_STATUS_RECORD_VIDEO_PERMISSION:
                    if (MyStatusListFragment.isActive()) {
                        MyStatusListFragment.getThis().onRequestPermissionResult(requestCode);
                    } else if (MyStatusUpdateListFragment.isActive()) {
                        MyStatusUpdateListFragment.getThis().onRequestPermissionResult(requestCode);
                    }
                    break;

                case MOCA_MAP_LOCATION_PERMISSION:
                    // The contact map reloads with the current GPS setting; the geo map reruns its
                    // onStart instead.
                    if (ContactMapFragment.isActive()) {
                        ContactMapFragment.getThis().loadPage(GPSTrack.isEnabled());
                    } else if (GeoMapFragment.isActive()) {
                        GeoMapFragment.getThis().onStart();
                    }
                    break;

                case CHAT_VIEW_TAKE_PICTURE_CAMERA_PERMISSION:
                case CHAT_VIEW_SCRIBBLEPAD_STORAGE_PERMISSION:
                    if (ChatViewRecyclerViewFragment.isActive()) {
                        ChatViewRecyclerViewFragment.getThis().onRequestPermissionResult(requestCode);
                    }
                    break;

                case CHAT_VIEW_AUDIO_CALL:
                case CHAT_VIEW_VIDEO_CALL:
                    if (ChatViewRecyclerViewFragment.isActive()) {
                        ChatViewRecyclerViewFragment.getThis().onRequestPermissionResult(requestCode);
                    }
                    break;

                // No action is needed here for these codes; add-video requests and SMS
                // registration are handled earlier in this method when their conditions hold.
                case MOCA_ADD_VIDEO_PERMISSION:
                case MOCA_ACCEPT_CALL_PERMISSION:
                case MOCA_REQ_ADD_VIDEO_PERMISSION:
                case MOCA_REGISTER_SMS_PERMISSION:
                    break;
            }
        }
    }
}
