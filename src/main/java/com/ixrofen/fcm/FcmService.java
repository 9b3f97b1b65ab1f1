package com.ixrofen.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brivera.android.MOCA_FCM_INFO;
import com.brivera.android.Moca;
import com.ixrofen.AppCommon;
import com.ixrofen.AppConfig;
import com.ixrofen.AppDataManager;
import com.ixrofen.ChatViewRecyclerViewFragment;
import com.ixrofen.MainActivity;
import com.ixrofen.MocaBridge;
import com.ixrofen.R;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BadgeUtil;
import com.ixrofen.apputils.ForwardMsg;
import com.ixrofen.apputils.HttpUtils;
import com.ixrofen.apputils.QuoteMsg;
import com.ixrofen.apputils.ReplyMsg;
import com.ixrofen.apputils.ScheduleMeeting;
import com.ixrofen.apputils.ShareContact;
import com.ixrofen.apputils.ShareLocation;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.emoji.emoji.Emojicon;
import com.ixrofen.scribble.Sticker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Implements the HttpUtils listener so the service itself can be passed as the callback when the
 * missed-call reject URL is posted.
 */
public class FcmService extends FirebaseMessagingService implements HttpUtils.OnHttpUtilListener {
    private static final String TAG = "FcmService";

    /**
     * Local broadcast action under which a refreshed token is published; receivers must register
     * for this exact string.
     */
    private static final String REGISTRATION_COMPLETE = "registrationComplete";

    /**
     * Created with no looper argument, so it is bound to the looper of the thread that loads this
     * class; every delayed call check and the push drain runs there.
     */
    private static final Handler mHandler = new Handler();
    /**
     * Holds at most one pending call runnable (end, accepted elsewhere or ringing timeout); each
     * post through this field first removes the previous one, so only the latest call event stays
     * scheduled.
     */
    private static Runnable mDelayCheckCallExists;
    /**
     * Created lazily by sendNotification, save and the channel helpers; until one of them runs,
     * the static cancel methods do nothing.
     */
    private static NotificationManagerCompat mNotificationManager = null;
    public static boolean mIsPermissionDenied = false;
    /**
     * Shared by every service instance in the process and set only in onMessageReceived; while it
     * is null every store read and write falls back to the ".gcm.dat" SharedPref object.
     */
    private static FcmDatabaseMgr mFcmDatabaseMgr = null;
    /**
     * Times of the last message and call sound or vibration; a new tone is played only when more
     * than 5000 ms have passed, and -1 lets the first one play at once.
     */
    private static long mLastImSoundAt = -1;
    private static long mLastAvSoundAt = -1;
    /**
     * Set while a live call tone is playing; while it is true, a message that would ring stays
     * silent, and call end, timeout or accept-elsewhere clears it.
     */
    private static boolean mAvToneActive = false;

    /**
     * Called by Firebase when the registration token changes; the new token is sent only to
     * receivers in this process.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        // Notify that registration has completed.
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        registrationComplete.putExtra("token", s);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Per-instance record cache used by save instead of the database when FcmDatabaseMgr is not in
     * use.
     */
    private final FcmCacheManager mFcmCacheManager = new FcmCacheManager();


    /**
     * Handles one push from start to end: drops empty, undecodable or invalid payloads, reconciles
     * call events with stored ones, stores the record, then schedules delivery to the app and
     * draws the notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Failures while setting up helpers are swallowed so the push is still processed; if the
        // database manager was not created, the SharedPref store is used instead.
        try {
            SharedPref.init(this);
            AppUtils.setContext(this);
            AppPermission.init(this);
            MainActivity.setAppName(this, getResources().getString(R.string.app_name), false);

            if (AppConfig.ENABLE_FCM_DB && mFcmDatabaseMgr == null)
                mFcmDatabaseMgr = new FcmDatabaseMgr(this);

            mFcmCacheManager.init(this);
        } catch (Exception ignored) {
        }

        Map<String, String> data = remoteMessage.getData();
        if (data.size() > 0) {
            if (data.size() == 0) {
                return;
            }
        }

        // The whole payload is a base64 string under the data key "message"; a push without it is
        // dropped before anything is stored.
        final String sMessage = data.get("message");
        if (TextUtils.isEmpty(sMessage)) {
            return;
        }

        byte[] decoded = Base64.decode(sMessage, Base64.DEFAULT);
        if (decoded == null)
            return;

        // Decoded with the platform default charset.
        String messageString = new String(decoded);
        if (TextUtils.isEmpty(messageString)) {
            return;
        }

        final MyFcmInfo info = new MyFcmInfo();

        // Removes a trailing line break written just before the closing msg tag, so the parsed
        // message body does not end with it.
        messageString = messageString.replace("<br></msg>", "</msg>");

        MainActivity.setAppName(this, getResources().getString(R.string.app_name), false);

        // Only pushes that parse, carry at least one field and pass isValid go on; nothing is
        // stored for the rest.
        if (!info.parse(messageString) || info.isAllNull() || !info.isValid()) {
            return;
        }

        info.parseSubMsg();
        // Server notices are also handed to AppDataManager straight away when the activity and
        // Moca are running. The handled flag set here is what getGcm checks to avoid adding the
        // same notice again.
        if (info.isServerNotification()) {
            if (MainActivity.getThis() != null && Moca.instance() != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (AppDataManager.getInstance() != null)
                            AppDataManager.getInstance().addServerNotification("live", info);
                        info.handled = true;
                    }
                });
            }
        }

        // A call push without an id gets one built from sender and time and then base64 encoded.
        // For example, from "1001" at time 5000 gives "log_1001_5000" before encoding, so later
        // pushes for the same call can match it by id.
        if (info.isAV()) {
            if (TextUtils.isEmpty(info.getId())) {
                info.setId("log_" + info.getFrom() + "_" + info.getTime());
                info.setId(AppUtils.base64Encode(info.getId(), true));
            }
            // A group call that arrives without a session status is treated as a new call request.
            if (TextUtils.isEmpty(info.getSessionStatus())) {
                if (info.isGroup())
                    info.setSessionStatus("request");
            }
        }

        // The stored history is read first so end, accept-elsewhere and second-call pushes can be
        // matched against a ringing call; when either helper returns false the push has been fully
        // handled and is not stored.
        List<MyFcmInfo> readOnly = null;
        if (AppConfig.ENABLE_FCM_DB && mFcmDatabaseMgr != null) {
            readOnly = mFcmDatabaseMgr.readAll();
            if (readOnly.size() == 0) {
                if (!noHistoryAction(info))
                    return;
            } else {
                if (!infoAction(readOnly, info)) {
                    return;
                }
            }
        } else {
            // Fallback store; the SharedPref object is cast without a check, so it must have been
            // written as a List of MyFcmInfo.
            Object obj = SharedPref.readObject(".gcm.dat");
            if (obj != null) {
                readOnly = (List<MyFcmInfo>) obj;
                if (!infoAction(readOnly, info)) {
                    return;
                }
            } else {
                if (!noHistoryAction(info))
                    return;
            }
        }

        // Stored even before the first login; notifications only start once getFirstLoginAt() is
        // set. Saved under the class lock that mPushDelay reads and clears the stores under.
        synchronized (FcmService.class) {
            save(info);
        }

        if (SharedPref.getFirstLoginAt() == -1) {
            return; // we should not raise notification
        }

        // Each stored push restarts the 3000 ms delivery timer, so a burst of pushes reaches Moca
        // in one hand-off, 3 s after the last one.
        mHandler.removeCallbacks(mPushDelay);
        mHandler.postDelayed(mPushDelay, 3 * 1000);

        // Silent pushes are stored, and on API 24 and later save has already redrawn the chat
        // notifications for them, but they get no standalone notification and no badge increment.
        if (info.isSilent()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 24 && info.isMsg()) {
            // messages are shown through the grouped chat notifications
        } else
            sendNotification(this, info, true);

        // The launcher badge goes up by one for each push that gets this far.
        BadgeUtil.init(this);
        updateBadgeCount();
    }

    /**
     * Decides what happens to a call event when there is no stored history. An accepted-elsewhere
     * push or an end push has nothing to act on, so it is dropped; the end push's id is kept under
     * "KFENDCID". Any other push is stored.
     */
    private boolean noHistoryAction(MyFcmInfo info) {
        if (info.isAvAcceptedOnOtherDevice()) {
            info.setEndReceived();
            return false;
        } else {
            if (info.isAvEnd()) {
                SharedPref.write("KFENDCID", info.getId());
                return false;
            }
        }
        return true;
    }

    /**
     * Reconciles a push with the stored list and returns true when it should be saved. A push
     * whose id matches a stored record can end or cancel that call; a call push with no match is
     * checked against any call still ringing.
     */
    private boolean infoAction(final List<MyFcmInfo> readOnly, final MyFcmInfo info) {
        final MyFcmInfo matchInfo = getMatchCallInfo(readOnly, info);
        if (matchInfo != null) {
            // End of a known call: unless that record is already marked missed and ended, a
            // runnable marks it missed, updates the database, recounts missed calls, stops the
            // call tone, redraws it and rewrites the SharedPref list.
            if (info.isAvEnd()) {
                if (matchInfo.isEndReceived() && "missed".equalsIgnoreCase(matchInfo.getUserActionStatus())) {
                    // call missed status exist, do nothing
                    return false;
                }

                mHandler.removeCallbacks(mDelayCheckCallExists);
                mHandler.post(mDelayCheckCallExists = new Runnable() {
                    @Override
                    public void run() {
                        matchInfo.setUserActionStatus("missed");
                        matchInfo.setEndReceived();

                        if (AppConfig.ENABLE_FCM_DB && mFcmDatabaseMgr != null) {
                            mFcmDatabaseMgr.update(matchInfo);
                        }

                        // Recounted before the redraw so sendNotification can show the aggregated
                        // "N missed calls" text.
                        missedCount(readOnly);
                        mAvToneActive = false;
                        sendNotification(FcmService.this, matchInfo, true);
                        SharedPref.writeObject(".gcm.dat", readOnly);
                    }
                });

                return false;
            } else if (info.isAvAcceptedOnOtherDevice()) {
                handledOnOtherDevice(readOnly, matchInfo);
                return false;
            } else {
                info.isMissedAv();
            }
        } else {
            // No stored record has this id; for calls, the result depends on whether another call
            // is still ringing.
            if (info.isAV()) {
                MyFcmInfo notInfo = getActiveNotifyCallInfo(readOnly);
                if (notInfo != null) {
                    // Either a repeat of the ringing call or an end push for an unknown call; both
                    // are dropped, and the end push's id is kept under "KFENDCID".
                    if (notInfo.getId().equals(info.getId()) || info.isAvEnd()) {
                        if (info.isAvEnd()) {
                            SharedPref.write("KFENDCID", info.getId());
                        }
                        return false;
                    } else if (info.isAvAcceptedOnOtherDevice()) {
                        info.setEndReceived();
                        handledOnOtherDevice(readOnly, info);
                        return false;
                    } else {
                        // another call is already ringing, report this one as missed
                        info.setUserActionStatus("missed");
                        // A second call arriving while one is ringing: it is stored as missed,
                        // shown as a missed call, reported through its reject URL with no answer,
                        // and the tone and wake lock are released.
                        info.setEndReceived();
                        missedCount(readOnly);
                        sendNotification(this, info, true);
                        sendMissedCallMsg(info);
                        mAvToneActive = false;
                        AppUtils.setWakeLock(getApplicationContext(), false, false);
                        SharedPref.writeObject(".gcm.dat", readOnly);
                        return false;
                    }
                } else {
                    if (info.isAvAcceptedOnOtherDevice()) {
                        info.setEndReceived();
                        handledOnOtherDevice(readOnly, info);
                        return false;
                    } else {
                        if (info.isAvEnd()) {
                            SharedPref.write("KFENDCID", info.getId());
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Posts a runnable in the shared call slot, replacing any pending timeout, that removes the
     * record from the list and the database. It then silences the tone, releases the wake lock,
     * cancels the call's per-user notification and rewrites the SharedPref list.
     */
    private void handledOnOtherDevice(final List<MyFcmInfo> readOnly, final MyFcmInfo matchInfo) {
        mHandler.removeCallbacks(mDelayCheckCallExists);
        mHandler.post(mDelayCheckCallExists = new Runnable() {
            @Override
            public void run() {
                readOnly.remove(matchInfo);

                if (AppConfig.ENABLE_FCM_DB && mFcmDatabaseMgr != null) {
                    mFcmDatabaseMgr.delete(matchInfo);
                }

                mAvToneActive = false;
                AppUtils.setWakeLock(getApplicationContext(), false, false);
                // The id is derived from sender, type and group the same way sendNotification
                // derives the ringing call's id, so the same notification is cancelled.
                if (mNotificationManager != null)
                    mNotificationManager.cancel(MainActivity.getNotificationId(matchInfo.getFrom(), matchInfo.getType(), matchInfo.getGroupId()));

                SharedPref.writeObject(".gcm.dat", readOnly);

                removeNotification();
            }
        });

    }

    /**
     * Linear search for the first stored record whose id equals the push id exactly; null, an
     * empty id or no match returns null. Every stored record must have a non-null id for the
     * comparison.
     */
    private MyFcmInfo getMatchCallInfo(List<MyFcmInfo> readOnly, MyFcmInfo info) {
        if (readOnly == null || info == null)
            return null;

        if (TextUtils.isEmpty(info.getId()))
            return null;

        for (int i = 0; i < readOnly.size(); ++i) {
            MyFcmInfo item = readOnly.get(i);
            if (item.getId().equals(info.getId()))
                return item;
        }
        return null;
    }

    /**
     * Returns the first stored call record that is still ringing (isActiveNotify), or null when
     * none is.
     */
    private MyFcmInfo getActiveNotifyCallInfo(List<MyFcmInfo> readOnly) {
        if (readOnly == null)
            return null;

        for (int i = 0; i < readOnly.size(); ++i) {
            MyFcmInfo item = readOnly.get(i);
            if (item.isAV() && item.isActiveNotify())
                return item;
        }

        return null;
    }

    /**
     * Picks the name shown for a push. For a group that is not newly created and in subtitle mode,
     * the user name is appended: group "Sales" and user "1001" give "Sales - 1001". A new group
     * shows only the group name, and a one-to-one chat returns the user name.
     */
    private String getUserGroupDisplayName(boolean isGroup, boolean newGroupCreated, boolean isSubtitle, String groupName, String userName) {
        if (isGroup) {
            if (!TextUtils.isEmpty(groupName) && !newGroupCreated) {
                if (isSubtitle) {
                    if (!TextUtils.isEmpty(userName))
                        groupName += " - " + userName;
                }
            }
            return groupName;
        }
        return userName;
    }

    /**
     * Resolves the group and the other party through MocaBridge's name cache, passing the
     * payload's display names along. getUserName makes a push echoed from the logged-in user show
     * the recipient instead of the user.
     */
    private String getDisplayName(MyFcmInfo info, boolean isGroupToo) {
        String groupName = MocaBridge.getCachedDisplayName(info.getGroupId(), info.getFromGroupDisplayName());
        String userName = MocaBridge.getCachedDisplayName(getUserName(info.getFrom(), info.getTo()), info.getFromDisplayName());
        return getUserGroupDisplayName(info.isGroup(), info.isNewGroupCreated(), isGroupToo, groupName, userName);
    }

    /**
     * Builds and posts one standalone notification for a push: it chooses the notification id,
     * body text, tap intent, sound channel and call actions. isNotify false, as used from save,
     * forces a silent post.
     */
    private void sendNotification(Context context, MyFcmInfo info, boolean isNotify) {
        if (info == null)
            return;

        if (!info.isValid())
            return;

        int smallIcon = info.getSmallIcon();
        String title = getResources().getString(R.string.app_name);
        String content = getDisplayName(info, true);

        String type = info.getType();
        boolean isNotifyType = info.checkNotify();
        boolean isServerNotification = info.isServerNotification();
        // Chat-type pushes and delete, recall or read pushes all share the single "msg"
        // notification id; the second group is never sounded.
        boolean isMsgBundle = (type.equals("im") || type.equals("gim") || type.equals("groupim") || type.equals("groupfile") || type.equals("file") || type.equals("imedit"));
        boolean isDeleteMsgBundle = (type.equals("deleteim") || type.equals("recallim") || type.equals("imread"));

        String messageBody = null;

        Intent intent = null;
        int notificationId;

        // A call that is no longer ringing is shown as a missed call, and missed calls share one
        // id per group so they replace each other instead of piling up.
        boolean isMissedCall = info.isAV() && !info.isActiveNotify();
        if (isMsgBundle || isDeleteMsgBundle) {
            notificationId = MainActivity.getNotificationId(null, "msg", null);
        } else if (isMissedCall) {
            notificationId = MainActivity.getNotificationId(null, "missed_call", info.getGroupId());
        } else if (isServerNotification) {
            notificationId = MainActivity.getNotificationId(info.getFrom(), "servernotify", null);
        } else if (isNotifyType) {
            notificationId = MainActivity.getNotificationId(info.getFrom(), "notify", null);
        } else if (info.isNewGroupCreated()) {
            notificationId = MainActivity.getNotificationId(info.getFrom(), "newgroup", null);
        } else {
            notificationId = MainActivity.getNotificationId(info.getFrom(), type, info.getGroupId());
        }

        // Carries the stored preview-off flag through to the message text builder.
        boolean chatPreview = getChatPreviewPreferences(context);

        // A live or missed call builds a CallObj for the message text. A call that has stopped
        // ringing is logged as a missed call with end type "timeout". An open chat view is then
        // refreshed on the handler thread.
        if (info.isAV() && !info.isAvEnd()) {
            AppCommon.CallObj callObj = new AppCommon.CallObj(info.getFrom(), info.getFromDisplayName());
            callObj.startAt = info.getTime();
            callObj.callId = callObj.sessionId = info.getId();
            if (info.isAudio())
                callObj.type = AppCommon.CallType.Audio;
            else
                callObj.type = AppCommon.CallType.Video;
            callObj.isGroup = info.isGroup();
            if (info.isActiveNotify()) {
                callObj.direction = AppCommon.CallDirection.Incoming;
                callObj.state = AppCommon.CallStatus.Incoming;
            } else {
                callObj.endType = "timeout";
                callObj.direction = AppCommon.CallDirection.Missed;
                if (AppDataManager.getInstance() != null)
                    AppDataManager.getInstance().saveCallLog(callObj);
            }
            messageBody = MainActivity.getNotificationMessage(type, callObj, chatPreview, null);

            if (ChatViewRecyclerViewFragment.isActive()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ChatViewRecyclerViewFragment.isActive()) {
                            ChatViewRecyclerViewFragment.getThis().updateListView(TAG + "->sendNotification", true, false, false);
                        }
                    }
                });
            }
        } else {
            if (isNotifyType)
                messageBody = "Try to reach you...";
            else if (info.isNewGroupCreated())
                messageBody = "Added you";
            else {
                messageBody = MainActivity.getNotificationMessage(type, null, chatPreview, getMsg(info));
            }
        }

        // Aggregated text uses counts left by the last save or missedCount on this instance; for
        // example 3 messages across 2 chats give "3 messages from 2 chats.", and 2 missed calls
        // give "2 missed calls".
        if ((isMsgBundle || isDeleteMsgBundle) && mMessageCount > 1) {
            content = mMessageCount + " messages from " + mUserCount + " chats.";
        } else if (isMissedCall && mMissedCallsCount > 1) {
            content = mMissedCallsCount + " missed calls";
        } else if (!TextUtils.isEmpty(messageBody)) {
            // Otherwise the text is "name - body", with the payload's display name used when the
            // cached lookup gives nothing.
            content = getDisplayName(info,true);
            if(TextUtils.isEmpty(content) && !TextUtils.isEmpty(info.getFromDisplayName()))
                content = info.getFromDisplayName();
            content += " - " + messageBody;
        }

        info.setUserCount(mUserCount);
        if (smallIcon == -1) {
            info.setSmallIcon(R.drawable.app_icon);
        }

        // Guarantees non-empty notification text.
        if (TextUtils.isEmpty(content)) {
            content = "Notification";
        }

        // Every tap goes to PendingIntentNotification with the push details as extras; NTY_STYPE
        // becomes "missed" whenever the body text contains "missed" in any case.
        intent = new Intent(context, PendingIntentNotification.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NTY_FCM", true);
        intent.putExtra("NOTIFY", isNotifyType);
        intent.putExtra("NTY_USER", info.getFrom());
        intent.putExtra("NTY_IS_GROUP", info.isGroup());
        intent.putExtra("NTY_GROUP_ID", info.getGroupId());
        intent.putExtra("NTY_ID", notificationId);
        intent.putExtra("NTY_USER_COUNT", info.getUserCount());
        if (messageBody != null && messageBody.toLowerCase().contains("missed")) {
            intent.putExtra("NTY_STYPE", "missed");
        } else {
            intent.putExtra("NTY_STYPE", type);
        }
        intent.putExtra("NTY_TIME", info.getTime());
        if (!TextUtils.isEmpty(info.getRejectUrl())) {
            intent.putExtra("NTY_RJTURL", info.getRejectUrl());
        }
        intent.putExtra("NTY_SID", info.getId());
        intent.putExtra("TEST-KEY-STYPE", "TEST-VALUE-" + type);

        // Call intents get their own action, which keeps their PendingIntent separate from a chat
        // intent with the same request code.
        if (info.isAV()) {
            intent.setAction("NBAVCONTENT");
        }

        // The notification id is also the request code, and FLAG_UPDATE_CURRENT means a later
        // notification with the same id rewrites the extras of the earlier intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId /*request code*/,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (mNotificationManager == null)
            mNotificationManager = NotificationManagerCompat.from(this);

        String channelId = null;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, MainActivity.mNotificationChannelId);


        boolean deviceLocked = AppUtils.isDeviceLocked(context);
        // Flash and tone settings default to 1, meaning on, when never written.
        boolean flash = (SharedPref.read("KLFLASH", 1, false) == 1) ? true : false;
        boolean tone = (SharedPref.read("KLTONE", 1, false) == 1) ? true : false;

        // A live call rings only if more than 5000 ms have passed since the last call sound, and a
        // message only if more than 5000 ms have passed since the last message sound; at exactly
        // 5000 ms it stays silent.
        boolean avTone = info.isAV() && !info.isAvEnd() && (System.currentTimeMillis() - mLastAvSoundAt > 5 * 1000);
        boolean msgTone = info.isMsg() && (System.currentTimeMillis() - mLastImSoundAt > 5 * 1000);
        AppCommon.NotificationType notificationType = AppCommon.NotificationType.SilentTone;

        // Sound is considered only when notifying, not for delete, recall or read pushes, and only
        // if the device is unlocked or the tone setting is on.
        if (isNotify && !isDeleteMsgBundle && (!deviceLocked || tone)) {
            if (avTone || msgTone) {
                // A message tone is skipped while a call tone is active, leaving the type
                // SilentTone.
                if (avTone || !mAvToneActive) {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    int ringerMode = 0;
                    if (audioManager != null) {
                        ringerMode = audioManager.getRingerMode();
                    }
                    // In vibrate mode a ringing call gets the long pattern and updates the call
                    // timestamp; everything else gets the short pattern and updates the message
                    // timestamp.
                    if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                        notificationType = AppCommon.NotificationType.VibrateTone;
                        if (avTone && info.isActiveNotify()) {
                            notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                            mLastAvSoundAt = System.currentTimeMillis();
                        } else {
                            notificationBuilder.setVibrate(new long[]{1000, 1000});
                            mLastImSoundAt = System.currentTimeMillis();
                        }
                    } else if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                        notificationType = AppCommon.NotificationType.SilentTone;
                        notificationBuilder.setSound(null);
                    } else {
                        // In normal ringer mode a ringing call uses the ringtone and CallTone, a
                        // missed call uses the notification sound, and a message uses the
                        // notification sound and updates the message timestamp.
                        if (avTone) {
                            if (info.isActiveNotify()) {
                                notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                                mLastAvSoundAt = System.currentTimeMillis();
                                notificationType = AppCommon.NotificationType.CallTone;
                            } else {
                                notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                                notificationType = AppCommon.NotificationType.ImTone; //Normal Tone
                            }
                        } else {
                            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                            mLastImSoundAt = System.currentTimeMillis();
                            notificationType = AppCommon.NotificationType.ImTone; //Normal Tone
                        }
                    }
                    // Only a live call tone marks the call tone as active; a missed-call sound
                    // does not.
                    if (avTone && !isMissedCall) {
                        mAvToneActive = true;
                    }
                }
                if (Build.VERSION.SDK_INT >= 26) {
                    // drop a stale per-type channel before (re)creating the tone channel
                    channelId = MainActivity.mNotificationChannelId + "_" + notificationType + "_id";
                    NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);
                    if (channel != null) {
                        if (mNotificationManager != null) {
                            List<NotificationChannel> list = mNotificationManager.getNotificationChannels();
                            for (int i = 0; list != null && i < list.size(); ++i) {
                                channelId = list.get(i).getId();
                                if (channelId.equalsIgnoreCase(channel.getId())) {
                                    mNotificationManager.deleteNotificationChannel(channelId);
                                }
                            }
                        }
                    }
                    createMultipleChannelTone(notificationType);
                }
                // The channel id is the type's desc, matching the channels
                // createMultipleChannelTone creates, in place of the builder's default channel.
                notificationBuilder.setChannelId(notificationType.desc);

                if (msgTone || !info.isAvEnd() || deviceLocked || !flash) {
                    AppUtils.setWakeLock(this, !info.isAvEnd(), avTone);
                }
            }
        } else {
            // Without notifying, or for delete, recall and read pushes, the notification is posted
            // with no sound on the default channel.
            notificationType = AppCommon.NotificationType.SilentTone;
            notificationBuilder.setSound(null);
        }

        notificationBuilder.setContentIntent(pendingIntent);

        // Also applies the user's theme colour to the builder.
        notificationBuilder.setSmallIcon(getNotificationIcon(notificationBuilder));

        if (Build.VERSION.SDK_INT >= 24) {
            notificationBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH);
        }

        String ticker = title + " : " + content;

        notificationBuilder.setContentTitle(title)
                .setContentText(content)
                .setTicker(ticker)
                .setWhen(info.getTime())
                .setShowWhen(true);

        // Only default lights are requested; sound and vibration come from the builder or the
        // channel.
        int defaults = 0;
        defaults |= Notification.DEFAULT_LIGHTS;
        notificationBuilder.setDefaults(defaults);

        // Reach-you notices, server notices and new-group notices are posted as they are and
        // return before call actions or auto-cancel are applied.
        if (isNotifyType || isServerNotification || info.isNewGroupCreated()) {
            mNotificationManager.notify(notificationId /*ID of notification*/, notificationBuilder.build());
            return;
        }

        // Accept, Reject and Dismiss are offered in the notification only when no activity is
        // running (none yet, or the system destroyed it). With the app open the call UI takes over.
        if ((MainActivity.getThis() == null || MainActivity.isAppDestroyed()) && avTone) {
            // A ringing call becomes an ongoing notification with Accept, Reject and Dismiss, each
            // a copy of the tap intent with its own action.
            if (!info.isAvEnd() && info.isActiveNotify()) {
                notificationBuilder.setOngoing(true);
                notificationBuilder.setAutoCancel(false);
                notificationBuilder.addAction(android.R.drawable.sym_action_call, "Accept", pendingIntentAction(this, "NBAVCALLACCEPT", intent));
                notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Reject", pendingIntentAction(this, "NBAVCALLREJECT", intent));
                notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Dismiss", pendingIntentAction(this, "NBAVCALLDISMISS", intent));
                // mark the call as missed if it is still ringing after the timeout; this fresh
                // timeout replaces any pending call runnable
                mHandler.removeCallbacks(mDelayCheckCallExists);
                // After 45 000 ms of ringing the runnable stops the tone and wake lock and redraws
                // the call as missed. It also reports no answer to the reject URL and marks the
                // stored record missed in whichever store is in use.
                mHandler.postDelayed(mDelayCheckCallExists = new Runnable() {
                    @Override
                    public void run() {
                        mAvToneActive = false;
                        AppUtils.setWakeLock(getApplicationContext(), false, false);
                        info.setUserActionStatus("missed");
                        info.setEndReceived();
                        sendNotification(FcmService.this, info, true);
                        sendMissedCallMsg(info);
                        if (AppConfig.ENABLE_FCM_DB && mFcmDatabaseMgr != null) {
                            List<MyFcmInfo> readOnly = mFcmDatabaseMgr.readAll();
                            MyFcmInfo matchInfo = getMatchCallInfo(readOnly, info);
                            if (matchInfo != null) {
                                matchInfo.setUserActionStatus("missed");
                                matchInfo.setEndReceived();
                                mFcmDatabaseMgr.update(matchInfo);
                            }
                            missedCount(readOnly);
                        } else {
                            Object obj = SharedPref.readObject(".gcm.dat");
                            if (obj instanceof List<?>) {
                                List<MyFcmInfo> readOnly = (List<MyFcmInfo>) obj;
                                MyFcmInfo matchInfo = getMatchCallInfo(readOnly, info);
                                if (matchInfo != null) {
                                    matchInfo.setUserActionStatus("missed");
                                    matchInfo.setEndReceived();
                                }
                                SharedPref.writeObject(".gcm.dat", readOnly);
                            }
                        }

                        // Cancels the ringing call's per-user notification; the missed-call entry
                        // uses the shared "missed_call" id and stays.
                        if (mNotificationManager != null)
                            mNotificationManager.cancel(MainActivity.getNotificationId(info.getFrom(), info.getType(), info.getGroupId()));
                    }
                }, 45 * 1000); //45 seconds
            } else {
                // Ended or missed calls lose the ongoing flag; Call Back is offered only when
                // exactly one call is missed.
                notificationBuilder.setOngoing(false);

                if (mMissedCallsCount == 1 && info.isAV()) {
                    notificationBuilder.addAction(android.R.drawable.sym_action_call, "Call Back", pendingIntentAction(this, "NBCALLBACK", intent));
                }

                // A missed call stays in the shade until it is tapped.
                if (!TextUtils.isEmpty(info.getUserActionStatus()) && info.getUserActionStatus().equalsIgnoreCase("missed")) {
                    notificationBuilder.setAutoCancel(false);
                }
            }
        } else {
            // With the app running or no call tone, notifications clear themselves when tapped.
            notificationBuilder.setAutoCancel(true);
        }

        Notification notification = notificationBuilder.build();

        // FLAG_INSISTENT makes the ringtone repeat until the notification is cancelled or the
        // shade is opened, so an incoming call keeps ringing.
        if (avTone && info.isActiveNotify()) {
            notification.flags |= Notification.FLAG_INSISTENT;
        }

        mNotificationManager.notify(notificationId /*ID of notification*/, notification);
        // Once a call is shown as missed, its ringing notification under the per-user id is
        // cancelled so only the missed-call entry remains.
        if (isMissedCall) {
            mNotificationManager.cancel(MainActivity.getNotificationId(info.getFrom(), type, info.getGroupId()));
        }
    }

    private boolean isMissedCallFromSameUser(List<MyFcmInfo> readOnly) {
        if (mMissedCallsCount == 1)
            return true;

        String from = "";
        for (MyFcmInfo item : readOnly) {
            if (item.isAV()) {
                if (item.getUserActionStatus().equalsIgnoreCase("missed") ||
                        !item.isActiveNotify()) {
                    if (TextUtils.isEmpty(from)) {
                        from = item.getFrom();
                    } else {
                        if (!item.getFrom().equalsIgnoreCase(from))
                            return false;
                    }

                }
            }
        }
        return true;
    }

    /**
     * Turns a message body into preview text. Null info gives "Message received." and an empty
     * body gives "Message received..". Otherwise HTML is stripped and the body is tested against
     * each special format in order; the first match decides the text, and plain text is returned
     * as it is.
     */
    private String getMsg(MyFcmInfo info) {
        String msg = "Message received";
        if (info == null)
            return msg + ".";

        String msgBody = info.getMsg();
        if (TextUtils.isEmpty(msgBody))
            return msg + "..";

        msgBody = Html.fromHtml(msgBody) + "";
        if (Sticker.isStickerMsg(msgBody)) {
            msg = "Sticker received";
        } else if (ShareLocation.isLocationMsg(msgBody)) {
            msg = "Location shared";
        } else if (ShareContact.isContactMsg(msgBody)) {
            msg = "Contact shared";
        } else if (QuoteMsg.isQuoteMsg(msgBody)) {
            QuoteMsg quoteMsg = QuoteMsg.get(msgBody);
            if (quoteMsg != null)
                msg = TextUtils.isEmpty(quoteMsg.replyMsg) ? "Quote message" : quoteMsg.replyMsg;
        } else if (ReplyMsg.isReplyMsg(msgBody) || ReplyMsg.isMyStatusReplyMsg(msgBody)) {
            ReplyMsg replyMsg = ReplyMsg.get(msgBody);
            if (replyMsg != null && !TextUtils.isEmpty(replyMsg.replyChatMsg))
                msg = replyMsg.replyChatMsg;
        } else if (ForwardMsg.isForwardedMsg(msgBody)) {
            ForwardMsg forwardMsg = ForwardMsg.get(msgBody);
            if (forwardMsg != null) {
                if (!TextUtils.isEmpty(forwardMsg.forwardMsg))
                    msg = forwardMsg.forwardMsg;
            }
        } else if (Emojicon.isEmojiMsg(msgBody)) {
            Emojicon emojicon = Emojicon.get(msgBody);
            msg = emojicon.getEmoji();
        } else if (ScheduleMeeting.isMeetingMsg(null, msgBody)) {
            ScheduleMeeting schData = ScheduleMeeting.get(msgBody);
            if (schData != null)
                msg = "Scheduled Meeting - " + schData.title;
        } else if (msgBody.startsWith("[" + MainActivity.getAppName(1) + "_app_") && !AppDataManager.getInstance().isPredefinedUiText(msgBody)) {
            msg = "This message not supported in this version";
        } else if (!TextUtils.isEmpty(msgBody)) {
            msg = msgBody;
        }
        return msg;
    }

    /**
     * Returns the boolean stored under "CC_CHAT_PREVIEW_OFF" in the package-named preferences, or
     * false when it is unset.
     */
    private boolean getChatPreviewPreferences(Context context) {
        String packageName = context.getPackageName();
        SharedPreferences sharedPref = context.getSharedPreferences(packageName, MODE_PRIVATE);
        if (sharedPref != null)
            return sharedPref.getBoolean("CC_CHAT_PREVIEW_OFF", false);
        return false;
    }

    /**
     * Only drops the pending call runnable, such as the 45 s timeout; visible notifications are
     * left as they are.
     */
    public static void removeNotification() {
        if (mDelayCheckCallExists != null) {
            mHandler.removeCallbacks(mDelayCheckCallExists);
        }
    }

    /**
     * Copies the tap intent with a new action. All actions use request code 0, so the differing
     * action keeps them apart, and FLAG_UPDATE_CURRENT gives the newest call's extras to every
     * matching action intent.
     */
    private static PendingIntent pendingIntentAction(Context context, String action, Intent intent) {
        Intent cbIntent = new Intent(intent);
        cbIntent.setAction(action);

        return PendingIntent.getActivity(context, 0, cbIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Cancels every notification of this app; it does nothing until the manager has been created
     * in this process.
     */
    public static void cancelNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancelAll();
        }
    }

    public static void cancelNotification(int notifyId) {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(notifyId);
        }
    }

    /**
     * Counts of distinct chats and of messages not from the logged-in user. save and
     * sendGroupNotification fill them; sendNotification and createGroupNotifications read them for
     * the summary text.
     */
    private int mUserCount = 0;
    private int mMessageCount = 0;
    /**
     * Writes the push to the active store and then recomputes the counters from the full stored
     * list. On API 24 and later it also redraws the grouped chat notifications. Callers hold the
     * class lock so mPushDelay cannot clear the stores in between.
     */
    private void save(MyFcmInfo info) {
        mMissedCallsCount = 0;

        List<MyFcmInfo> readOnly = null;
        ArrayList<MyFcmInfo> replacedItems = new ArrayList<>();
        if (AppConfig.ENABLE_FCM_DB && mFcmDatabaseMgr != null) {
            readOnly = mFcmDatabaseMgr.readAll();
            MyFcmInfo matchInfo = getMatchCallInfo(readOnly, info);
            // An id already stored for a silent or edit message updates that record instead of
            // adding a second one.
            if (matchInfo != null && (info.isSilentMsg() || info.isEditMsg())) {
                mFcmDatabaseMgr.update(info);
            } else {
                mFcmDatabaseMgr.write(info);
            }
        } else {
            // Cache path: the push is added to the cache, and the records the cache returns for it
            // become the list counted below.
            mFcmCacheManager.add(info);
            readOnly = new ArrayList<>(mFcmCacheManager.checkAndGet(info));
        }

        List<String> stringList = new ArrayList<>();

        MyFcmInfo mInfo = null;
        mMessageCount = 0;
        // Counts messages and distinct chats, keyed "g" plus group id or "c" plus sender. For
        // example, two messages from 1001 and one in group 7 give keys "c1001" and "g7", so 2
        // chats and 3 messages. mInfo ends as the last message seen while the count is 1.
        for (MyFcmInfo obj : readOnly) {
            if (obj.isMsg()) {
                String id = null;
                if (obj.isGroup()) {
                    id = "g" + obj.getGroupId();
                } else {
                    id = "c" + obj.getFrom();
                }
                if ((!isSelfMsg(obj.getFrom()) && obj.isMsg())) {
                    ++mMessageCount;
                }
                if (mMessageCount == 1) {
                    if (obj.isEditMsg() && replacedItems.size() > 0)
                        mInfo = replacedItems.get(replacedItems.size() - 1);
                    else
                        mInfo = obj;
                }
                if (!stringList.contains(id)) {
                    stringList.add(id);
                }
            }
        }

        // Refreshes the missed-call count that sendNotification uses for "N missed calls" and Call
        // Back.
        missedCount(readOnly);

        mUserCount = stringList.size();

        // From API 24 onwards chat notifications are drawn as grouped per-chat notifications from
        // the stored list and this push.
        if (Build.VERSION.SDK_INT >= 24) {
            // Runs first so that channels dropped by a marker change are recreated with current
            // settings by the drawing that follows.
            deleteNotificationChannels();
            if (mNotificationManager == null)
                mNotificationManager = NotificationManagerCompat.from(this);

            createChatHistories(readOnly, info);
        } else if (replacedItems.size() > 0) {
            if (mMessageCount > 1) {
                sendNotification(this, replacedItems.get(replacedItems.size() - 1), false);
            } else if (mMessageCount == 1 && mInfo != null) {
                sendNotification(this, mInfo, false);
            } else {
                cancelNotification(MainActivity.getNotificationId(null, "msg", null));
            }
        }
    }

    private ArrayList<MyFcmInfo> checkSilentPush(List<MyFcmInfo> readOnly, MyFcmInfo info) {
        ArrayList<MyFcmInfo> replacedItems = new ArrayList<>();
        if (readOnly.size() == 0 || info == null) {
            return replacedItems;
        }

        ArrayList<String> ids = FcmCacheManager.getIds(info);

        if (info.isSilent() && (info.isSilentMsg() || info.isEditMsg())) {
            String type = info.getType();
            for (int i = 0; i < readOnly.size(); ++i) {
                MyFcmInfo item = readOnly.get(i);

                for(String id : ids) {
                    if (!TextUtils.isEmpty(type) && item.getId().equalsIgnoreCase(id)) {
                        item.set(info);
                        item.setRecallMsg();
                        saveReplacedItems(item);
                        replacedItems.add(item);
                        break;
                    }
                }
            }
        }
        return replacedItems;
    }

    private void saveReplacedItems(MyFcmInfo info) {
        List<MyFcmInfo> readOnly = null;
        Object obj = SharedPref.readObject(".gcmr.dat");
        if (obj != null) {
            readOnly = (List<MyFcmInfo>) obj;
        }
        if (readOnly == null) {
            readOnly = new ArrayList<>();
        }
        readOnly.add(info);
        SharedPref.writeObject(".gcmr.dat", readOnly);
    }

    /**
     * Converts the ".gcmr.dat" records into MOCA_FCM_INFO, without a session id and skipping
     * missed ones, and then clears that store. Each record is therefore handed out once; nothing
     * is cleared when it is empty.
     */
    private static List<MOCA_FCM_INFO> getReplacedItems() {
        List<MyFcmInfo> readOnly = null;
        Object obj = SharedPref.readObject(".gcmr.dat");
        if (obj != null) {
            readOnly = (List<MyFcmInfo>) obj;
        }
        List<MOCA_FCM_INFO> list = new ArrayList<>();
        if (readOnly != null && readOnly.size() != 0) {
            for (MyFcmInfo item : readOnly) {
                MOCA_FCM_INFO moca_fcm_info = new MOCA_FCM_INFO();
                moca_fcm_info.fromContactNo = item.getFrom();
                moca_fcm_info.toContactNo = item.getTo();
                moca_fcm_info.when = item.getTime();
                moca_fcm_info.payload = item.getPayload();
                String userActionStatus = item.getUserActionStatus();
                if (TextUtils.isEmpty(userActionStatus) || !userActionStatus.equalsIgnoreCase("missed")) {
                    list.add(moca_fcm_info);
                }
            }
            SharedPref.writeObject(".gcmr.dat", null);
        }
        return list;
    }

    private String getFromForSilent(List<MyFcmInfo> readOnly, String id) {
        if (readOnly.size() == 0 || TextUtils.isEmpty(id)) {
            return null;
        }
        for (int i = 0; i < readOnly.size(); ++i) {
            MyFcmInfo item = readOnly.get(i);
            if (item.getId().equalsIgnoreCase(id)) {
                return item.getFrom();
            }
        }
        return null;
    }

    /**
     * Number of stored call records that are missed or no longer ringing, as last counted by
     * missedCount.
     */
    private int mMissedCallsCount = 0;

    /**
     * Counts call records whose status is "missed" or that have stopped ringing. A null list gives
     * 0, and each call record must have a non-null user action status.
     */
    private void missedCount(List<MyFcmInfo> readOnly) {
        mMissedCallsCount = 0;

        if (readOnly == null) {
            return;
        }

        for (MyFcmInfo item : readOnly) {
            if (item.isAV()) {
                if (item.getUserActionStatus().equalsIgnoreCase("missed") ||
                        !item.isActiveNotify()) {
                    ++mMissedCallsCount;
                }
            }
        }
    }

    /**
     * Removes the stored record for one call session. In the SharedPref store only the first match
     * is removed, and the list is rewritten only when something was removed. The database is used
     * only after a push in this process has created its manager.
     */
    public static void removeCallObj(String sessionId) {
        if (AppConfig.ENABLE_FCM_DB && mFcmDatabaseMgr != null) {
            mFcmDatabaseMgr.delete(sessionId);
        } else {
            List<MyFcmInfo> readOnly = null;

            Object obj = SharedPref.readObject(".gcm.dat");
            if (obj != null) {
                readOnly = (List<MyFcmInfo>) obj;
            }

            if (readOnly == null || readOnly.size() == 0) {
                return;
            }

            boolean isRemoved = false;
            for (int i = 0; i < readOnly.size(); ++i) {
                MyFcmInfo info = readOnly.get(i);
                if (info.getId().equals(sessionId)) {
                    readOnly.remove(i);
                    isRemoved = true;
                    break;
                }
            }

            if (isRemoved) {
                SharedPref.writeObject(".gcm.dat", readOnly);
            }
        }
    }

    /**
     * Builds the list handed to Moca: replaced records first, then stored ones. Server notices not
     * yet handled live go to AppDataManager instead of the list. Calls and ended records older
     * than 3 600 000 ms (60 minutes) are skipped, and missed records are never included.
     */
    public static List<MOCA_FCM_INFO> getGcm() {
        List<MyFcmInfo> readOnly = null;
        if (AppConfig.ENABLE_FCM_DB && mFcmDatabaseMgr != null) {
            readOnly = mFcmDatabaseMgr.readAll();
        } else {
            Object obj = SharedPref.readObject(".gcm.dat");
            if (obj != null)
                readOnly = (List<MyFcmInfo>) obj;
        }

        // Reading the replaced records also clears them, so calling this twice returns them only
        // once.
        List<MOCA_FCM_INFO> list = new ArrayList<MOCA_FCM_INFO>(getReplacedItems());

        if (readOnly == null || readOnly.size() == 0) {
            return list;
        }

        for (MyFcmInfo item : readOnly) {

            if (item.isServerNotification() && !item.handled) {
                if (AppDataManager.getInstance() != null)
                    AppDataManager.getInstance().addPushServerNotification("push", item);
            } else {
                if ((item.isAV() || item.isEndReceived()) && System.currentTimeMillis() - item.getTime() > 60 * 60 * 1000) {
                    // crossed 60 minute
                } else {
                    MOCA_FCM_INFO moca_fcm_info = new MOCA_FCM_INFO();
                    moca_fcm_info.fromContactNo = item.getFrom();
                    moca_fcm_info.toContactNo = item.getTo();
                    moca_fcm_info.when = item.getTime();
                    moca_fcm_info.payload = item.getPayload();
                    moca_fcm_info.sessionId = item.getId();
                    String userActionStatus = item.getUserActionStatus();
                    if (TextUtils.isEmpty(userActionStatus) || !userActionStatus.equalsIgnoreCase("missed")) {
                        list.add(moca_fcm_info);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Clears both stores and the in-memory chat histories; visible notifications are left alone,
     * and mPushDelay cancels them afterwards.
     */
    public static void clearGcm() {
        SharedPref.writeObject(".gcm.dat", null);
        if (AppConfig.ENABLE_FCM_DB && mFcmDatabaseMgr != null) {
            mFcmDatabaseMgr.deleteAll();
        }
        clearChatHistories();
    }

    /**
     * Adds one to the badge count that BadgeUtil currently reports.
     */
    private void updateBadgeCount() {
        int badge = BadgeUtil.getBadgeCount();
        BadgeUtil.setBadgeCount(this, badge + 1);
    }

    /**
     * Hands every stored push to the running app and then clears both stores, the chat histories
     * and all of this app's notifications. Both run under the class lock that save() is called
     * under, so no push is stored in between and lost. If the UI or Moca is not up, the pushes
     * stay stored for a later run.
     */
    private final Runnable mPushDelay = new Runnable() {
        @Override
        public void run() {
            // When the UI or Moca is not up, the records stay stored; this runnable is scheduled
            // again only by the next push that gets past the first-login check.
            if (MainActivity.getThis() == null || MainActivity.isAppDestroyed()) {
                return;
            }

            if (Moca.instance() == null) {
                return;
            }

            synchronized (FcmService.class) {
                List<MOCA_FCM_INFO> list = getGcm();
                // Delivers the batch together with the activity's current intent.
                Moca.instance().handleFcmMessages(MainActivity.getThis().getIntent(), list, true);

                clearGcm();
            }
            // Done after the lock is released; every notification of this app is cancelled once
            // the app has the pushes.
            cancelNotification();
        }
    };

    /**
     * Reports an unanswered call by posting to the push's reject URL with
     * "&sessionstatus=Noanswer" appended; the URL must already have a query string for the '&' to
     * join correctly. Nothing is sent when the push has no reject URL.
     */
    private void sendMissedCallMsg(MyFcmInfo info) {
        if (TextUtils.isEmpty(info.getRejectUrl()))
            return;

        String url = info.getRejectUrl();
        url += "&sessionstatus=Noanswer";

        HttpUtils.postHttp(new HttpUtils.HttpRequest("rejecturl", url, false), this);
    }

    @Override
    public void onHttpUtil(boolean isProgessCancelled, HttpUtils.HttpRequest request, HttpUtils.HttpResponse response) {

    }

    /**
     * Orders chat histories by last message time, oldest first, so the most recent chat is posted
     * last.
     */
    private static class ChatHistorySortComparator implements Comparator<AppCommon.ChatHistory> {

        @Override
        public int compare(AppCommon.ChatHistory chatHis1, AppCommon.ChatHistory chatHis2) {
            int cmp = Long.compare(chatHis1.msgAt, chatHis2.msgAt);
            return cmp;
        }
    }

    /**
     * Per-session chat state shared by all service instances for the life of the process; clearGcm
     * empties it and createChatHistories fills it.
     */
    private static final List<AppCommon.ChatHistory> mChatHistories = new ArrayList<>();

    private static void clearChatHistories() {
        if (mChatHistories.size() != 0) {
            mChatHistories.clear();
        }
    }

    /**
     * Linear lookup of the first history with exactly this session id; null when none matches.
     */
    private AppCommon.ChatHistory getChatHistory(String sessionId) {
        for (AppCommon.ChatHistory chatHistory : mChatHistories) {
            if (chatHistory.sessionId.equals(sessionId))
                return chatHistory;
        }
        return null;
    }

    /**
     * Logged-in user number, read from "LAST_LOGGED_IN_USER" the first time it is needed and kept
     * for this service instance while it is not empty.
     */
    private String mLastLoggedInUser = null;

    /**
     * Returns the other party of a push: the sender, or the recipient when the sender is the
     * logged-in user, compared case-insensitively. With no stored user the sender is always
     * returned.
     */
    private String getUserName(String from, String to) {
        if (TextUtils.isEmpty(mLastLoggedInUser))
            mLastLoggedInUser = SharedPref.read("LAST_LOGGED_IN_USER", "", false);
        if (!TextUtils.isEmpty(mLastLoggedInUser) && from.equalsIgnoreCase(mLastLoggedInUser))
            return to;
        return from;
    }

    /**
     * True only when a logged-in user is stored and the sender equals it, ignoring case.
     */
    private boolean isSelfMsg(String from) {
        if (TextUtils.isEmpty(mLastLoggedInUser))
            mLastLoggedInUser = SharedPref.read("LAST_LOGGED_IN_USER", "", false);
        if (!TextUtils.isEmpty(mLastLoggedInUser) && from.equalsIgnoreCase(mLastLoggedInUser))
            return true;
        return false;
    }

    /**
     * Decides whether a push should redraw the chat notifications. Non-silent pushes always do. A
     * silent edit or recall does so only if one of the ids it refers to is already in its
     * session's history, so a change to a message that was never shown redraws nothing.
     */
    private boolean isExistFcmInfo(MyFcmInfo info) {
        if (!info.isSilent()) {
            return true;
        }
        ArrayList<String> ids = FcmCacheManager.getIds(info);
        String toOrFrom = getUserName(info.getFrom(), info.getTo());
        String sessionId = AppDataManager.getInstance().getSessionId(toOrFrom, info.getGroupId());

        if (TextUtils.isEmpty(sessionId) || mChatHistories.size() == 0) {
            return false;
        }
        AppCommon.ChatHistory chatHistory = getChatHistory(sessionId);

        if (chatHistory == null || chatHistory.fcmInfos.size() == 0) {
            return false;
        }

        for (MyFcmInfo item : chatHistory.fcmInfos) {
            if (ids.contains(item.getId())) {
                return true;
            }
        }


        return false;
    }

    /**
     * Adds the push to its session's history, creating the history on first use. When
     * isExistFcmInfo allows and the push is not the user's own message, it rebuilds every chat
     * notification and the summary. Pushes without a session id from AppDataManager are stored but
     * not drawn.
     */
    private void createChatHistories(final List<MyFcmInfo> readOnly, MyFcmInfo info) {
        boolean isExist = isExistFcmInfo(info);

        String toOrFrom = getUserName(info.getFrom(), info.getTo());
        String sessionId = AppDataManager.getInstance().getSessionId(toOrFrom, info.getGroupId());
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        AppCommon.ChatHistory chatHistory = getChatHistory(sessionId);
        if (chatHistory == null) {
            chatHistory = new AppCommon.ChatHistory(sessionId, toOrFrom, info.getGroupId());
            chatHistory.displayName = getDisplayName(info, false);
            chatHistory.isGroup = info.isGroup();
            chatHistory.gid = info.getGroupId();
            chatHistory.phoneNumber = toOrFrom;
            chatHistory.fcmInfos.clear();
            mChatHistories.add(chatHistory);
        }
        boolean isAvailable = false;
        // Only message or silent-message pushes with an id become lines. A known id replaces the
        // earlier line with this push, marked as a recall, and a new id is appended; other pushes
        // only move the chat's time.
        if (!TextUtils.isEmpty(info.getId()) && (info.isMsg() || info.isSilentMsg())) {
            isAvailable = true;
            for (int i = 0; i < chatHistory.fcmInfos.size(); ++i) {
                MyFcmInfo item = chatHistory.fcmInfos.get(i);
                if (info.getId().equals(item.getId())) {
                    isAvailable = false;
                    item = info;
                    item.setRecallMsg();
                    chatHistory.fcmInfos.set(i, item);
                    break;
                }
            }
            if (isAvailable) {
                chatHistory.fcmInfos.add(info);
            }
        }
        chatHistory.msgAt = info.getTime();

        // The user's own messages never trigger a redraw, but non-message pushes from the user do.
        if (isExist && (!isSelfMsg(info.getFrom()) || !info.isMsg())) {

            if (mChatHistories.size() == 0) {
                return;
            }

            // Counters restart at zero because sendGroupNotification adds to them for each chat
            // posted below.
            mUserCount = 0;
            mMessageCount = 0;

            // The summary (id 5000) is removed first and posted again only if some chat still has
            // lines.
            cancelNotification(5000);

            MyFcmInfo notifyInfo = getActiveNotifyCallInfo(readOnly);

            // Silent messages, calls, and any push while a call is ringing redraw without sound.
            boolean forceSilent = (info.isSilentMsg() || info.isAV() || notifyInfo != null);

            AppCommon.NotificationType notificationType = getNotificationChannelId(!forceSilent);

            createMultipleChannelTone(notificationType);

            Collections.sort(mChatHistories, new ChatHistorySortComparator());

            int messageAvailable = 0;
            for (AppCommon.ChatHistory item : mChatHistories) {
                // Each chat is reposted in time order, and the returned line counts decide whether
                // a summary is needed.
                int count = sendGroupNotification(this, item, notificationType.desc);
                if (count > 0) {
                    messageAvailable += count;
                }
            }
            if (messageAvailable > 0) {
                createGroupNotifications(notificationType);
            } else {
                cancelNotification(5000);
            }
        }
    }

    /**
     * Posts one InboxStyle notification for a chat, with an id from "im" and the group id or phone
     * number. It cancels the old one first, so a chat with no lines left disappears. Lines run
     * from newest to oldest and exclude the user's own messages and plain silent messages. Each
     * line adds to mMessageCount, a posted chat adds to mUserCount, and the line count is
     * returned.
     */
    private int sendGroupNotification(Context context, AppCommon.ChatHistory chatHistory, String channelId) {
        if (chatHistory == null) {
            return 0;

        }

        int notificationId;
        if (chatHistory.isGroup) {
            notificationId = MainActivity.getNotificationId(null, "im", chatHistory.gid);
        } else {
            notificationId = MainActivity.getNotificationId(chatHistory.phoneNumber, "im", null);
        }

        Intent intent = null;

        intent = new Intent(context, PendingIntentNotification.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NTY_FCM", true);
        intent.putExtra("NOTIFY", false);
        intent.putExtra("NTY_USER", chatHistory.phoneNumber);
        intent.putExtra("NTY_IS_GROUP", chatHistory.isGroup);
        intent.putExtra("NTY_GROUP_ID", chatHistory.gid);
        intent.putExtra("NTY_ID", notificationId);
        intent.putExtra("NTY_STYPE", "im");
        intent.putExtra("NTY_USER_COUNT", 0);
        intent.putExtra("NTY_SID", chatHistory.sessionId);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId /*request code*/,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        cancelNotification(notificationId);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(notificationBuilder);
        int lineCount = 0;
        for (int i = chatHistory.fcmInfos.size() - 1; i >= 0; --i) {
            MyFcmInfo item = chatHistory.fcmInfos.get(i);
            // Silent messages show only when they are recalls; non-message pushes from the user
            // are kept.
            if ((!isSelfMsg(item.getFrom()) || !item.isMsg()) && (!item.isSilentMsg() || item.isSilentRecallMsg())) {
                lineCount++;
                mMessageCount += 1;
                String msg = "Message";
                if (item.isIm()) {
                    msg = getMsg(item);
                } else if (item.isFile()) {
                    msg = "File";
                } else if (item.isSilentRecallMsg()) {
                    msg = item.getMsg();
                }

                // In groups each line is prefixed with the sender's cached name, as in "1001 :
                // text".
                if (chatHistory.isGroup) {
                    String name = MocaBridge.getCachedDisplayName(getUserName(item.getFrom(), item.getTo()), item.getFromDisplayName());
                    if (!TextUtils.isEmpty(name))
                        msg = name + " : " + msg;
                }
                inboxStyle.addLine(msg);
            }
        }

        // Every chat joins the same group key as the summary, so the system can bundle them.
        notificationBuilder
                .setContentTitle(chatHistory.displayName)
                .setStyle(inboxStyle)
                .setGroup(MainActivity.mNotificationGroupKey)
                .setWhen(chatHistory.msgAt)
                .setShowWhen(true)
                .setAutoCancel(true);

        int id = getNotificationIcon(notificationBuilder);
        notificationBuilder.setSmallIcon(id);

        Notification notification = notificationBuilder.build();
        if (lineCount > 0) {
            if (mNotificationManager == null)
                mNotificationManager = NotificationManagerCompat.from(this);
            mNotificationManager.notify(notificationId /*ID of notification*/, notification);
            mUserCount++;
        }

        return lineCount;
    }

    /**
     * Chooses the tone for a redraw: silent when not notifying, when the ringer is silent, or when
     * a message sound played less than 5000 ms ago. Vibrate and normal modes update the message
     * timestamp; for example, pushes 2 s apart give ImTone and then SilentTone.
     */
    private AppCommon.NotificationType getNotificationChannelId(boolean isNotify) {
        AppCommon.NotificationType notificationType = AppCommon.NotificationType.SilentTone;
        boolean imTone = ((System.currentTimeMillis() - mLastImSoundAt) < 5 * 1000);

        if (isNotify && !imTone) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = 0;
            if (audioManager != null) {
                ringerMode = audioManager.getRingerMode();
            }
            if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                notificationType = AppCommon.NotificationType.VibrateTone;
                mLastImSoundAt = System.currentTimeMillis();
            } else if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                notificationType = AppCommon.NotificationType.SilentTone;
            } else {
                notificationType = AppCommon.NotificationType.ImTone;
                mLastImSoundAt = System.currentTimeMillis();
            }
        }
        return notificationType;
    }

    /**
     * Ensures the channel for one tone type exists on API 26 and later, with the type's desc as id
     * and high importance. An existing channel is passed back unchanged, and Android keeps a
     * channel's sound and vibration once it has been created. mNotificationManager must already
     * exist; the callers shown create it first.
     */
    private void createMultipleChannelTone(AppCommon.NotificationType notificationType) {
        String vtoneId = AppCommon.NotificationType.VibrateTone.desc;
        String itoneId = AppCommon.NotificationType.ImTone.desc;
        String stoneId = AppCommon.NotificationType.SilentTone.desc;
        String ctoneId = AppCommon.NotificationType.CallTone.desc;

        if (Build.VERSION.SDK_INT >= 26) {
            if (notificationType == AppCommon.NotificationType.VibrateTone) {
                NotificationChannel chtone = mNotificationManager.getNotificationChannel(vtoneId);
                if (chtone == null) {
                    chtone = new NotificationChannel(vtoneId, vtoneId + " Notification", NotificationManager.IMPORTANCE_HIGH);
                    chtone.enableLights(true);
                    chtone.setLightColor(Color.RED);
                    chtone.enableVibration(true);
                    chtone.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    chtone.setShowBadge(false);
                    chtone.setSound(null, null);
                    // The vibrate channel has no sound and its own pattern; the others rely on
                    // sound or nothing.
                    chtone.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                }
                mNotificationManager.createNotificationChannel(chtone);
            } else if (notificationType == AppCommon.NotificationType.ImTone) {
                NotificationChannel chtone = mNotificationManager.getNotificationChannel(itoneId);
                if (chtone == null) {
                    chtone = new NotificationChannel(itoneId, itoneId + " Notification", NotificationManager.IMPORTANCE_HIGH);
                    chtone.enableLights(true);
                    chtone.setLightColor(Color.RED);
                    chtone.enableVibration(false);
                    chtone.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    chtone.setShowBadge(false);
                    AudioAttributes.Builder builder = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION);
                    chtone.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), builder.build());
                }
                mNotificationManager.createNotificationChannel(chtone);
            } else if (notificationType == AppCommon.NotificationType.CallTone) {
                NotificationChannel chtone = mNotificationManager.getNotificationChannel(ctoneId);
                if (chtone == null) {
                    chtone = new NotificationChannel(ctoneId, ctoneId + " Notification", NotificationManager.IMPORTANCE_HIGH);
                    chtone.enableLights(true);
                    chtone.setLightColor(Color.RED);
                    chtone.enableVibration(false);
                    chtone.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    chtone.setShowBadge(false);
                    AudioAttributes.Builder builder = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
                    chtone.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), builder.build());
                }
                mNotificationManager.createNotificationChannel(chtone);
            } else if (notificationType == AppCommon.NotificationType.SilentTone) {
                NotificationChannel chtone = mNotificationManager.getNotificationChannel(stoneId);
                if (chtone == null) {
                    chtone = new NotificationChannel(stoneId, stoneId + " Notification", NotificationManager.IMPORTANCE_HIGH);
                    chtone.enableLights(true);
                    chtone.setLightColor(Color.RED);
                    chtone.enableVibration(false);
                    chtone.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    chtone.setShowBadge(false);
                    chtone.setSound(null, null);
                }
                mNotificationManager.createNotificationChannel(chtone);
            }
        }
    }

    /**
     * Posts the group summary with the fixed id 5000, carrying the counts from the last redraw. It
     * is skipped only when both counts are zero, and it holds a wake lock unless the tone is
     * silent.
     */
    private void createGroupNotifications(AppCommon.NotificationType notificationType) {
        if (mMessageCount == 0 && mUserCount == 0)
            return;

        createMultipleChannelTone(notificationType);

        NotificationCompat.Builder group = new NotificationCompat.Builder(this, notificationType.desc)
                .setStyle(new NotificationCompat.InboxStyle()
                        .setSummaryText(mMessageCount + " messages from " + mUserCount + " chats."))
                .setGroup(MainActivity.mNotificationGroupKey).setGroupSummary(true);

        int id = getNotificationIcon(group);
        group.setSmallIcon(id);

        if (Build.VERSION.SDK_INT >= 24) {
            group.setPriority(NotificationManager.IMPORTANCE_HIGH);
        }

        // Channels decide sound from API 26 onwards, so the tone is set on the notification only
        // on older APIs.
        if (Build.VERSION.SDK_INT < 26) {
            // before channels existed the sound has to be set on the notification itself
            if (notificationType == AppCommon.NotificationType.SilentTone) {
                group.setSound(null);
            } else if (notificationType == AppCommon.NotificationType.VibrateTone) {
                group.setVibrate(new long[]{1000, 1000});
            }
            else if (notificationType == AppCommon.NotificationType.ImTone) {
                group.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            else if (notificationType == AppCommon.NotificationType.CallTone) {
                group.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            }
        }

        boolean tone = (notificationType != AppCommon.NotificationType.SilentTone) ? true : false;
        AppUtils.setWakeLock(this, tone, false);
        group.setChannelId(notificationType.desc);

        Notification groupNotification = group.build();

        if (mNotificationManager == null)
            mNotificationManager = NotificationManagerCompat.from(this);

        mNotificationManager.notify(5000, groupNotification);
    }

    /**
     * When the stored "KAPPVER" marker differs from the fixed string, deletes every tone channel
     * once and stores the marker, so the channels are recreated with current settings on the next
     * draw.
     */
    private void deleteNotificationChannels() {
        String kappver = SharedPref.read("KAPPVER", "", false);
        if (TextUtils.isEmpty(kappver) || !kappver.equals("2.2.45211115(45)")) {
            AppCommon.NotificationType[] arr = AppCommon.NotificationType.values();
            for (AppCommon.NotificationType item : arr) {
                deleteNotificationChannel(item.desc);
            }
            SharedPref.write("KAPPVER", "2.2.45211115(45)", false);
        }
    }

    /**
     * Deletes the first channel whose id matches case-insensitively; it does nothing below API 26
     * or when no such channel exists.
     */
    private void deleteNotificationChannel(String id) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        if (mNotificationManager == null)
            mNotificationManager = NotificationManagerCompat.from(this);

        String channelId = id;
        NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            return;
        }

        if (mNotificationManager != null) {
            List<NotificationChannel> list = mNotificationManager.getNotificationChannels();
            for (int i = 0; list != null && i < list.size(); ++i) {
                channelId = list.get(i).getId();
                if (channelId.equalsIgnoreCase(channel.getId())) {
                    mNotificationManager.deleteNotificationChannel(channelId);
                    return;
                }
            }
        }
    }

    /**
     * Sets the builder's accent colour from the logged-in user's "setting-theme-color", black by
     * default, and returns the transparent app icon. Because it changes the builder, it must run
     * before build.
     */
    private int getNotificationIcon(NotificationCompat.Builder builder) {
        if (TextUtils.isEmpty(mLastLoggedInUser))
            mLastLoggedInUser = SharedPref.read("LAST_LOGGED_IN_USER", "", false);

        builder.setColor(SharedPref.read("setting-theme-color", Color.BLACK, mLastLoggedInUser));
        return R.drawable.app_icon_transparent;
    }
}
