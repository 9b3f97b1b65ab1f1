/*
 * Activity launched from a notification that reads the notification extras, settles call actions,
 * then routes to MainActivity and finishes itself shortly after. If MainActivity is alive, it is
 * brought to the front and, 250 ms later, switched to the fragment the notification type names. If
 * not, a new MainActivity is started with all notification, shortcut and meeting extras, so it can
 * route itself. openNotificationTarget maps the type string to a fragment and a contact or history
 * object.
 */
package com.ixrofen.fcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.ixrofen.AppCommon;
import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.whiteboard.WhiteboardFragment;

public class PendingIntentNotification extends Activity {
    private static final String TAG = "PendingIntentNotification";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        AppUtils.printExtras(TAG + "=>onCreate", intent);

        final boolean notify = intent.getBooleanExtra("NOTIFY", false);
        final boolean fcm = intent.getBooleanExtra("NTY_FCM", false);
        final String user = intent.getStringExtra("NTY_USER");
        final String sid = intent.getStringExtra("NTY_SID");
        final boolean isGroup = intent.getBooleanExtra("NTY_IS_GROUP", false);
        final String groupId = intent.getStringExtra("NTY_GROUP_ID");
        final String type = intent.getStringExtra("NTY_STYPE");
        // Missing time and id read as -1; a notifyId of -1 skips the per-chat cancel below.
        final long millis = intent.getLongExtra("NTY_TIME", -1);
        final int notifyId = intent.getIntExtra("NTY_ID", -1);

        if (fcm) {
            final String action = intent.getAction();

            // Accept, reject, dismiss and media actions all cancel the notification under notifyId
            // first; reject and dismiss then close without opening the app.
            if (action != null) {
                final boolean isAccept = action.equals("NBAVCALLACCEPT");
                final boolean isReject = action.equals("NBAVCALLREJECT");
                final boolean isDismiss = action.equals("NBAVCALLDISMISS");
                final boolean isMedia = action.equals("NBAVCONTENT");

                if (isAccept || isReject || isDismiss || isMedia) {
                    FcmService.cancelNotification(notifyId);
                    FcmService.removeNotification();

                    if (isReject || isDismiss) {
                        finish();
                        return;
                    }

                    if (isMedia) {
                        FcmService.cancelNotification();
                    }
                }
            }
        }

        // 500 ms by default; raised to 750 ms when routing, so finish runs after the routing
        // runnable posted at 250 ms on the same handler.
        long duration = 500;
        final Handler h = new Handler();

        // If MainActivity exists, it is brought to the front and routed directly. Otherwise (none
        // yet, or the system destroyed it) every extra is forwarded so it can route itself from its
        // own intent.
        if (MainActivity.getThis() != null && !MainActivity.isAppDestroyed()) {
            final Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Only the shortcut extras go to the running activity; the notification extras are
            // used by the runnable below.
            mainIntent.putExtra("SHORTCUT_TYPE", intent.getStringExtra("SHORTCUT_TYPE"));
            mainIntent.putExtra("SHORTCUT_IS_GROUP", intent.getBooleanExtra("SHORTCUT_IS_GROUP", false));
            mainIntent.putExtra("SHORTCUT_GROUP_ID", intent.getStringExtra("SHORTCUT_GROUP_ID"));
            mainIntent.putExtra("SHORTCUT_CALL_TYPE", intent.getBooleanExtra("SHORTCUT_CALL_TYPE", false));
            startActivity(mainIntent);
            duration = 750;

            // Delayed 250 ms so MainActivity has come to the front before its fragment is
            // switched.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Notify-type notifications always open the UnknownAccess fragment.
                    if (notify) {
                        MainActivity.getThis().switchFragment(AppCommon.FragmentType.UnknownAccess);
                        return;
                    }

                    if (!TextUtils.isEmpty(sid)) {
                        // Whiteboard types open that session's whiteboard.
                        if ((type.equals("wbim")) || (type.equals("groupwbim"))) {
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.Whiteboard, WhiteboardFragment.getWBHistoryBySessionId(sid));
                            return;
                        }

                        // Chat-type notifications clear their own notification when the id is
                        // known.
                        if ((type.equals("im")) || (type.equals("groupim")) || (type.equals("file")) || (type.equals("groupfile"))) {
                            if (notifyId != -1) {
                                FcmService.cancelNotification(notifyId);
                            }
                        }

                        // For groups the group id is passed as user, which the group cases of
                        // openNotificationTarget expect.
                        openNotificationTarget(sid, isGroup ? groupId : user, isGroup, type);
                    } else {
                        // Without a sid, a meeting read from the intent is shown to join, if there
                        // is one.
                        final AppCommon.MeetingInfo meeting = AppDataManager.getInstance().getMeeting(intent.getStringExtra("SM_ID"));
                        if (meeting != null) {
                            meeting.isFromNotification = true;
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.CreateMeeting, meeting);
                        }
                    }
                }
            }, 250);
        } else {
            // New task and single top start or reuse MainActivity; action, data and every extra
            // are copied so it can route from its own intent.
            final Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
            mainActivity.setAction(intent.getAction());
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mainActivity.putExtra("NTY_FCM", fcm);
            mainActivity.putExtra("NTY_USER", user);
            mainActivity.putExtra("NTY_SID", sid);
            mainActivity.putExtra("NTY_IS_GROUP", isGroup);
            mainActivity.putExtra("NTY_GROUP_ID", groupId);
            mainActivity.putExtra("NTY_STYPE", type);
            mainActivity.putExtra("NTY_TIME", millis);
            mainActivity.putExtra("NOTIFY", notify);

            mainActivity.putExtra("SHORTCUT_TYPE", intent.getStringExtra("SHORTCUT_TYPE"));
            mainActivity.putExtra("SHORTCUT_IS_GROUP", intent.getBooleanExtra("SHORTCUT_IS_GROUP", false));
            mainActivity.putExtra("SHORTCUT_GROUP_ID", intent.getStringExtra("SHORTCUT_GROUP_ID"));
            mainActivity.putExtra("SHORTCUT_CALL_TYPE", intent.getBooleanExtra("SHORTCUT_CALL_TYPE", false));

            mainActivity.putExtra("SM_TITLE", intent.getStringExtra("SM_TITLE"));
            mainActivity.putExtra("SM_ID", intent.getStringExtra("SM_ID"));
            mainActivity.putExtra("SM_HOST", intent.getStringExtra("SM_HOST"));
            mainActivity.putExtra("SM_STARTTIME", intent.getStringExtra("SM_STARTTIME"));
            mainActivity.putExtra("SM_ENDTIME", intent.getStringExtra("SM_ENDTIME"));
            mainActivity.putExtra("SM_ALARMTIME", intent.getStringExtra("SM_ALARMTIME"));
            mainActivity.putExtra("SM_PARTICIPANTS", intent.getStringExtra("SM_PARTICIPANTS"));

            mainActivity.putExtra("customAppUri", intent.getStringExtra("customAppUri"));

            mainActivity.setData(intent.getData());
            startActivity(mainActivity);
        }

        // Closes this activity once routing has been started.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, duration);
    }

    /**
     * Maps the type to a code, then the code to a fragment and its argument, e.g. "audio" gives 4,
     * CallView, and the sid as the argument; "missed" gives 10 and the Calls view.
     */
    private static void openNotificationTarget(final String sid, final String user, final boolean isGroup, final String type) {
        int id = -1;

        switch (type) {
            case "im":
                id = 0;
                break;

            case "file":
                id = 1;
                break;

            case "groupim":
                id = 2;
                break;

            case "groupfile":
                id = 3;
                break;

            case "call":
            case "audio":
                id = 4;
                break;

            case "video":
                id = 5;
                break;

            case "groupaudio":
                id = 6;
                break;

            case "groupvideo":
                id = 7;
                break;

            case "wbim":
                id = 8;
                break;

            case "groupwbim":
                id = 9;
                break;

            case "missed":
                id = 10;
                break;
        }

        // Call and missed cases keep the sid as the fragment argument.
        Object contact = sid;
        MainActivity mainActivity;
        AppCommon.FragmentType view = null;

        switch (id) {
            case 0:
            case 1:
                mainActivity = MainActivity.getThis();
                // A group chat of type "im" or "file" looks up the group, the same as the group
                // types; otherwise the user is looked up.
                contact = AppDataManager.getInstance().addContact(isGroup ? null : user, null, isGroup ? user : null);
                view = AppCommon.FragmentType.ChatView;
                break;

            case 2:
            case 3:
                mainActivity = MainActivity.getThis();
                // For groups the caller passes the group id as user.
                contact = AppDataManager.getInstance().addContact(null, null, user);
                view = AppCommon.FragmentType.ChatView;
                break;

            case 4:
            case 5:
            case 6:
            case 7:
                mainActivity = MainActivity.getThis();
                view = AppCommon.FragmentType.CallView;
                break;

            case 8:
            case 9:
                mainActivity = MainActivity.getThis();
                contact = WhiteboardFragment.getWBHistoryBySessionId(sid);
                view = AppCommon.FragmentType.Whiteboard;
                break;

            case 10:
                mainActivity = MainActivity.getThis();
                view = AppCommon.FragmentType.Calls;
                break;

            // An unknown type leaves id at -1 and nothing is switched.
            default:
                return;
        }

        mainActivity.switchFragment(view, contact);
    }
}
