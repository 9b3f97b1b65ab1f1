/*
 * Keeps the app's in-memory status histories, one per contact, and the screens and dialogs that
 * show and change them. setMyStatusList and addMyStatus fill the shared static list of histories,
 * removeMyStatusId and removeMyStatusInfo take statuses out of it, and each change refreshes
 * whichever status fragment is active. Text statuses are written as a tagged string by
 * formatB4Sending and read back by getValue inside setTextStatus. The file also opens the gallery,
 * camera, recorder and the mute, unmute or delete confirmations. init must run first, because
 * setTextStatus, the dialogs and the recorder use the activity, palette and font list it stores.
 */
package com.ixrofen.mystatus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.brivera.android.MOCA_MYSTATUS_INFO;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.AppCommon;
import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;
import com.ixrofen.MocaBridge;
import com.ixrofen.R;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.GifImageView;
import com.ixrofen.apputils.HyperlinkUtil;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.dialogs.CustomPopupMenu;
import com.ixrofen.theme.CustomTheme;
import com.ixrofen.videorecorder.VideoRecorderDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members, and the private constructor stops it being instantiated. All state is
 * shared across the process. Its methods touch views, dialogs and a Handler, so they are meant to
 * be called from the thread that owns the UI.
 */
public class MyStatusManager {
    public static final String RECENT_UPDATES = "Recent Updates";
    public static final String VIEWED_UPDATES = "Viewed Updates";
    public static final String MUTED_UPDATES = "Muted Updates";
    public static final String MYSTATUS_EMPTY_INFO = "Tap to add status update";
    public static final String MYSTATUS_UPDATE_INFO = "Your status updates will disappear after 24 hours";
    /**
     * DELETE, MUTE and UNMUTE are the type values that showMuteDialog switches on. Any other
     * string builds a dialog with only the Cancel button and the dismiss handler.
     */
    public static final String DELETE = "Delete";
    public static final String MUTE = "Mute";
    public static final String UNMUTE = "Unmute";
    public static final String UPDATE_FAILED = "Couldn't send";
    public static final String UPDATE_STATE = "Sending..";
    /**
     * Filled once by init from the palette resource. setTextStatus indexes it with the stored
     * color id, and an id outside the array falls back to entry 0.
     */
    public static int[] COLOR_PAD_COLORS;
    /**
     * Font asset file names listed by init from the "fonts" folder. setTextStatus indexes it with
     * the stored typeface id, and an id outside the array falls back to the last entry.
     */
    public static  String[] TYPEFACES;

    /**
     * CDT_PAUSE and CDT_RESUME are the values sent to the registered listener when a dialog opens
     * over, or closes away from, an active player.
     */
    public static final String CDT_CLICKED = "CDT Clicked";
    public static final String CDT_RESUME = "CDT Resume";
    public static final String CDT_PAUSE = "CDT Pause";
    public static final String SWIPE_UP = "Swipe Up";
    public static final String SWIPE_DOWN = "Swipe Down";

    public static int mUpdateFailedCount = 0;
    /**
     * Size passed to TextView.setTextSize, which reads an int here as scaled pixels. It is used
     * for rows in a list, where isAdapter is true.
     */
    private static final int ADAPTER_TEXT_SIZE = 8;
    public static final int MAX_DURATION_IN_MS = 31000;

    private static final String TAG = "MyStatusManager";
    /**
     * Only one confirmation dialog is tracked at a time. dismissMuteDialog dismisses it and clears
     * this field. The dismiss listener calls dismissMuteDialog only while the field is still set,
     * so a dialog closed by a back press or an outside touch still clears it and resumes playback.
     */
    private static AlertDialog mMuteDialog;
    /**
     * Only one listener is held at a time, and setting a new one replaces the old one. While it is
     * null, the pause and resume notifications are skipped.
     */
    private static OnCDTStateChangeListener mOnCDTStateChangeListener;
    private MyStatusManager(){}

    /**
     * Stores the activity used later for assets, dialogs and the recorder. The activity is
     * replaced on every call, but the palette and font list load only while one of them is still
     * null.
     */
    public static void init(final Activity activity){
        mActivity = activity;
        try {
            // Any exception while reading the resources is swallowed, so one or both arrays can
            // stay null. In that case setTextStatus fails when it indexes them.
            if (TYPEFACES == null || COLOR_PAD_COLORS == null) {
                COLOR_PAD_COLORS = mActivity.getResources().getIntArray(R.array.statusColorPalette);
                // AssetManager.list returns names relative to the folder, which is why
                // setTextStatus adds the "fonts/" prefix back.
                TYPEFACES = mActivity.getAssets().list("fonts");
            }
        } catch (Exception e) {
        }
    }

    public static void setOnCDTStateChangeListener(OnCDTStateChangeListener listener) {
        mOnCDTStateChangeListener = listener;
    }

    /**
     * Builds the tagged string that setTextStatus later parses. The message is Base64-encoded, and
     * Base64 output has no angle brackets, so user text cannot create a fake closing tag that
     * would confuse getValue's indexOf search. With typeface 2, color 5 and no subtype, the result
     * is <text_status><msg>(encoded)</msg><typeface>2</typeface><color>5</color></text_status>.
     */
    public static String formatB4Sending(final String msg, final int typeFaceId, final int colorId, final int sizeId, String subType){
        final StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("<text_status>");
        strBuilder.append("<msg>");
            strBuilder.append(AppUtils.base64Encode(msg, false));
            strBuilder.append("</msg>");
            strBuilder.append("<typeface>");
            strBuilder.append(typeFaceId);
            strBuilder.append("</typeface>");
            strBuilder.append("<color>");
            strBuilder.append(colorId);
            strBuilder.append("</color>");
        // Subtype and text size are written only for the emoticon subtype. Without them, the
        // reader chooses a size from the message length and line count.
        if (!TextUtils.isEmpty(subType) && subType.equals(AppCommon.ChatSubType.Emoticon.getTitle())) {
            strBuilder.append("<subtype>");
            strBuilder.append(subType);
            strBuilder.append("</subtype>");
            strBuilder.append("<textsize>");
            strBuilder.append(sizeId);
            strBuilder.append("</textsize>");
        }
        strBuilder.append("</text_status>");

        return strBuilder.toString();
    }

    /**
     * Same as the full overload, but it passes no touch listener.
     */
    public static void setTextStatus(final String status, View parentView, final TextView textView, boolean isAdapter) {
        setTextStatus(status, parentView, textView, isAdapter, null);

    }
    /**
     * Renders a tagged text status into textView. A string without <text_status> is ignored and
     * leaves the view untouched. The color and typeface tags must hold integers, because parseInt
     * throws on the empty string getValue returns for a missing tag.
     */
    public static void setTextStatus(final String status, View parentView, final TextView textView, boolean isAdapter, View.OnTouchListener listener){
        if (status.contains("<text_status>")) {
            final int color = Integer.parseInt(getValue(status, "color"));
            final int typeFaceId = Integer.parseInt(getValue(status, "typeface"));
            final String msg = AppUtils.base64Decode(getValue(status, "msg"));
            String subType = getValue(status, "subtype");
            String textSize = getValue(status, "textsize");
            int size = 0;
            // The textsize tag is optional and is left as 0 when it is absent.
            if (!TextUtils.isEmpty(textSize)) {
                size = Integer.parseInt(textSize);
            }
            // The view is shown and styled only when the decoded message is non-empty.
            if (!TextUtils.isEmpty("" + color) && !TextUtils.isEmpty(msg) && !TextUtils.isEmpty("" + typeFaceId)) {
                textView.setVisibility(View.VISIBLE);

                int colorIndex = color;
                // A color id of -1, or one equal to the palette length, is drawn with palette
                // entry 0.
                if (colorIndex < 0 || COLOR_PAD_COLORS.length <= colorIndex) {
                    colorIndex = 0;
                }
                // Without a parent view, the TextView's own background must be a GradientDrawable,
                // or the cast throws. With a parent, the parent's background color is replaced
                // instead.
                if (parentView == null)
                    ((GradientDrawable) textView.getBackground()).setColor(COLOR_PAD_COLORS[colorIndex]);
                else
                    parentView.setBackgroundColor(COLOR_PAD_COLORS[colorIndex]);

                textView.setText(msg);
                // Only statuses that carry a subtype have a subtype tag, so they use the stored
                // size, or the fixed list size in adapters, and skip auto-sizing.
                if (!TextUtils.isEmpty(subType)) {
                    if (isAdapter) {
                        textView.setTextSize(ADAPTER_TEXT_SIZE);
                    }else {
                        textView.setTextSize(size);
                    }
                } else {
                    int textSize1;
                    if (isAdapter) {
                        textSize1 = ADAPTER_TEXT_SIZE;
                    }
                    else {
                        // The first size guess depends on message length. For example, 120
                        // characters fall in the 51 to 150 band and get 32, while anything over
                        // 700 gets 17.
                        int count = msg.length();
                        if (count > 0 && count <= 50) {
                            textSize1 = 35;
                        }else if (count > 50 && count <= 150) {
                            textSize1 = 32;
                        }else if (count > 150 && count <= 200) {
                            textSize1 = 29;
                        }else if (count > 200 && count <= 400) {
                            textSize1 = 26;
                        }else if (count > 400 && count <= 600) {
                            textSize1 = 23;
                        }else if (count > 600 && count <= 700) {
                            textSize1 = 20;
                        }else {
                            textSize1 = 17;
                        }
                        // After 20 ms the text has usually been laid out, so the line count is
                        // known. The size is then chosen from that count, for example 5 lines
                        // gives 29, and the view is made visible. A count of 0, meaning not yet
                        // laid out, falls to 17.
                        MainActivity.getThis().mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int lineCount = textView.getLineCount();
                                int textsize = 0;
                                if (lineCount > 0 && lineCount <= 3) {
                                    textsize = 32;
                                } else if (lineCount > 3 && lineCount <= 6) {
                                    textsize = 29;
                                } else if (lineCount > 6 && lineCount <= 9) {
                                    textsize = 26;
                                } else if (lineCount > 9 && lineCount <= 12) {
                                    textsize = 23;
                                } else if (lineCount > 12 && lineCount <= 14) {
                                    textsize = 20;
                                } else {
                                    textsize = 17;
                                }
                                textView.setTextSize(textsize);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }, 20);
                    }
                    // The length-based size is set immediately so the first layout measures at a
                    // realistic size. Outside adapters, the view stays invisible until the delayed
                    // pass shows it, so the first size never flashes on screen.
                    textView.setTextSize(textSize1);
                    if (!isAdapter) {
                        textView.setVisibility(View.INVISIBLE);
                    }
                }
                // When the message holds a web URL, link spans and a click handler replace any
                // touch listener. The caller's listener is installed only when there is no link.
                Pattern pattern = Patterns.WEB_URL;
                Matcher matcher = pattern.matcher(msg);
                if (matcher.find()) {
                    HyperlinkUtil.setHyperlink(textView, msg, -1);
                    textView.setOnTouchListener(null);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            List<AppCommon.HtmlLink> links = HyperlinkUtil.getHyperlinks(msg);
                            if (links.size() == 1) {
                                String link = links.get(0).link;
                                Intent intent = new Intent();
                                Pattern webPattern = Patterns.WEB_URL;
                                Matcher m = webPattern.matcher(link);
                                if (m.find()) {
                                    if (!link.startsWith("https://") && !link.startsWith("http://")) {
                                        link = "http://" + link;
                                    }
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(link));
                                    MainActivity.getThis().startActivity(intent);
                                }
                            } else {
                                HyperlinkUtil.showHyperLinkOptionDialog(msg);
                            }
                        }
                    });
                } else if (listener != null) {
                    textView.setOnClickListener(null);
                    textView.setOnTouchListener(listener);
                }

                int textStyle = typeFaceId;
                // A typeface id outside the font list uses the last listed font.
                if (textStyle < 0 || TYPEFACES.length <= textStyle) {
                    textStyle = TYPEFACES.length - 1;
                }
                Typeface tf = Typeface.createFromAsset(mActivity.getAssets(), "fonts/" + TYPEFACES[textStyle]);
                textView.setTypeface(tf);
            }
        }
    }

    // Statuses of senders not yet in the contact list, retried once contacts are loaded
    private static final List<MOCA_MYSTATUS_INFO> mPendingBuddyList = new ArrayList<>();
    /**
     * Set only after a first-login pass has left unresolved statuses queued. checkPendingBuddyList
     * does nothing while this flag is false.
     */
    private static boolean mIsPendingBuddyListFinished = false;
    /**
     * Turns a batch of status infos into histories. Each sender is resolved to self or to a known
     * contact, wrapped in a MyStatus, and passed to addMyStatus as a service load. On first login,
     * senders not in the contact list are queued for a later retry, unless this call is already
     * the retry (isPending true). An empty batch returns without changing anything.
     */
    public static void setMyStatusList(boolean isPending, final List<MOCA_MYSTATUS_INFO> buddiesList) {
        if (buddiesList.size() == 0) {
            return;
        }
        // Cleared at the start of every non-empty pass. It is set again below only when queued
        // first-login entries remain.
        mIsPendingBuddyListFinished = false;
        boolean isFirstLogin = SharedPref.isFirstLogin();

        for (MOCA_MYSTATUS_INFO status : buddiesList) {
            // Your own number resolves through getSelf rather than the contact list, so your own
            // statuses never end up in the pending queue.
            AppCommon.MyContact contact = (MainActivity.isSelf(status.mobile) == false) ? AppDataManager.getInstance().getMyContact(status.mobile) : AppCommon.MyContact.getSelf(false);
            if (contact != null) {
                AppCommon.MyStatus myStatus = new AppCommon.MyStatus(status);
                myStatus.setContactInfo(contact);
                addMyStatus(true, myStatus, true);
            }else if (isFirstLogin && !isPending) {
                mPendingBuddyList.add(status);
            }
        }

        // Called once per non-empty batch, after every resolvable status has been added.
        AppDataManager.getInstance().loadPendingMyStatus();

        if (isFirstLogin && mPendingBuddyList.size() != 0) {
            mIsPendingBuddyListFinished = true;
            checkPendingBuddyList();
        }
    }

    /**
     * Schedules the retry of queued statuses only when a first-login pass queued some and contacts
     * have been loaded. Removing the pending callback before posting means repeated calls within
     * one second collapse into a single retry, one second after the last call.
     */
    public static void checkPendingBuddyList() {
        if (mIsPendingBuddyListFinished == false || AppDataManager.getInstance().getContactsSize() == 0) {
            return;
        }

        Handler handler = mPendingMyStatusHandler;
        Runnable delay = mPendingMyStatusDelay;
        handler.removeCallbacks(delay);
        handler.postDelayed(delay, 1000);
    }

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * first loads this class, and the retry runs on that thread.
     */
    private static final Handler mPendingMyStatusHandler = new Handler();
    /**
     * Replays the queue with isPending true, so nothing in it is queued again. The queue is
     * cleared only after setMyStatusList has finished iterating it.
     */
    private static final Runnable mPendingMyStatusDelay = new Runnable() {
        @Override
        public void run() {
            setMyStatusList(true, mPendingBuddyList);
            mPendingBuddyList.clear();
        }
    };

    /**
     * Adds one status to its sender's history and creates the history if needed. A status is
     * rejected when the history already contains it or when its id is waiting for deletion. A
     * rejected status, or one whose download fails, causes no screen refresh. The notify indicator
     * is checked before that early return.
     */
    public static void addMyStatus(boolean isService, AppCommon.MyStatus myStatus, boolean isLoad) {
        AppCommon.MyStatusHistory myStatusHistory = getMyStatusHistory(myStatus.phoneNumber);
        if (myStatusHistory == null) {
            myStatusHistory = new AppCommon.MyStatusHistory(myStatus);
            // Only other people's new histories get a display name from the contact lookup when
            // the status carries none.
            if (myStatusHistory.isSelf == false && TextUtils.isEmpty(myStatus.displayName)) {
                myStatus.displayName = MocaBridge.getContactDisplayName(myStatus.phoneNumber);
            }
            // The history is appended before the duplicate and pending-delete checks. A history
            // created here therefore stays in the list even if this status is rejected.
            mMyStatusHistories.add(myStatusHistory);
        }

        boolean status = true;
        if (myStatusHistory.contains(myStatus) == true) {
            status = false;
        } else {
            List<String> pendingList = AppDataManager.getInstance().getPendingDeleteMyStatus();
            if (pendingList.size() == 0 || pendingList.contains(myStatus.id) == false) {
                // The history's privacy flag follows the most recently accepted status.
                myStatusHistory.isPrivacyPolicy = myStatus.isPrivacyPolicy;
                myStatusHistory.myStatuses.add(myStatus);
            } else {
                status = false;
            }
        }

        boolean isPending = false;
        if (myStatus.state == AppCommon.MyStatusState.Failed || myStatus.state == AppCommon.MyStatusState.CouldNotSend) {
            isPending = true;
        }

        // On load, your own statuses that failed or could not be sent are registered again as
        // pending, so they can be resent.
        if (isLoad && isPending && MainActivity.isSelf(myStatus.phoneNumber)) {
            AppDataManager.getInstance().addPendingMyStatus("add", myStatus, true);
        }

        // Only statuses delivered by the service are downloaded here, and a false result from the
        // download stops the refresh below.
        if (isService && status) {
            status = MocaBridge.downloadMyStatusFile(myStatus);
        }

        // The indicator is shown for unmuted contacts with unviewed statuses while the status list
        // is not on screen. This happens even for a rejected duplicate.
        if (MyStatusListFragment.isActive() == false && myStatusHistory.isSelf == false &&
                myStatusHistory.isMuted == false && myStatusHistory.isAllViewed() == false) {
            MainActivity.getThis().showMyStatusNotifyIndicator(myStatusHistory);
        }

        if (!status) {
            return;
        }

        // When both screens report active, the update list is refreshed rather than the buddy
        // list.
        boolean isMyUpdate = myStatusHistory.isSelf;
        if (MyStatusUpdateListFragment.isActive()) {
            MyStatusUpdateListFragment.getThis().update(null);
        } else if (MyStatusListFragment.isActive()) {
            MyStatusListFragment.getThis().updateBuddyViews(isMyUpdate);
        }
    }

    /**
     * The single backing list of histories, kept in insertion order. Screens that need time order
     * sort a copy obtained from getMyStatusHistories.
     */
    private static final List<AppCommon.MyStatusHistory> mMyStatusHistories = new ArrayList<>();

    /**
     * Linear search on an exact phone number match. A null or empty number returns null without
     * searching.
     */
    public static AppCommon.MyStatusHistory getMyStatusHistory(final String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }

        for (int loop = 0; loop < mMyStatusHistories.size(); loop++) {
            AppCommon.MyStatusHistory myStatusHistory = mMyStatusHistories.get(loop);
            if (myStatusHistory.phoneNumber.equals(phoneNumber)) {
                return myStatusHistory;
            }
        }
        return null;
    }

    /**
     * Returns a new list that holds the same history objects. Reordering the copy leaves the
     * manager's order unchanged, but changes made to a history inside it are shared.
     */
    public static List<AppCommon.MyStatusHistory> getMyStatusHistories() {
        List<AppCommon.MyStatusHistory> myStatusHistories = new ArrayList<>();
        if (mMyStatusHistories.size() != 0) {
            myStatusHistories.addAll(mMyStatusHistories);
        }

        return myStatusHistories;
    }

    /**
     * Both the number and the id must be non-empty. Only the history whose number matches is
     * searched.
     */
    public static AppCommon.MyStatus getMyStatus(final String phoneNumber, final String statusId) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }

        if (TextUtils.isEmpty(statusId)) {
            return null;
        }

        for (AppCommon.MyStatusHistory myStatusHistory : mMyStatusHistories) {
            if (myStatusHistory.phoneNumber.equals(phoneNumber)) {
                for (AppCommon.MyStatus myStatus : myStatusHistory.myStatuses) {
                    if (myStatus.id.equals(statusId)) {
                        return myStatus;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A null or empty list leaves every existing mute flag as it is. Otherwise every history is
     * reset: it is muted exactly when its sessionId, not its phone number, is in the list.
     */
    public static void setMyStatusMutedContacts(List<String> mutedContacts) {
        if (mutedContacts == null) {
            return;
        } else if (mutedContacts.size() == 0) {
            return;
        }

        for (int loop = 0; loop < mMyStatusHistories.size(); loop++) {
            AppCommon.MyStatusHistory statusInfo = mMyStatusHistories.get(loop);
            statusInfo.isMuted = mutedContacts.contains(statusInfo.sessionId);
        }
    }

    /**
     * Removes the first history with that number, then stops.
     */
    private static void removeMyStatusHistory(final String phoneNumber) {
        for (int loop = 0; loop < mMyStatusHistories.size(); loop++) {
            AppCommon.MyStatusHistory myStatusHistory = mMyStatusHistories.get(loop);
            String num = myStatusHistory.phoneNumber;
            if (num.equals(phoneNumber)) {
                mMyStatusHistories.remove(loop);
                return;
            }
        }
    }

    public static void removeAllMyStatus() {
        mMyStatusHistories.clear();
    }

    /**
     * Orders histories for display. First, each history's statuses are sorted oldest first in
     * place, and its lastStatusAt becomes the newest status time. Then histories are sorted newest
     * first, the first one gets the section title and the rest get an empty title. For latest
     * times 300 and 500, the order becomes 500, 300, and the 500 history carries the title. A
     * history with no statuses keeps its previous lastStatusAt.
     */
    public static void sortListBasedTime(List<AppCommon.MyStatusHistory> myStatusHistoryList, String title) {
        for (int loop = 0; loop < myStatusHistoryList.size(); loop++) {
            AppCommon.MyStatusHistory myStatusHistory = myStatusHistoryList.get(loop);
            List<AppCommon.MyStatus> myStatuses = myStatusHistory.myStatuses;
            Collections.sort(myStatuses, new Comparator<AppCommon.MyStatus>() {
                @Override
                public int compare(AppCommon.MyStatus status1, AppCommon.MyStatus status2) {
                    return Long.compare(status1.time, status2.time);
                }
            });
            if (myStatuses.size() > 0) {
                myStatusHistoryList.get(loop).lastStatusAt = myStatuses.get(myStatuses.size()-1).time;
            }
        }

        Collections.sort(myStatusHistoryList, new Comparator<AppCommon.MyStatusHistory>() {
            @Override
            public int compare(AppCommon.MyStatusHistory history1, AppCommon.MyStatusHistory history2) {
                return Long.compare(history2.lastStatusAt, history1.lastStatusAt);
            }
        });
        if (myStatusHistoryList.size() != 0) {
            myStatusHistoryList.get(0).title = title;
        }

        for (int loop = 1; loop < myStatusHistoryList.size(); loop++) {
            myStatusHistoryList.get(loop).title = "";
        }
    }

    /**
     * Set by init and used for font assets, dialogs and the recorder.
     */
    private static Activity mActivity;
    /**
     * Kept so that dismissRecorderDialog can close the recorder from elsewhere.
     */
    private static VideoRecorderDialog mVideoRecorderDialog;
    /**
     * Opens the recorder only when both camera and audio permissions are held. Otherwise it
     * requests both and returns without opening it.
     */
    public static void startVideoRecorder() {
        boolean hasPermission = AppPermission.has(AppPermissionType.RECORD_AUDIO, false) &&
                AppPermission.has(AppPermissionType.CAMERA, false);

        if (hasPermission == false) {
            AppPermission.requestPermission(AppPermission.MOCA_STATUS_RECORD_VIDEO_PERMISSION, AppPermissionType.CAMERA, AppPermissionType.RECORD_AUDIO);
            return;
        }

        final FragmentManager fragmentManager = MainActivity.getThis().getSupportFragmentManager();
        mVideoRecorderDialog = new VideoRecorderDialog();
        mVideoRecorderDialog.init(mActivity, new VideoRecorderDialog.OnVideoRecorderListener() {
            @Override
            public void onVideoRecorder(boolean isCancelled, boolean isVideo, String outputFilePath) {
                if (isCancelled) {
                    return;
                }

                if (TextUtils.isEmpty(outputFilePath)) {
                    return;
                }

                // The recorded file becomes an image preview with a temporary "override" id. The
                // preview screen opens only if the preview list is non-empty after adding it.
                AppCommon.ImagePreview imagePreview = MyStatusManager.generateImagePreview(outputFilePath);
                AppDataManager.getInstance().addImagePreviewList(imagePreview);

                if (AppDataManager.getInstance().getImagePreviewListSize() == 0) {
                    return;
                }

                HashMap<String, String> mapData = new HashMap<>();
                // Uses the same request code that openCamera passes to startActivityForResult.
                mapData.put("requestcode", String.valueOf(1109));
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ImagePreview, mapData);
            }

            @Override
            public void onAudioRecorder() {

            }
        });
        mVideoRecorderDialog.show(fragmentManager, "mMyStatusVideo");
    }

    public static void dismissRecorderDialog() {
        if (mVideoRecorderDialog != null && mVideoRecorderDialog.isShowing()) {
            mVideoRecorderDialog.dismiss();
        }
    }

    private static CustomPopupMenu mMyStatusPickFilePopupMenu = null;
    private static final List<CustomPopupMenu.CustomPopupMenuItem> mMyStatusPickFilePopupMenuItems = new ArrayList<>();
    /**
     * Always dismisses any open picker first, so calling it with false just closes the picker.
     * With true, it rebuilds the three items and shows the picker as a dialog. Every item callback
     * closes the picker, whether or not an item was actually clicked.
     */
    public static void showMyStatusPickFilePopup(boolean needShow) {
        if (mMyStatusPickFilePopupMenu != null) {
            mMyStatusPickFilePopupMenu.dismiss();
            mMyStatusPickFilePopupMenu = null;
        }

        if (!needShow) {
            return;
        }

        mMyStatusPickFilePopupMenuItems.clear();
        mMyStatusPickFilePopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("gallery", R.drawable.attach_gallery_icon, Lang.getText("V28", "Gallery")));
        mMyStatusPickFilePopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("camera", R.drawable.attach_camera_icon, Lang.getText("D16", "Camera")));
        mMyStatusPickFilePopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("recorder", R.drawable.attach_video_icon, Lang.getText("", "Recorder")));
        mMyStatusPickFilePopupMenu = new CustomPopupMenu(MainActivity.getThis(), -1, null, Lang.getText("D15", "Select From"));
        mMyStatusPickFilePopupMenu.setItems(mMyStatusPickFilePopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int index, boolean clicked, CustomPopupMenu.CustomPopupMenuItem item) {
                if (clicked) {
                    // Item ids, not their translated titles, route the click, so the switch keeps
                    // working whatever language the titles are shown in.
                    switch (item.id) {
                        case "gallery":
                            openDeviceGallery(MainActivity.getThis());
                            break;
                        case "camera":
                            openCamera();
                            break;
                        case "recorder":
                            startVideoRecorder();
                            break;
                    }
                }
                MyStatusManager.showMyStatusPickFilePopup(false);
            }
        });

        // Width and margin are given in dp and converted to pixels by ScreenInfo.
        mMyStatusPickFilePopupMenu.setWidth(ScreenInfo.getDPIvalue(280));
        mMyStatusPickFilePopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mMyStatusPickFilePopupMenu.setOutsideTouchable(true);
        mMyStatusPickFilePopupMenu.showAsDialog();
    }

    /**
     * Without storage permission, it requests read and write access and returns. Otherwise it
     * launches the document picker for images and videos with multiple selection, and the result
     * arrives in the activity's onActivityResult under request code 1105.
     */
    public static void openDeviceGallery(final Activity activity) {
        if (AppPermission.has(AppPermissionType.READ_EXTERNAL_STORAGE, false) == false) {
            AppPermission.requestPermission(AppPermission.MOCA_STATUS_STORAGE_PERMISSION, AppPermissionType.READ_EXTERNAL_STORAGE, AppPermissionType.WRITE_EXTERNAL_STORAGE);
            return;
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            // The combined type string is paired with EXTRA_MIME_TYPES, and the array is what
            // limits the picker to images and videos.
            intent.setType("image/*, video/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            activity.startActivityForResult(intent, 1105);
        } catch (Exception e) {
            ToastMgr.add("Unable to open the gallery");
        }
    }

    /**
     * Launches the camera to write a timestamped JPEG into the image directory through a
     * FileProvider URI. The authority string must match the provider declared for the app.
     */
    public static void openCamera() {
        if (AppPermission.has(AppPermissionType.CAMERA, false) == false) {
            AppPermission.requestPermission(AppPermission.MOCA_STATUS_CAMERA_PERMISSION, AppPermissionType.CAMERA);
            return;
        }

        try {
            String imageFilePath = FileUtils.getImageDir() + "ppimg" + System.currentTimeMillis() + ".jpg";
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(imageFilePath);
            Uri photoUri = FileProvider.getUriForFile(MainActivity.getPresentActivity(), "com.ixrofen.provider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // With EXTRA_OUTPUT set, the camera result need not carry the file, so the path is
            // stored where later code can find it.
            AppPermission.mAppPermissionCallInfo = imageFilePath;
            MainActivity.getPresentActivity().startActivityForResult(intent, 1109);
        } catch (Exception e) {
            ToastMgr.add("Unable to open camera");
        }
    }

    public static void addDemoMyStatus() {
    }

    /**
     * Returns the text between the first opening tag and the first closing tag of that name. For
     * "<color>5</color>" and "color", the start index is 0, the content begins at 0 + 5 + 2 = 7
     * and ends at 8, giving "5". A missing tag, empty input, or a closing tag that appears before
     * the opening tag (which makes substring throw) all give "".
     */
    public static String getValue(String status, String tag) {
        try {
            if (TextUtils.isEmpty(status)) {
                return "";
            }
            if (TextUtils.isEmpty(tag)) {
                return "";
            }
            int sIndex = status.indexOf("<" + tag + ">");
            if (sIndex < 0) {
                return "";
            }
            int eIndex = status.indexOf("</" + tag + ">");
            if (eIndex < 0) {
                return "";
            }
            return status.substring(sIndex + tag.length() + 2, eIndex);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Shows a stored image status. An empty path or a missing file leaves both views unchanged.
     * Paths ending in ".gif" (the check is case-sensitive) play in the GIF view. Anything else
     * goes through the shared bitmap loader at full size, keyed by the status id, with the profile
     * icon as placeholder. gifImageView may be null only for non-GIF paths.
     */
    public static void setImageStatus(final String id, final String imgPath, ImageView imageView, GifImageView gifImageView) {
        if (TextUtils.isEmpty(imgPath)) {
            return;
        } else if (!new File(imgPath).exists()) {
            return;
        }

        if (imgPath.endsWith(".gif")) {
            try {
                gifImageView.setGifImageAssets(new FileInputStream(new File(imgPath)));
                gifImageView.setFocusable(false);
                gifImageView.setFocusableInTouchMode(false);
                imageView.setVisibility(View.GONE);
                gifImageView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        } else {
            if (gifImageView != null) {
                gifImageView.setVisibility(View.GONE);
            }

            imageView.setVisibility(View.VISIBLE);
            BitmapLoadingProcess.BitmapInfo bitmapInfo = new BitmapLoadingProcess.BitmapInfo(id, -1, R.drawable.profile_icon);
            bitmapInfo.setDownloadPathOrUri(imgPath,null);
            bitmapInfo.setLoadThumb(false);
            MainActivity.mBmLoader.loadBitmap(imageView, null, bitmapInfo);
        }
    }

    private static final long MINUTE = 1000 * 60;
    private static final long ONE_HOUR = MINUTE * 60;
    private static final String timeFormatString = "h:mm aa";
    /**
     * Age buckets measured from now. Under a minute, including future times, gives "Just now".
     * Under an hour gives whole minutes, so 150000 ms gives "2 minutes ago". After that, the
     * day-of-month field of now and of the status time picks "Today" or "Yesterday" with the clock
     * time, and other cases use the locale date-time.
     */
    public static String formatDate(final long statusTime) {
        final Calendar statusCal = Calendar.getInstance();
        statusCal.setTimeInMillis(statusTime);

        final Calendar calendar = Calendar.getInstance();
        long timeDiff = calendar.getTimeInMillis() - statusTime;
        if (timeDiff < MINUTE) {
            return "Just now";
        } else if (timeDiff < ONE_HOUR) {
            return TimeUnit.MILLISECONDS.toMinutes(timeDiff) + " minutes ago";
        } else {
            if (calendar.get(Calendar.DAY_OF_MONTH) == statusCal.get(Calendar.DAY_OF_MONTH)) {
                return "Today, " + DateFormat.format("h:mm aa", statusCal);
            } else if (calendar.get(Calendar.DAY_OF_MONTH) - statusCal.get(Calendar.DAY_OF_MONTH) == 1) {
                return "Yesterday, " + DateFormat.format("h:mm aa", statusCal);
            } else {
                return AppUtils.formatLocaleDateTime(statusTime);
            }
        }
    }

    /**
     * Removes the listed ids from one contact's history and deletes the files of media statuses.
     * It returns -1 when there is no history, -2 when none of the ids matched, and otherwise the
     * number of statuses left. For example, three statuses with one id removed returns 2. Matched
     * ids are also removed from the caller's list.
     */
    public static int removeMyStatusId(final String number, List<String> statusIdList) {
        int result = -1;

        AppCommon.MyStatusHistory myStatusHistory = getMyStatusHistory(number);
        boolean removeStatus = false;
        if (myStatusHistory != null) {
            for (int loop1 = 0; loop1 < myStatusHistory.myStatuses.size(); loop1++) {
                AppCommon.MyStatus myStatus = myStatusHistory.myStatuses.get(loop1);
                for (int loop2 = 0; loop2 < statusIdList.size(); loop2++) {
                    if (myStatus.id.equals(statusIdList.get(loop2))) {
                        if (myStatus.isMedia()) {
                            FileUtils.deleteFile(myStatus.thumbnail);
                            FileUtils.deleteFile(myStatus.filePath);
                        }
                        myStatusHistory.myStatuses.remove(loop1);
                        statusIdList.remove(statusIdList.get(loop2));
                        removeStatus = true;
                        break;
                    }
                }
            }

            if (removeStatus) {
                // When the history becomes empty it is dropped from the manager. The local
                // reference still reports size 0, so the caller sees 0.
                if (myStatusHistory.myStatuses.size() == 0) {
                    removeMyStatusHistory(number);
                }
                result = myStatusHistory.myStatuses.size();
            } else {
                result = -2;
            }
        }
        return result;
    }

    /**
     * Deletions deferred while a buddy's status is playing, keyed by number. An entry is created
     * even for a null id, but only non-null ids are stored.
     */
    public static HashMap<String, List<String>> mRemoveBuddyStatusIds = new HashMap<>();
    private static void addMyStatusDeleteId(String number, String statusId) {
        List<String> list = mRemoveBuddyStatusIds.get(number);
        if (list == null) {
            list = new ArrayList<>();
            mRemoveBuddyStatusIds.put(number, list);
        }

        if (statusId != null) {
            list.add(statusId);
        }
    }

    /**
     * Deletes one status locally and refreshes the screen that is showing it. While a buddy's
     * status is playing, the id is only recorded for later.
     */
    public static void removeMyStatusInfo(final String number, final String statusId) {
        if (TextUtils.isEmpty(statusId)) {
            return;
        }

        AppCommon.MyStatusHistory myStatusHistory = getMyStatusHistory(number);
        if (myStatusHistory == null) {
            return;
        }

        if (MainActivity.isSelf(number) == false && MyStatusPlayerFragment.isActive(number)) {
            // A buddy's status is playing; remove it later
            addMyStatusDeleteId(number, statusId);
            return;
        } else {
            // The result of removeMyStatusId picks the follow-up. For example, deleting your own
            // last status while your own player is open returns 0. If the status list is not
            // active, the indicator branch is skipped because of the self player, and the app
            // switches to the status list.
            ArrayList<String> ids = new ArrayList<>();
            ids.add(statusId);
            int value = removeMyStatusId(number, ids);
            if (value > 0) {
                if (MyStatusUpdateListFragment.isActive()) {
                    MyStatusUpdateListFragment.getThis().update(myStatusHistory);
                } else if (MyStatusListFragment.isActive()) {
                    MyStatusListFragment.getThis().updateBuddyViews(true);
                } else if (MyStatusPlayerFragment.isActive(number)) {
                    MyStatusPlayerFragment.getThis().update(statusId);
                }
            } else if (value == 0 && MyStatusListFragment.isActive()) {
                // no statuses left for this contact
                MyStatusListFragment.getThis().updateBuddyViews(true);
            } else if (!MyStatusUpdateListFragment.isActive() && !(MyStatusPlayerFragment.isActive(number) && MainActivity.isSelf(number))) {
                MainActivity.getThis().showMyStatusNotifyIndicator(myStatusHistory);
            } else {
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.MyStatusList);
            }
        }
    }

    /**
     * Same as the full overload, with the failure toast enabled.
     */
    public static MOCA_STATUS_CODE updateToServer(boolean isSending, AppCommon.MyStatus myStatus) {
        return updateToServer(isSending, myStatus, true);
    }

    /**
     * Publishes one status and returns the library's result code. The tag buffer is read back
     * after the call and passed to setSelfSending together with the success flag. When isSending
     * is true, the status is then added locally as a load without downloading. For media, the
     * payload is copied to the status's own file path when no valid file is there yet.
     */
    public static MOCA_STATUS_CODE updateToServer(boolean isSending, AppCommon.MyStatus myStatus, boolean showUI) {

        if (myStatus == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        StringBuffer tag = new StringBuffer();
        // Ids containing "override" are the temporary ones given by generateImagePreview, so they
        // are not sent as a tag.
        if (!TextUtils.isEmpty(myStatus.id) && !myStatus.id.contains("override")) {
            tag.append(myStatus.id);
        }
        final MOCA_STATUS_CODE status = Moca.instance().updateMyStatus(myStatus.type, myStatus.payload, myStatus.caption, tag);
        boolean isSuccess = status == MOCA_STATUS_CODE.MOCA_STATUS_OK;
        myStatus.setSelfSending(tag.toString(), isSuccess);
        if (isSending) {
            addMyStatus(false, myStatus, true);

            if (myStatus.isMedia()) {
                if (TextUtils.isEmpty(myStatus.filePath)) {
                    myStatus.filePath = myStatus.getMyStatusFilePath(myStatus.id, myStatus.payload);
                }
                if (!FileUtils.isValidFile(myStatus.filePath)) {
                    FileUtils.copyFile(myStatus.payload, myStatus.filePath);
                }
            }
        }

        if (!isSuccess && showUI) {
            ToastMgr.add(Lang.getText("W116", "Unable to send. Try again later."), -1);
        }
        return status;
    }

    /**
     * Converts using the system display density against the 160 dpi baseline and rounds. For
     * example, 10 dp at 480 dpi gives 30 px.
     */
    public static int convertDpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(dp * (metrics.densityDpi / 160f));
    }

    /**
     * Sizes a ListView to the full height of all its rows, measuring each row with unbounded
     * height and adding the dividers between rows. Three rows of 100 px with 2 px dividers give
     * 304 px. Any exception leaves the height unchanged.
     */
    public static void setDynamicHeight(ListView listView) {
        try {
            ListAdapter adapter = listView.getAdapter();
            if (adapter == null) {
                return;
            }
            int totalHeight = 0;
            int measuredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

            for (int loop = 0; loop < adapter.getCount(); loop++) {
                View listItem = adapter.getView(loop, null, listView);
                listItem.measure(measuredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
            listView.setLayoutParams(params);
            listView.requestLayout();
        } catch (Exception e) {
        }
    }

    /**
     * Sorts statuses newest first, in place. Arguments that are not a List are ignored, and the
     * elements must be MyStatus for the comparator to work.
     */
    public static void sortListBasedOnTime(Object object) {
        if (object instanceof List) {
            List<AppCommon.MyStatus> myStatuses = (List<AppCommon.MyStatus>) object;
            Collections.sort(myStatuses, new Comparator<AppCommon.MyStatus>() {
                @Override
                public int compare(AppCommon.MyStatus status1, AppCommon.MyStatus status2) {
                    return Long.compare(status2.time, status1.time);
                }
            });
        }
    }

    /**
     * The same as above, but oldest first.
     */
    public static void sortListBasedOnTimeAscending(Object object) {
        if (object instanceof List) {
            List<AppCommon.MyStatus> myStatuses = (List<AppCommon.MyStatus>) object;
            Collections.sort(myStatuses, new Comparator<AppCommon.MyStatus>() {
                @Override
                public int compare(AppCommon.MyStatus status1, AppCommon.MyStatus status2) {
                    return Long.compare(status1.time, status2.time);
                }
            });
        }
    }

    /**
     * Sorts viewer entries by their when value, earliest first, in place.
     */
    public static void sortViewerInfoBasedOnTime(Object object) {
        if (object instanceof List) {
            List<AppCommon.MyStatusViewerInfo> myStatusViewerInfo = (List<AppCommon.MyStatusViewerInfo>) object;
            Collections.sort(myStatusViewerInfo, new Comparator<AppCommon.MyStatusViewerInfo>() {
                @Override
                public int compare(AppCommon.MyStatusViewerInfo info1, AppCommon.MyStatusViewerInfo info2) {
                    return Long.compare(info1.when, info2.when);
                }
            });
        }
    }

    /**
     * Loads your own avatar into imageView. An invalid picture path is cleared, so the loader
     * falls back to the initial taken from your display name, drawn in textView at size 20.
     */
    public static void setSelfProfileImage(final ImageView imageView, final TextView textView) {
        BitmapLoadingProcess.BitmapInfo bitmapInfo = new BitmapLoadingProcess.BitmapInfo("mystatus", 0, R.drawable.profile_icon);
        String path = MainActivity.mLoginInfo.selfPicPath;
        if (BitmapUtils.isValidImage(path) == false) {
            path = null;
        }
        bitmapInfo.setDownloadPathOrUri(path, null);
        bitmapInfo.setDisplayChar(AppCommon.getCharForCustomPic(MainActivity.mLoginInfo.displayName));
        textView.setTextSize(20);
        MainActivity.mBmLoader.loadBitmap(imageView, textView, bitmapInfo);
    }

    /**
     * Builds and shows the mute, unmute or delete confirmation. If a player for the history is
     * active, it is paused first. MUTE and UNMUTE need a history and return without showing
     * anything when it is null. DELETE works on statusIds and ignores history.
     */
    public static void showMuteDialog(final ArrayList<String> statusIds, final AppCommon.MyStatusHistory history, String type) {
        if (history != null) {
            if (MyStatusPlayerFragment.isActive(history.phoneNumber)) {
                if (mOnCDTStateChangeListener != null) {
                    mOnCDTStateChangeListener.onCDTStateChangeListener(MyStatusManager.CDT_PAUSE);
                }
            }
        }
        // The dialog theme follows the app's dark or light setting.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, (CustomTheme.isDarkTheme() == false) ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert : android.R.style.Theme_DeviceDefault_Dialog_Alert);
        builder.setNegativeButton(Lang.getText("V50", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismissMuteDialog(history);
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (mMuteDialog != null) {
                    dismissMuteDialog(history);
                }
            }
        });

        switch (type) {
            case MUTE: {
                if (history == null) {
                    return;
                }

                String name = MocaBridge.getContactDisplayName(history.phoneNumber);
                builder.setTitle(Lang.getText("", "Mute %s's status update?", name));
                builder.setMessage(Lang.getText("", "New status updates from %s won't appear at the top of the status list", name));
                builder.setPositiveButton(Lang.getText("", "MUTE"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //change mute.
                        MOCA_STATUS_CODE status = Moca.instance().setMyStatusMute(history.phoneNumber, true);
                        // The local mute flag changes only when the library call succeeds. The
                        // buddy list is refreshed either way.
                        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            history.isMuted = true;
                        }
                        if (MyStatusListFragment.isActive()) {
                            MyStatusListFragment.getThis().updateBuddyViews(false);
                        }
                        dismissMuteDialog(history);
                    }
                });
                break;
            }
            case UNMUTE: {
                if (history == null) {
                    return;
                }

                String name = MocaBridge.getContactDisplayName(history.phoneNumber);
                builder.setTitle(Lang.getText("", "Unmute %s's status update?", name));
                builder.setMessage(Lang.getText("", "New status updates from %s will appear at the top of the status list", name));
                builder.setPositiveButton(Lang.getText("", "UNMUTE"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //change mute.
                        MOCA_STATUS_CODE status = Moca.instance().setMyStatusMute(history.phoneNumber, false);
                        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            history.isMuted = false;
                        }
                        if (MyStatusListFragment.isActive()) {
                            MyStatusListFragment.getThis().updateBuddyViews(false);
                        }
                        dismissMuteDialog(history);
                    }
                });
                break;
            }
            case DELETE: {
                builder.setTitle("");
                String message = Lang.getText("", "Delete this status update? It will also be deleted for everyone who received it.");
                // The plural message puts the number of selected ids into the text.
                if (statusIds.size() > 1) {
                    message = Lang.getText("", "Delete %s status update? They will also be deleted for everyone who received it.", ""+statusIds.size());
                }
                builder.setMessage(message);
                builder.setPositiveButton(Lang.getText("", "DELETE"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int statusResults = 0;
                        // When offline, each status is marked deleted and removed locally. Failed
                        // or unsent statuses are simply dropped from the pending store, while sent
                        // ones are queued for deletion later. When online, each id goes to
                        // deleteMyStatus and failures are counted, but the local list is not
                        // changed in this branch.
                        if (!MainActivity.mIsNwAvailable) {
                            for (String statusId : statusIds) {
                                AppCommon.MyStatus status = MyStatusManager.getMyStatus(MainActivity.mLoginInfo.mobileNo, statusId);
                                if (status == null)
                                    return;

                                if (status.isDeleted == false)
                                    status.isDeleted = true;
                                boolean isPending = false;

                                if ((status.state == AppCommon.MyStatusState.CouldNotSend ||
                                        status.state == AppCommon.MyStatusState.Failed)) {
                                    isPending = true;
                                }

                                if (isPending) {
                                    AppDataManager.getInstance().removePendingMyStatus(statusId);
                                    MyStatusManager.removeMyStatusInfo(MainActivity.mLoginInfo.mobileNo, statusId);
                                }else{
                                    AppDataManager.getInstance().addPendingDeleteMyStatus("add", statusId, true);
                                    MyStatusManager.removeMyStatusInfo(MainActivity.mLoginInfo.mobileNo, statusId);
                                }
                            }
                        } else {
                            for (String statusId : statusIds) {
                                MOCA_STATUS_CODE status = Moca.instance().deleteMyStatus(statusId);
                                if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                    statusResults++;
                                }
                            }
                        }

                        // The offline path never counts failures, so it always closes the update
                        // list's action mode when that list is active.
                        if (statusResults != 0) {
                            ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), -1);
                        } else {
                            if (MyStatusUpdateListFragment.isActive()) {
                                MyStatusUpdateListFragment.getThis().closeActionMode();
                            }
                        }
                        // Your own player is told that a status was deleted so it can update its
                        // bottom sheet.
                        if (MyStatusPlayerFragment.isActive(MainActivity.mLoginInfo.mobileNo)) {
                            MyStatusPlayerFragment.getThis().mIsStatusDelete = true;
                            MyStatusPlayerFragment.getThis().changeBottomSheetState();
                        }
                        // Passing null skips the resume notification that mute and unmute send
                        // when closing over a player.
                        dismissMuteDialog(null);
                    }
                });
                break;
            }
        }

        mMuteDialog = builder.create();
        // requestWindowFeature has to happen before show. The custom background is applied
        // afterwards, once the window exists.
        mMuteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mMuteDialog.show();
        CustomTheme.getInstance().setDialogBackground(mMuteDialog.getWindow());
    }

    /**
     * Closes the tracked dialog and clears the field. If a history is given and its player is
     * active, the player is then told to resume.
     */
    public static void dismissMuteDialog(final AppCommon.MyStatusHistory history) {
        if (mMuteDialog != null && mMuteDialog.isShowing()) {
            mMuteDialog.dismiss();
            mMuteDialog = null;
        }
        if (history == null) {
            return;
        }
        if (MyStatusPlayerFragment.isActive(history.phoneNumber)) {
            if (mOnCDTStateChangeListener != null) {
                mOnCDTStateChangeListener.onCDTStateChangeListener(MyStatusManager.CDT_RESUME);
            }
        }
    }

    public static void addMyStatusPolicy(List<MOCA_MYSTATUS_INFO> policyList) {
    }

    /**
     * Wraps a local file as a preview. The chat type is chosen from the path, and a temporary
     * "override" id based on the current time is assigned, which updateToServer leaves out of the
     * sent tag.
     */
    public static AppCommon.ImagePreview generateImagePreview(final String path) {
        final AppCommon.ChatType chatType = AppCommon.FileTransfer.getChatType(path);
        final AppCommon.ImagePreview imagePreview = new AppCommon.ImagePreview(chatType);
        imagePreview.id = "override" + System.currentTimeMillis();
        imagePreview.payload = path;
        imagePreview.file = new File(path);
        return imagePreview;
    }
}
