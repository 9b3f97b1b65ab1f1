/*
 * Runs a contact and group picker screen whose mode, held in mType, is set from the argument given
 * to setInitValues. The mode decides which rows prepareData builds, which title and selection
 * limit onStart applies, and what the send button does. The adapter returns selected rows as
 * prefixed ids: a leading 'c' marks a contact and any other first letter marks a group, and each
 * handler strips that prefix before calling Moca or MocaBridge. onSendButtonClicked dispatches to
 * a handler, and when the handler reports success, moveToPrevFragment picks the next screen. The
 * current instance, titles, selection limit and lifecycle state are kept in static fields so other
 * code can reach them.
 */
package com.ixrofen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings.MOCA_PRIVACY_TYPE;
import com.ixrofen.AppCommon.CallObj;
import com.ixrofen.AppCommon.ChatMsg;
import com.ixrofen.AppCommon.ChatStatus;
import com.ixrofen.AppCommon.ChatSubType;
import com.ixrofen.AppCommon.ChatType;
import com.ixrofen.AppCommon.ConfPartyInfo;
import com.ixrofen.AppCommon.CopyFtFile;
import com.ixrofen.AppCommon.ExChangeMsg;
import com.ixrofen.AppCommon.FileTransfer;
import com.ixrofen.AppCommon.GalleryImage;
import com.ixrofen.AppCommon.ImgCompress;
import com.ixrofen.AppCommon.MeetingInfo;
import com.ixrofen.AppCommon.MyContact;
import com.ixrofen.AppCommon.UserInputType;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.BitmapLoadingProcess.BitmapInfo;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.ForwardMsg;
import com.ixrofen.apputils.GsmPhoneStateListener;
import com.ixrofen.apputils.ImageCompressor;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScheduleMeeting;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ScreenInfo.DisplayArea;
import com.ixrofen.apputils.ShareContact;
import com.ixrofen.apputils.ShareLocation;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.apputils.UrlMsg;
import com.ixrofen.dialogs.CustomPopupMenu;
import com.ixrofen.dialogs.CustomPopupMenu.CustomPopupMenuItem;
import com.ixrofen.emoji.emoji.Emojicon;
import com.ixrofen.scribble.Sticker;
import com.ixrofen.theme.CustomTheme;
import com.ixrofen.videoplayer.VideoPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Listens for clicks on the my-status row, the settings icon and the two round buttons. It also
 * receives TouchFlash and CustomAnim callbacks, so a button press can finish its flash animation
 * before the send action runs.
 */
public class ContactsPickerFragment extends SuperFragment implements View.OnClickListener,
        TouchFlash.OnFlashListener, CustomAnim.OnCustomAnimListener {
    /**
     * Prefixed to the reason strings passed to MainActivity.onBackPressed, so each back navigation
     * names where it came from, for example "ContactsPickerFragment=>GroupAv".
     */
    private static final String TAG = "ContactsPickerFragment";

    /**
     * Upper bound on selections for the current mode, written in onStart. It is public and static,
     * so its value outlives the instance and stays -1 until a mode that sets it has run. The
     * CreateMeeting and ShareContact cases do not assign it, so those modes keep whatever value
     * the previous mode left.
     */
    public static int mMaxCount = -1;
    /**
     * Limit for both forwarding modes; GalleryForward falls through to the ChatForward case in
     * onStart, so both get this value.
     */
    private static final int MAX_FORWARD = 5;
    /**
     * Limit for AddContactToGroup. It is not final because setMaxGroupParties can replace it with
     * any positive size.
     */
    private static int MAX_GROUP_PARTIES = 1024;
    /**
     * Limit shared by the ShareFromContact and BlastMessage modes.
     */
    private static final int MAX_FORWARD_OR_SHARE_PARTIES = 256;

    /**
     * Limit applied to all three group call modes.
     */
    private static final int MAX_AV_CONF_PARTIES = 64;
    /**
     * Static title and subtitle pushed to the action bar. setActionBarTitle rewrites the subtitle
     * with the live selection count.
     */
    public static String mSubTitle;
    public static String mTitle;
    /**
     * Last lifecycle step seen: "onCreateView", "onStart" or "onPause". onStart keeps "onPause"
     * unchanged, so the following updateListView skips prepareData and rebuilds the list around
     * the existing selection. Because the field is static, its value is shared by every instance.
     */
    private static String mState = "";
    /**
     * Set in onAttach and read through getThis and isActive, so other code can reach the attached
     * picker without holding a reference to it.
     */
    private static ContactsPickerFragment mThis = null;
    private ListView mListView;
    private RecyclerView mRvSelectedList;
    private ImageButton mIbAudio;
    private TextView mTvNoContacts;
    private ImageButton mIbOk;
    private TextView mTvContactTitle;
    private RelativeLayout mRlMyStatus;
    private ImageView mIvMyStatusSelection;
    /**
     * Toggled by tapping the my-status row. It keeps the send button visible in showSendButton and
     * makes handleForwardMedia queue status copies when no chat is picked.
     */
    private boolean mIsMyStatusSelected = false;
    private boolean mIsVideo = false;
    /**
     * When zero, showSendButton keeps the send button visible with nothing selected. The group
     * call modes set it to zero when no call exists for mSessionId and to one when a call exists;
     * every other mode keeps the default of one.
     */
    private int mMinCount = 1;
    private boolean mIsSearchOn = false;
    private String mSearchQryStr = "";
    /**
     * Mode of the picker. It stays None when setInitValues gets an unknown object or an
     * unparseable type string, and then prepareData falls into its default branch.
     */
    private Type mType = Type.None;
    /**
     * Empty or null means an open pick across all contacts (see isOpenGroup). A value that
     * AppUtils.getGroupNameFromTempGid turns into a name is handled by handleAddContactsToGroup as
     * a group that is not created yet.
     */
    private String mGroupId = "";
    /**
     * Call session id used by the call modes to look up the CallObj. handleGroupCall starts a new
     * group call when it is empty.
     */
    private String mSessionId = null;
    /**
     * Purpose string from the caller, normalized to "" in setInitValues because it is compared
     * with equals later. Values tested here include "chat", a "video" prefix, "New Group",
     * "groupcall" and the BlastMessage type name.
     */
    private String mForWhat = "";
    /**
     * Extra data from the caller. In the blast share path it holds a comma-separated recipient
     * list, where entries starting with "group" are group ids.
     */
    private String mExtra = "";
    private String mPrivacyType = "";
    /**
     * Set only in GalleryForward when showMyStatus accepts the media. It is what lets the
     * my-status selection alone keep the send button visible.
     */
    private boolean mIsShowMyStatus = false;
    private ContactsPickerAdapter mAdapter = null;
    private SelectedContactsAdapter mSelectedAdapter = null;
    /**
     * Rows shown by the list: contacts, groups and header rows made by MyContact.getListViewTitle.
     * prepareData clears it and in most branches replaces the reference with a fresh list from
     * AppDataManager, so a reference held elsewhere can go stale.
     */
    private List<MyContact> mContacts = new ArrayList<>();
    /**
     * Meeting being scheduled. Its participants preselect rows in updateListView and are rewritten
     * by setMeetingParticipants.
     */
    private MeetingInfo mMeetingInfo;
    private CustomPopupMenu mBlastMsgPopupMenu = null;
    private List<CustomPopupMenuItem> mBlastMsgPopupMenuItems = new ArrayList<CustomPopupMenuItem>();
    /**
     * Messages to forward. In ChatForward and BlastMessage it comes straight from setInitValues;
     * in GalleryForward, onSendButtonClicked rebuilds it at send time.
     */
    private ArrayList<ChatMsg> mForwardChats;
    /**
     * Chat that a ShareContact pick is sent to. prepareData also hides this contact from the list
     * unless the blast path is active.
     */
    private MyContact mContactTo;
    private ShareContact[] mShareContactList;
    private GalleryImage mGalleryImage;
    /**
     * Static, so dismissDiscardDialog in onPause can close a dialog shown by any instance.
     */
    private static AlertDialog mDiscardDialog;


    /**
     * Tags the fragment type. getOrdinal and the toast owner ids passed to ToastMgr.add are
     * derived from it.
     */
    public ContactsPickerFragment() {
        mFragmentType = AppCommon.FragmentType.ContactsPicker;
    }

    public int getOrdinal() {
        return mFragmentType.ordinal();
    }

    /**
     * Decodes the navigation argument into the mode and its inputs. A HashMap carries string
     * parameters, an ArrayList carries messages to forward, and single objects carry share,
     * gallery or meeting data. Any other object leaves mType as it was. Any exception, such as a
     * failed cast, is swallowed, which keeps whatever fields were already set.
     */
    public void setInitValues(Object obj) {
        try {
            if (obj instanceof HashMap) {
                // Unchecked cast. The map is expected to hold string values such as those built by
                // move.
                HashMap<String, String> hashMap = (HashMap<String, String>) obj;
                String typeStr = hashMap.get("type");
                // A "mystatus" type carries only the privacy mode. The other keys are ignored, and
                // mGroupId, mForWhat and mExtra keep their defaults.
                if (typeStr != null && typeStr.equalsIgnoreCase("mystatus")) {
                    mPrivacyType = hashMap.get("privacy");
                    mType = Type.MyStatusPrivacyContact;
                } else {
                    // Type.parse is case-insensitive and returns None for a null or unknown
                    // string. For example, "groupvideocall" becomes GroupVideoCall.
                    mType = Type.parse(typeStr);
                    mGroupId = hashMap.get("gid");
                    mSessionId = hashMap.get("sessionid");
                    mForWhat = hashMap.get("forwhat");
                    mExtra = hashMap.get("extra");
                    String forwardTo = hashMap.get("forwardto");
                    // Null becomes "" here because onStart, prepareData and moveToPrevFragment
                    // call equals and startsWith directly on these strings.
                    if (mForWhat == null) {
                        mForWhat = "";
                    }

                    if (mExtra == null) {
                        mExtra = "";
                    }
                }
            } else if (obj instanceof ArrayList) {
                // A list of messages defaults to ChatForward. The first message's id is then
                // checked against the type names, so a list whose first id reads "BlastMessage"
                // switches the mode to BlastMessage.
                mType = Type.ChatForward;
                mForwardChats = (ArrayList<ChatMsg>) obj;
                // An empty list keeps ChatForward without touching get(0).
                if (mForwardChats.size() != 0) {
                    if (Type.parse(mForwardChats.get(0).id) == Type.BlastMessage) {
                        mType = Type.BlastMessage;
                    }
                }
            } else if (obj instanceof ShareContact[]) {
                // Sharing from a contact card. handleShareFromContact sends every entry to every
                // selected id.
                mShareContactList = (ShareContact[]) obj;
                mType = Type.ShareFromContact;
            } else if (obj instanceof GalleryImage) {
                // GalleryForward keeps the raw image or share record. onStart fills in a missing
                // MIME type, and onSendButtonClicked turns the record into messages.
                mType = Type.GalleryForward;
                mGalleryImage = (GalleryImage) obj;
            } else if (obj instanceof MyContact) {
                mType = Type.ShareContact;
                mContactTo = (MyContact) obj;
            } else if (obj instanceof MeetingInfo) {
                mType = Type.CreateMeeting;
                mMeetingInfo = (MeetingInfo) obj;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Caches views and applies theme colors. The click listeners for the OK and audio buttons
        // are attached later, in onStart, together with the list's item listener.
        View view = inflater.inflate(R.layout.contacts_picker_fragment, container, false);
        mState = "onCreateView";
        mTvNoContacts = (TextView) view.findViewById(R.id.cpfTvNoContacts);
        mListView = (ListView) view.findViewById(R.id.cpfListView);
        mRvSelectedList = (RecyclerView) view.findViewById(R.id.cpfRvSelectedList);
        mIbAudio = (ImageButton) view.findViewById(R.id.cpfIbAudio);
        mIbOk = (ImageButton) view.findViewById(R.id.cpfIbOK);
        mRlMyStatus = (RelativeLayout) view.findViewById(R.id.cpfRlMyStatusContainer);
        ImageView ivMyStatusSignIcon = (ImageView) view.findViewById(R.id.cpfIvAddMyStatus);
        // Draws the accent-colored circle behind the add-status icon, tinted white on top.
        ivMyStatusSignIcon.setBackground(BitmapUtils.getColoredCircle(MainActivity.getColorAccent(), 40, Color.TRANSPARENT));
        ivMyStatusSignIcon.setColorFilter(Color.WHITE);
        mTvContactTitle = (TextView) view.findViewById(R.id.cpfTvContactTitle);
        TextView tvMyStatusTitle = (TextView) view.findViewById(R.id.cpfTvMyStatusTitle);
        TextView tvMyStatusSubTitle = (TextView) view.findViewById(R.id.cpfTvSubtitle);
        tvMyStatusTitle.setTextColor(MainActivity.getColorAppDisplayText());
        tvMyStatusSubTitle.setTextColor(MainActivity.getColorAppDisplaySubText());
        ImageView ivSettings = (ImageView) view.findViewById(R.id.cpfIvSettings);
        mIvMyStatusSelection = (ImageView) view.findViewById(R.id.mlfIvSelection);
        mRvSelectedList.setHasFixedSize(true);
        // The selected-contacts strip is a six-column grid. Nested scrolling is off, so it does
        // not take scroll gestures from the list below.
        mRvSelectedList.setLayoutManager(new GridLayoutManager(getActivity(), 6));
        mRvSelectedList.setNestedScrollingEnabled(false);
        RelativeLayout rlRoot = (RelativeLayout) view.findViewById(R.id.cpfRlRoot);
        // The settings icon is hidden even though it gets a click listener. The my-status row
        // stays hidden until onStart decides GalleryForward media qualifies.
        ivSettings.setVisibility(View.GONE);
        mIbOk.setBackgroundResource(R.drawable.circle_bg);
        mIbOk.getBackground().setColorFilter(MainActivity.getColorAppDialogBg(false),
                PorterDuff.Mode.SRC_ATOP);
        mIbAudio.setBackgroundResource(R.drawable.circle_bg);
        mIbAudio.getBackground().setColorFilter(MainActivity.getColorAppDialogBg(false),
                PorterDuff.Mode.SRC_ATOP);
        mListView.setBackgroundColor(MainActivity.getColorAppBgLite());
        rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
        mTvContactTitle.setBackgroundColor(MainActivity.getColorAppBg());
        mRlMyStatus.setOnClickListener(this);
        ivSettings.setOnClickListener(this);
        return view;
    }

    /**
     * Splits the screen between the selected strip and the list. With more than ten selected, each
     * gets half of the display height; otherwise the strip wraps its content and the list takes
     * the full height. For example, on a display 1920 high with 12 selected, both are set to 960;
     * with 3 selected, the list is set to 1920.
     */
    private void setSelectedListLayoutParam(List<MyContact> contacts) {
        DisplayArea displayArea = ScreenInfo.getDisplayAreaSize();
        int availableHeight = displayArea.height / 2;

        int dpiWidthLarge = displayArea.width;
        RelativeLayout.LayoutParams rvlayoutParams =
                (RelativeLayout.LayoutParams) mRvSelectedList.getLayoutParams();
        rvlayoutParams.width = dpiWidthLarge;
        rvlayoutParams.height = contacts.size() > 10 ? availableHeight : RelativeLayout.LayoutParams.WRAP_CONTENT;
        mRvSelectedList.setLayoutParams(rvlayoutParams);

        RelativeLayout.LayoutParams listViewLayoutParams =
                (RelativeLayout.LayoutParams) mListView.getLayoutParams();
        listViewLayoutParams.width = dpiWidthLarge;
        listViewLayoutParams.height = contacts.size() > 10 ? availableHeight : displayArea.height;
        mListView.setLayoutParams(listViewLayoutParams);
    }

    /**
     * Opens the picker for a mode. For the group call modes it first looks up the call by session
     * id and refuses with a toast when CallObj.hasMoreParticipants reports the call has no room.
     */
    public static void move(Type type, String groupId, String sessionId) {
        if ((type == Type.GroupCall || type == Type.GroupVideoCall || type == Type.GroupAudioCall)) {
            CallObj callObj = AppDataManager.getInstance().getCallObj(sessionId, sessionId);
            if (callObj != null && callObj.hasMoreParticipants()) {
                ToastMgr.add("Maximum participants size is 8", -1);
                return;
            }
        }
        // Passes null for forWhat and extra; setInitValues turns both into "".
        move(type, groupId, sessionId, null, null);
    }

    /**
     * Packs the arguments into the string map that setInitValues reads. "" + type stores the enum
     * name, which Type.parse reads back case-insensitively.
     */
    public static void move(Type type, String groupId, String sessionId,
                            String forWhat, String extra) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("type", "" + type);
        hashMap.put("gid", groupId);
        hashMap.put("sessionid", sessionId);
        hashMap.put("forwhat", forWhat);
        hashMap.put("extra", extra);
        MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactsPicker, hashMap);
    }

    @Override
    public void onAttach(Context activity) {
        // Publishes this instance as the static mThis before the base attach runs, so isActive and
        // getThis see it from then on.
        setThis(this);
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        // Sets the title, subtitle and selection limits for the mode. It then wires the listeners
        // and fills the list. Running updateListView before showSendButton matters, because
        // updateListView creates mAdapter when it is still null.
        super.onStart();

        mTitle = "Select contacts";
        MainActivity.getThis().showHideFabIcon(mFragmentType);

        // Both round buttons start hidden. The audio button is never shown again here, and the OK
        // button is shown by showSendButton or by the group call case below.
        mIbAudio.setVisibility(View.GONE);
        mIbOk.setVisibility(View.GONE);
        CallObj callObj = null;
        switch (mType) {
            case CallTransfer:
                mMaxCount = 1;
                mTitle = Lang.getText("", "Pick participant to call transfer");
                break;
            case FabAction:
                mMaxCount = 1;
                mTitle = "Pick participant to make " + mForWhat;

                // Both branches set the same contact-count subtitle.
                if (mForWhat.equals("chat")) {
                    mSubTitle = AppDataManager.getInstance().getContactsSize() + " Contacts";
                } else {
                    mSubTitle = AppDataManager.getInstance().getContactsSize() + " Contacts";
                }
                break;
            case AddContactToGroup:
                mMaxCount = MAX_GROUP_PARTIES;
                AppCommon.MyGroup groupInfo = AppDataManager.getInstance().getGroup(mGroupId);
                if (groupInfo != null && !TextUtils.isEmpty(groupInfo.name)) {
                    mTitle = Lang.getText("", "Add contacts for '%s'", groupInfo.name);
                } else {
                    mTitle = Lang.getText("", "Add contacts for '%s'", AppUtils.getGroupNameFromTempGid(mGroupId));
                }
                mSubTitle = Lang.getText("", "%s selected", "0");
                // The group flow resets the OK background tint and shows a check-mark icon instead
                // of the message icon used by the forward modes.
                mIbOk.setBackgroundResource(R.drawable.circle_bg);
                mIbOk.getBackground().setColorFilter(MainActivity.getColorAppDialogBg(false),
                        PorterDuff.Mode.SRC_ATOP);
                mIbOk.setImageResource(R.drawable.ic_colorpicker_swatch_selected);
                break;
            case GroupCall:
            case GroupAudioCall:
            case GroupVideoCall:

                // With an existing call at least one pick is needed; without one, mMinCount 0 lets
                // the user start a call with nothing selected.
                callObj = AppDataManager.getInstance().getCallObj(mSessionId, null);
                if (callObj != null) {
                    mMinCount = 1;
                } else {
                    mMinCount = 0;
                }
                mMaxCount = MAX_AV_CONF_PARTIES;

                mTitle = Lang.getText("", "Select contacts for conference");
                mIbOk.setVisibility(View.VISIBLE);
                mSubTitle = Lang.getText("", "%s selected", "0");
                break;
            case CreateMeeting:
                mTitle = Lang.getText("V207", "Pick participant(s) to schedule meeting");
                mSubTitle = Lang.getText("", "%s selected", "0");
                break;
            case ShareContact:
                mTitle = Lang.getText("V260", "Pick contact(s) to share");
                mSubTitle = Lang.getText("", "%s selected", "0");
                break;
            case ShareFromContact:
                mMaxCount = MAX_FORWARD_OR_SHARE_PARTIES;
                mTitle = Lang.getText("V264", " Forward to");
                mSubTitle = Lang.getText("", "%s selected", "0");
                mIbOk.setImageResource(R.drawable.contact_message);
                break;

            case BlastMessage:
                mMaxCount = MAX_FORWARD_OR_SHARE_PARTIES;
                mTitle = Lang.getText("V249", " Blast message");
                mSubTitle = Lang.getText("", "%s selected", "0");
                mIbOk.setImageResource(R.drawable.contact_message);
                break;
            // A gallery item with no MIME type gets one derived from its path. showMyStatus then
            // decides whether the my-status row and the contacts title appear. The case has no
            // break, so it also applies the ChatForward limit and title.
            case GalleryForward:
                if (mGalleryImage != null) {
                    if (TextUtils.isEmpty(mGalleryImage.mime) && !TextUtils.isEmpty(mGalleryImage.path)) {
                        mGalleryImage.mime = FileUtils.getMimeType(mGalleryImage.path, true);
                    }
                    if (showMyStatus()) {
                        mIsShowMyStatus = true;
                        mRlMyStatus.setVisibility(View.VISIBLE);
                        mTvContactTitle.setVisibility(View.VISIBLE);
                    }
                }
                // fall through to the forward setup
            case ChatForward:
                mMaxCount = MAX_FORWARD;
                mTitle = Lang.getText("V264", " Forward to");
                mSubTitle = Lang.getText("", "%s selected", "0");
                mIbOk.setImageResource(R.drawable.contact_message);
                break;
        }

        MainActivity.getThis().setActionBarTitle(true, mTitle, mSubTitle);
        // Row taps go straight to the adapter, which owns the selection state and reports changes
        // back through showSendButton and addOrRemoveSelectedList.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                                    long id) {
                mAdapter.onItemClick(position);
            }
        });
        mIbAudio.setOnClickListener(this);
        mIbOk.setOnClickListener(this);

        // After a pause the state stays "onPause", so updateListView reuses the current rows and
        // selection instead of reloading contacts.
        if (!mState.equalsIgnoreCase("onPause")) {
            mState = "onStart";
        }
        updateListView(mState);
        showSendButton(mAdapter.getSelectedNumbers());
    }

    /**
     * Replaces the group size limit. Zero or negative sizes are ignored, leaving the previous
     * limit in place.
     */
    public static void setMaxGroupParties(int partiesSize) {
        if (partiesSize > 0) {
            MAX_GROUP_PARTIES = partiesSize;
        }
    }

    /**
     * Decides whether the gallery item may also be posted as my status. An image or video MIME
     * type qualifies, a CESHARETXT text share always qualifies, and a CESHAREMFILE share qualifies
     * when any listed file resolves to an image or video. A shared PDF with a plain MIME type, for
     * example, returns false.
     */
    private boolean showMyStatus() {
        boolean isShow = !TextUtils.isEmpty(mGalleryImage.mime) && (mGalleryImage.mime.contains
                ("image") || mGalleryImage.mime.contains("video"));
        if (mGalleryImage.chatMsg != null) {
            if (mGalleryImage.chatMsg.isExtra("CESHARETXT")) {
                return true;
            } else if (mGalleryImage.chatMsg.isExtra("CESHAREMFILE")) {
                // A CESHAREMFILE message lists one file path per line. Each path is classified the
                // same way onSendButtonClicked classifies it later.
                StringTokenizer stCaption = new StringTokenizer(mGalleryImage.chatMsg.msg, "\n");
                while (stCaption.hasMoreTokens()) {
                    String path = stCaption.nextToken();
                    ChatMsg currChat = new ChatMsg();
                    currChat.msg = path;
                    currChat.ft = new FileTransfer(true, path);
                    currChat.type = FileTransfer.getChatType(currChat.msg);
                    // A path with no known chat type that still points to a valid file is treated
                    // as a generic file.
                    if (currChat.type == ChatType.None && FileUtils.isValidFile
                            (currChat.msg)) {
                        currChat.type = ChatType.FtFile;
                    }
                    if (currChat.type == ChatType.FtImage || currChat.type == ChatType.FtVideo) {
                        isShow = true;
                    }
                }
            }
        }

        return isShow;
    }

    /**
     * Handles clicks on the my-status row, the settings icon and the two round buttons.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cpfRlMyStatusContainer:
                // Toggling the my-status tick rechecks the send button, because a selected status
                // can keep the button visible with no contacts picked.
                mIsMyStatusSelected = !mIsMyStatusSelected;
                mIvMyStatusSelection.setVisibility(mIsMyStatusSelected ? View.VISIBLE :
                        View.INVISIBLE);
                showSendButton(mAdapter.getSelectedNumbers());
                break;
            case R.id.cpfIvSettings:
                // Opens privacy settings with type "privacy" and hasfile "true".
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Settings,
                        ChatUtils.prepareInitValues("type", "privacy", "hasfile",
                                "true"));
                break;
            case R.id.cpfIbAudio:
            case R.id.cpfIbOK:
                // With the white theme the send runs at once. Other themes play the TouchFlash
                // animation first, and onFlash runs once it completes.
                if (CustomTheme.isWhiteTheme()) {
                    onFlash(view);
                } else {
                    TouchFlash.setRoundedIconClick(view, this);
                }
                break;
        }
    }

    @Override
    public void onCustomAnim(String animName, View view) {
        // Only the "end" event of the custom animation triggers the send; other animation events
        // are ignored.
        if (animName.equals("end")) {
            onFlash(view);
        }
    }

    @Override
    public void onFlash(View view) {
        // Both round buttons lead to the same send handler, which acts on the current mode.
        switch (view.getId()) {
            case R.id.cpfIbAudio:
            case R.id.cpfIbOK:
                onSendButtonClicked();
                break;
        }
    }

    /**
     * Runs the action for the current mode. When the handler reports success, it moves to the next
     * screen through moveToPrevFragment, then clears any chat sub type left by the forwarding
     * paths. A handler that returns false keeps the picker open, for example after a failed call
     * transfer.
     */
    private void onSendButtonClicked() {
        boolean isStateHandled = false;
        switch (mType) {
            case CreateMeeting:
                isStateHandled = setMeetingParticipants();
                break;
            case AddContactToGroup:
                isStateHandled = handleAddContactsToGroup();
                break;
            case GroupCall:
            case GroupAudioCall:
            case GroupVideoCall:
                isStateHandled = handleGroupCall();
                break;
            case FabAction:
                // The FAB action navigates on its own, so the method returns before
                // moveToPrevFragment and before the sub type reset.
                handleFabAction();
                return;
            case CallTransfer:
                isStateHandled = handleCallTransfer();
                break;
            case ShareContact:
                isStateHandled = handleShareContact();
                break;
            case ChatForward:
                isStateHandled = handleForwardChat();
                break;
            case BlastMessage:
                // The blast path opens the chat view with the selected contacts. isStateHandled
                // stays false, so moveToPrevFragment does not run.
                List<MyContact> selectedContacts = mAdapter.getSelectedContacts();
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, selectedContacts);
                break;
            case GalleryForward:
                if (mGalleryImage != null) {
                    // Rebuilds the forward list from the gallery item at send time. A multi-file
                    // share becomes one file message per listed path, a text share is forwarded as
                    // the original message, and anything else becomes a single file message from
                    // the item's path.
                    mForwardChats = new ArrayList<>();
                    if (mGalleryImage.chatMsg != null && mGalleryImage.chatMsg.isExtra
                            ("CESHAREMFILE")) {
                        StringTokenizer stCaption = new StringTokenizer
                                (mGalleryImage.chatMsg.msg, "\n");
                        while (stCaption.hasMoreTokens()) {

                            String path = stCaption.nextToken();
                            ChatMsg currChat = new ChatMsg();
                            currChat.msg = path;
                            currChat.ft = new FileTransfer(true, path);
                            currChat.type = FileTransfer.getChatType(currChat.msg);
                            if (currChat.type == ChatType.None && FileUtils.isValidFile
                                    (currChat.msg)) {
                                currChat.type = ChatType.FtFile;
                            }
                            currChat.caption = mGalleryImage.caption;
                            mForwardChats.add(currChat);
                        }
                        isStateHandled = handleForwardMedia();
                    } else if (mGalleryImage.chatMsg != null && mGalleryImage.chatMsg.isExtra
                            ("CESHARETXT")) {
                        // A text share goes through handleForwardChat, which sends the text as an
                        // instant message.
                        mForwardChats.add(mGalleryImage.chatMsg);
                        isStateHandled = handleForwardChat();
                    } else {
                        ChatMsg currChat = new ChatMsg();
                        currChat.msg = mGalleryImage.path;
                        currChat.ft = new FileTransfer(true, mGalleryImage.path);
                        currChat.type = FileTransfer.getChatType(currChat.msg);
                        if (currChat.type == ChatType.None && FileUtils.isValidFile
                                (currChat.msg)) {
                            currChat.type = ChatType.FtFile;
                        }
                        currChat.caption = mGalleryImage.caption;
                        mForwardChats.add(currChat);
                        isStateHandled = handleForwardMedia();
                    }
                    // With my status ticked, a text share also opens the status composer with that
                    // text. The early return skips moveToPrevFragment and the sub type reset for
                    // every gallery item, whether or not it is text.
                    if (mIsMyStatusSelected) {
                        if (mGalleryImage.chatMsg != null && mGalleryImage.chatMsg.isExtra
                                ("CESHARETXT")) {
                            HashMap<String, String> hashMap =
                                    ChatUtils.prepareInitValues("statusmsg", mGalleryImage
                                            .chatMsg.msg);
                            MainActivity.getThis().switchFragment(
                                    AppCommon.FragmentType.MyStatusCompose, hashMap);
                        }
                        return;
                    }
                }
                break;
            case ShareFromContact:
                isStateHandled = handleShareFromContact();
                break;
            case MyStatusPrivacyContact:
                // An empty privacy type leaves isStateHandled false and the picker stays open. Any
                // value other than the exclude-selected name is stored as only-selected.
                if (!TextUtils.isEmpty(mPrivacyType)) {
                    if (mPrivacyType.equalsIgnoreCase(MOCA_PRIVACY_TYPE
                            .EXCLUDE_SELECTED_CONTACTS.name())) {
                        SettingsDataManager.getInstance().updateMyStatusPrivacy
                                (MOCA_PRIVACY_TYPE.EXCLUDE_SELECTED_CONTACTS, mAdapter
                                        .getSelectedContacts());
                    } else {
                        SettingsDataManager.getInstance().updateMyStatusPrivacy
                                (MOCA_PRIVACY_TYPE.ONLY_SELECTED_CONTACTS, mAdapter
                                        .getSelectedContacts());
                    }

                    isStateHandled = true;
                }
                break;
        }

        if (isStateHandled) {
            // Reached only when the handler reported success.
            moveToPrevFragment();
        }
        // The forward and share paths set this shared sub type while sending. Clearing it here
        // keeps it from leaking into later sends from the chat view.
        if (ChatViewRecyclerViewFragment.mChatSubType != ChatSubType.None) {
            ChatViewRecyclerViewFragment.mChatSubType = ChatSubType.None;
        }
    }

    private void moveToPrevFragment() {
        // Chooses where to go after a successful send. Forwards go back only when more than one
        // recipient was picked; with a single recipient the handlers have already opened that
        // chat. A "New Group" flow opens the new group's chat, meetings return to the meeting
        // screen, and call and share modes go back.
        switch (mType) {
            case GalleryForward:
            case ChatForward:
                if (mAdapter.getSelectedNumbers().size() > 1) {
                    ToastMgr.add(Lang.getText("", "Sending messages"), mFragmentType.ordinal());
                    MainActivity.getThis().onBackPressed(TAG + "=>GalleryForward");
                }
                break;
            case AddContactToGroup:
                if (mForWhat.equalsIgnoreCase("New Group")) {
                    // The group may not exist yet, so a placeholder contact named from the
                    // temporary group id is added. tempGroupNumber remembers that id for the chat
                    // view.
                    MyContact contact = AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(mGroupId));
                    if (contact == null) {
                        contact = AppDataManager.getInstance().addContact("", AppUtils.getGroupNameFromTempGid(mGroupId), mGroupId);
                        contact.tempGroupNumber = mGroupId;
                    }
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, contact);
                }
                break;
            case CreateMeeting:
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.CreateMeeting, mMeetingInfo);
                break;
            case GroupCall:
            case GroupAudioCall:
            case GroupVideoCall:
                MainActivity.getThis().onBackPressed(TAG + "=>" + "GroupAv");
                break;
            case ShareFromContact:
            case ShareContact:
                MainActivity.getThis().onBackPressed(TAG + "=>ShareFromContact");
                break;
            default:
                // Any other mode goes back only when it was opened for a call session.
                if (!TextUtils.isEmpty(mSessionId)) {
                    MainActivity.getThis().onBackPressed(TAG + "=>sessionId");
                }
                break;
        }
    }

    /**
     * Sends each shared contact card, as a text message, to every selected id. A card whose number
     * is not a known contact is flagged as an invite. An empty card list returns true at once. The
     * method always returns true, so the picker always navigates back.
     */
    private boolean handleShareFromContact() {
        if (mShareContactList.length == 0) {
            return true;
        }
        StringBuilder failedUsers = new StringBuilder();
        int failCount = 0;
        for (ShareContact contact : mShareContactList) {
            MyContact myContact = AppDataManager.getInstance().getMyContact(contact.number);
            contact.isInvite = (myContact == null);
            List<String> ids = mAdapter.getSelectedNumbers();
            for (String id : ids) {
                // The first character of an id marks its kind: 'c' means a contact, anything else
                // a group. For example, "c5551234" sends to contact 5551234, and "g42" sends to
                // group 42.
                boolean isGroup = (id.charAt(0) != 'c');
                id = id.substring(1);
                boolean ok = forwardChat(isGroup, id, ChatType.Msg, contact.getSendMsg(), null);
                if (!ok) {
                    failCount++;
                    failedUsers.append(id).append(", ");
                }
            }
            // With one card and one recipient and no failures, it opens that chat. Group ids are
            // first mapped to their group phone number so getMyContact can find the chat.
            if (mShareContactList.length == 1 && ids.size() == 1) {
                if (failCount == 0 && failedUsers.length() == 0) {
                    String firstId = ids.get(0);
                    boolean isGroup = (firstId.charAt(0) != 'c');
                    firstId = firstId.substring(1);
                    if (isGroup) {
                        firstId = AppDataManager.getSpGroupPhoneNo(firstId);
                    }
                    MyContact myContact2 = AppDataManager.getInstance().getMyContact(firstId);
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, myContact2);
                }
            }
            if (failedUsers.length() != 0) {
                ToastMgr.add(Lang.getText("", "Unable to send some of contacts"), mFragmentType.ordinal());
            }
        }
        return true;
    }

    /**
     * Starts a chat or call with the single pick. OK only shows once something is selected while
     * mMinCount is 1, so get(0) has an element. An id starting with 'g' is mapped to the group
     * phone number. mForWhat "chat" opens a chat; otherwise a call starts, with video when
     * mForWhat begins with "video".
     */
    public void handleFabAction() {
        String selectedid = mAdapter.getSelectedNumbers().get(0);
        boolean isGroup = selectedid.startsWith("g");
        selectedid = selectedid.substring(1);
        if (isGroup) {
            selectedid = AppDataManager.getSpGroupPhoneNo(selectedid);
        }
        if (mForWhat.equals("chat")) {
            MainActivity.getThis().doMcChat(selectedid);
        } else {
            MocaBridge.callStart(selectedid, mForWhat.startsWith("video"));
        }
    }

    /**
     * Transfers the current call to the first selected contact. A subscription-required status
     * shows the subscribe dialog, and any other non-OK status shows a toast. Both failures return
     * false, so the picker stays open. Other modes return true without acting.
     */
    private boolean handleCallTransfer() {
        if (mType == Type.CallTransfer) {
            List<MyContact> contacts = mAdapter.getSelectedContacts();

            Moca moca = Moca.instance();
            MOCA_STATUS_CODE status = moca.callTransfer(mSessionId, contacts.get(0).phoneNumber);

            if (status == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED) {
                AppUtils.showSubscribeDialog();
                return false;
            }

            if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ToastMgr.add(Lang.getText("", "Unable to transfer call now"), mFragmentType.ordinal());
                return false;
            }
        }

        return true;
    }

    /**
     * Refreshes the subtitle with the current selection count, for example "3 selected".
     */
    public void setActionBarTitle() {
        List<MyContact> contacts = mAdapter.getSelectedContacts();
        mSubTitle = Lang.getText("", "%s selected", "" + contacts.size());
        MainActivity.getThis().setActionBarTitle(true, mTitle, mSubTitle);
    }

    /**
     * Replaces the meeting's participants with the current selection. Only the contact prefix 'c'
     * is stripped, so "c555" is stored as "555" while a group id such as "g7" keeps its prefix.
     * Without meeting info it returns false and the picker stays open.
     */
    private boolean setMeetingParticipants() {
        if (mMeetingInfo != null) {
            mMeetingInfo.participants.clear();
            List<String> ids = mAdapter.getSelectedNumbers();
            for (String id : ids) {
                if (id.charAt(0) == 'c') {
                    id = id.substring(1);
                }
                mMeetingInfo.participants.add(id);
            }
            return true;
        }
        return false;
    }

    /**
     * Creates the adapter on first use, then passes a single-row refresh to it. A call with both
     * the number and the group id empty does nothing.
     */
    public void updateSingleItem(String forWhat, String phoneNumber, String groupId) {
        if (mAdapter == null) {
            mAdapter = new ContactsPickerAdapter(getActivity());
            mListView.setAdapter(mAdapter);
        }
        if (!TextUtils.isEmpty(phoneNumber) || !TextUtils.isEmpty(groupId)) {
            mAdapter.updateSingleItem(forWhat, phoneNumber, groupId);
        }
    }

    /**
     * Refreshes the list without a target row. forWhat must not be null, because it is compared
     * with equals below.
     */
    public void updateListView(String forWhat) {
        updateListView(forWhat, null, null);
    }

    /**
     * Rebuilds the rows and applies them to the adapter. With both forWhat and groupId set, only
     * that row is refreshed. "search" and "onPause" reuse the current rows; every other value
     * reloads them through prepareData first. The adapter's setData returns the number of rows it
     * shows, which drives the empty-list message.
     */
    public void updateListView(String forWhat, String phoneNumber, String groupId) {
        if (mAdapter == null) {
            mAdapter = new ContactsPickerAdapter(getActivity());
            mListView.setAdapter(mAdapter);
        }

        if (!TextUtils.isEmpty(forWhat) && !TextUtils.isEmpty(groupId)) {
            mAdapter.updateSingleItem(forWhat, phoneNumber, groupId);
            return;
        }
        boolean processPrepareData = true;
        // Search only filters, and a resume after a pause keeps the earlier rows, so neither
        // reloads contacts.
        if (forWhat.equals("search") || forWhat.equals("onPause")) {
            processPrepareData = false;
        }
        if (processPrepareData) {
            prepareData();
        }
        int contactsSize = 0;
        // Evaluated as (selection non-empty and forWhat is "presence" or "search") or forWhat is
        // "onPause". So a resume after a pause always keeps the current selection, even when it is
        // empty, while presence and search keep it only when something is selected.
        if (mAdapter.getSelectedContacts().size() > 0 && (forWhat.equals("presence") ||
                forWhat.equals("search")) || forWhat.equals("onPause")) {
            contactsSize = mAdapter.setData(mAdapter.getSelectedContacts(),
                    mContacts, false, mType, mIsSearchOn, mSearchQryStr, mListView);
        } else if (mMeetingInfo != null && mMeetingInfo.participants.size() > 0) {
            List<MyContact> contacts = new ArrayList<>();
            for (String phone : mMeetingInfo.participants) {
                MyContact contact = AppDataManager.getInstance().getMyContact(phone);
                if (contact == null) {
                    contact = AppDataManager.getInstance().addContact(phone, null, null);
                }
                contacts.add(contact);
            }
            contactsSize = mAdapter.setData(contacts, mContacts, true, mType,
                    mIsSearchOn, mSearchQryStr, mListView);
        } else {
            contactsSize = mAdapter.setData(null, mContacts, true, mType, mIsSearchOn,
                    mSearchQryStr, mListView);
            // A group call for a fixed group that leaves nothing to pick, for example because
            // every member is already on the call, sends at once instead of showing an empty list.
            if ((mType == Type.GroupCall || mType == Type.GroupAudioCall ||
                    mType == Type.GroupVideoCall) && !TextUtils.isEmpty(mGroupId) && contactsSize == 0) {
                onSendButtonClicked();
            }
        }
        mTvNoContacts.setTextColor(MainActivity.getColorAppDisplayText());
        mTvNoContacts.setVisibility(contactsSize == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds mContacts for the current mode, then adds section headers. Call modes list callable
     * contacts, or a group's members under a header named after the group, minus anyone already on
     * the call. CallTransfer drops the call's peer. ShareContact adds invite contacts and drops
     * the target chat. Group and meeting modes drop current group members. Chat-style modes list
     * groups and contacts. Finally, rows for recent and frequent contacts are moved under their
     * own headers.
     */
    private void prepareData() {
        mContacts.clear();
        switch (mType) {
            case GroupCall:
            case GroupAudioCall:
            case GroupVideoCall: {
                // An open pick starts from all contacts without groups, temporary entries or the
                // user's own number. The loop runs from the end so removing by index does not
                // shift rows it has still to visit.
                String myPhoneNumber = MainActivity.mLoginInfo.mobileNo;
                int i = 0;
                if (isOpenGroup()) {
                    mContacts = AppDataManager.getInstance().getContacts(true);
                    i = mContacts.size() - 1;
                    for (; i >= 0; i--) {
                        MyContact contact = mContacts.get(i);
                        if (contact.isGroup) {
                            mContacts.remove(i);
                        } else {
                            if (contact.isTemp || contact.phoneNumber.equals(myPhoneNumber)) {
                                mContacts.remove(i);
                            }
                        }
                    }
                }

                // With a group id, each member is placed at the index of its matching row, or
                // appended when no row matches. The stored contact record is preferred over the
                // group's copy. In the group-id case the list starts empty, so members appear in
                // the order sortContact gives.
                if (!TextUtils.isEmpty(mGroupId)) {
                    List<MyContact> groupContacts = MocaBridge.getContactsByGroupId(mGroupId);
                    AppCommon.sortContact(groupContacts);
                    for (i = 0; i < groupContacts.size(); i++) {
                        MyContact groupContact = groupContacts.get(i);
                        int index = -1;
                        for (int j = 0; j < mContacts.size(); j++) {
                            MyContact contact = mContacts.get(j);
                            if (contact.phoneNumber.equals(groupContact.phoneNumber)) {
                                mContacts.remove(j);
                                index = j;
                                break;
                            }
                        }
                        MyContact found = AppDataManager.getInstance().getMyContact(groupContact.phoneNumber);
                        if (index == -1) {
                            index = mContacts.size();
                        }
                        if (found != null) {
                            addContactAtIndex(index, found);
                        } else {
                            addContactAtIndex(index, groupContact);
                        }
                    }
                    if (isOpenGroup()) {
                        addContactAtIndex(i, MyContact.getListViewTitle("Other contacts"));
                    }
                    // The group's name becomes a header at the top. getGroup must find the group
                    // here, because its name is read without a null check.
                    addContactAtIndex(0, MyContact.getListViewTitle(AppDataManager.getInstance().getGroup(mGroupId).name));
                }

                // Removes people already on the call: conference parties whose status is not
                // "left", scheduled participants of a scheduled group call, and the peer of a
                // one-to-one call. Each inner loop removes one match and then breaks.
                CallObj callObj = AppDataManager.getInstance().getCallObj(mSessionId, null);
                if (callObj != null) {
                    if (callObj.confParties != null) {
                        for (i = 0; i < callObj.confParties.size(); i++) {
                            ConfPartyInfo confPartyInfo = callObj.confParties.get(i);
                            for (int j = 0; j < mContacts.size(); j++) {
                                MyContact contact = mContacts.get(j);
                                if (confPartyInfo.phoneNumber.equals(contact.phoneNumber) && !confPartyInfo.status.equals("left")) {
                                    mContacts.remove(contact);
                                    break;
                                }
                            }
                        }
                    }

                    if (callObj.isGroup && callObj.isScheduled) {
                        for (i = 0; i < callObj.scheduledParticipants.size(); i++) {
                            String scheduledParticipant = callObj.scheduledParticipants.get(i);
                            for (int j = 0; j < mContacts.size(); j++) {
                                MyContact contact = mContacts.get(j);
                                if (scheduledParticipant.equals(contact.phoneNumber)) {
                                    mContacts.remove(contact);
                                    break;
                                }
                            }
                        }
                    }

                    if (!callObj.isGroup) {
                        for (int j = 0; j < mContacts.size(); j++) {
                            MyContact contact = mContacts.get(j);
                            if (callObj.phoneNumber.equals(contact.phoneNumber)) {
                                mContacts.remove(contact);
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case CallTransfer: {
                // Lists known contacts except temporary entries, the user's own number and the
                // party already on the call. Without a call for the session, mContacts stays
                // empty.
                CallObj callObj1 = AppDataManager.getInstance().getCallObj(mSessionId, null);
                if (callObj1 != null) {
                    String sessionTelephone = callObj1.phoneNumber;
                    mContacts = AppDataManager.getInstance().getContacts(false);
                    String myPhoneNumber = MainActivity.mLoginInfo.mobileNo;
                    for (int i = mContacts.size() - 1; i >= 0; i--) {
                        MyContact contact = mContacts.get(i);
                        if (contact.isTemp || contact.phoneNumber.equals(myPhoneNumber)) {
                            mContacts.remove(i);
                            continue;
                        }
                        if (contact.phoneNumber.equals(sessionTelephone)) {
                            mContacts.remove(i);
                        }
                    }
                }
                break;
            }
            // Invite contacts are added to the list, so cards can be shared for people who are not
            // yet users. The target chat is hidden unless the share is part of a blast.
            case ShareContact: {
                mContacts = AppDataManager.getInstance().getContacts(false);
                mContacts.addAll(AppDataManager.getInstance().getInviteContacts());
                String myPhoneNumber = MainActivity.mLoginInfo.mobileNo;
                for (int i = mContacts.size() - 1; i >= 0; i--) {
                    MyContact contact = mContacts.get(i);
                    if (contact.isTemp || contact.phoneNumber.equals(myPhoneNumber)) {
                        mContacts.remove(i);
                    } else if (!mForWhat.equals("" + Type.BlastMessage) && contact.phoneNumber.equals(mContactTo.phoneNumber)) {
                        mContacts.remove(i);
                    }
                }
                break;
            }
            case AddContactToGroup:
            case CreateMeeting:
            case FabAction: {
                // FabAction for "chat" lists groups and contacts. The other FabAction uses,
                // AddContactToGroup and CreateMeeting list plain contacts only, minus existing
                // members of mGroupId.
                if (mType == Type.FabAction && mForWhat.equals("chat")) {
                    getContactsAndGroupList();
                } else {
                    mContacts = AppDataManager.getInstance().getContacts(true);
                    String myPhoneNumber = MainActivity.mLoginInfo.mobileNo;
                    for (int i = mContacts.size() - 1; i >= 0; i--) {
                        MyContact contact = mContacts.get(i);
                        if (contact.isGroup) {
                            mContacts.remove(i);
                        } else {
                            if (contact.isTemp || contact.phoneNumber.equals(myPhoneNumber)) {
                                mContacts.remove(i);
                            }
                        }
                    }
                    List<MyContact> groupContacts = MocaBridge.getContactsByGroupId(mGroupId);
                    for (int i = 0; i < groupContacts.size(); i++) {
                        MyContact groupContact = groupContacts.get(i);
                        for (int j = mContacts.size() - 1; j >= 0; j--) {
                            MyContact contact = mContacts.get(j);
                            // Matches by substring: a contact is dropped when a group member's
                            // number contains its number. For example, a member "15551234" removes
                            // the contact "5551234".
                            if (groupContact.phoneNumber.contains(contact.phoneNumber)) {
                                mContacts.remove(j);
                            }
                        }
                    }
                }
                break;
            }
            default:
                getContactsAndGroupList();
                break;
        }
        // Headers are skipped only for a GroupAudioCall or GroupVideoCall opened with forWhat
        // "groupcall". Every other mode gets the recent, frequent and other sections.
        boolean isNeedAddTitle = true;
        if (!TextUtils.isEmpty(mForWhat)) {
            isNeedAddTitle = !mForWhat.equalsIgnoreCase("groupcall");
        }
        if (mType != Type.GroupAudioCall && mType != Type.GroupVideoCall) {
            isNeedAddTitle = true;
        }
        if (isNeedAddTitle) {
            int index = 0;
            boolean isTypeOtherThanAv = (mType != Type.GroupAudioCall && mType != Type.GroupVideoCall);
            boolean isShareFabType = isTypeOtherThanAv && mType != Type.FabAction;
            // Recent contacts are fetched with a flag that is true for every mode except the two
            // AV call modes and FabAction. Their numbers go to getFrequentCalls, along with true.
            List<MyContact> recentContacts = new ArrayList<>(MocaBridge.getRecentContacts(isShareFabType));
            List<String> numbers = new ArrayList<>();
            for (int i = 0; i < recentContacts.size(); i++) {
                MyContact contact = recentContacts.get(i);
                numbers.add(contact.phoneNumber);
            }

            List<MyContact> contacts = new ArrayList<>(MocaBridge.getFrequentCalls(true, numbers));
            if (recentContacts.size() != 0) {
                // The "Recent chats" header goes to index 0. Each recent contact found in the list
                // is moved to position i + 1, right under it. The scan stops at j > 0, so the
                // header row at index 0 is never compared.
                addContactAtIndex(index, MyContact.getListViewTitle("Recent chats"));
                for (int i = 0; i < recentContacts.size(); i++) {
                    MyContact contact = recentContacts.get(i);
                    for (int j = mContacts.size() - 1; j > 0; j--) {
                        MyContact myContact = mContacts.get(j);
                        if (contact.phoneNumber.equalsIgnoreCase(myContact.phoneNumber)) {
                            mContacts.remove(j);
                            addContactAtIndex(i + 1, contact);
                            break;
                        }
                    }
                }
                // The next section starts after the recent header and its entries. For example, 2
                // recent contacts put the next header at index 3.
                index = recentContacts.size() + 1;
            }
            if (contacts.size() != 0) {
                addContactAtIndex(index, MyContact.getListViewTitle("Frequently contacted"));
                for (int i = 0; i < contacts.size(); i++) {
                    MyContact contact = contacts.get(i);
                    for (int j = mContacts.size() - 1; j > 0; j--) {
                        MyContact myContact = mContacts.get(j);
                        if (contact.phoneNumber.equalsIgnoreCase(myContact.phoneNumber)) {
                            mContacts.remove(j);
                            // Frequent contacts follow their header at index + 1 + i. With 2
                            // recent and 3 frequent contacts, the frequent header sits at 3, its
                            // entries at 4 to 6, and "Other contacts" at 7.
                            addContactAtIndex(i + index + 1, contact);
                            break;
                        }
                    }
                }
                index += contacts.size() + 1;
            }
            // Whatever rows remain below this header are the contacts that were neither recent nor
            // frequent.
            addContactAtIndex(index, MyContact.getListViewTitle("Other contacts"));
        }
    }

    /**
     * Inserts at index, or appends when the index is at or past the end. This lets callers pass
     * positions computed before rows were removed without going out of bounds.
     */
    private void addContactAtIndex(int index, MyContact myContact) {
        if (index < mContacts.size()) {
            mContacts.add(index, myContact);
        } else {
            mContacts.add(myContact);
        }
    }

    /**
     * Loads contacts and groups, with groups first. Groups are dropped when deleted, disabled, or
     * not joined by the user, and plain entries when temporary or the user's own number. A group
     * entry with an empty gid is checked as a plain entry.
     */
    private void getContactsAndGroupList() {
        mContacts = AppDataManager.getInstance().getContacts(true);
        sortGroupsFirst();
        String myPhoneNumber = MainActivity.mLoginInfo.mobileNo;
        for (int i = mContacts.size() - 1; i >= 0; i--) {
            MyContact contact = mContacts.get(i);
            if (contact.isGroup && !TextUtils.isEmpty(contact.gid)) {
                if (contact.isDeleted || contact.isGroupDisabled || !MocaBridge.amIInGroup(contact.gid)) {
                    mContacts.remove(i);
                }
            } else if (contact.isTemp || contact.phoneNumber.equals(myPhoneNumber)) {
                mContacts.remove(i);
            }
        }
    }

    /**
     * Reorders mContacts into three runs: groups in their original order; named contacts, meaning
     * address-book entries plus others whose display name is not just their number, sorted
     * together by sortContact; and then entries whose display name equals their number.
     * checkAndAdd drops repeats by phone number within each run.
     */
    private void sortGroupsFirst() {
        if (mContacts == null || mContacts.size() == 0) {
            return;
        }
        List<MyContact> groupContacts = new ArrayList<>();
        List<MyContact> allContacts = new ArrayList<>();
        for (MyContact myContact : mContacts) {
            if (myContact.isGroup) {
                checkAndAdd(groupContacts, myContact);
            }
        }
        allContacts.addAll(groupContacts);
        List<MyContact> abContacts = new ArrayList<>();
        for (MyContact myContact : mContacts) {
            if (myContact.isAbContact && !myContact.isGroup) {
                checkAndAdd(abContacts, myContact);
            }
        }
        for (MyContact myContact : mContacts) {
            if (!myContact.isAbContact && !myContact.isGroup && !myContact.phoneNumber.equals(myContact.displayName)) {
                checkAndAdd(abContacts, myContact);
            }
        }
        AppCommon.sortContact(abContacts);
        allContacts.addAll(abContacts);
        for (MyContact myContact : mContacts) {
            // Number-only entries are checked against allContacts, so one already placed earlier,
            // such as a group whose name equals its number, is not added twice.
            if (myContact.phoneNumber.equals(myContact.displayName)) {
                checkAndAdd(allContacts, myContact);
            }
        }
        mContacts.clear();
        mContacts.addAll(allContacts);
    }

    /**
     * Appends only when no entry in the list has the same phone number.
     */
    private void checkAndAdd(List<MyContact> contacts, MyContact info) {
        if (!contains(contacts, info)) {
            contacts.add(info);
        }
    }

    /**
     * Compares by phone number only, so two distinct records with the same number count as equal.
     */
    private boolean contains(List<MyContact> myContacts, MyContact myContact) {
        for (MyContact contact : myContacts) {
            if (contact.phoneNumber.equals(myContact.phoneNumber)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when no group id is set, either null or empty, meaning the pick is not limited to one
     * group.
     */
    private boolean isOpenGroup() {
        return TextUtils.isEmpty(mGroupId);
    }

    /**
     * Sends each selected contact as a contact card. Setting the ContactShare sub type before
     * sending makes forwardChat wrap the card with that sub type when the new exchange format is
     * on. The method always returns true.
     */
    private boolean handleShareContact() {
        ChatViewRecyclerViewFragment.mChatSubType = ChatSubType.ContactShare;
        if (mForWhat.equals("" + Type.BlastMessage)) {
            // In the blast path, the targets come from mExtra, for example "5551234,group42". An
            // entry with the "group" prefix is sent as a group with the prefix removed. After all
            // targets, it goes back here instead of through moveToPrevFragment.
            String[] toContacts = TextUtils.split(mExtra, ",");
            for (String toPhone : toContacts) {
                List<MyContact> myContacts = mAdapter.getSelectedContacts();
                boolean ok = false;
                for (int i = 0; i < myContacts.size(); i++) {
                    MyContact myContact = myContacts.get(i);
                    ShareContact shareContact =
                            new ShareContact(myContact.displayName, myContact.phoneNumber, myContact.invite);
                    ok = forwardChat(toPhone.startsWith("group"), toPhone.replace("group", ""),
                            ChatType.ShareContact, shareContact.getSendMsg(), null);
                }
                // The check uses ok as left by the last card sent to this target.
                if (!ok) {
                    ToastMgr.add(Lang.getText("W116", "Unable to send. Try again later."),
                            mFragmentType.ordinal());
                }
            }
            MainActivity.getThis().onBackPressed(TAG + "=>shareContact");
        } else {
            List<MyContact> myContacts = mAdapter.getSelectedContacts();
            boolean ok = false;
            // A group target is addressed by its gid, a contact by its phone number.
            String toPhoneNumber = mContactTo.isGroup ? mContactTo.gid : mContactTo.phoneNumber;

            for (int i = 0; i < myContacts.size(); i++) {
                MyContact myContact = myContacts.get(i);
                ShareContact shareContact =
                        new ShareContact(myContact.displayName, myContact.phoneNumber, myContact.invite);
                ok = forwardChat(mContactTo.isGroup, toPhoneNumber, ChatType.ShareContact,
                        shareContact.getSendMsg(), null);
            }
            if (!ok) {
                ToastMgr.add(Lang.getText("W116", "Unable to send. Try again later."),
                        mFragmentType.ordinal());
            }
        }

        // Reset here as well, so the share sub type does not persist past this send.
        ChatViewRecyclerViewFragment.mChatSubType = ChatSubType.None;
        return true;
    }

    /**
     * Forwards messages to every selected id. If any message carries a file or sticker, the whole
     * batch goes to handleForwardMedia. Otherwise each message is sent as text to each recipient,
     * with a toast per message on failure. When exactly one recipient was picked and the first
     * message reached it, that chat opens at the end.
     */
    private boolean handleForwardChat() {
        for (int i = 0; i < mForwardChats.size(); i++) {
            ChatMsg target = mForwardChats.get(i);
            if (target.ft != null || target.sticker != null) {
                return handleForwardMedia();
            }
        }

        String targetNumber = null;
        for (int i = 0; i < mForwardChats.size(); i++) {
            ChatMsg target = mForwardChats.get(i);
            String content;

            // A message marked CEFORWARDEDMSG is re-encoded through ForwardMsg, from its stored
            // forward if it has one, otherwise from the message itself. The marker is then
            // cleared. With the new exchange format on, the Forward sub type is set so forwardChat
            // tags the payload.
            if (target.isExtra("CEFORWARDEDMSG")) {
                if (target.isForwarded && target.forwardedMsg != null) {
                    if (AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX) {
                        ChatViewRecyclerViewFragment.mChatSubType = ChatSubType.Forward;
                    }
                    content = ForwardMsg.getSendMsgByForward(target.forwardedMsg);
                } else {
                    if (AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX) {
                        ChatViewRecyclerViewFragment.mChatSubType = ChatSubType.Forward;
                    }
                    content = ForwardMsg.getSendMsgByChatMsg(target);
                }
                target.setExtra("");
            } else {
                content = target.msg;
            }
            StringBuilder failedUsers = new StringBuilder();
            int failCount = 0;
            List<String> contacts = mAdapter.getSelectedNumbers();
            for (String contact : contacts) {
                boolean ok = forwardChat(contact.charAt(0) != 'c', contact.substring(1),
                        ChatType.Msg, content, null);
                if (!ok) {
                    failCount++;
                    failedUsers.append(contact).append(", ");
                }
            }
            // Cleared after every message, so a plain message later in the batch is not sent with
            // the Forward sub type.
            ChatViewRecyclerViewFragment.mChatSubType = ChatSubType.None;

            // Only the first successful single-recipient send sets the target. Later messages keep
            // it as it is.
            if (TextUtils.isEmpty(targetNumber)) {
                if (contacts.size() == 1) {
                    if (failCount == 0 && failedUsers.length() == 0) {
                        VideoPlayer.setVideoPos(-1);
                        String firstNumber = contacts.get(0);
                        boolean isGroup = (firstNumber.charAt(0) != 'c');
                        firstNumber = firstNumber.substring(1);
                        if (isGroup) {
                            firstNumber = AppDataManager.getSpGroupPhoneNo(firstNumber);
                        }
                        targetNumber = firstNumber;
                    }
                }
            }
            // Every recipient failed for this message. Partial failure gets a separate toast.
            if (failCount == contacts.size()) {
                ToastMgr.add(Lang.getText("", "Unable to send any one"),
                        mFragmentType.ordinal());
            } else {
                if (failedUsers.length() != 0) {
                    ToastMgr.add(Lang.getText("", "Unable to send some of contacts"),
                            mFragmentType.ordinal());
                }
            }
        }
        if (!TextUtils.isEmpty(targetNumber)) {
            MyContact contact = AppDataManager.getInstance().getMyContact(targetNumber);
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, contact);
        }
        return true;
    }

    /**
     * Forwards up to AppConfig.MAX_SELECTION_FT_COUNT messages and warns when more were given.
     * Text items are sent with forwardChat. File items, and status posts when my status is ticked
     * with no recipients, become CopyFtFile entries that FileUtils.generateCopyChatFiles processes
     * in one call. It opens the chat after a clean single-recipient send unless my status is
     * ticked, and always returns true.
     */
    private boolean handleForwardMedia() {
        StringBuilder failedUsers = new StringBuilder();
        int failCount = 0;
        List<String> contacts = mAdapter.getSelectedNumbers();
        List<CopyFtFile> copyfiles = new ArrayList<>();
        if (mForwardChats.size() > AppConfig.MAX_SELECTION_FT_COUNT) {
            ToastMgr.add(Lang.getText("", "Files ignored, Maximum size is %s", String.valueOf(AppConfig.MAX_SELECTION_FT_COUNT)),
                    mFragmentType.ordinal());
        }
        // Items past the limit are skipped. For example, with a limit of 10 and 12 items, only the
        // first 10 are handled.
        for (int i = 0; i < Math.min(mForwardChats.size(), AppConfig.MAX_SELECTION_FT_COUNT); i++) {
            ChatMsg chat = mForwardChats.get(i);
            // Status-only posting, with my status ticked and no chats picked. Images whose size
            // exceeds the fixed byte threshold are compressed to a new path first; other files get
            // "getpath" as the destination.
            if (mIsMyStatusSelected && contacts.size() == 0) {
                CopyFtFile copyFtFile = new CopyFtFile();
                if (chat.type == ChatType.FtImage && chat.ft.total > 3145728L) {
                    ImgCompress img = new ImgCompress();
                    img.srcPath = chat.ft.path;
                    img.destPath = FileUtils.getDestPath(chat.type, chat.ft.path);
                    ImageCompressor.compressToFile(img);
                    chat.ft.path = img.destPath;
                    copyFtFile.isCopied = true;
                    copyFtFile.destPath = chat.ft.path;
                    copyFtFile.type = chat.type;
                    copyFtFile.msg = chat.msg;
                    copyFtFile.caption = chat.caption;
                    copyFtFile.directForward = chat.isExtra("CEFORWARDEDMSG");
                    copyFtFile.isContactPicker = true;
                    copyFtFile.isMyStatusSelected = mIsMyStatusSelected;
                    // isLast marks the final item of the whole list, not of the capped range.
                    copyFtFile.isLast = (i == (mForwardChats.size() - 1));
                    copyfiles.add(copyFtFile);
                } else {
                    copyFtFile.srcPath = chat.ft.path;
                    copyFtFile.destPath = "getpath";
                    copyFtFile.type = chat.type;
                    copyFtFile.caption = chat.caption;
                    copyFtFile.msg = chat.msg;
                    copyFtFile.directForward = chat.isExtra("CEFORWARDEDMSG");
                    copyFtFile.isContactPicker = true;
                    copyFtFile.isMyStatusSelected = mIsMyStatusSelected;
                    copyFtFile.isLast = (i == (mForwardChats.size() - 1));
                    copyfiles.add(copyFtFile);
                }
            }

            for (String contact : contacts) {
                boolean isGroup = (contact.charAt(0) != 'c');
                contact = contact.substring(1);

                // A message without a file transfer, such as a sticker, is sent directly to each
                // recipient. It is re-encoded first when it carries the forwarded marker.
                if (chat.ft == null) {
                    String content;
                    if (chat.isExtra("CEFORWARDEDMSG")) {
                        if (chat.isForwarded && chat.forwardedMsg != null) {
                            if (AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX) {
                                ChatViewRecyclerViewFragment.mChatSubType = ChatSubType.Forward;
                            }
                            content = ForwardMsg.getSendMsgByForward(chat.forwardedMsg);
                        } else {
                            if (AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX) {
                                ChatViewRecyclerViewFragment.mChatSubType = ChatSubType.Forward;
                            }
                            content = ForwardMsg.getSendMsgByChatMsg(chat);
                        }
                    } else {
                        content = chat.msg;
                    }
                    boolean ok = forwardChat(isGroup, contact, chat.type, content, null);
                    if (!ok) {
                        failCount++;
                        failedUsers.append(contact).append(", ");
                    }
                    continue;
                }

                // An oversized file is skipped with a toast for this recipient, and the loop moves
                // on to the next one.
                if (FileUtils.getFileSize(chat.ft.path) > ChatUtils.MAX_FT_SIZE) {
                    ToastMgr.add(Lang.getText("", "File size is more than %s MB, Please " +
                            "choose another file", "" + ChatUtils.MAX_FT_SIZE_IN_MB), mFragmentType.ordinal());
                    continue;
                }
                CopyFtFile copyFtFile = new CopyFtFile();
                // Images are always compressed before forwarding. The compressed path replaces the
                // message's file path and serves as both source and destination of the copy.
                if (chat.type == ChatType.FtImage) {
                    ImgCompress img = new ImgCompress();
                    img.srcPath = chat.ft.path;
                    img.destPath = FileUtils.getDestPath(chat.type, chat.ft.path);
                    ImageCompressor.compressToFile(img);
                    chat.ft.path = img.destPath;
                    copyFtFile.srcPath = chat.ft.path;
                    copyFtFile.destPath = chat.ft.path;
                    copyFtFile.type = chat.type;
                    copyFtFile.isGroup = isGroup;
                    copyFtFile.toPhoneNumber = contact;
                    copyFtFile.caption = chat.caption;
                    copyFtFile.msg = chat.msg;
                    copyFtFile.isContactPicker = true;
                    copyFtFile.directForward = chat.isExtra("CEFORWARDEDMSG");
                    // phoneNumbers holds every selected id, still prefixed, alongside the first
                    // recipient in toPhoneNumber.
                    copyFtFile.phoneNumbers = contacts;
                    copyFtFile.isMyStatusSelected = mIsMyStatusSelected;
                    copyFtFile.isLast = (i == (mForwardChats.size() - 1));
                    copyfiles.add(copyFtFile);
                } else {
                    copyFtFile.srcPath = chat.ft.path;
                    copyFtFile.destPath = "getpath";
                    copyFtFile.type = chat.type;
                    copyFtFile.isGroup = isGroup;
                    copyFtFile.toPhoneNumber = contact;
                    copyFtFile.caption = chat.caption;
                    copyFtFile.msg = chat.msg;
                    copyFtFile.isContactPicker = true;
                    copyFtFile.directForward = chat.isExtra("CEFORWARDEDMSG");
                    copyFtFile.phoneNumbers = contacts;
                    copyFtFile.isMyStatusSelected = mIsMyStatusSelected;
                    copyFtFile.isLast = (i == (mForwardChats.size() - 1));
                    copyfiles.add(copyFtFile);
                }
                // After one entry is queued the recipient loop stops, so each file message yields
                // a single CopyFtFile that carries the full recipient list.
                break;
            }
        }

        ChatViewRecyclerViewFragment.mChatSubType = ChatSubType.None;
        if (copyfiles.size() != 0) {
            FileUtils.generateCopyChatFiles(copyfiles, false);
        }

        // A clean single-recipient send opens that chat, unless the media is also going to my
        // status, and returns early without the failure toasts.
        if (contacts.size() == 1) {
            if (failCount == 0 && failedUsers.length() == 0) {
                VideoPlayer.setVideoPos(-1);
                String firstNumber = contacts.get(0);
                boolean isGroup = (firstNumber.charAt(0) != 'c');
                firstNumber = firstNumber.substring(1);
                if (isGroup) {
                    firstNumber = AppDataManager.getSpGroupPhoneNo(firstNumber);
                }
                MyContact contact = AppDataManager.getInstance().getMyContact(firstNumber);
                if (!mIsMyStatusSelected) {
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView,
                            contact);
                }
                return true;
            }
        }
        if (failCount == mForwardChats.size()) {
            ToastMgr.add(Lang.getText("", "Unable to send any one"),
                    mFragmentType.ordinal());
        } else {
            if (failedUsers.length() != 0) {
                ToastMgr.add(Lang.getText("", "Unable to send some of contacts"),
                        mFragmentType.ordinal());
            }
        }
        return true;
    }

    /**
     * Sends without a caption. A non-empty path sends a file; otherwise content is sent as a
     * message.
     */
    public boolean forwardChat(boolean isGroup, String id, ChatType type, String content,
                               String path) {
        return forwardChat(isGroup, id, type, content, path, null);
    }

    /**
     * Sends one message or file and, on success, records a local copy. Files go through the group
     * or contact file API. Text is wrapped as ExChangeMsg XML when the new exchange format is on,
     * using the current shared sub type. The id buffer is handed to the send call, and its text
     * becomes the stored message id. It returns whether the send status was OK.
     */
    public boolean forwardChat(boolean isGroup, String id, ChatType type, String content,
                               String path, String caption) {
        boolean ok = true;
        StringBuffer messageId = new StringBuffer();
        FileTransfer ft = null;
        if (!TextUtils.isEmpty(path)) {
            ft = new FileTransfer(true, path);
            MOCA_STATUS_CODE status = isGroup ?
                    Moca.instance().sendFileToGroup(id, path, null, "", messageId)
                    : Moca.instance().sendFileToContact(id, path, null, "", messageId);
            // proceedToNext gets a null message, so it shows no toast and only checks the status.
            ok = proceedToNext(status, "ftforward", null);
        } else {
            String xmlMsg = content;
            if (AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX) {
                xmlMsg = new ExChangeMsg(content, 0, ChatViewRecyclerViewFragment.mChatSubType, "")
                        .toXmlString();
            }
            MOCA_STATUS_CODE status = isGroup ?
                    Moca.instance().sendGroupIM(xmlMsg, id, null, messageId)
                    : Moca.instance().sendIM(xmlMsg, id, null, messageId);
            ok = status == MOCA_STATUS_CODE.MOCA_STATUS_OK;
            // The stored copy keeps the text exactly as sent, so prepareChatMsg parses the same
            // XML the recipient gets.
            content = xmlMsg;
        }

        if (ok) {
            ChatMsg chat = prepareChatMsg(messageId.toString(), content, type, ft, caption);
            chat.isGroup = isGroup;
            // Groups are looked up by their group phone number. A recipient not yet known is added
            // as a contact so the message has a chat to attach to.
            if (isGroup) {
                id = AppDataManager.getSpGroupPhoneNo(id);
            }
            MyContact contact = AppDataManager.getInstance().getMyContact(id);
            if (contact == null) {
                contact = AppDataManager.getInstance().addContact(id, null, null);
            }
            // The gid is copied only when the stored contact is itself a group and the send went
            // to a group.
            if (contact != null && contact.isGroup && isGroup) {
                chat.gid = contact.gid;
            }
            chat.setReqContactInfo(contact);
            chat.normalize();
            AppDataManager.getInstance().addChatMsg(chat, true);
        }
        return ok;
    }

    /**
     * Returns true for an OK status. Otherwise it shows errMsg when one is given and returns
     * false.
     */
    private boolean proceedToNext(MOCA_STATUS_CODE status, String functionName, String errMsg) {
        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return true;
        }
        if (!TextUtils.isEmpty(errMsg)) {
            ToastMgr.add(errMsg, -1);
        }
        return false;
    }

    /**
     * Builds the local record of a sent message and decides its chat type. Exchange XML is parsed
     * first; then the first of sticker, location, contact card, meeting, forward, URL and emoji
     * parsers that accepts the content sets the type. Content that none of them accept keeps the
     * given type. The timestamp is the current time, and the status starts as Sending.
     */
    private ChatMsg prepareChatMsg(String messageid, String content, ChatType type, FileTransfer ft, String caption) {
        ChatMsg currChat = new ChatMsg();
        currChat.id = messageid;
        currChat.msg = content;
        currChat.type = type;
        currChat.caption = caption;
        // For an exchange message of type 0, a non-None sub type is expanded by exChangeNormalize;
        // otherwise the inner text replaces the XML. If parsing fails, the record is marked as
        // unsupported and its text is replaced with a notice.
        if (ChatUtils.isExchangeMsg(content)) {
            if (currChat.exChangeMsg == null) {
                currChat.exChangeMsg = AppCommon.ExChangeMsg.parse(content);
            }
            if (currChat.exChangeMsg != null) {
                if (currChat.exChangeMsg.type == 0) {
                    if (currChat.exChangeMsg.chatSubType != ChatSubType.None) {
                        currChat.exChangeNormalize();
                    } else {
                        currChat.msg = currChat.exChangeMsg.msg;
                    }
                }
            } else {
                currChat.verNotSupported = true;
                currChat.msg = "This message not supported in this version";
            }
        } else if ((currChat.sticker = Sticker.get(content)) != null) {
            currChat.type = ChatType.Sticker;
        } else if ((currChat.shareLocation = ShareLocation.get(content)) != null) {
            currChat.type = ChatType.ShareLocation;
        } else if ((currChat.shareContact = ShareContact.get(content)) != null) {
            currChat.type = ChatType.ShareContact;
        } else if ((currChat.scheduleMeeting = ScheduleMeeting.get(content)) != null) {
            currChat.type = ChatType.ScheduleMeeting;
        } else if ((currChat.forwardedMsg = ForwardMsg.get(content)) != null) {
            currChat.type = ChatType.ForwardMessage;
        } else if ((currChat.urlMsg = UrlMsg.get(content)) != null) {
            currChat.type = ChatType.Url;
        } else if ((currChat.emojicon = Emojicon.get(content)) != null) {
            currChat.type = ChatType.Emoticon;
        }

        currChat.msgAt = System.currentTimeMillis();
        currChat.status = ChatStatus.Sending;
        currChat.ft = ft;
        return currChat;

    }

    /**
     * Creates a group or adds members, depending on mGroupId. With no id, a group is created,
     * named from the picked contacts' display names. A temporary id that yields a name creates a
     * group with that name. An existing group gets each picked contact added. Selected group ids
     * are ignored. Creation fails with a toast when the name already exists.
     */
    private boolean handleAddContactsToGroup() {
        StringBuilder failedUsers = new StringBuilder();
        int successCount = 0;
        List<String> contacts = mAdapter.getSelectedNumbers();

        if (TextUtils.isEmpty(mGroupId)) {
            // The name joins display names with ", ", falling back to the number for unknown
            // contacts. For example, Ann and 5551234 give "Ann, 5551234".
            StringBuilder groupName = new StringBuilder();
            List<String> list = new ArrayList<>();
            for (String contact : contacts) {
                boolean isGroup = (contact.charAt(0) != 'c');
                contact = contact.substring(1);
                if (!isGroup) {
                    list.add(contact);
                    MyContact myContact = AppDataManager.getInstance().getMyContact(contact);
                    if (groupName.length() != 0) {
                        groupName.append(", ");
                    }
                    if (myContact != null) {
                        groupName.append(myContact.displayName);
                    } else {
                        groupName.append(contact);
                    }
                }
            }
            // Names longer than 64 characters are shortened with StringBuilder.delete before the
            // exists check.
            int length = groupName.length();
            if (length > 64) {
                groupName.delete(64, length - 1);
            }

            if (MocaBridge.isGroupNameExists(groupName.toString())) {
                ToastMgr.add(Lang.getText("", "Group name is already exists," +
                        "Please give another name"), mFragmentType.ordinal());
                return false;
            }
            boolean result = MocaBridge.createGroup(groupName.toString(), list);
            if (!result) {
                ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
            }
            return result;
        }

        // A temporary group id carries the name the user typed. That name is checked and used to
        // create the group with the picked contacts.
        String gname = AppUtils.getGroupNameFromTempGid(mGroupId);
        if (!TextUtils.isEmpty(gname)) {
            List<String> list = new ArrayList<>();
            for (String contact : contacts) {
                boolean isGroup = (contact.charAt(0) != 'c');
                contact = contact.substring(1);
                if (!isGroup) {
                    list.add(contact);
                }
            }

            if (MocaBridge.isGroupNameExists(gname)) {
                ToastMgr.add(Lang.getText("", "Group name is already exists,Please give another name"), mFragmentType.ordinal());
                return false;
            }
            boolean retVal = MocaBridge.createGroup(gname, list);
            if (!retVal) {
                ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
            }
            return retVal;
        }

        if (!TextUtils.isEmpty(mGroupId)) {
            MyContact info =
                    AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(mGroupId));
            if (info != null) {
                // The group's profile opens before the adds run, whatever their outcome.
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.BuddyProfile, info);
            }
            for (String contact : contacts) {
                boolean isGroup = (contact.charAt(0) != 'c');
                contact = contact.substring(1);
                if (!isGroup) {
                    MyContact myContact = AppDataManager.getInstance().getMyContact(contact);
                    MOCA_STATUS_CODE result;
                    if (myContact != null) {
                        // Known contacts are added with their stored name, type and email. Unknown
                        // numbers use the number as the name, "Mobile" as the type and no email.
                        result = Moca.instance().addContactToGroup(mGroupId, contact,
                                myContact.displayName,
                                myContact.type, myContact.email);
                    } else {
                        result = Moca.instance().addContactToGroup(mGroupId, contact, contact,
                                "Mobile", "");
                    }
                    if (result != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        if (failedUsers.length() != 0) {
                            failedUsers.append(", ");
                        }
                        if (myContact != null) {
                            contact = myContact.displayName;
                        }
                        failedUsers.append(contact);
                    } else {
                        successCount++;
                    }
                }
            }

            if (failedUsers.length() != 0) {
                ToastMgr.add(Lang.getText("", "Unable to add '%s' to group. Try again later", failedUsers.toString())
                        , mFragmentType.ordinal());
            }
            // Returns true when at least one add succeeded, so partial success still moves on.
            // Failed names are listed in one toast.
            if (successCount == 0) {
                return false;
            }
            return true;
        } else {
            ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
            MainActivity.getThis().onBackPressed(TAG + "=>addContactToGroup");
            return false;
        }
    }

    /**
     * Starts or extends a group call with the picked contacts, leaving out groups and the user's
     * own number. It does nothing while a phone call is active. With no session it starts a new
     * group call. A group session gets the contacts added and recorded as conference parties, and
     * a one-to-one session is escalated. Only the add-participants path can return true, and only
     * when Moca reports OK.
     */
    private boolean handleGroupCall() {
        if (GsmPhoneStateListener.isActive(true)) {
            return false;
        }
        List<String> contacts = mAdapter.getSelectedNumbers();
        List<String> list = new ArrayList<>();

        for (String contact : contacts) {
            boolean isGroup = (contact.charAt(0) != 'c');
            contact = contact.substring(1);
            if (!isGroup) {
                if (!MainActivity.isSelf(contact)) {
                    list.add(contact);
                }
            }
        }

        if (TextUtils.isEmpty(mSessionId)) {
            MocaBridge.groupCallStart(mGroupId, list, mIsVideo);
        } else {
            CallObj callObj = AppDataManager.getInstance().getCallObj(mSessionId, mSessionId);
            if (callObj != null) {
                if (callObj.isGroup) {
                    MOCA_STATUS_CODE status = Moca.instance().conferenceAddParticipants(mSessionId, list);
                    callObj.setConfParties("", list);
                    return status == MOCA_STATUS_CODE.MOCA_STATUS_OK;
                } else {
                    MocaBridge.escalateToGroupCall(mSessionId, list, mIsVideo);
                }
            }
        }
        return false;
    }

    /**
     * A meeting pick returns to the meeting screen and consumes the back press. A gallery pick
     * clears the main activity's intent action. A group that does not exist yet reopens the
     * group-name input with its temporary name. Returning false lets the caller carry on with its
     * normal back handling.
     */
    public boolean onBackPressed() {
        if (mType == Type.CreateMeeting) {
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.CreateMeeting, mMeetingInfo);
            return true;
        }
        if (mType == Type.GalleryForward) {
            AppDataManager.clearMainActivityIntentAction();
        } else if (mType == Type.AddContactToGroup && AppDataManager.getInstance().getGroup(mGroupId) == null) {
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.Input,
                    SettingsRecyclerviewFragment.prepareInitValues("input_group_name",
                            AppUtils.getGroupNameFromTempGid(mGroupId)));
        }
        return false;
    }

    /**
     * Asks whether to discard changes. Discard resets mType to None before going back, so
     * onBackPressed then skips all of its mode-specific steps.
     */
    private void showDiscardDialog() {
        AlertDialog.Builder builder;
        if (CustomTheme.isDarkTheme()) {
            builder = new AlertDialog.Builder(MainActivity.getThis(),
                    android.R.style.Theme_DeviceDefault_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(MainActivity.getThis(),
                    android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        }

        builder.setMessage(Lang.getText("", "Discard changes?"))
                .setPositiveButton(Lang.getText("", "Discard"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                mType = Type.None;
                                MainActivity.getThis().onBackPressed();
                            }
                        })
                .setNegativeButton(Lang.getText("V50", "Cancel"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        mDiscardDialog = builder.create();
        mDiscardDialog.show();
        CustomTheme.getInstance().setDialogBackground(mDiscardDialog.getWindow());
    }

    /**
     * Dismisses the static dialog only when it exists and is showing.
     */
    private void dismissDiscardDialog() {
        if (mDiscardDialog != null) {
            if (mDiscardDialog.isShowing()) {
                mDiscardDialog.dismiss();
            }
        }
    }

    @Override
    public void onPause() {
        // Records the pause so the next onStart keeps the current rows and selection. It also
        // closes every dialog and popup this screen may have opened.
        super.onPause();
        mState = "onPause";
        AppUtils.dismissSubscribeDialog();
        dismissDiscardDialog();
        showBlastMsgPopupMenu(false);
        MainActivity.getThis().dismissContactPopupDialog();
    }

    /**
     * Stores the search flag and query, then reapplies them to the current rows without reloading
     * contacts.
     */
    public void doSearch(boolean isSearch, String searchQry) {
        mIsSearchOn = isSearch;
        mSearchQryStr = searchQry;
        updateListView("search");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Search is always offered. The blast mode adds "Create group", visible only when
        // something is selected, and a white "More" icon that opens the select-all popup.
        menu.findItem(R.id.action_search).setTitle(Lang.getText("D306", "Search")).setVisible(true);

        if (mType == Type.BlastMessage) {
            boolean isVisible = (mAdapter.getSelectedContacts().size() > 0) ? true : false;
            Drawable icon = BitmapUtils.getColorFilter(R.drawable.ic_more_vertical, Color.WHITE, MainActivity.getColorAppIcon
                    (true));
            menu.findItem(R.id.action_schedule_meeting_create).setTitle(Lang.getText("", "Create group")).setVisible(isVisible);
            menu.findItem(R.id.action_chat_more_menu).setTitle(Lang.getText("D45", "More"));
            menu.findItem(R.id.action_chat_more_menu).setIcon(icon).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_chat_more_menu:
                showBlastMsgPopupMenu(true);
                break;
            case R.id.action_schedule_meeting_create:
                // Refuses to create a blast group when AppDataManager reports the selection
                // already exists. Otherwise it hands the selection to the input screen for naming.
                boolean existsList = AppDataManager.getInstance().existsBlastParties(mAdapter.getSelectedContacts());
                if (existsList) {
                    ToastMgr.add(Lang.getText("", "Selected party already exist in " +
                            "Meeting, Please choose another party"), mFragmentType.ordinal());
                } else {
                    UserInputFragment.setInputInfo(UserInputType.CreateBlastGroup, "Create Blast Group",
                            "", -1, mAdapter.getSelectedContacts());

                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.Input);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Counts real rows by skipping header rows, which carry a non-empty uiListViewTitle. For
     * example, 2 headers and 5 contacts give 5.
     */
    private int getContactSize(List<MyContact> contacts) {
        int size = 0;
        for (int index = 0; index < contacts.size(); index++) {
            MyContact contact = contacts.get(index);
            if (TextUtils.isEmpty(contact.uiListViewTitle)) {
                size += 1;
            }
        }
        return size;
    }

    /**
     * Always dismisses and drops any open popup first, so passing false only closes it. When
     * shown, it offers "Select all" while fewer rows are selected than exist and "Unselect all"
     * while something is selected. The popup is 240 dp wide on normal screens and 275 dp
     * otherwise.
     */
    private void showBlastMsgPopupMenu(boolean show) {
        if (mBlastMsgPopupMenu != null) {
            if (mBlastMsgPopupMenu.isShowing()) {
                mBlastMsgPopupMenu.dismiss();
            }
            mBlastMsgPopupMenu = null;
        }

        if (!show) {
            return;
        }
        mBlastMsgPopupMenuItems.clear();
        boolean result = ScreenInfo.NORMAL;
        if (mAdapter.getSelectedContacts().size() < getContactSize(mContacts)) {
            mBlastMsgPopupMenuItems.add(new CustomPopupMenuItem("selection", -1, Lang
                    .getText("", "Select all")));
        }
        if (mAdapter.getSelectedContacts().size() != 0) {
            mBlastMsgPopupMenuItems.add(new CustomPopupMenuItem("unselection", -1,
                    Lang.getText("", "Unselect all")));
        }
        mBlastMsgPopupMenu = new CustomPopupMenu(getActivity(), -1, null, null);
        mBlastMsgPopupMenu.setItems(mBlastMsgPopupMenuItems,
                new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
                    @Override
                    public void onCustomPopupMenuItemClick(int clickedIndex, boolean isClick,
                                                           CustomPopupMenuItem info) {
                        if (isClick) {
                            // The strip adapter is created here because the popup can be used
                            // before any selection has created it.
                            if (mSelectedAdapter == null) {
                                mSelectedAdapter = new SelectedContactsAdapter(MainActivity.getThis());
                            }
                            switch (info.id) {
                                case "unselection":
                                    mAdapter.removeSelection();
                                    // The strip is refreshed with an empty list after clearing and
                                    // with mContacts after selecting all. The options menu is then
                                    // rebuilt so "Create group" visibility follows the change.
                                    showSelectedList(new ArrayList<MyContact>());
                                    break;
                                case "selection":
                                    mAdapter.setSelection();
                                    showSelectedList(mContacts);
                                    break;
                            }
                            MainActivity.getThis().invalidateOptionsMenu();
                        }
                        showBlastMsgPopupMenu(false);
                    }
                });

        mBlastMsgPopupMenu.setWidth(ScreenInfo.getDPIvalue(result ? 240 : 275));
        mBlastMsgPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mBlastMsgPopupMenu.setOutsideTouchable(true);
        mBlastMsgPopupMenu.setGravity(Gravity.TOP | Gravity.RIGHT);
        mBlastMsgPopupMenu.setAppBgColor(false);
        mBlastMsgPopupMenu.showAsDialog();
    }

    /**
     * False when no picker has attached yet. Otherwise it asks the last attached instance whether
     * its view is active.
     */
    public static boolean isActive() {
        if (mThis == null) {
            return false;
        }
        return mThis.isActiveView();
    }

    private static void setThis(ContactsPickerFragment fragment) {
        mThis = fragment;
    }

    /**
     * Returns the last attached instance, or null before the first attach.
     */
    public static ContactsPickerFragment getThis() {
        return mThis;
    }

    /**
     * Shows the OK button unless nothing is selected while at least one pick is required. A ticked
     * my-status row, when shown, keeps the button visible even with no picks. For example, a group
     * call with no existing call has mMinCount 0, so OK shows with zero selected. Blast mode also
     * refreshes the menu.
     */
    public void showSendButton(List<String> selectedNumbers) {
        boolean isVisible = !mIsShowMyStatus || !mIsMyStatusSelected ? (selectedNumbers.size() == 0 && mMinCount != 0) ? false : true : true;
        mIbOk.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (mType == Type.BlastMessage) {
            MainActivity.getThis().invalidateOptionsMenu();
        }
    }

    /**
     * Hides the strip for zero or one selection and shows it for two or more, then resizes the
     * strip and the list for the new count.
     */
    public void showSelectedList(List<MyContact> contactList) {
        if (mSelectedAdapter == null) {
            mSelectedAdapter = new SelectedContactsAdapter(MainActivity.getThis());
        }
        if (contactList.size() <= 1) {
            mRvSelectedList.setVisibility(View.GONE);
        } else {
            mRvSelectedList.setVisibility(View.VISIBLE);
            mSelectedAdapter.setData(contactList);
            mRvSelectedList.setAdapter(mSelectedAdapter);
        }

        setSelectedListLayoutParam(contactList);
    }

    /**
     * Updates the strip after one row is toggled. It reads the adapter's full selection for the
     * visibility and size checks, while adding or removing the single contact in the strip
     * adapter. The strip data is reloaded from the full selection only on additions.
     */
    public void addOrRemoveSelectedList(boolean isShow, MyContact contact) {
        List<MyContact> uiSelectedNumbers = new ArrayList<>();
        if (mAdapter != null) {
            uiSelectedNumbers.addAll(mAdapter.getSelectedContacts());
        }
        if (mSelectedAdapter == null) {
            mSelectedAdapter = new SelectedContactsAdapter(MainActivity.getThis());
        }
        if (isShow) {
            mSelectedAdapter.add(contact);
        } else {
            mSelectedAdapter.remove(contact);
        }
        if (uiSelectedNumbers.size() <= 1) {
            mRvSelectedList.setVisibility(View.GONE);
        } else {
            mRvSelectedList.setVisibility(View.VISIBLE);
            if (isShow) {
                mSelectedAdapter.setData(uiSelectedNumbers);
                mRvSelectedList.setAdapter(mSelectedAdapter);
            }
        }

        setSelectedListLayoutParam(uiSelectedNumbers);
    }

    /**
     * Does nothing for a null contact; otherwise it opens the contact popup with the contact's
     * gid.
     */
    private void showContactDialog(MyContact contact) {
        if (contact == null) {
            return;
        }
        MainActivity.getThis().showContactPopupDialog(MainActivity.getThis(), contact, contact.gid);
    }

    /**
     * Picker modes. Names double as the strings passed through move, so renaming a constant
     * changes what Type.parse accepts.
     */
    public enum Type {
        None,
        ChatForward,
        GalleryForward,
        AddContactToGroup,
        GroupCall,
        GroupAudioCall,
        GroupVideoCall,
        BlastMessage,
        ShareContact,
        CreateMeeting,
        CallTransfer,
        FabAction,
        ShareFromContact,
        MyStatusPrivacyContact,
        CallForwardTo,
        CallForwardExclusion;

        /**
         * Matches the text to a constant name case-insensitively. For example, "chatforward" gives
         * ChatForward, and null, "" or an unknown name give None.
         */
        static Type parse(String typeStr) {
            if (!TextUtils.isEmpty(typeStr)) {
                typeStr = typeStr.toLowerCase();
                Type[] types = Type.values();
                for (Type type : types) {
                    if (("" + type).toLowerCase().equals(typeStr)) {
                        return type;
                    }
                }
            }

            return None;
        }
    }

    /**
     * Feeds the grid of selected contacts above the list. Names and photo info are kept in two
     * lists that must stay index-aligned, because onBindViewHolder reads both at the same
     * position.
     */
    private class SelectedContactsAdapter extends RecyclerView.Adapter<SelectedContactsAdapter.ViewHolder> {
        private final float PIC_SIZE;
        private List<MyContact> _mSelectedContacts = new ArrayList<>();
        /**
         * One photo entry per selected contact, at the same index as the contact.
         */
        private final List<BitmapLoadingProcess.BitmapInfo> _mBitmapInfos = new ArrayList<>();

        SelectedContactsAdapter(Context context) {
            // Photo size comes from the buddy profile icon dimension and is applied to each photo
            // request.
            PIC_SIZE = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView ivContactPhoto;
            private TextView tvDisplayName;
            private TextView tvContactPhotoChar;
            private View vBuddyPresence;
            private ImageView ivBlocked;
            private ImageView ivRemoveParty;

            ViewHolder(View itemView) {
                super(itemView);
                ivContactPhoto = (ImageView) itemView.findViewById(R.id.cmpiIvPhoto);
                tvDisplayName = (TextView) itemView.findViewById(R.id.cmpiTvDisplayName);
                tvContactPhotoChar = (TextView) itemView.findViewById(R.id.cmpiTvChar);
                vBuddyPresence = itemView.findViewById(R.id.cmpiVBuddyPresence);
                ivBlocked = (ImageView) itemView.findViewById(R.id.cmpiIvBlocked);
                ivRemoveParty = (ImageView) itemView.findViewById(R.id.cmpiIvRemoveParty);
                ivContactPhoto.setClipToOutline(true);
                tvContactPhotoChar.setClipToOutline(true);
            }
        }

        /**
         * Replaces both lists. A null or empty list leaves both empty.
         */
        void setData(List<MyContact> participants) {
            _mSelectedContacts.clear();
            _mBitmapInfos.clear();
            if (participants == null || participants.size() == 0) {
                return;
            }
            _mSelectedContacts.addAll(participants);

            for (int i = 0; i < participants.size(); i++) {
                MyContact participant = participants.get(i);
                setBitmapPic(participants.size(), participant);
            }
        }

        /**
         * Builds photo info keyed by phone number and gid joined with "_". The user's own entry
         * uses the login picture and name. Others use a fixed resource when extraOptResId is not
         * -1, otherwise their downloaded path or photo URI. The display character comes from the
         * name.
         */
        private void setBitmapPic(int totalMessages, MyContact participant) {
            BitmapLoadingProcess.BitmapInfo bitmapInfo = new
                    BitmapInfo(participant.phoneNumber + "_" + participant.gid, totalMessages, -1);
            bitmapInfo.setSize(PIC_SIZE, PIC_SIZE);
            if (MainActivity.isSelf(participant.phoneNumber)) {
                bitmapInfo.setDownloadPathOrUri(MainActivity.mLoginInfo.selfPicPath, "");
                bitmapInfo.setDisplayChar(AppCommon.getCharForCustomPic(MainActivity.mLoginInfo.displayName));
            } else {
                if (participant.extraOptResId != -1) {
                    bitmapInfo.setDefaultResId(participant.extraOptResId);
                } else {
                    bitmapInfo.setDownloadPathOrUri(participant.downloadedPath, participant.photoUri);
                }
                bitmapInfo.setDisplayChar(AppCommon.getCharForCustomPic(participant.displayName));
            }

            _mBitmapInfos.add(bitmapInfo);
        }

        /**
         * Removes the photo entry at the position, if one exists there.
         */
        private void removeBitmapPic(int position) {
            if (_mBitmapInfos.size() > position) {
                _mBitmapInfos.remove(position);
            }
        }

        /**
         * Appends a contact that is not already listed, according to List.contains, together with
         * its photo entry, and notifies the grid.
         */
        public void add(MyContact contact) {
            if (!_mSelectedContacts.contains(contact)) {
                int position = _mSelectedContacts.size();
                _mSelectedContacts.add(position, contact);
                setBitmapPic(position, contact);
                notifyItemInserted(position);
                notifyItemRangeChanged(position, _mSelectedContacts.size());
            }
        }

        /**
         * Removes the first entry whose phone number matches, ignoring case, together with its
         * photo entry, so both lists stay aligned.
         */
        public void remove(MyContact contact) {
            for (int i = 0; i < _mSelectedContacts.size(); i++) {
                MyContact mContact = _mSelectedContacts.get(i);
                if (contact.phoneNumber.equalsIgnoreCase(mContact.phoneNumber)) {
                    int position = i;
                    _mSelectedContacts.remove(position);
                    removeBitmapPic(position);
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, _mSelectedContacts.size());
                    break;
                }
            }
        }

        /**
         * Removes the contact and the photo entry at the given position. The caller must pass the
         * contact's own position, or the lists fall out of step.
         */
        public void remove(MyContact contact, int position) {
            _mSelectedContacts.remove(contact);
            removeBitmapPic(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, _mSelectedContacts.size());
        }

        @Override
        public SelectedContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                    .create_meeting_participant_item, parent, false);
            SelectedContactsAdapter.ViewHolder vh = new SelectedContactsAdapter.ViewHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(SelectedContactsAdapter.ViewHolder holder, int position) {
            // Binds the name and photo for the position and hides the presence and blocked marks.
            // The remove icon is always shown.
            final MyContact myContact = _mSelectedContacts.get(position);
            holder.tvDisplayName.setText(myContact.displayName);
            holder.ivRemoveParty.setVisibility(View.VISIBLE);
            holder.ivBlocked.setVisibility(View.GONE);
            holder.vBuddyPresence.setVisibility(View.GONE);
            MainActivity.mBmLoader.loadBitmap(holder.ivContactPhoto, holder.tvContactPhotoChar, getBitmapInfo(position));

            holder.ivRemoveParty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing here goes through the picker adapter, so the row's selection state
                    // and this strip are updated together.
                    if (mAdapter != null) {
                        mAdapter.removedSelection(myContact);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return _mSelectedContacts.size();
        }

        /**
         * Returns the photo info at the same index as the contact.
         */
        BitmapInfo getBitmapInfo(int position) {
            return _mBitmapInfos.get(position);
        }
    }
}
