/*
 * Receives Firebase data messages, decodes each into a PendingMessage, and either settles a stored
 * call (cancel or end messages) or stores the message in ".gcm.dat" and posts a notification for
 * it. Three seconds after the last stored message, fetchPendingTask hands the store's contents to
 * the Moca SDK and clears it. Calls get a 45 s timeout runnable that marks the newest stored call
 * missed and reposts its notification. The store, the cached NotificationManager, the call timeout
 * and the ring state are static, so they outlive one service instance and are also reached through
 * the public static methods. storeMessage must run before showNotification, because it sets the
 * counts the notification text uses.
 */
package com.ixrofen.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.aa;
import android.text.TextUtils;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brivera.android.MOCA_FCM_INFO;
import com.brivera.android.Moca;
import com.ixrofen.MainActivity;
import com.ixrofen.PendingIntentNotification;
import com.ixrofen.R;
import com.ixrofen.apputils.PersistentStore;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BadgeCounter;
import com.ixrofen.CallTypes;
import com.ixrofen.ChatManager;
import com.ixrofen.ForegroundState;
import com.ixrofen.VisibilityState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMessagingService";

    /**
     * Bound to the looper of the thread that first loads this class; the fetch debounce and the
     * call timeout both run on it.
     */
    private static Handler handler = new Handler();
    /**
     * Only one call-timeout runnable is tracked; each path that sets a new one first removes the
     * old one from handler.
     */
    private static Runnable callTimeoutTask = null;
    private static NotificationManager notificationManager = null;
    /**
     * Starting at -1 lets the first message pass the 3 s gap check in showNotification.
     */
    private static long lastRingTime = -1;
    /**
     * Set once a call has rung and cleared in removeStoredMessage; while it is set, message
     * notifications do not choose a sound.
     */
    private static boolean ringtonePlayed = false;

    // Hands the stored messages to the SDK once the app is up.
    private Runnable fetchPendingTask = new Runnable() {
        @Override
        public void run() {
            // If the activity, its session or the SDK is not up yet, the messages stay in the
            // store for the next run.
            if ((MainActivity.instance() == null) || (MainActivity.session == null) || (Moca.instance() == null)) {
                return;
            }

            // Passing true empties the store after reading, so each entry is handed over once;
            // entries marked missed are dropped, not handed over.
            final List<MOCA_FCM_INFO> pendingMessages = loadPendingMessages(true);
            Moca.instance().handleFcmMessages(MainActivity.instance().getIntent(), pendingMessages, true);
            cancelAllNotifications();
        }
    };

    /**
     * Data path: the "message" value is Base64 text holding markup, which is decoded, parsed into
     * a PendingMessage and filtered before being acted on.
     */
    @Override
    public void onMessageReceived(RemoteMessage fcm) {
        final Map<String, String> data = fcm.getData();
        if ((data.size() > 0) && (data.size() == 0)) {
            return;
        }

        final String xml = data.get("message");
        if (TextUtils.isEmpty(xml)) {
            return;
        }

        final byte[] decoded = Base64.decode(xml, 0);
        if (decoded == null) {
            return;
        }

        final String message = new String(decoded);
        if (TextUtils.isEmpty(message)) {
            return;
        }

        final PendingMessage pendingMessage = new PendingMessage();

        // A "<br>" right before the closing tag is stripped, so "hi<br></msg>" is parsed as
        // "hi</msg>".
        if (!pendingMessage.parse(message.replace("<br></msg>", "</msg>"))) {
            return;
        }
        if (pendingMessage.isIgnored()) {
            return;
        }
        if (!pendingMessage.isValid()) {
            return;
        }

        if (pendingMessage.isAudioCall() || pendingMessage.isVideoCall()) {
            // A call without a sid gets one from sender and time, e.g. from "1001" and time 42
            // give "log_1001_42" before AppUtils.encode; the cancel/end loop below matches stored
            // calls by this sid.
            if (TextUtils.isEmpty(pendingMessage.getSid())) {
                String sid = "log_" + pendingMessage.getFrom() + "_" + pendingMessage.getTime();
                pendingMessage.setSid(sid);
                pendingMessage.setSid(AppUtils.encode(pendingMessage.getSid(), true));
            }

            // Group calls with no action default to "request".
            if (TextUtils.isEmpty(pendingMessage.getCallAction()) && pendingMessage.isGroup()) {
                pendingMessage.setCallAction("request");
            }
        }

        // Despite their names, these flags mean cancel and end; such messages are never stored or
        // shown, they only act on the matching stored call.
        final boolean hasFrom = pendingMessage.isCallCancel();
        final boolean hasTo = pendingMessage.isCallEnd();

        if (hasFrom || hasTo) {
            // Only an already stored call can be settled; with an empty store the message is
            // simply dropped.
            final List<PendingMessage> pending = (List<PendingMessage>) PersistentStore.load(".gcm.dat");

            if (pending != null) {
                for (int i = 0; i < pending.size(); i++) {
                    final PendingMessage pm = pending.get(i);
                    if (pm.getSid().equals(pendingMessage.getSid())) {
                        final String callCount = pm.getStatus();

                        // A stored call already marked missed has had its timeout handled, so it
                        // is left as is.
                        if ((callCount == null) || (!callCount.equalsIgnoreCase("missed"))) {
                            // On end, the pending timeout is replaced by a runnable that removes
                            // the newest stored call entry and cancels its notification.
                            if (hasTo) {
                                handler.removeCallbacks(callTimeoutTask);
                                callTimeoutTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        removeStoredMessage(pending, pendingMessage, true);
                                    }
                                };
                            } else {
                                // On cancel, the 45 s timeout is taken off the queue and posted
                                // again at once, so the call is marked missed now instead of after
                                // the wait.
                                handler.removeCallbacks(callTimeoutTask);
                            }

                            handler.post(callTimeoutTask);
                        }

                        break;
                    }
                }
            }

            return;
        }

        // Call messages not flagged incoming are stored as missed; countMissedCalls and
        // showNotification both read this status.
        if ((pendingMessage.isAudioCall() || pendingMessage.isVideoCall()) && (!pendingMessage.isIncoming())) {
            pendingMessage.setStatus("missed");
        }

        storeMessage(pendingMessage);
        // Each stored message restarts the 3 s delay, so messages arriving at 0 s and 2 s are
        // fetched once, at 5 s.
        handler.removeCallbacks(fetchPendingTask);
        handler.postDelayed(fetchPendingTask, 3000);

        // Hidden messages are still stored and fetched, but get no notification or badge.
        if (pendingMessage.isHidden()) {
            return;
        }

        showNotification(this, pendingMessage);
        BadgeCounter.refresh(this);
        incrementBadgeCount();
    }

    /**
     * Builds and posts one notification; removeStoredMessage re-enters it to repost a call as
     * missed.
     */
    private void showNotification(final Context context, final PendingMessage pendingMessage) {
        if (pendingMessage == null) {
            return;
        }

        if (!pendingMessage.isValid()) {
            return;
        }

        int icon = pendingMessage.getIcon();
        final String title = getResources().getString(R.string.app_name);
        String message = pendingMessage.getSenderName();
        final String type = pendingMessage.getType();
        // silent holds isNotify, which selects the "notify" id, the fixed text and the early
        // return below.
        final boolean silent = pendingMessage.isNotify();

        final boolean isMessage = (type.equals("im") || type.equals("gim") || type.equals("groupim") || type.equals("groupfile") || type.equals("file"));
        final boolean isMissedCall = (pendingMessage.isAudioCall() || pendingMessage.isVideoCall()) && ((!pendingMessage.isIncoming()) || "missed".equalsIgnoreCase(pendingMessage.getStatus()));
        final int id;

        // All chat messages share one "msg" id and all missed calls of a group share one id, so
        // each collapses into a single notification; other kinds get an id per sender, type and
        // group.
        if (isMessage) {
            id = MainActivity.notificationId(null, "msg", null);
        } else if (isMissedCall) {
            id = MainActivity.notificationId(null, "missed_call", pendingMessage.getGroupId());
        } else if (silent) {
            id = MainActivity.notificationId(pendingMessage.getFrom(), "notify", null);
        } else {
            id = MainActivity.notificationId(pendingMessage.getFrom(), type, pendingMessage.getGroupId());
        }

        String individual = "";
        final String text;
        // Calls are described through a CallLog; a missed one is also added to ChatManager's call
        // log each time it is shown here.
        if ((pendingMessage.isAudioCall() || pendingMessage.isVideoCall())) {
            final CallTypes.CallLog call = new CallTypes.CallLog(pendingMessage.getFrom(), pendingMessage.getSenderName());
            call.time = pendingMessage.getTime();
            call.callId = call.sid = pendingMessage.getSid();
            call.mediaType = pendingMessage.isAudioCall() ? CallTypes.MediaType.Audio : CallTypes.MediaType.Video;
            call.isGroup = pendingMessage.isGroup();

            if (!isMissedCall) {
                call.direction = CallTypes.CallDirection.Incoming;
                call.state = CallTypes.CallState.Incoming;
            } else {
                call.endReason = "timeout";
                call.direction = CallTypes.CallDirection.Missed;
                ChatManager.instance().addCallLog(call);
            }

            individual = MainActivity.describeNotification(type, call, true, null);

            // Whichever of ForegroundState and VisibilityState is showing is refreshed on handler,
            // so the call appears there too.
            if ((ForegroundState.isShowing()) || (VisibilityState.isShowing())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ForegroundState.isShowing()) {
                            ForegroundState.instance().refresh(true);
                        } else if (VisibilityState.isShowing()) {
                            VisibilityState.instance().refresh(true);
                        }
                    }
                });
            }
        } else if (silent) {
            individual = "Try to reach you...";
        } else {
            individual = MainActivity.describeNotification(type, null, true, null);
        }

        // Counts come from storeMessage, e.g. messageCount 3 and chatCount 2 give "3 messages from
        // 2 chats."; a single message falls through to the per-sender text.
        if ((isMessage) && (messageCount > 1)) {
            text = messageCount + " messages from " + chatCount + " chats.";
        } else if ((isMissedCall) && (missedCallCount > 1)) {
            text = missedCallCount + " missed calls";
        } else {
            if ((!TextUtils.isEmpty(individual))) {
                if (pendingMessage.isGroup()) {
                    message = pendingMessage.getGroupName() + " - " + message;
                }

                // E.g. group "Team", sender "Ann" and description "calling" give "Team - Ann -
                // calling.".
                text = message + " - " + individual + ".";
            } else {
                text = message;
            }
        }

        // The builder later reads the icon from pendingMessage, so the default is written there,
        // not into icon.
        if (icon == -1) {
            pendingMessage.setIcon(R.drawable.app_icon);
        }

        final String notificationText = (TextUtils.isEmpty(text)) ? "Notification" : text;

        final Intent intent = new Intent(context, PendingIntentNotification.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NTY_FCM", true);
        intent.putExtra("NOTIFY", silent);
        intent.putExtra("NTY_USER", pendingMessage.getFrom());
        intent.putExtra("NTY_IS_GROUP", pendingMessage.isGroup());
        intent.putExtra("NTY_GROUP_ID", pendingMessage.getGroupId());
        intent.putExtra("NTY_ID", id);

        // A description mentioning "missed" sends "missed" as the type, which
        // PendingIntentNotification routes to the call list.
        if ((individual != null) && (individual.toLowerCase().contains("missed"))) {
            intent.putExtra("NTY_STYPE", "missed");
        } else {
            intent.putExtra("NTY_STYPE", type);
        }

        intent.putExtra("NTY_TIME", pendingMessage.getTime());
        intent.putExtra("NTY_SID", pendingMessage.getSid());

        intent.putExtra("TEST-KEY-STYPE", "TEST-VALUE-" + type);

        if (pendingMessage.isAudioCall() || pendingMessage.isVideoCall()) {
            intent.setAction("AVCONTENT");
        }

        // Using id as the request code keeps one PendingIntent per notification id, since intents
        // differing only in extras would otherwise match.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT);

        // Cached statically so cancelAllNotifications and cancelNotification can reach it; until
        // the first notification is shown they do nothing.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // On API 26 and later the shared channel is created once, with high importance, vibration
        // off and no badge.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            if (notificationManager.getNotificationChannel(MainActivity.notificationChannelId) == null) {
                final NotificationChannel ch = new NotificationChannel(MainActivity.notificationChannelId, MainActivity.notificationChannelName, NotificationManager.IMPORTANCE_HIGH);
                ch.enableLights(true);
                ch.setLightColor(Color.RED);
                ch.enableVibration(false);
                ch.setShowBadge(false);
                notificationManager.createNotificationChannel(ch);
            }
        }

        final aa.c nc = new aa.c(context, MainActivity.notificationChannelId);

        final boolean isAudioVideo = pendingMessage.isAudioCall() || pendingMessage.isVideoCall();
        // Messages may sound only if more than 3 s have passed since the last ring, e.g. a message
        // 2 s after a ring gets no sound choice.
        final boolean doIt = (pendingMessage.isMessage()) && (System.currentTimeMillis() - lastRingTime > 3000);

        if (isAudioVideo || doIt) {
            boolean play = false;

            if (isAudioVideo) {
                play = true;
            } else {
                // A message sounds only if no call ring is marked active.
                if (!ringtonePlayed) {
                    play = true;
                }
            }

            if (play) {
                final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Without an AudioManager the ringer is treated as silent.
                int ringerMode = AudioManager.RINGER_MODE_SILENT;

                if (am != null) {
                    ringerMode = am.getRingerMode();
                }

                // Vibrate mode passes a five-step pattern for a live incoming call and a two-step
                // one otherwise; normal mode passes the default ringtone for a live incoming call
                // and the default notification sound otherwise; silent mode passes a null Uri.
                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    if ((isAudioVideo) && (!isMissedCall)) {
                        nc.a(new long[]{1000, 1000, 1000, 1000, 1000});
                    } else {
                        nc.a(new long[]{1000, 1000});
                    }

                    // Only vibrate and normal modes update lastRingTime; silent mode leaves the 3
                    // s gap check as it was.
                    lastRingTime = System.currentTimeMillis();
                } else if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                    nc.a((Uri) null);
                } else {
                    if ((isAudioVideo) && (!isMissedCall)) {
                        nc.a(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                    } else {
                        nc.a(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    }

                    lastRingTime = System.currentTimeMillis();
                }

                if (isAudioVideo) {
                    ringtonePlayed = true;
                }
            }

            if ((doIt) || (!pendingMessage.isCallCancel())) {
                AppUtils.setCallAlert(this, true, isAudioVideo);
            }
        }

        nc.a(pendingIntent);
        nc.a(pendingMessage.getIcon());
        nc.a(title);
        nc.b(notificationText);
        nc.c(4);
        nc.c(title + " : " + notificationText);
        nc.a(pendingMessage.getTime());
        nc.a(true);

        // Any running call timeout is dropped here; a live incoming call re-arms it below.
        handler.removeCallbacks(callTimeoutTask);

        // Notify-type messages are posted plain and return before the call handling, so they never
        // arm a timeout.
        if (silent) {
            notificationManager.notify(id, nc.a());
            return;
        }

        // Accept and Dismiss actions and the timeout are added only while MainActivity has no
        // instance and the call is live, not missed.
        if ((MainActivity.instance() == null) && (isAudioVideo)) {
            if (!isMissedCall) {
                nc.b(true);
                nc.c(false);
                nc.a(android.R.drawable.sym_action_call, "Accept", createActionIntent(MyFirebaseMessagingService.this, "AVCALLACCEPT", intent));
                nc.a(android.R.drawable.ic_menu_close_clear_cancel, "Dismiss", createActionIntent(MyFirebaseMessagingService.this, "AVCALLDISMISS", intent));

                // An unanswered incoming call is shown as missed after the timeout.
                callTimeoutTask  = new Runnable() {
                    @Override
                    public void run() {
                        removeStoredMessage(null, pendingMessage, false);
                    }
                };

                // After 45000 ms (45 s), the newest stored call is marked missed and reposted
                // through showNotification, which then cancels this incoming notification.
                handler.postDelayed(callTimeoutTask, 45000);
            }
        } else {
            nc.c(true);
        }

        notificationManager.notify(id, nc.a());

        // A missed call uses the "missed_call" id, so the earlier incoming-call notification under
        // the sender/type/group id is cancelled here.
        if (isMissedCall) {
            notificationManager.cancel(MainActivity.notificationId(pendingMessage.getFrom(), type, pendingMessage.getGroupId()));
        }
    }

    /**
     * Copies the notification intent with a new action; request code 0 with FLAG_UPDATE_CURRENT
     * means a later call's action of the same name overwrites the extras of the earlier one.
     */
    private static PendingIntent createActionIntent(final Context context, final String action, final Intent intent) {
        final Intent service = new Intent(intent);
        service.setAction(action);
        return PendingIntent.getActivity(context, 0, service, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Written by storeMessage and updateCountsFromChats, read by showNotification for the summary
     * text.
     */
    private int chatCount = 0;
    private int messageCount = 0;
    private int missedCallCount = 0;

    /**
     * Loads the store, settles a previous call, appends the message, recounts and saves; the
     * counts are left for the showNotification call that follows.
     */
    private void storeMessage(final PendingMessage pendingMessage) {
        missedCallCount = 0;
        List<PendingMessage> messages = (List<PendingMessage>) PersistentStore.load(".gcm.dat");
        if (messages == null) {
            messages = new ArrayList<>();
        }

        final int size = messages.size();
        // For a new call, the newest stored call is first marked missed and reposted, so only the
        // new one counts as live.
        if (size >= 1) {
            if (pendingMessage.isAudioCall() || pendingMessage.isVideoCall()) {
                removeStoredMessage(messages, pendingMessage, false);
            }
        }

        messages.add(pendingMessage);
        final List<String> chatNames = new ArrayList<>();

        messageCount = 0;

        // Chat keys split groups from contacts, e.g. two messages from Ann and one in group 7 give
        // messageCount 3 and the keys "cAnn" and "g7", so chatCount 2.
        for (final PendingMessage m : messages) {
            final String chatName = m.isGroup() ? "g" + m.getGroupId() : "c" + m.getFrom();

            if (m.isMessage()) {
                messageCount++;

                if (!chatNames.contains(chatName)) {
                    chatNames.add(chatName);
                }
            }
        }

        countMissedCalls(messages);

        chatCount = chatNames.size();
        // The new message's chat is already in chatNames, so updateCountsFromChats leaves it out
        // of its chat count.
        final String me = pendingMessage.isGroup() ? pendingMessage.getGroupId() : pendingMessage.getFrom();
        updateCountsFromChats(me);

        PersistentStore.save(".gcm.dat", messages);
    }

    /**
     * Counts calls marked missed or not flagged incoming, e.g. an incoming call with no status
     * counts 0, one marked "missed" counts 1, and one not flagged incoming counts 1.
     */
    private void countMissedCalls(final List<PendingMessage> messages) {
        missedCallCount = 0;

        for (final PendingMessage m : messages) {
            if ((m.isVideoCall()) || (m.isAudioCall())) {
                final String flag = m.getStatus();
                if ((flag != null) && (flag.equalsIgnoreCase("missed"))) {
                    missedCallCount++;
                } else if (!m.isIncoming()) {
                    missedCallCount++;
                }
            }
        }
    }

    /**
     * Settles only the newest stored call entry: with discard it is removed, otherwise it is
     * marked missed and reposted; the ring state and the call alert are reset either way.
     */
    private void removeStoredMessage(List<PendingMessage> messages, final PendingMessage pendingMessage, final boolean discard) {
        // False only when the list was loaded here; then the caller gave no list and no
        // notification is cancelled by sid.
        boolean callerList = true;

        if (messages == null) {
            messages = (List<PendingMessage>) PersistentStore.load(".gcm.dat");
            if (messages != null) {
                callerList = false;
            }
        }

        if (messages == null) {
            return;
        }

        // Scans from the end and breaks after the first call entry, so older calls are untouched.
        for (int i = messages.size() - 1; i >= 0; i--) {
            final PendingMessage m = messages.get(i);

            if ((m.isAudioCall()) || (m.isVideoCall())) {
                if (discard) {
                    messages.remove(i);
                } else {
                    m.setStatus("missed");
                    countMissedCalls(messages);
                    // Reposting with status "missed" makes showNotification take its missed-call
                    // path, which arms no new timeout.
                    showNotification(this, m);
                }

                ringtonePlayed = false;
                AppUtils.setCallAlert(getApplicationContext(), false, false);
                cancelCallTimeout();

                // When the caller gave the list, the settled call's notification is cancelled only
                // if its sid matches the given message.
                if ((callerList) && (m.getSid().equals(pendingMessage.getSid()))) {
                    if (notificationManager != null) {
                        notificationManager.cancel(MainActivity.notificationId(m.getFrom(), m.getType(), m.getGroupId()));
                    }
                }

                break;
            }
        }

        // The store is saved even when the list came from the caller; storeMessage saves again
        // after appending.
        PersistentStore.save(".gcm.dat", messages);
    }

    public static void cancelCallTimeout() {
        if (handler != null && callTimeoutTask != null) {
            handler.removeCallbacks(callTimeoutTask);
        }
    }

    /**
     * Adds app-side unread counts to the FCM counts; the locals shadow the fields, hence the
     * explicit this.
     */
    private void updateCountsFromChats(final String excludeFrom) {
        final HashMap<String, Integer> chats = ChatManager.unreadCounts();
        if ((chats != null) && (chats.size() != 0)) {
            int messageCount = 0;
            int chatCount = 0;

            for (final Map.Entry<String, Integer> entry : chats.entrySet()) {
                final int count = entry.getValue();
                messageCount += count;

                // The excluded chat still adds its unread count to messageCount but not to
                // chatCount, e.g. {"ann":2,"bob":0,"g7":1} with "ann" excluded adds 3 messages and
                // 1 chat.
                if (entry.getKey().equalsIgnoreCase(excludeFrom)) {
                    continue;
                }

                if (count > 0) {
                    chatCount++;
                }
            }

            this.chatCount += chatCount;
            this.messageCount += messageCount;
        }
    }

    public static void cancelAllNotifications() {
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    public static void cancelNotification(int id) {
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }

    /**
     * Reads the count after BadgeCounter.refresh and writes it back one higher.
     */
    private void incrementBadgeCount() {
        int badgeCount = BadgeCounter.getCount();
        badgeCount++;
        BadgeCounter.setCount(this, badgeCount);
    }

    /**
     * Converts the stored entries into SDK records; with clear set, the whole store is wiped,
     * including the missed calls that were skipped.
     */
    public static List<MOCA_FCM_INFO> loadPendingMessages(boolean clear) {
        final List<PendingMessage> pendingMessages = (List<PendingMessage>) PersistentStore.load(".gcm.dat");
        final List<MOCA_FCM_INFO> pending = new ArrayList<>();

        if ((pendingMessages != null) && (pendingMessages.size() != 0)) {
            for (final PendingMessage pendingMessage : pendingMessages) {
                MOCA_FCM_INFO mfi = new MOCA_FCM_INFO();
                mfi.fromContactNo = pendingMessage.getFrom();
                mfi.toContactNo = pendingMessage.getTo();
                mfi.when = pendingMessage.getTime();
                mfi.payload = pendingMessage.getPayload();

                final String s = pendingMessage.getStatus();
                if (!TextUtils.isEmpty(s)) {
                    if (s.equalsIgnoreCase("missed")) {
                        continue;
                    }
                }

                pending.add(mfi);
            }

            if (clear) {
                // The store is cleared only when it held entries; an empty or absent store is left
                // alone.
                PersistentStore.save(".gcm.dat", (Object) null);
            }
        }

        // The list returned may be empty but is never null.
        return pending;
    }
}
