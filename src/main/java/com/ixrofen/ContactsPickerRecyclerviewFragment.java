/*
 * Lets the user pick contacts and groups from a list, then acts on the picked set in one of
 * several modes held in mType: starting or growing a group call, adding group members, forwarding
 * chats or media, sharing contacts, choosing meeting participants, transferring a call, or setting
 * status privacy. setInitValues fixes the mode and its payload before the view exists.
 * onCreateView binds the views, and onStart sets the title, limits and send button before
 * updateListView builds mContacts through prepareData and hands them to
 * ContactsPickerRecyclerviewAdapter. The send button passes through a touch flash to
 * onSendButtonClicked, which runs a per-mode handler and, when that reports true, leaves through
 * moveToPrevFragment. Message sends go through forwardChat, which calls Moca.instance() and
 * records a local ChatMsg; static fields carry the live instance, title, limit and lifecycle state
 * to other screens.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.AppCommon.CallObj;
import com.ixrofen.AppCommon.ChatMsg;
import com.ixrofen.AppCommon.ChatStatus;
import com.ixrofen.AppCommon.ChatType;
import com.ixrofen.AppCommon.CopyFtFile;
import com.ixrofen.AppCommon.ExChangeMsg;
import com.ixrofen.AppCommon.FileTransfer;
import com.ixrofen.AppCommon.GalleryImage;
import com.ixrofen.AppCommon.ImgCompress;
import com.ixrofen.AppCommon.MeetingInfo;
import com.ixrofen.AppCommon.MyContact;
import com.ixrofen.AppCommon.MyGroup;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess.BitmapInfo;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.ForwardMsg;
import com.ixrofen.apputils.GsmPhoneStateListener;
import com.ixrofen.apputils.ImageCompressor;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.RecyclerTouchListener;
import com.ixrofen.apputils.ScheduleMeeting;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ScreenInfo.DisplayArea;
import com.ixrofen.apputils.ShareContact;
import com.ixrofen.apputils.ShareLocation;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.apputils.UrlMsg;
import com.ixrofen.dialogs.CustomPopupMenu;
import com.ixrofen.emoji.emoji.Emojicon;
import com.ixrofen.scribble.Sticker;
import com.ixrofen.theme.CustomTheme;
import com.ixrofen.videoplayer.VideoPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import static com.ixrofen.AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX;

/**
 * Implements click, flash and custom-animation callbacks so that both action buttons reach
 * onFlash, either directly or after their animation ends, before any send work starts.
 */
public class ContactsPickerRecyclerviewFragment extends SuperFragment implements View.OnClickListener, TouchFlash.OnFlashListener, CustomAnim.OnCustomAnimListener {
    private static final String TAG = "ContactsPickerRecyclerviewFragment";

    private RecyclerView mRvSelectedList;
    private RelativeLayout mRlMyStatus;
    private ImageView mIvMyStatusSelection;
    private ImageView mIvMyStatusSettings;
    /**
     * Toggled by tapping the status row; it counts as a selection in showSendButton and makes
     * handleForwardMedia queue status copies when no contact is picked.
     */
    private boolean mIsMyStatusSelected = false;
    private RecyclerView mRvContacts;
    private RecyclerTouchListener mRvTouchListener;
    private TextView mTvNoContacts;
    private ImageButton mIbAudio;
    private ImageButton mIbOk;
    private TextView mTvContactTitle;
    private boolean mIsVideo = false;
    /**
     * Fewest picks needed before the send button shows. onStart drops it to 0 for a group call
     * with no existing call, so the button shows with nothing picked.
     */
    private int mMinCount = 1;
    private boolean mIsSearchOn = false;
    private String mSearchQryStr = "";
    /**
     * Chosen once by setInitValues; every later switch (title, list contents, send handling, back
     * navigation) branches on it.
     */
    private Type mType = Type.None;

    public static String mTitle;
    public static String mSubTitle;
    /**
     * Public and static, so it stays set between instances; each onStart case that assigns it
     * overrides the previous value, and cases that do not assign it keep whatever an earlier
     * screen left.
     */
    public static int mMaxCount = -1;
    /**
     * Static lifecycle marker ("onCreateView", "onStart", "onPause") read by onStart to decide
     * whether the list must be rebuilt or only re-rendered with the existing selection.
     */
    private static String mState = "";

    private String mGroupId = "";
    private String mSessionId = null;
    private String mForWhat = "";
    private String mExtra = "";
    private String mPrivacyType = "";
    private boolean mIsShowMyStatus = false;

    /**
     * Created lazily by updateListView or updateSingleItem, which also attach the layout manager
     * and divider to mRvContacts.
     */
    private ContactsPickerRecyclerviewAdapter mAdapter = null;
    private LinearLayoutManager mLayoutManager;
    /**
     * Feeds the grid strip of picked contacts above the main list; created on first need by the
     * popup menu, showSelectedList or addOrRemoveSelectedList.
     */
    private SelectedContactsAdapter mSelectedAdapter = null;
    /**
     * Rows for the adapter, including title rows from MyContact.getListViewTitle; prepareData both
     * mutates and replaces this list.
     */
    private List<MyContact> mContacts = new ArrayList<>();
    /**
     * Set in onAttach and read through getThis/isActive, so other classes reach the most recently
     * attached picker.
     */
    private static ContactsPickerRecyclerviewFragment mThis;
    private static AlertDialog mDiscardDialog;
    private MyContact mContactTo; //To share contact
    private ShareContact[] mShareContactList; //To share from contact
    private GalleryImage mGalleryImage;
    private ArrayList<ChatMsg> mForwardChats;
    private CustomPopupMenu mBlastMsgPopupMenu = null;
    private List<CustomPopupMenu.CustomPopupMenuItem> mBlastMsgPopupMenuItems = new ArrayList<>();
    private MeetingInfo mMeetingInfo;

    /**
     * Selection caps per mode: 256 for blast and share-from-contact, 64 for conference calls, 5
     * for chat and gallery forwards; the group cap can be raised at runtime by setMaxGroupParties.
     */
    private final static int MAX_FORWARD_OR_SHARE_PARTIES = 256;
    private final static int MAX_AV_CONF_PARTIES = 64;
    private static int MAX_GROUP_PARTIES = 1024;
    private final static int MAX_FORWARD = 5;

    /**
     * Tags the fragment type so MainActivity can route init values and fragment-stack operations
     * to this screen.
     */
    public ContactsPickerRecyclerviewFragment() {
        mFragmentType = AppCommon.FragmentType.ContactsPicker;
    }

    public int getOrdinal() {
        return mFragmentType.ordinal();
    }

    /**
     * Chooses the mode from the runtime class of initValues. A map carries string keys ("type",
     * "gid", "sessionid", "forwhat", "extra", or "privacy" when type is "mystatus"); a list is
     * messages to forward, turning into BlastMessage when the first message id parses to that
     * type; arrays of ShareContact, a GalleryImage, a MyContact or a MeetingInfo select their own
     * modes. Any exception is swallowed, so fields set before it stay set and the rest keep their
     * defaults.
     */
    @SuppressWarnings("unchecked")
    public void setInitValues(Object initValues) {
        try {
            if (initValues instanceof HashMap) {
                HashMap<String, Object> map = (HashMap<String, Object>) initValues;
                String type = (String)map.get("type");
                if (type != null && type.equalsIgnoreCase("mystatus")) {
                    this.mPrivacyType = (String)map.get("privacy");
                    this.mType = Type.MyStatusPrivacyContact;
                } else {
                    // Type.parse matches names case-insensitively, so the "" + type strings
                    // written by move map back to the same constant; an absent or unknown type
                    // gives Type.None.
                    this.mType = Type.parse(type);
                    this.mIsVideo = this.mType == Type.GroupVideoCall;
                    this.mGroupId = (String)map.get("gid");
                    this.mSessionId = (String)map.get("sessionid");
                    this.mForWhat = (String)map.get("forwhat");
                    this.mExtra = (String)map.get("extra");
                    String forwardTo = (String)map.get("forwardto");
                    // Null "forwhat" and "extra" become empty strings so later equals and split
                    // calls on them do not need null checks.
                    if (this.mForWhat == null) this.mForWhat = "";
                    if (this.mExtra == null) this.mExtra = "";
                }
            } else if (initValues instanceof ArrayList) {
                this.mType = Type.ChatForward;
                this.mForwardChats = (ArrayList<ChatMsg>) initValues;
                // The size check comes first so an empty list stays ChatForward instead of reading
                // element 0.
                if (this.mForwardChats.size() != 0 && Type.parse(mForwardChats.get(0).id) == Type.BlastMessage) {
                    this.mType = Type.BlastMessage;
                }
            } else if (initValues instanceof ShareContact[]) {
                this.mShareContactList = (ShareContact[]) initValues;
                this.mType = Type.ShareFromContact;
            } else if (initValues instanceof GalleryImage) {
                this.mType = Type.GalleryForward;
                this.mGalleryImage = (GalleryImage) initValues;
            } else if (initValues instanceof MyContact) {
                this.mType = Type.ShareContact;
                this.mContactTo = (MyContact) initValues;
            } else if (initValues instanceof MeetingInfo) {
                this.mType = Type.CreateMeeting;
                this.mMeetingInfo = (MeetingInfo) initValues;
            }
        } catch (Exception e) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contacts_picker_recyclerview_fragment, container, false);
        mState = "onCreateView";

        mTvNoContacts = (TextView)rootView.findViewById(R.id.cprfTvNoContacts);
        mRvContacts = (RecyclerView)rootView.findViewById(R.id.cprfRvContacts);
        // A screen shown again gets a new list view, which needs its own adapter.
        mAdapter = null;
        mRvSelectedList = (RecyclerView)rootView.findViewById(R.id.cprfRvSelectedList);
        mIbAudio = (ImageButton)rootView.findViewById(R.id.cprfIbAudio);
        mIbOk = (ImageButton)rootView.findViewById(R.id.cprfIbOK);
        mRlMyStatus = (RelativeLayout) rootView.findViewById(R.id.cprfRlMyStatusContainer);
        ImageView ivAddMyStatus = (ImageView) rootView.findViewById(R.id.cprfIvAddMyStatus);
        ivAddMyStatus.setBackground(BitmapUtils.getColoredCircle(MainActivity.getColorAccent(), 40, 0));
        ivAddMyStatus.setColorFilter(Color.WHITE);
        mTvContactTitle = (TextView) rootView.findViewById(R.id.cprfTvContactTitle);
        TextView tvMyStatusTitle = (TextView) rootView.findViewById(R.id.cprfTvMyStatusTitle);
        TextView tvSubtitle = (TextView) rootView.findViewById(R.id.cprfTvSubtitle);
        tvMyStatusTitle.setTextColor(MainActivity.getColorAppDisplayText());
        tvSubtitle.setTextColor(MainActivity.getColorAppDisplaySubText());
        ImageView ivSettings = (ImageView) rootView.findViewById(R.id.cprfIvSettings);
        mIvMyStatusSelection = (ImageView) rootView.findViewById(R.id.mlfIvSelection);

        // Picked contacts are shown in a fixed-size six-column grid; nested scrolling is turned
        // off so the strip does not scroll on its own.
        mRvSelectedList.setHasFixedSize(true);
        mRvSelectedList.setLayoutManager(new GridLayoutManager(getActivity(), 6));
        mRvSelectedList.setNestedScrollingEnabled(false);

        RelativeLayout rlRoot = (RelativeLayout) rootView.findViewById(R.id.cprfRlRoot);

        ivSettings.setVisibility(View.GONE);
        mIbOk.setBackgroundResource(R.drawable.circle_bg);
        mIbOk.getBackground().setColorFilter(MainActivity.getColorAppDialogBg(false), PorterDuff.Mode.SRC_ATOP);
        mIbAudio.setBackgroundResource(R.drawable.circle_bg);
        mIbAudio.getBackground().setColorFilter(MainActivity.getColorAppDialogBg(false), PorterDuff.Mode.SRC_ATOP);
        mRvContacts.setBackgroundColor(MainActivity.getColorAppBgLite());
        rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
        mTvContactTitle.setBackgroundColor(MainActivity.getColorAppBg());
        mRlMyStatus.setOnClickListener(this);
        ivSettings.setOnClickListener(this);

        return rootView;
    }

    /**
     * Sizes both lists from the display area. With more than 10 picked contacts each list gets
     * half the display height (a 1800-pixel display gives 900 to each); with 10 or fewer the strip
     * wraps its content and the contact list takes the full display height.
     */
    private void setSelectedListLayoutParam(List<MyContact> contacts) {
        DisplayArea displayArea = ScreenInfo.getDisplayAreaSize();
        int height = displayArea.height / 2;
        int width = displayArea.width;
        RelativeLayout.LayoutParams selectedLayoutParams = (RelativeLayout.LayoutParams) mRvSelectedList.getLayoutParams();
        selectedLayoutParams.width = width;
        selectedLayoutParams.height = contacts.size() > 10 ? height : RelativeLayout.LayoutParams.WRAP_CONTENT;
        mRvSelectedList.setLayoutParams(selectedLayoutParams);

        RelativeLayout.LayoutParams contactLayoutParams = (RelativeLayout.LayoutParams) mRvContacts.getLayoutParams();
        contactLayoutParams.width = width;
        contactLayoutParams.height = contacts.size() > 10 ? height : displayArea.height;
        mRvContacts.setLayoutParams(contactLayoutParams);
    }

    /**
     * Entry point for call-related modes; for any of the three group-call types it looks up the
     * call by session id and refuses to open the picker when that call already has more
     * participants, showing a toast instead.
     */
    public static void move(Type type, String gid, String sessionId) {
        if (type == Type.GroupCall || type == Type.GroupVideoCall || type == Type.GroupAudioCall) {
            CallObj callObj  = AppDataManager.getInstance().getCallObj(sessionId, sessionId);
            if (callObj != null && callObj.hasMoreParticipants()) {
                ToastMgr.add("Maximum participants size is 8", -1);
                return;
            }
        }
        move(type, gid, sessionId, null, null);
    }

    /**
     * Packs the arguments into the string-keyed map that setInitValues reads; the type is stored
     * as its enum name, and null forwhat or extra are turned into empty strings on the receiving
     * side.
     */
    public static void move(Type type, String gid, String sessionId, String forwhat, String extra) {
        HashMap<String, Object> initValues = new HashMap<> ();
        initValues.put("type", "" + type);
        initValues.put("gid", gid);
        initValues.put("sessionid", sessionId);
        initValues.put("forwhat", forwhat);
        initValues.put("extra", extra);

        MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactsPicker, initValues);
    }

    /**
     * Registers this instance as the static current picker before the superclass attach runs, so
     * getThis is valid for the rest of the lifecycle.
     */
    @Override
    public void onAttach (Context context) {
        setThis(this);
        super.onAttach(context);
    }

    /**
     * Each start resets both action buttons to hidden, then lets the mode switch pick the title,
     * subtitle, cap and button icon before the list is built and the send button visibility is
     * recomputed from the current selection.
     */
    @Override
    public void onStart() {
        super.onStart();

        mTitle = "Select contacts";
        MainActivity.getThis().showHideFabIcon(this.mFragmentType);

        mIbAudio.setVisibility(View.GONE);
        mIbOk.setVisibility(View.GONE);
        switch (mType) {
            case GroupAudioCall:
            case GroupVideoCall:
            case GroupCall:
                // With a live call for this session at least one pick is needed to add people;
                // without one, mMinCount 0 lets the user start the call with nobody picked.
                if (AppDataManager.getInstance().getCallObj(mSessionId, null) != null) {
                    mMinCount = 1;
                } else {
                    mMinCount = 0;
                }
                mMaxCount = MAX_AV_CONF_PARTIES;
                mTitle = Lang.getText("", "Select contacts for conference");
                mIbOk.setVisibility(View.VISIBLE);
                mSubTitle = Lang.getText("", "%s selected", "0");
                break;
            case AddContactToGroup:
                mMaxCount = MAX_GROUP_PARTIES;
                MyGroup group = AppDataManager.getInstance().getGroup(mGroupId);
                if (group != null && !TextUtils.isEmpty(group.name)) {
                    mTitle = Lang.getText("", "Add contacts for '%s'", group.name);
                } else {
                    mTitle = Lang.getText("", "Add contacts for '%s'", AppUtils.getGroupNameFromTempGid(mGroupId));
                }
                mSubTitle = Lang.getText("", "%s selected", "0");
                mIbOk.setBackgroundResource(R.drawable.circle_bg);
                mIbOk.getBackground().setColorFilter(MainActivity.getColorAppDialogBg(false), PorterDuff.Mode.SRC_ATOP);
                mIbOk.setImageResource(R.drawable.ic_colorpicker_swatch_selected);
                break;
            case ShareContact:
                mTitle = Lang.getText("V260", "Pick contact(s) to share");
                mSubTitle = Lang.getText("", "%s selected", "0");
                break;
            case CreateMeeting:
                mTitle = Lang.getText("V207", "Pick participant(s) to schedule meeting");
                mSubTitle = Lang.getText("", "%s selected", "0");
                break;
            case CallTransfer:
                mMaxCount = 1;
                mTitle = Lang.getText("", "Pick participant to call transfer");
                break;
            case FabAction:
                mMaxCount = 1;
                mTitle = "Pick participant to make " + mForWhat;
                if (mForWhat.equals("chat")) {
                    mSubTitle = AppDataManager.getInstance().getContactsSize() + " Contacts";
                } else {
                    mSubTitle = AppDataManager.getInstance().getContactsSize() + " Contacts";
                }
                break;
            case BlastMessage:
            case ShareFromContact:
                mMaxCount = MAX_FORWARD_OR_SHARE_PARTIES;
                if (mType == Type.BlastMessage) {
                    mTitle = Lang.getText("V249", " Blast message");
                } else {
                    mTitle = Lang.getText("V264", " Forward to");
                }
                mSubTitle = Lang.getText("", "%s selected", "0");
                mIbOk.setImageResource(R.drawable.contact_message);
                break;
            case ChatForward:
                mMaxCount = MAX_FORWARD;
                mTitle = Lang.getText("V264", " Forward to");
                mSubTitle = Lang.getText("", "%s selected", "0");
                mIbOk.setImageResource(R.drawable.contact_message);
                break;
            case GalleryForward:
                // The MIME type is filled from the file path when missing, because showMyStatus
                // decides from it whether the status row appears.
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
                mMaxCount = MAX_FORWARD;
                mTitle = Lang.getText("V264", " Forward to");
                mSubTitle = Lang.getText("", "%s selected", "0");
                mIbOk.setImageResource(R.drawable.contact_message);
                break;
        }

        MainActivity.getThis().setActionBarTitle(true, mTitle, mSubTitle);

        // A restart would otherwise stack a second touch listener on the same list, making each
        // tap reach the adapter twice.
        if (mRvTouchListener != null) mRvContacts.removeOnItemTouchListener(mRvTouchListener);
        mRvTouchListener = new RecyclerTouchListener(MainActivity.getThis(), mRvContacts, new RecyclerTouchListener.OnClickListener() {

            @Override
            public void onClick(View view, int position) {
                mAdapter.onItemClick(position);
            }

            @Override
            public void onLongClick(View view, int position) {}

        });
        mRvContacts.addOnItemTouchListener(mRvTouchListener);
        mIbAudio.setOnClickListener(this);
        mIbOk.setOnClickListener(this);

        // Coming back after onPause keeps "onPause", so updateListView skips prepareData and
        // re-renders with the current selection; any other path marks "onStart" and forces a full
        // rebuild.
        if (mState.equalsIgnoreCase("onPause") == false) {
            mState = "onStart";
        }

        updateListView(mState);

        // Runs after updateListView so mAdapter exists; its selection drives whether the send
        // button shows.
        showSendButton(mAdapter.getSelectedNumbers());

    }

    /**
     * Values of zero or less are ignored, leaving the previous cap of group parties in place.
     */
    public static void setMaxGroupParties(int max) {
        if (max > 0) {
            MAX_GROUP_PARTIES = max;
        }
    }

    /**
     * Decides whether a gallery share may also go to the user's status. A "CESHARETXT" message
     * always qualifies; otherwise the payload qualifies when its MIME type names image or video,
     * or, for a "CESHAREMFILE" message, when any newline-separated path classifies as FtImage or
     * FtVideo. A path of unknown type that is still a valid file counts as FtFile and does not
     * qualify.
     */
    private boolean showMyStatus() {
        boolean hasMedia = false;
        if (!TextUtils.isEmpty(mGalleryImage.mime) && (mGalleryImage.mime.contains("image") || mGalleryImage.mime.contains("video"))) {
            hasMedia = true;
        }
        if (mGalleryImage.chatMsg != null) {
            if(mGalleryImage.chatMsg.isExtra("CESHARETXT")) {
                return true;
            }
            if(mGalleryImage.chatMsg.isExtra("CESHAREMFILE")) {
                StringTokenizer st = new StringTokenizer(mGalleryImage.chatMsg.msg, "\n");
                while (st.hasMoreTokens()) {
                    String path = st.nextToken();
                    ChatMsg chatMsg = new ChatMsg();
                    chatMsg.msg = path;
                    chatMsg.ft = new FileTransfer(true, path);
                    chatMsg.type = FileTransfer.getChatType(path);
                    if (chatMsg.type == ChatType.None && FileUtils.isValidFile(path)) {
                        chatMsg.type = ChatType.FtFile;;
                    }
                    if (chatMsg.type == ChatType.FtImage || chatMsg.type == ChatType.FtVideo) hasMedia = true;
                }
            }
        }
        return hasMedia;
    }

    /**
     * Both action buttons share one path; in the white theme the flash effect is skipped and
     * onFlash runs at once, otherwise TouchFlash calls onFlash back when its effect ends. Tapping
     * the status row flips its selection and rechecks the send button.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cprfIbAudio:
            case R.id.cprfIbOK:
                if (CustomTheme.isWhiteTheme()) onFlash(view);
                else TouchFlash.setRoundedIconClick(view, this);
                break;
            case R.id.cprfIvSettings:
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Settings, ChatUtils.prepareInitValues("type", "privacy", "hasfile", "true"));
                break;
            case R.id.cprfRlMyStatusContainer:
                mIsMyStatusSelected = !mIsMyStatusSelected;
                mIvMyStatusSelection.setVisibility(mIsMyStatusSelected ? View.VISIBLE : View.INVISIBLE);
                showSendButton(mAdapter.getSelectedNumbers());
                break;
        }

    }

    /**
     * Only the "end" event of a custom animation triggers the button action; other events are
     * ignored.
     */
    @Override
    public void onCustomAnim(String id, View view) {
        if (id.equals("end")) {
            onFlash(view);
        }
    }

    @Override
    public void onFlash(View view) {
        switch (view.getId()) {
            case R.id.cprfIbAudio:
            case R.id.cprfIbOK:
                onSendButtonClicked();
                break;
        }
    }

    /**
     * Runs the handler for the current mode; handlers return true when the picker should close,
     * which moveToPrevFragment then does per mode. FabAction returns early without leaving, and a
     * selected status during a gallery forward also returns early, skipping both the exit and the
     * subtype reset.
     */
    private void onSendButtonClicked() {
        boolean isExit = false;
        switch (mType) {
            case GroupAudioCall:
            case GroupVideoCall:
            case GroupCall:
                isExit = handleGroupCall();
                break;
            case AddContactToGroup:
                isExit = handleAddContactsToGroup();
                break;
            case ShareContact:
                isExit = handleShareContact();
                break;
            case CreateMeeting:
                isExit = setMeetingParticipants();
                break;
            case CallTransfer:
                isExit = handleCallTransfer();
                break;
            case FabAction:
                handleFabAction();
                return;
            // A gallery share comes in three shapes: a "CESHAREMFILE" message whose text lists one
            // file path per line, a "CESHARETXT" text message, or a single file at
            // mGalleryImage.path. Each is turned into ChatMsg entries in mForwardChats carrying
            // the shared caption, then sent as media or as chat.
            case GalleryForward:
                if (mGalleryImage != null) {
                    mForwardChats = new ArrayList<>();
                    if(mGalleryImage.chatMsg != null && mGalleryImage.chatMsg.isExtra("CESHAREMFILE")) {
                        StringTokenizer st = new StringTokenizer(mGalleryImage.chatMsg.msg, "\n");
                        while (st.hasMoreTokens()) {
                            String path = st.nextToken();
                            ChatMsg chatMsg = new ChatMsg();
                            chatMsg.msg = path;
                            chatMsg.ft = new FileTransfer(true, path);
                            chatMsg.type = FileTransfer.getChatType(path);
                            if (chatMsg.type == ChatType.None && FileUtils.isValidFile(path)) {
                                chatMsg.type = ChatType.FtFile;;
                            }
                            chatMsg.caption = mGalleryImage.caption;
                            mForwardChats.add(chatMsg);
                        }
                        isExit = handleForwardMedia();
                    } else if (mGalleryImage.chatMsg != null && mGalleryImage.chatMsg.isExtra("CESHARETXT")) {
                        mForwardChats.add(mGalleryImage.chatMsg);
                        isExit = handleForwardChat();
                    } else {
                        ChatMsg chatMsg = new ChatMsg();
                        chatMsg.msg = mGalleryImage.path;
                        chatMsg.ft = new FileTransfer(true, mGalleryImage.path);
                        chatMsg.type = FileTransfer.getChatType(mGalleryImage.path);
                        if (chatMsg.type == ChatType.None && FileUtils.isValidFile(mGalleryImage.path)) {
                            chatMsg.type = ChatType.FtFile;;
                        }
                        chatMsg.caption = mGalleryImage.caption;
                        mForwardChats.add(chatMsg);
                        isExit = handleForwardMedia();
                    }
                    // With the status row picked, text shares go on to status composition with the
                    // message text; media shares were already queued for status by
                    // handleForwardMedia. Either way the method returns here without leaving the
                    // picker.
                    if (mIsMyStatusSelected) {
                        if (mGalleryImage.chatMsg != null && mGalleryImage.chatMsg.isExtra("CESHARETXT")) {
                            HashMap<String, String> initValues = ChatUtils.prepareInitValues("statusmsg", mGalleryImage.chatMsg.msg);
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.MyStatusCompose, initValues);
                        }
                        return;
                    }
                }
                break;
            case ChatForward:
                isExit = handleForwardChat();
                break;
            case ShareFromContact:
                isExit = handleShareFromContact();
                break;
            // Blast mode sends nothing here; it opens the chat view with the list of picked
            // contacts and returns false, so the picker is not popped.
            case BlastMessage:
                List<MyContact> selectedContacts = mAdapter.getSelectedContacts();
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, selectedContacts);
                break;
            case MyStatusPrivacyContact: {
                if(!TextUtils.isEmpty(mPrivacyType)) {
                    // Any privacy type other than EXCLUDE_SELECTED_CONTACTS is treated as
                    // ONLY_SELECTED_CONTACTS; with an empty privacy type nothing is saved and the
                    // picker stays open.
                    if (mPrivacyType.equalsIgnoreCase(MocaSettings.MOCA_PRIVACY_TYPE.EXCLUDE_SELECTED_CONTACTS.name())) {
                        SettingsDataManager.getInstance().updateMyStatusPrivacy(MocaSettings.MOCA_PRIVACY_TYPE.EXCLUDE_SELECTED_CONTACTS, this.mAdapter.getSelectedContacts());
                    } else {
                        SettingsDataManager.getInstance().updateMyStatusPrivacy(MocaSettings.MOCA_PRIVACY_TYPE.ONLY_SELECTED_CONTACTS, this.mAdapter.getSelectedContacts());
                    }
                    isExit = true;
                }
                break;
            }
        }
        if (isExit) {
            moveToPrevFragment();
        }
        // Clears any chat subtype a handler left set so the next message sent from the chat view
        // is not tagged with it.
        if (ChatViewRecyclerViewFragment.mChatSubType != AppCommon.ChatSubType.None) {
            ChatViewRecyclerViewFragment.mChatSubType = AppCommon.ChatSubType.None;
        }
    }

    /**
     * Leaves the picker in the way each mode expects. Group calls and shares press back; a new
     * group opens its chat; meetings return to the meeting screen with the updated info; forwards
     * leave only with more than one recipient, since a single recipient was already taken to its
     * chat; other modes leave only when a session id is set.
     */
    private void moveToPrevFragment() {
        switch (mType) {
            case GroupAudioCall:
            case GroupVideoCall:
            case GroupCall:
                MainActivity.getThis().onBackPressed(TAG + "=>GroupAv");
                break;
            case AddContactToGroup:
                // For a new group the chat contact is looked up by the group's phone number and
                // created with the name taken from the temporary gid when absent; tempGroupNumber
                // keeps the link to that gid.
                if (mForWhat.equalsIgnoreCase("New Group")) {
                    MyContact mc = AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(mGroupId));
                    if (mc == null) {
                        mc = AppDataManager.getInstance().addContact("", AppUtils.getGroupNameFromTempGid(mGroupId), mGroupId);
                        mc.tempGroupNumber = mGroupId;
                    }
                    // The name screen and this picker are done: Back from the chat goes home.
                    MainActivity.getThis().removeFragmentFromStack(AppCommon.FragmentType.Input);
                    MainActivity.getThis().removeFragmentFromStack(AppCommon.FragmentType.ContactsPicker);
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, mc);
                }
                break;
            case ShareFromContact:
            case ShareContact:
                MainActivity.getThis().onBackPressed(TAG + "=>ShareFromContact");
                break;
            case CreateMeeting:
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.CreateMeeting, mMeetingInfo);
                break;
            case GalleryForward:
            case ChatForward:
                // A single-recipient forward has already switched to that chat in
                // handleForwardChat or handleForwardMedia, so back is only pressed for several
                // recipients.
                if (mAdapter.getSelectedNumbers().size() > 1) {
                    ToastMgr.add(Lang.getText("", "Sending messages"), mFragmentType.ordinal());
                    MainActivity.getThis().onBackPressed(TAG + "=>GalleryForward");
                }
                break;
            default:
                if (!TextUtils.isEmpty(mSessionId)) {
                    MainActivity.getThis().onBackPressed(TAG + "=>sessionId");
                }
                break;
        }
    }

    /**
     * Sends every shared contact to every picked recipient as a plain message. Before sending, a
     * shared contact not yet in the local list is marked as an invite. When exactly one contact
     * goes to exactly one recipient and that send succeeds, the chat with that recipient opens.
     * Always returns true, so the picker closes even if sends failed.
     */
    private boolean handleShareFromContact() {
        boolean ret = true;
        if (mShareContactList.length == 0) return ret;
        int failedIndex = 0;
        StringBuilder sb = new StringBuilder();
        for (ShareContact shareContact : mShareContactList) {
            shareContact.isInvite = AppDataManager.getInstance().getMyContact(shareContact.number) == null; //If already not exists set as temp contact
            List<String> numbers = mAdapter.getSelectedNumbers();
            for (String number : numbers) {
                // Selection ids carry a one-letter prefix: 'c' for a contact, any other letter for
                // a group; the rest of the string is the number or group id, so "c5551234" is
                // contact 5551234.
                boolean isGroup = number.charAt(0) == 'c' ? false : true;
                String phoneNumber = number.substring(1);
                boolean success = forwardChat(isGroup, phoneNumber, ChatType.Msg, shareContact.getSendMsg(), null);
                if (!success) {
                    failedIndex++;
                    sb.append(phoneNumber).append(", ");
                }
            }
            if (mShareContactList.length == 1 && numbers.size() == 1 && (failedIndex == 0 && sb.length() == 0)) {
                String number = numbers.get(0);
                boolean isGroup = number.charAt(0) == 'c' ? false : true;
                String phoneNumber = number.substring(1);
                // Groups are looked up through the special phone number derived from their id,
                // because chat contacts for groups are stored under that number.
                phoneNumber = isGroup ? AppDataManager.getSpGroupPhoneNo(phoneNumber) : phoneNumber;
                MyContact mc = AppDataManager.getInstance().getMyContact(phoneNumber);
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, mc);
            }

            if (sb.length() != 0) {
                ToastMgr.add(Lang.getText("", "Unable to send some of contacts"), mFragmentType.ordinal());
            }
        }
        return ret;
    }

    /**
     * Acts on the first picked entry only (FabAction caps the pick at one). A "g" prefix marks a
     * group, whose id is mapped to the group phone number. "chat" opens a chat; any other value
     * places a call, as video when forwhat starts with "video".
     */
    public void handleFabAction() {
        List<String> numbers = mAdapter.getSelectedNumbers();
        String number = numbers.get(0);
        boolean isGroup = number.startsWith("g");
        number = number.substring(1);
        if (isGroup) {
            number = AppDataManager.getSpGroupPhoneNo(number);
        }

        if (mForWhat.equals("chat")) {
            MainActivity.getThis().doMcChat(number);
        } else {
            MocaBridge.callStart(number, mForWhat.startsWith("video"));
        }
    }

    /**
     * Transfers the live call to the first picked contact. A subscription-required status opens
     * the subscription dialog and any other non-OK status shows a toast; both return false so the
     * picker stays open for another try.
     */
    private boolean handleCallTransfer() {
        if (mType == Type.CallTransfer) {
            List<MyContact> selectedContacts = this.mAdapter.getSelectedContacts();
            MOCA_STATUS_CODE status = Moca.instance().callTransfer(mSessionId, selectedContacts.get(0).phoneNumber);
            if (status == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED) {
                AppUtils.showSubscribeDialog();
                return false;
            } else if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ToastMgr.add(Lang.getText("", "Unable to transfer call now"), mFragmentType.ordinal());
                return false;
            }
        }
        return true;
    }

    /**
     * Called when the selection changes so the subtitle shows the current count, for example "3
     * selected" after three picks.
     */
    public void setActionBarTitle() {
        mSubTitle = Lang.getText("", "%s selected", "" + mAdapter.getSelectedContacts().size());
        MainActivity.getThis().setActionBarTitle(true, mTitle, mSubTitle);
    }

    /**
     * Rebuilds the meeting participant list from the picks. The 'c' prefix is stripped from
     * contacts, while entries with any other prefix are stored unchanged. Returns false, so the
     * picker stays open, only when no MeetingInfo was passed in.
     */
    private boolean setMeetingParticipants() {
        boolean ret = false;
        if (mMeetingInfo != null) {
            ret = true;
            mMeetingInfo.participants.clear();
            List<String> numbers = mAdapter.getSelectedNumbers();
            for (String number : numbers) {
                if (number.charAt(0) == 'c') number = number.substring(1);
                mMeetingInfo.participants.add(number);
            }
        }
        return ret;
    }

    /**
     * Ensures the adapter and list setup exist so a presence or name update arriving before the
     * first full build is not lost; the update is applied only when a title or status is given.
     */
    public void updateSingleItem(String id, String title, String status) {
        if (mAdapter == null) {
            mAdapter = new ContactsPickerRecyclerviewAdapter(MainActivity.getThis());
            mLayoutManager = new LinearLayoutManager(MainActivity.getThis(), LinearLayoutManager.VERTICAL, false);
            mRvContacts.setLayoutManager(mLayoutManager);
            mRvContacts.addItemDecoration(new DividerItemDecoration(mRvContacts.getContext(), DividerItemDecoration.VERTICAL));
            mRvContacts.setAdapter(mAdapter);
        }

        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(status)) {
            mAdapter.updateSingleItem(id, title, status);
        }
    }

    public void updateListView(String state) {
        updateListView(state, null, null);
    }

    /**
     * Renders the list for a given reason. A non-empty extra turns the call into a single-row
     * update. "search" and "onPause" reuse mContacts as is; every other state rebuilds it through
     * prepareData. The adapter returns how many rows it shows, and zero reveals the empty-list
     * message.
     */
    public void updateListView(String state, String id, String extra) {
        if (mAdapter == null) {
            mAdapter = new ContactsPickerRecyclerviewAdapter(MainActivity.getThis());
            mLayoutManager = new LinearLayoutManager(MainActivity.getThis(), LinearLayoutManager.VERTICAL, false);
            mRvContacts.setLayoutManager(mLayoutManager);
            mRvContacts.addItemDecoration(new DividerItemDecoration(mRvContacts.getContext(), DividerItemDecoration.VERTICAL));
            mRvContacts.setAdapter(mAdapter);
        }

        if (!TextUtils.isEmpty(state) && !TextUtils.isEmpty(extra)) {
            mAdapter.updateSingleItem(state, id, extra);
            return;
        }

        // Rebuilding during search would drop the current filter context, and rebuilding after a
        // pause would drop the user's work, so both reuse the list already built.
        boolean prepareListData = state.equals("search") || state.equals("onPause") ? false : true;
        if (prepareListData) {
            prepareData();
        }
        int count = 0;
        // Evaluated as (picks exist and state is "presence" or "search") or state is "onPause"; in
        // these cases the adapter keeps the current picks instead of starting from an empty
        // selection.
        if (mAdapter.getSelectedContacts().size() > 0 && (state.equals("presence") || state.equals("search")) || state.equals("onPause")) {
            count = mAdapter.setData(mAdapter.getSelectedContacts(), mContacts, false, mType, mIsSearchOn, mSearchQryStr, mRvContacts);
        } else {
            // Reopening the picker for an existing meeting preselects its participants, adding a
            // local contact for any number not yet known.
            if (mMeetingInfo != null && mMeetingInfo.participants.size() > 0) {
                List<MyContact> selectedContacts = new ArrayList<>();
                for (String user : mMeetingInfo.participants) {
                    MyContact contact = AppDataManager.getInstance().getMyContact(user);
                    if (contact == null) {
                        contact =AppDataManager.getInstance().addContact(user, null, null);
                    }
                    selectedContacts.add(contact);
                }
                count = mAdapter.setData(selectedContacts, mContacts, true, mType, mIsSearchOn, mSearchQryStr, mRvContacts);
            } else {
                count = mAdapter.setData(null, mContacts, true, mType, mIsSearchOn, mSearchQryStr, mRvContacts);
                // A group call for a known group with nobody left to add starts at once, as if the
                // send button had been pressed.
                if ((mType == Type.GroupCall || mType == Type.GroupAudioCall || mType == Type.GroupVideoCall) && !TextUtils.isEmpty(mGroupId) && count == 0) {
                    onSendButtonClicked(); //Send button clicked automatically
                }
            }
        }
        mTvNoContacts.setTextColor(MainActivity.getColorAppDisplayText());
        mTvNoContacts.setVisibility(count == 0 ? View.VISIBLE : View.GONE);

    }

    /**
     * Fills mContacts for the mode, then, in most modes, lifts recent and frequent contacts to the
     * top under title rows. Group calls list the group's members, or all plain contacts for an
     * open group, minus anyone already in or scheduled for the call. Group-adding and meeting
     * modes list plain contacts not yet in the group. Share and transfer modes drop self, temp
     * contacts and the other party. Other modes list groups first, then contacts.
     */
    private void prepareData() {
        mContacts.clear();
        boolean getOnlyAbContact = false;
        switch (mType) {
            case GroupAudioCall:
            case GroupVideoCall:
            case GroupCall:
                // An open group (no group id) offers every address-book contact except groups,
                // temporary entries and the user's own number.
                String mobileNo = MainActivity.mLoginInfo.mobileNo;
                if (isOpenGroup()) { //Add contacts only (Open group)
                    mContacts = AppDataManager.getInstance().getContacts(true);
                    for (int i = mContacts.size() - 1; i >= 0; i--) {
                        MyContact mc = mContacts.get(i);
                        if (mc.isGroup) {
                            mContacts.remove(i);
                        } else if (mc.isTemp || mc.phoneNumber.equals(mobileNo)) {
                            mContacts.remove(i);
                        }
                    }
                }
                // With a group id, mContacts is still empty here, so each sorted member is
                // appended, preferring the stored contact record over the group's copy; the group
                // name title is then put at row 0, giving [group name, member1, member2, ...].
                if (!TextUtils.isEmpty(mGroupId)) {
                    List<MyContact> contacts = MocaBridge.getContactsByGroupId(mGroupId);
                    int j = 0;
                    AppCommon.sortContact(contacts); //AvConference: Show in a sorted order
                    for (int i = 0; i < contacts.size(); i++) {
                        MyContact contact = contacts.get(i);
                        int foundIndex = -1;
                        for (int m = 0; m < mContacts.size(); m++) {
                            MyContact mc = mContacts.get(m);
                            if (mc.phoneNumber.equals(contact.phoneNumber)) {
                                foundIndex = m;
                                mContacts.remove(foundIndex);
                                break;
                            }
                        }
                        MyContact mc = AppDataManager.getInstance().getMyContact(contact.phoneNumber);
                        if (foundIndex == -1) foundIndex = mContacts.size();
                        if (mc != null) {
                            addContactAtIndex(foundIndex, mc);
                        } else {
                            addContactAtIndex(foundIndex, contact);
                        }
                        j++;
                    }
                    if (isOpenGroup()) {
                        addContactAtIndex(j, AppCommon.MyContact.getListViewTitle("Other contacts"));
                    }
                    addContactAtIndex(0, AppCommon.MyContact.getListViewTitle(AppDataManager.getInstance().getGroup(mGroupId).name));
                }
                // People already on the call are removed unless their status is "left", so someone
                // who dropped can be invited again; scheduled participants of a scheduled group
                // call and the peer of a one-to-one call are removed too.
                CallObj callObj = AppDataManager.getInstance().getCallObj(mSessionId, null);
                if (callObj != null) {
                    if (callObj.confParties != null) {
                        for (int i = 0; i < callObj.confParties.size(); i++) {
                            AppCommon.ConfPartyInfo confPartyInfo = callObj.confParties.get(i);
                            for (MyContact contact : mContacts) {
                                if (confPartyInfo.phoneNumber.equals(contact.phoneNumber)) {
                                    if (!confPartyInfo.status.equals("left")) {
                                        mContacts.remove(contact);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (callObj.isGroup && callObj.isScheduled) {
                        for (int i = 0; i < callObj.scheduledParticipants.size(); i++) {
                            String scheduledParty = callObj.scheduledParticipants.get(i);
                            for (MyContact contact : mContacts) {
                                if (scheduledParty.equals(contact.phoneNumber)) {
                                    mContacts.remove(contact);
                                    break;
                                }
                            }
                        }
                    }
                    if (!callObj.isGroup) {
                        for (MyContact contact : mContacts) {
                            if (callObj.phoneNumber.equals(contact.phoneNumber)) {
                                mContacts.remove(contact);
                                break;
                            }
                        }
                    }
                }
                break;

            // FabAction with "chat" lists groups and contacts; for calls it falls through to the
            // contacts-only branch below, since a call target must be a person.
            case FabAction:
                if (mType == Type.FabAction && mForWhat.equals("chat")) {
                    getContactsAndGroupList();
                    break;
                }
            case CreateMeeting:
            case AddContactToGroup: //Show only contacts (ignore temp contacts )
                mContacts = AppDataManager.getInstance().getContacts(true);
                mobileNo = MainActivity.mLoginInfo.mobileNo;
                for (int i = mContacts.size() - 1; i >= 0; i--) {
                    MyContact mc = mContacts.get(i);
                    if (mc.isGroup) {
                        mContacts.remove(i);
                    } else if (mc.isTemp || mc.phoneNumber.equals(mobileNo)) {
                        mContacts.remove(i);
                    }
                }
                // Members already in the target group are removed. Matching uses contains, so a
                // member number that includes a contact's number as a substring also removes that
                // contact.
                List<MyContact> gidContacts = MocaBridge.getContactsByGroupId(mGroupId);
                for(int i=0; i<gidContacts.size(); i++){
                    for(int j=mContacts.size()-1; j>=0; j--){
                        if(gidContacts.get(i).phoneNumber.contains(mContacts.get(j).phoneNumber)){
                            mContacts.remove(j);
                        }
                    }
                }

                break;
            case ShareContact:
                mContacts = AppDataManager.getInstance().getContacts(false); //Show all contacts. Exclude self contact
                mContacts.addAll(AppDataManager.getInstance().getInviteContacts());
                mobileNo = MainActivity.mLoginInfo.mobileNo;
                for (int i = mContacts.size() - 1; i >= 0; i--) {
                    MyContact mc = mContacts.get(i);
                    if (mc.isTemp || mc.phoneNumber.equals(mobileNo)) {
                        mContacts.remove(i);
                    } else {
                        // The contact being shared to is left out, except in blast mode where the
                        // targets come from mExtra instead.
                        if (!mForWhat.equals(Type.BlastMessage + "")) {
                            if (mc.phoneNumber.equals(mContactTo.phoneNumber)) {
                                mContacts.remove(i);
                            }
                        }
                    }
                }
                break;
            case CallTransfer:
                CallObj co = AppDataManager.getInstance().getCallObj(mSessionId, null);
                if (co != null) {
                    String partyNumber = co.phoneNumber;
                    mContacts = AppDataManager.getInstance().getContacts(false); //Show all contacts. Exclude self contact
                    mobileNo = MainActivity.mLoginInfo.mobileNo;
                    for (int j = mContacts.size() - 1; j >= 0; j--) {
                        MyContact mc = mContacts.get(j);
                        if (mc.isTemp || mc.phoneNumber.equals(mobileNo)) {
                            mContacts.remove(j);
                        } else {
                            if (mc.phoneNumber.equals(partyNumber)) {
                                mContacts.remove(j);
                            }
                        }
                    }
                }
                break;
            default:
                getContactsAndGroupList();
                break;
        }

        // isCallForward is true when forwhat is empty or anything other than "groupcall", so
        // recent and frequent sections are skipped only when forwhat is "groupcall" and the mode
        // is a group audio or video call.
        boolean isCallForward = !TextUtils.isEmpty(mForWhat) ? !mForWhat.equalsIgnoreCase("groupcall") : true;
        if (isCallForward || (mType != Type.GroupAudioCall && mType != Type.GroupVideoCall)) {
            //Add recent
            getOnlyAbContact = (mType != Type.GroupAudioCall && mType != Type.GroupVideoCall && mType != Type.FabAction) ? true : false;
            List<MyContact> recentContacts = new ArrayList<>(MocaBridge.getRecentContacts(getOnlyAbContact));
            int index = 0;
            List<String> allUsersRecentCalls = new ArrayList<>();
            for(int i=0; i<recentContacts.size(); i++){
                allUsersRecentCalls.add(recentContacts.get(i).phoneNumber);
            }
            List<MyContact> frequentContacts = new ArrayList<>(MocaBridge.getFrequentCalls(true, allUsersRecentCalls));
            // Each recent contact found in the list is moved to just below the "Recent chats"
            // title in recent order; the search stops above row 0 because that row now holds the
            // title. With two recents found and one frequent, the top reads [Recent chats, r1, r2,
            // Frequently contacted, f1, Other contacts, ...].
            if (recentContacts.size() != 0) {
                addContactAtIndex(0, MyContact.getListViewTitle("Recent chats"));
                for (int i = 0; i < recentContacts.size(); i++) {
                    MyContact recentContact = recentContacts.get(i);

                    for (int j = mContacts.size() - 1; j > 0; j--) {
                        MyContact mc = mContacts.get(j);
                        if (recentContact.phoneNumber.equalsIgnoreCase(mc.phoneNumber)) {
                            mContacts.remove(j);
                            addContactAtIndex(i+1, recentContact);
                            break;
                        }
                    }
                }
                // The next section starts after the title plus one row per recent entry returned.
                index = recentContacts.size() + 1;
            }
            if(frequentContacts.size() != 0){
                addContactAtIndex(index, MyContact.getListViewTitle("Frequently contacted"));
                for (int i = 0; i < frequentContacts.size(); i++) {
                    MyContact frequentContact = frequentContacts.get(i);
                    for (int j = mContacts.size() - 1; j > 0; j--) {
                        MyContact mc = mContacts.get(j);
                        if (frequentContact.phoneNumber.equalsIgnoreCase(mc.phoneNumber)) {
                            mContacts.remove(j);
                            addContactAtIndex(i+index+1, frequentContact);
                            break;
                        }
                    }
                }
                index += frequentContacts.size() + 1;
            }
            addContactAtIndex(index, MyContact.getListViewTitle("Other contacts"));
        }
    }

    /**
     * Appends when the index is at or past the end so callers can use computed positions without
     * checking the list size.
     */
    private void addContactAtIndex(int index, AppCommon.MyContact mc) {
        if (index < mContacts.size()) {
            mContacts.add(index, mc);
        } else {
            mContacts.add(mc);
        }
    }

    /**
     * Loads all contacts, orders groups first, then drops groups that are deleted, disabled or
     * that the user is not a member of, plus temporary contacts and the user's own number. Groups
     * without a gid fall through to the temp and self check.
     */
    private void getContactsAndGroupList() {
        mContacts = AppDataManager.getInstance().getContacts(true);
        sortGroupsFirst();
        String mobileNo = MainActivity.mLoginInfo.mobileNo;
        for (int i = mContacts.size() - 1; i >= 0; i--) {
            MyContact mc = mContacts.get(i);
            if(mc.isGroup && !TextUtils.isEmpty(mc.gid)){
                if (mc.isDeleted || mc.isGroupDisabled || !MocaBridge.amIInGroup(mc.gid)) {
                    mContacts.remove(i);
                }
                continue;
            }
            else if (mc.isTemp || mc.phoneNumber.equals(mobileNo)) {
                mContacts.remove(i);
            }
        }
    }

    /**
     * Orders the list as: groups; then a sorted block of address-book contacts together with other
     * non-group contacts whose name differs from their number; then the remaining entries whose
     * display name is just their number. checkAndAdd keeps only the first entry per phone number,
     * so no contact appears in two blocks.
     */
    private void sortGroupsFirst() {
        if (mContacts == null || mContacts.size() == 0) return;
        //Sorting (ContactsPicker: Show groups in top)
        List<MyContact> contacts = new ArrayList<>();
        for (MyContact mc : mContacts) {
            if (mc.isGroup) checkAndAdd(contacts, mc);
        }
        contacts = new ArrayList<AppCommon.MyContact>(contacts);
        List<MyContact> t = new ArrayList<>();
        for (MyContact mc : mContacts) {
            if (mc.isAbContact && !mc.isGroup) checkAndAdd(t, mc);
        }
        for (MyContact mc : mContacts) {
            if (!mc.isAbContact && !mc.isGroup && !mc.phoneNumber.equals(mc.displayName))
                checkAndAdd(t, mc);
        }
        AppCommon.sortContact(t); //Sort

        contacts.addAll(t);
        for (MyContact mc : mContacts) {
            if (mc.phoneNumber.equals(mc.displayName)) checkAndAdd(contacts, mc);
        }
        mContacts.clear();
        mContacts.addAll(contacts);
    }

    /**
     * Adds a contact only if no entry with the same phone number is already present; the match is
     * exact and linear, so cost grows with list size.
     */
    private void checkAndAdd(List<MyContact> inContacts, MyContact mc) {
        if (!contains(inContacts, mc)) {
            inContacts.add(mc);
        }
    }

    private boolean contains(List<MyContact> contacts, MyContact mc) {
        for (MyContact contact : contacts) {
            if (contact.phoneNumber.equals(mc.phoneNumber))
                return true;
        }
        return false;
    }

    /**
     * A picker without a group id is treated as an open group.
     */
    private boolean isOpenGroup() {
        return TextUtils.isEmpty(mGroupId) ? true : false;
    }

    /**
     * Shares each picked contact as a ShareContact message. mChatSubType is set to ContactShare
     * first because forwardChat wraps outgoing text with the current subtype. In blast mode mExtra
     * holds comma-separated targets, and an id starting "group" is a group with that prefix
     * removed, so "group12,5551" sends to group 12 and contact 5551. The subtype is reset before
     * returning true.
     */
    private boolean handleShareContact() {
        ChatViewRecyclerViewFragment.mChatSubType = AppCommon.ChatSubType.ContactShare;
        if (mForWhat.equals(Type.BlastMessage + "")) { //Blast msg
            String group[] = TextUtils.split(mExtra, ",");
            for (String gid : group) {
                List<MyContact> contacts = mAdapter.getSelectedContacts();
                boolean success = false;
                for (int j = 0; j < contacts.size(); j++) {
                    MyContact contact = contacts.get(j);
                    ShareContact shareContact = new ShareContact(contact.displayName, contact.phoneNumber, contact.invite);
                    success = forwardChat(gid.startsWith("group"), gid.replace("group", ""), ChatType.ShareContact, shareContact.getSendMsg(), null);
                }
                if (!success) {
                    ToastMgr.add(Lang.getText("W116", "Unable to send. Try again later."), mFragmentType.ordinal());
                }
            }
            MainActivity.getThis().onBackPressed(TAG + "=>shareContact");
        } else { //Normal msg
            List<MyContact> contacts = mAdapter.getSelectedContacts();
            boolean success = false;
            String number = mContactTo.phoneNumber;
            for (int j = 0; j < contacts.size(); j++) {
                MyContact contact = contacts.get(j);
                ShareContact shareContact = new ShareContact(contact.displayName, contact.phoneNumber, contact.invite);
                // A group target is addressed by its gid, a person by phone number; the toast
                // after the loop depends on the result of the final send.
                success = forwardChat(mContactTo.isGroup, mContactTo.isGroup ? mContactTo.gid : (number), ChatType.ShareContact, shareContact.getSendMsg(), null);
            }
            if (!success) {
                ToastMgr.add(Lang.getText("W116", "Unable to send. Try again later."), mFragmentType.ordinal());
            }
        }
        ChatViewRecyclerViewFragment.mChatSubType = AppCommon.ChatSubType.None;
        return true;
    }

    /**
     * Sends chat messages to every pick. Any message with a file or sticker sends the whole batch
     * through handleForwardMedia instead. Messages tagged "CEFORWARDEDMSG" are rebuilt through
     * ForwardMsg and sent with the Forward subtype when the exchange format is on; others send
     * their text. After the first message that reaches exactly one recipient without failure, that
     * chat opens at the end.
     */
    private boolean handleForwardChat() {
        for (int i = 0; i < mForwardChats.size(); i++) {
            ChatMsg chatMsg = mForwardChats.get(i);
            if(chatMsg.ft != null || chatMsg.sticker != null) return handleForwardMedia();
        }
        String singleNumber = null;
        for (int i = 0; i < mForwardChats.size(); i++) {
            ChatMsg chatMsg = mForwardChats.get(i);
            String id = "";
            if(chatMsg.isExtra("CEFORWARDEDMSG")) {
                if(chatMsg.isForwarded && chatMsg.forwardedMsg != null) {
                    if(ENABLE_NEW_EXCHANGE_MSG_TX) ChatViewRecyclerViewFragment.mChatSubType = AppCommon.ChatSubType.Forward;
                    id = ForwardMsg.getSendMsgByForward(chatMsg.forwardedMsg);
                }else {
                    if(ENABLE_NEW_EXCHANGE_MSG_TX) ChatViewRecyclerViewFragment.mChatSubType = AppCommon.ChatSubType.Forward;
                    id = ForwardMsg.getSendMsgByChatMsg(chatMsg);
                }
                chatMsg.setExtra(""); //Clear it. forward no need to show
            }else {
                id = chatMsg.msg;
            }

            StringBuilder sb = new StringBuilder();
            int failedIndex = 0;
            // Failures are counted per recipient for this message; all failed gives one toast,
            // some failed another.
            List<String> selectedNumbers = mAdapter.getSelectedNumbers();
            for (String number : selectedNumbers) {
                boolean isGroup = number.charAt(0) == 'c' ? false : true;
                String phoneNumber = number.substring(1);
                boolean success = forwardChat(isGroup, phoneNumber, ChatType.Msg, id, null);
                if (!success) {
                    failedIndex++;
                    sb.append(phoneNumber).append(", ");
                }
            }
            // Reset after each message so the next message sets its own subtype.
            ChatViewRecyclerViewFragment.mChatSubType = AppCommon.ChatSubType.None;
            if (TextUtils.isEmpty(singleNumber) && (selectedNumbers.size() == 1 && (failedIndex == 0 && sb.length() == 0))) {
                VideoPlayer.setVideoPos(-1);
                String number = selectedNumbers.get(0);
                boolean isGroup = number.charAt(0) == 'c' ? false : true;
                String phoneNumber = number.substring(1);
                phoneNumber = isGroup ? AppDataManager.getSpGroupPhoneNo(phoneNumber) : phoneNumber;
                singleNumber = phoneNumber;
            }
            if (failedIndex == selectedNumbers.size()) { //Fail
                ToastMgr.add(Lang.getText("", "Unable to send any one"), mFragmentType.ordinal());
            } else if (sb.length() != 0) {
                ToastMgr.add(Lang.getText("", "Unable to send some of contacts"), mFragmentType.ordinal());
            }
        }
        if (!TextUtils.isEmpty(singleNumber)) {
            MyContact mc = AppDataManager.getInstance().getMyContact(singleNumber);
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, mc);
        }

        return true;
    }

    /**
     * Sends up to AppConfig.MAX_SELECTION_FT_COUNT messages, warning when more were given.
     * Messages without a file are sent as chat per recipient. A file message is checked against
     * ChatUtils.MAX_FT_SIZE, images are recompressed first, and one CopyFtFile holding the full
     * recipient list is queued, after which the recipient loop stops. With the status row picked
     * and no recipients, only status copies are queued. All queued copies go to
     * FileUtils.generateCopyChatFiles together.
     */
    private boolean handleForwardMedia() {
        StringBuilder sb = new StringBuilder();

        List<String> selectedNumbers = mAdapter.getSelectedNumbers();
        List<CopyFtFile> copyFtFiles = new ArrayList<>();

        if(mForwardChats.size() > AppConfig.MAX_SELECTION_FT_COUNT){
            ToastMgr.add(Lang.getText("", "Files ignored, Maximum size is %s", String.valueOf(AppConfig.MAX_SELECTION_FT_COUNT)), mFragmentType.ordinal());
        }

        int failedIndex = 0;
        for (int i = 0; i < Math.min(mForwardChats.size(), AppConfig.MAX_SELECTION_FT_COUNT); i++) {
            ChatMsg chatMsg = mForwardChats.get(i);

            // Status-only copies have no recipient; images over the limit are compressed to a new
            // path first and marked as already copied, while others are given "getpath" as
            // destination.
            if(mIsMyStatusSelected && selectedNumbers.size() == 0) {
                CopyFtFile copy = new CopyFtFile();
                if (chatMsg.type == ChatType.FtImage && chatMsg.ft.total > 3145728L) { // 3 MB
                    ImgCompress imgCompress = new ImgCompress();
                    imgCompress.srcPath = chatMsg.ft.path;
                    imgCompress.destPath = FileUtils.getDestPath(ChatType.FtImage, chatMsg.ft.path);
                    ImageCompressor.compressToFile(imgCompress);
                    chatMsg.ft.path = imgCompress.destPath;
                    copy.isCopied = true;
                    copy.destPath = chatMsg.ft.path;
                    copy.type = chatMsg.type;
                    copy.msg = chatMsg.msg;
                    copy.caption = chatMsg.caption;
                    copy.directForward = chatMsg.isExtra("CEFORWARDEDMSG");
                    copy.isContactPicker = true;
                    copy.isMyStatusSelected = mIsMyStatusSelected;
                    copy.isLast = (i == mForwardChats.size() - 1);
                    copyFtFiles.add(copy);
                }else {
                    copy.srcPath = chatMsg.ft.path;
                    copy.destPath = "getpath";
                    copy.type = chatMsg.type;
                    copy.caption = chatMsg.caption;
                    copy.msg = chatMsg.msg;
                    copy.directForward = chatMsg.isExtra("CEFORWARDEDMSG");
                    copy.isContactPicker = true;
                    copy.isMyStatusSelected = mIsMyStatusSelected;
                    copy.isLast = (i == mForwardChats.size() - 1);
                    copyFtFiles.add(copy);
                }
            }
            // For a file message the first pass of this loop queues a copy carrying every selected
            // number, then breaks; the remaining numbers are reached through copy.phoneNumbers
            // rather than this loop.
            for(String number : selectedNumbers) {
                boolean isGroup = number.charAt(0) == 'c' ? false : true;
                String phoneNumber = number.substring(1);
                if (chatMsg.ft == null) {
                    String id = "";
                    if(chatMsg.isExtra("CEFORWARDEDMSG")) {
                        if(chatMsg.isForwarded && chatMsg.forwardedMsg != null) {
                            if(ENABLE_NEW_EXCHANGE_MSG_TX) ChatViewRecyclerViewFragment.mChatSubType = AppCommon.ChatSubType.Forward;
                            id = ForwardMsg.getSendMsgByForward(chatMsg.forwardedMsg);
                        }else {
                            if(ENABLE_NEW_EXCHANGE_MSG_TX) ChatViewRecyclerViewFragment.mChatSubType = AppCommon.ChatSubType.Forward;
                            id = ForwardMsg.getSendMsgByChatMsg(chatMsg);
                        }
                    }else {
                        id = chatMsg.msg;
                    }

                    boolean success = forwardChat(isGroup, phoneNumber, chatMsg.type, id, null);
                    if (!success) {
                        failedIndex++;
                        sb.append(phoneNumber).append(", ");
                    }
                } else {
                    // An oversized file is skipped for this recipient only; the loop goes on to
                    // the next number, which repeats the same check and toast.
                    long size = FileUtils.getFileSize(chatMsg.ft.path);
                    if (size > ChatUtils.MAX_FT_SIZE) {
                        ToastMgr.add(Lang.getText("", "File size is more than %s MB, Please choose another file", "" + ChatUtils.MAX_FT_SIZE_IN_MB), mFragmentType.ordinal());
                        continue;
                    }

                    CopyFtFile copy = new CopyFtFile();
                    // The message's file path is replaced by the compressed image path, so later
                    // entries and the copy both use the compressed file.
                    if(chatMsg.type == ChatType.FtImage){
                        ImgCompress imgCompress = new ImgCompress();
                        imgCompress.srcPath = chatMsg.ft.path;
                        imgCompress.destPath = FileUtils.getDestPath(ChatType.FtImage, chatMsg.ft.path);
                        ImageCompressor.compressToFile(imgCompress);
                        chatMsg.ft.path = imgCompress.destPath;
                        copy.srcPath = chatMsg.ft.path;
                        copy.destPath = chatMsg.ft.path;
                        copy.type = chatMsg.type;
                        copy.isGroup = isGroup;
                        copy.toPhoneNumber = phoneNumber;
                        copy.caption = chatMsg.caption;
                        copy.msg = chatMsg.msg;
                        copy.isContactPicker = true;
                        copy.directForward = chatMsg.isExtra("CEFORWARDEDMSG");
                        copy.phoneNumbers = selectedNumbers;
                        copy.isMyStatusSelected = mIsMyStatusSelected;
                        copy.isLast = (i == mForwardChats.size() - 1);
                        copyFtFiles.add(copy);
                    } else {
                        copy.srcPath = chatMsg.ft.path;
                        copy.destPath = "getpath";
                        copy.type = chatMsg.type;
                        copy.isGroup = isGroup;
                        copy.toPhoneNumber = phoneNumber;
                        copy.caption = chatMsg.caption;
                        copy.msg = chatMsg.msg;
                        copy.isContactPicker = true;
                        copy.directForward = chatMsg.isExtra("CEFORWARDEDMSG");
                        copy.phoneNumbers = selectedNumbers;
                        copy.isMyStatusSelected = mIsMyStatusSelected;
                        copy.isLast = (i == mForwardChats.size() - 1);
                        copyFtFiles.add(copy);
                    }
                    break;
                }
            }
        }
        ChatViewRecyclerViewFragment.mChatSubType = AppCommon.ChatSubType.None;
        if (copyFtFiles.size() != 0) {
            FileUtils.generateCopyChatFiles(copyFtFiles, false);
        }
        // With one recipient and no failures the chat with that recipient opens, unless the status
        // row is also picked.
        if ((selectedNumbers.size() == 1 && (failedIndex == 0 && sb.length() == 0))) {
            VideoPlayer.setVideoPos(-1);
            String number = selectedNumbers.get(0);
            boolean isGroup = number.charAt(0) == 'c' ? false : true;
            String phoneNumber = number.substring(1);
            phoneNumber = isGroup ? AppDataManager.getSpGroupPhoneNo(phoneNumber) : phoneNumber;
            MyContact mc = AppDataManager.getInstance().getMyContact(phoneNumber);
            if(!mIsMyStatusSelected) MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, mc);
            return true;
        }
        if (failedIndex == mForwardChats.size()) {
            ToastMgr.add(Lang.getText("", "Unable to send any one"), mFragmentType.ordinal());
        } else if (sb.length() != 0) {
            ToastMgr.add(Lang.getText("", "Unable to send some of contacts"), mFragmentType.ordinal());
        }
        return true;
    }

    public boolean forwardChat(boolean isGroup, String id, ChatType imType, String imMsg, String downloadPath) {
        return forwardChat(isGroup, id, imType, imMsg, downloadPath, null);
    }

    /**
     * Sends one message to a contact or group. A non-empty downloadPath sends a file; otherwise
     * the text is sent as an IM, first wrapped as ExChangeMsg XML with type 0 and the current
     * mChatSubType when ENABLE_NEW_EXCHANGE_MSG_TX is on. On an OK status a local ChatMsg is built
     * with the buffer's text after the send as its id, linked to the contact (created if unknown)
     * and stored through AppDataManager.
     */
    public boolean forwardChat(boolean isGroup, String id, ChatType imType, String imMsg, String downloadPath, String caption) {
        boolean success = false;
        StringBuffer errorMsg = new StringBuffer();
        FileTransfer ft = null;
        MOCA_STATUS_CODE status;
        if (!TextUtils.isEmpty(downloadPath)) {
            ft = new FileTransfer(true, downloadPath);
            status = isGroup ? Moca.instance().sendFileToGroup(id, downloadPath, null, "", errorMsg) :
                    Moca.instance().sendFileToContact(id, downloadPath, null, "", errorMsg);
            success = proceedToNext(status, "ftforward", null);
        } else {
            String exStr = imMsg;

            if (ENABLE_NEW_EXCHANGE_MSG_TX) {
                ExChangeMsg exChangeMsg = new ExChangeMsg(imMsg, 0, ChatViewRecyclerViewFragment.mChatSubType, "");
                exStr = exChangeMsg.toXmlString();
            }

            status = isGroup ? Moca.instance().sendGroupIM(exStr, id, null, errorMsg) :
                    Moca.instance().sendIM(exStr, id, null, errorMsg);
            success = proceedToNext(status, "", null);
            // The stored message keeps the wrapped form, which prepareChatMsg unwraps for display.
            imMsg = exStr;
        }
        if (success) {
            ChatMsg chatMsg = prepareChatMsg(errorMsg.toString(), imMsg, imType, ft, caption);
            chatMsg.isGroup = isGroup;
            String phoneNumber = id;
            // For groups, the local contact is the group's special phone number; its gid is copied
            // onto the message only when that contact is itself a group.
            phoneNumber = isGroup ? AppDataManager.getSpGroupPhoneNo(id) : id;
            MyContact mc = AppDataManager.getInstance().getMyContact(phoneNumber);
            if (mc == null) {
                mc = AppDataManager.getInstance().addContact(phoneNumber, null, null);
            }
            if (mc != null) {
                if (mc.isGroup && isGroup) {
                    chatMsg.gid = mc.gid;
                }
            }
            chatMsg.setReqContactInfo(mc);
            chatMsg.normalize();
            AppDataManager.getInstance().addChatMsg(chatMsg, true);
        }
        return success;
    }

    /**
     * Only MOCA_STATUS_OK counts as success. The message argument is shown only on failure and
     * only when not empty; both callers here pass null, so no toast appears from this method.
     */
    private boolean proceedToNext(MOCA_STATUS_CODE status, String str, String successStr) {
        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return true;
        }
        if (!TextUtils.isEmpty(successStr)) {
            ToastMgr.add(successStr, -1);
        }

        return false;
    }

    /**
     * Builds a local message marked Sending and stamped with the current time. Exchange XML is
     * parsed: type 0 with no subtype shows the inner text, type 0 with a subtype is normalized by
     * the message, and an unparsable exchange is marked as unsupported. Other text is tried in
     * turn as sticker, location, contact, meeting, forward, URL and emoji; the first parser that
     * returns non-null sets the type, and later ones are not tried.
     */
    private ChatMsg prepareChatMsg(String id, String imMsg, ChatType imType, FileTransfer ft, String caption) {
        ChatMsg chatMsg = new ChatMsg();

        chatMsg.id = id;
        chatMsg.msg = imMsg;
        chatMsg.type = imType;
        chatMsg.caption = caption;

        if (ChatUtils.isExchangeMsg(imMsg)) {
            if (chatMsg.exChangeMsg == null) {
                chatMsg.exChangeMsg = ExChangeMsg.parse(imMsg);
            }
            if (chatMsg.exChangeMsg != null) {
                if (chatMsg.exChangeMsg.type == 0) {
                    if (chatMsg.exChangeMsg.chatSubType != AppCommon.ChatSubType.None) {
                        chatMsg.exChangeNormalize();
                    } else {
                        chatMsg.msg = chatMsg.exChangeMsg.msg;
                    }
                }
            } else {
                chatMsg.verNotSupported = true;
                chatMsg.msg = "This message not supported in this version";
            }
        } else if ((chatMsg.sticker = Sticker.get(imMsg)) != null) {
            chatMsg.type = ChatType.Sticker;
        } else if ((chatMsg.shareLocation = ShareLocation.get(imMsg)) != null) {
            chatMsg.type = ChatType.ShareLocation;
        } else if ((chatMsg.shareContact = ShareContact.get(imMsg)) != null) {
            chatMsg.type = ChatType.ShareContact;
        } else if ((chatMsg.scheduleMeeting = ScheduleMeeting.get(imMsg)) != null) {
            chatMsg.type = ChatType.ScheduleMeeting;
        } else if ((chatMsg.forwardedMsg = ForwardMsg.get(imMsg)) != null) {
            chatMsg.type = ChatType.ForwardMessage;
        } else if ((chatMsg.urlMsg = UrlMsg.get(imMsg)) != null) {
            chatMsg.type = ChatType.Url;
        } else if ((chatMsg.emojicon = Emojicon.get(imMsg)) != null) {
            chatMsg.type = ChatType.Emoticon;
        }
        chatMsg.msgAt = System.currentTimeMillis();
        chatMsg.status = ChatStatus.Sending;
        chatMsg.ft = ft;
        return chatMsg;
    }

    /**
     * Three paths. Without a group id a new group is created from the picked contacts, named from
     * their display names joined by ", ". With a temporary gid that yields a name, a group with
     * that name is created. Otherwise each contact is added to the existing group one by one, and
     * the group profile opens. Group picks are ignored throughout. Returns true only if creation
     * succeeded or at least one add succeeded.
     */
    private boolean handleAddContactsToGroup() {
        List<String> numbers = mAdapter.getSelectedNumbers();
        if (TextUtils.isEmpty(mGroupId)) {
            StringBuilder sb = new StringBuilder();
            List<String> phoneNumbers = new ArrayList<>();
            for (String number : numbers) {
                if (number.charAt(0) == 'c') { //Only contacts
                    number = number.substring(1);
                    phoneNumbers.add(number);
                    MyContact mc = AppDataManager.getInstance().getMyContact(number);
                    if (sb.length() != 0) sb.append(", ");
                    if (mc != null) {
                        sb.append(mc.displayName);
                    } else {
                        sb.append(number);
                    }
                }
            }
            // A joined name longer than 64 characters is cut back from position 64 before it is
            // checked and used.
            int len = sb.length();
            if (len > 64) sb.delete(64, len - 1);
            boolean isNameExists = MocaBridge.isGroupNameExists(sb.toString());
            if (isNameExists) {
                ToastMgr.add(Lang.getText("", "Group name is already exists,Please give another name"), mFragmentType.ordinal());
                return false;
            }
            boolean success = MocaBridge.createGroup(sb.toString(), phoneNumbers);
            if (!success) ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
            return success;
        } else {
            String name = AppUtils.getGroupNameFromTempGid(mGroupId);
            if (!TextUtils.isEmpty(name)) {
                List<String> phoneNumbers = new ArrayList<>();
                for (String number : numbers) {
                    if (number.charAt(0) == 'c') { //Only contacts
                        phoneNumbers.add(number.substring(1));
                    }
                }
                boolean isNameExists = MocaBridge.isGroupNameExists(name);
                if (isNameExists) {
                    ToastMgr.add(Lang.getText("", "Group name is already exists,Please give another name"), mFragmentType.ordinal());
                    return false;
                }
                boolean success = MocaBridge.createGroup(name, phoneNumbers);
                if (!success) ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                return success;
            } else {
                // Contacts without a local record are added with their number as name, "Mobile" as
                // type and no email; names of failed adds are gathered into a single toast.
                if (!TextUtils.isEmpty(mGroupId)) {
                    MyContact mc = AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(mGroupId));
                    if (mc != null) {
                        MainActivity.getThis().switchFragment(AppCommon.FragmentType.BuddyProfile, mc);
                    }
                    StringBuilder sb = new StringBuilder();
                    int successIndex = 0;
                    for (String number : numbers) {
                        if (number.charAt(0) == 'c') { //Only contacts
                            number = number.substring(1);
                            MyContact gmc = AppDataManager.getInstance().getMyContact(number);
                            MOCA_STATUS_CODE status;
                            if (gmc != null) {
                                status = Moca.instance().addContactToGroup(mGroupId, number, gmc.displayName, gmc.type, gmc.email);
                            } else {
                                status = Moca.instance().addContactToGroup(mGroupId, number, number, "Mobile", "");
                            }
                            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) successIndex++;
                            else {
                                if (sb.length() != 0) sb.append(", ");
                                sb.append(gmc != null ? gmc.displayName : number);
                            }
                        }
                    }
                    if (sb.length() != 0) {
                        ToastMgr.add(Lang.getText("", "Unable to add '%s' to group. Try again later", sb.toString()), mFragmentType.ordinal());
                    }
                    return successIndex == 0 ? false : true;
                }
                ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                MainActivity.getThis().onBackPressed(TAG + "=>addContactToGroup");
            }
        }
        return false;
    }

    /**
     * Refuses while a regular phone call is active. Only picked contacts other than the user are
     * used. Without a session a new group call starts; on a live group call the contacts are added
     * and recorded as conference parties; a live one-to-one call is escalated to a group call.
     * Returns true only when adding to a group call reports OK.
     */
    private boolean handleGroupCall() {
        if (GsmPhoneStateListener.isActive(true)) return false;
        boolean ret = false;
        List<String> numbers = mAdapter.getSelectedNumbers();
        List<String> contacts = new ArrayList<>();
        for (String number : numbers) {
            if (number.charAt(0) == 'c') { //Only contacts
                number = number.substring(1);
                if (!MainActivity.isSelf(number)) { //Not self number
                    contacts.add(number);
                }
            }
        }
        if (TextUtils.isEmpty(mSessionId)) {
            MocaBridge.groupCallStart(mGroupId, contacts, mIsVideo);
            return false;
        } else {
            CallObj callObj = AppDataManager.getInstance().getCallObj(mSessionId, mSessionId);
            if (callObj != null) {
                if (callObj.isGroup) {
                    MOCA_STATUS_CODE status = Moca.instance().conferenceAddParticipants(mSessionId, contacts);
                    callObj.setConfParties("", contacts);
                    ret = status == MOCA_STATUS_CODE.MOCA_STATUS_OK ? true : false;
                } else {
                    MocaBridge.escalateToGroupCall(mSessionId, contacts, mIsVideo);
                    return false;
                }
            }
        }
        return ret;
    }

    /**
     * Returns true only for meetings, where the return to the meeting screen is done here. A
     * gallery forward clears the pending activity intent action, and adding to a group that does
     * not exist yet reopens the group-name input with the name taken from the temporary gid.
     */
    public boolean onBackPressed() {
        boolean back = false;
        if (mType == Type.CreateMeeting) {
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.CreateMeeting, mMeetingInfo);
            back = true;
        } else if (mType == Type.GalleryForward) {
            AppDataManager.clearMainActivityIntentAction();
        } else if (mType == Type.AddContactToGroup) {
            MyGroup mGroup = AppDataManager.getInstance().getGroup(mGroupId);
            if (mGroup == null) {
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Input, SettingsRecyclerviewFragment.prepareInitValues("input_group_name", AppUtils.getGroupNameFromTempGid(mGroupId)));
            }
        }
        return back;
    }

    /**
     * Uses the dark or light device alert theme to match the app theme. Discard sets mType to None
     * before going back, so back handling no longer applies the mode's special cases.
     */
    private void showDiscardDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getThis(), (CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert));
        dialog.setMessage(Lang.getText("", "Discard changes?"));
        dialog.setPositiveButton(Lang.getText("", "Discard"),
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
        mDiscardDialog = dialog.create();
        mDiscardDialog.show();
        CustomTheme.getInstance().setDialogBackground(mDiscardDialog.getWindow());
    }

    private void dismissDiscardDialog() {
        if (mDiscardDialog != null && mDiscardDialog.isShowing()) {
            mDiscardDialog.dismiss();
        }
    }

    /**
     * Marks the static state as "onPause" so the next onStart keeps the current list and picks,
     * and closes dialogs and popups that belong to this screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        mState = "onPause";
        AppUtils.dismissSubscribeDialog();
        dismissDiscardDialog();
        showBlastMsgPopupMenu(false);
        MainActivity.getThis().dismissContactPopupDialog();
    }

    /**
     * Stores the filter, then re-renders without rebuilding mContacts, so the current picks
     * survive the search.
     */
    public void doSearch(boolean isSearchOn, String searchQryStr) {
        mIsSearchOn = isSearchOn;
        mSearchQryStr = searchQryStr;
        updateListView("search"); //No need to update other fields except the matching fields on search
    }

    /**
     * Search is always offered; blast mode also offers "Create group" once at least one contact is
     * picked, and a white-tinted "More" icon.
     */
    @Override
    public void onPrepareOptionsMenu (Menu menu) {
        MenuItem mi = menu.findItem(R.id.action_search).setTitle(Lang.getText("D306", "Search")).setVisible(true);

        if (mType == Type.BlastMessage) {
            boolean visible = this.mAdapter.getSelectedContacts().size() > 0;
            mi = menu.findItem(R.id.action_schedule_meeting_create).setTitle(Lang.getText("", "Create group")).setVisible(visible);
            Drawable moreBm = BitmapUtils.getColorFilter(R.drawable.ic_more_vertical, Color.WHITE, MainActivity.getColorAppIcon(true));
            mi = menu.findItem(R.id.action_chat_more_menu).setTitle(Lang.getText("D45", "More")).setIcon(moreBm).setVisible(true);
        }
    }

    /**
     * "Create group" is refused when any picked party already belongs to a blast group; otherwise
     * the picks are handed to the input screen to name the new blast group.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_schedule_meeting_create:
                if (AppDataManager.getInstance().existsBlastParties(this.mAdapter.getSelectedContacts())) {
                    ToastMgr.add(Lang.getText("",  "Selected party already exist in Meeting, Please choose another party"), mFragmentType.ordinal());
                } else {
                    UserInputFragment.setInputInfo(AppCommon.UserInputType.CreateBlastGroup, "Create Blast Group", "", -1, this.mAdapter.getSelectedContacts());
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.Input);
                }
                return true;
            case R.id.action_chat_more_menu:
                showBlastMsgPopupMenu(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Counts real contacts by skipping title rows, which are the only entries with a non-empty
     * uiListViewTitle.
     */
    private int getContactSize(List<MyContact> contacts) {
        int count = 0;
        for (int i = 0; i < contacts.size(); i++) {
            MyContact mc = contacts.get(i);
            if (TextUtils.isEmpty(mc.uiListViewTitle)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Always dismisses and drops any open popup first, so passing false just closes it. "Select
     * all" appears only while fewer contacts are picked than real rows exist, and "Unselect all"
     * only when something is picked; choosing either updates the adapter and the selected strip,
     * then refreshes the options menu.
     */
    private void showBlastMsgPopupMenu(boolean showMenu) {
        if (mBlastMsgPopupMenu != null) {
            if (mBlastMsgPopupMenu.isShowing()) mBlastMsgPopupMenu.dismiss();
            mBlastMsgPopupMenu = null;
        }

        if (!showMenu) return;

        mBlastMsgPopupMenuItems.clear();

        int size = getContactSize(mContacts);
        if (mAdapter.getSelectedContacts().size() < size) {
            mBlastMsgPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("selection", -1, Lang.getText("", "Select all")));
        }
        if (mAdapter.getSelectedContacts().size() != 0) {
            mBlastMsgPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("unselection", -1, Lang.getText("", "Unselect all")));
        }

        mBlastMsgPopupMenu = new CustomPopupMenu(getActivity(), -1, null, null);
        mBlastMsgPopupMenu.setItems(mBlastMsgPopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {

            @Override
            public void onCustomPopupMenuItemClick(int position, boolean isChecked, final CustomPopupMenu.CustomPopupMenuItem item) {
                if (isChecked == true) {
                    if (mSelectedAdapter == null) {
                        mSelectedAdapter = new SelectedContactsAdapter(MainActivity.getThis());
                    }

                    switch (item.id) {
                        case "selection":
                            mAdapter.setSelection();
                            showSelectedList(mContacts);
                            break;
                        case "unselection":
                            mAdapter.removeSelection();
                            showSelectedList(new ArrayList<MyContact>());
                            break;
                    }
                    MainActivity.getThis().invalidateOptionsMenu();
                }

                showBlastMsgPopupMenu(false);
            }

        });

        mBlastMsgPopupMenu.setWidth(ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 240 : 275));
        mBlastMsgPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mBlastMsgPopupMenu.setOutsideTouchable(true);
        mBlastMsgPopupMenu.setGravity(Gravity.TOP|Gravity.RIGHT);
        mBlastMsgPopupMenu.setAppBgColor(false);
        mBlastMsgPopupMenu.showAsDialog();
    }

    /**
     * Returns false when no picker has been attached yet.
     */
    public static boolean isActive() {
        ContactsPickerRecyclerviewFragment mThis = getThis();

        if (mThis == null) return false;

        return mThis.isActiveView();
    }

    static private void setThis(ContactsPickerRecyclerviewFragment mThis) {
        ContactsPickerRecyclerviewFragment.mThis = mThis;
    }

    public static ContactsPickerRecyclerviewFragment getThis () {
        return mThis;
    }

    /**
     * The button shows when any entry is picked, when no pick is required, or when the status row
     * is both shown and picked. Blast mode refreshes the options menu since "Create group" depends
     * on the selection.
     */
    public void showSendButton(List<String> numbers) {
        boolean showSend = false;
        if (mIsShowMyStatus && mIsMyStatusSelected) {
            showSend = true;
        }
        if (numbers.size() != 0 || mMinCount == 0) {
            showSend = true;
        }
        mIbOk.setVisibility(showSend ? View.VISIBLE : View.GONE);
        if (mType == Type.BlastMessage) {
            MainActivity.getThis().invalidateOptionsMenu();
        }
    }

    /**
     * The strip is hidden for zero or one pick; layout sizes are recomputed either way.
     */
    public void showSelectedList(List<MyContact> myContacts) {
        if(mSelectedAdapter == null){
            mSelectedAdapter = new SelectedContactsAdapter(MainActivity.getThis());
        }

        if (myContacts.size() <= 1) {
            mRvSelectedList.setVisibility(View.GONE);
        } else {
            mRvSelectedList.setVisibility(View.VISIBLE);
            mSelectedAdapter.setData(myContacts);
            mRvSelectedList.setAdapter(mSelectedAdapter);
        }

        setSelectedListLayoutParam(myContacts);
    }

    /**
     * The strip's visibility and contents follow a copy of the main adapter's picks taken on
     * entry; on an add, setData replaces the strip's contents with that copy, while a removal only
     * takes the one entry out.
     */
    public void addOrRemoveSelectedList(boolean isChecked, MyContact myContact) {
        List<MyContact> myContacts = new ArrayList<>();
        if (mAdapter != null) {
            myContacts.addAll(mAdapter.getSelectedContacts());
        }

        if(mSelectedAdapter == null){
            mSelectedAdapter = new SelectedContactsAdapter(MainActivity.getThis());
        }

        if (isChecked) {
            mSelectedAdapter.add(myContact);
        } else {
            mSelectedAdapter.remove(myContact);
        }

        if (myContacts.size() <= 1) {
            mRvSelectedList.setVisibility(View.GONE);
        } else {
            mRvSelectedList.setVisibility(View.VISIBLE);
            if (isChecked) {
                mSelectedAdapter.setData(myContacts);
                mRvSelectedList.setAdapter(mSelectedAdapter);
            }
        }
        setSelectedListLayoutParam(myContacts);
    }

    private void showContactDialog(MyContact contact) {
        if (contact == null) return;
        MainActivity.getThis().showContactPopupDialog(MainActivity.getThis(), contact, contact.gid);
    }

    /**
     * Adapter for the picked-contacts strip. _mSelectedContacts and _mBitmapInfos are kept
     * index-aligned, so every add or remove changes both lists at the same position and
     * getBitmapInfo can read by adapter position.
     */
    private class SelectedContactsAdapter extends RecyclerView.Adapter<SelectedContactsAdapter.ViewHolder> {
        private List<AppCommon.MyContact> _mSelectedContacts = new ArrayList<>();
        private final List<BitmapInfo> _mBitmapInfos = new ArrayList<>();
        private final float PIC_SIZE;

        SelectedContactsAdapter(Context ctx) {
            PIC_SIZE = ctx.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        void setData(List<AppCommon.MyContact> myContacts) {
            _mSelectedContacts.clear();
            _mBitmapInfos.clear();
            if (myContacts != null && myContacts.size() != 0) {
                _mSelectedContacts.addAll(myContacts);
                for (int i = 0; i < myContacts.size(); i++) {
                    MyContact mc = myContacts.get(i);
                    setBitmapPic(myContacts.size(), mc);
                }
            }
        }

        /**
         * Image keys combine phone number and gid. The user's own entry uses the login picture and
         * name; others use a fixed resource when extraOptResId is set, otherwise their downloaded
         * path or photo URI, with the name's initial as fallback.
         */
        private void setBitmapPic(int pos, MyContact mc) {
            BitmapInfo info = new BitmapInfo(mc.phoneNumber + "_" + mc.gid, pos, -1);
            info.setSize(PIC_SIZE, PIC_SIZE);
            if (MainActivity.isSelf(mc.phoneNumber)) {
                info.setDownloadPathOrUri(MainActivity.mLoginInfo.selfPicPath, "");
                info.setDisplayChar(AppCommon.getCharForCustomPic(MainActivity.mLoginInfo.displayName));
            } else {
                if (mc.extraOptResId != -1) {
                    info.setDefaultResId(mc.extraOptResId);
                } else {
                    info.setDownloadPathOrUri(mc.downloadedPath, mc.photoUri);
                }
                info.setDisplayChar(AppCommon.getCharForCustomPic(mc.displayName));
            }
            _mBitmapInfos.add(info);
        }

        /**
         * Ignores positions past the end so a mismatch cannot throw here.
         */
        private void removeBitmapPic(int pos) {
            if (_mBitmapInfos.size() > pos)
                _mBitmapInfos.remove(pos);
        }

        /**
         * Appends at the bottom only if the same object is not already present, then notifies the
         * insert and the range after it.
         */
        public void add(MyContact myContact) {
            if (!_mSelectedContacts.contains(myContact)) {
                int i = _mSelectedContacts.size(); //Bottom
                _mSelectedContacts.add(i, myContact);
                setBitmapPic(i, myContact);
                notifyItemInserted(i);
                notifyItemRangeChanged(i, _mSelectedContacts.size());
            }
        }

        /**
         * Removes the first entry with the same phone number, ignoring case, together with its
         * image info at the same index.
         */
        public void remove(MyContact myContact) {
            for (int i = 0; i < _mSelectedContacts.size(); i++) {
                MyContact mc = _mSelectedContacts.get(i);
                if (myContact.phoneNumber.equalsIgnoreCase(mc.phoneNumber)) {
                    _mSelectedContacts.remove(i);
                    removeBitmapPic(i);
                    notifyItemRemoved(i);
                    notifyItemRangeChanged(i, _mSelectedContacts.size());
                    break;
                }
            }
        }

        public void remove(MyContact myContact, int position) {
            _mSelectedContacts.remove(myContact);
            removeBitmapPic(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, _mSelectedContacts.size());
        }

        @Override
        public SelectedContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View myView = LayoutInflater.from(parent.getContext()).inflate(R.layout.create_meeting_participant_item, parent, false);
            return new SelectedContactsAdapter.ViewHolder(myView);
        }

        /**
         * The remove icon asks the main adapter to drop the contact, which keeps both lists'
         * selections tied to the main adapter.
         */
        @Override
        public void onBindViewHolder(SelectedContactsAdapter.ViewHolder holder, int position) {
            final MyContact myContact = _mSelectedContacts.get(position);
            holder.tvDisplayName.setText(myContact.displayName);
            holder.ivRemoveParty.setVisibility(View.VISIBLE);
            holder.ivBlocked.setVisibility(View.GONE);
            holder.vBuddyPresence.setVisibility(View.GONE);
            BitmapInfo info = getBitmapInfo(position);
            MainActivity.mBmLoader.loadBitmap(holder.ivContactPhoto, holder.tvContactPhotoChar, info);
            holder.ivRemoveParty.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if(mAdapter != null) mAdapter.removedSelection(myContact);
                }
            });

        }

        @Override
        public int getItemCount() {
            return _mSelectedContacts.size();
        }

        BitmapInfo getBitmapInfo(int pos) {
            return _mBitmapInfos.get(pos);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView ivContactPhoto;
            private TextView tvDisplayName;
            private TextView tvContactPhotoChar;
            private View vBuddyPresence;
            private ImageView ivBlocked;
            private ImageView ivRemoveParty;

            ViewHolder(View view) {
                super(view);

                ivContactPhoto = (ImageView)view.findViewById(R.id.cmpiIvPhoto);
                tvDisplayName = (TextView) view.findViewById(R.id.cmpiTvDisplayName);
                tvContactPhotoChar = (TextView) view.findViewById(R.id.cmpiTvChar);
                vBuddyPresence = view.findViewById(R.id.cmpiVBuddyPresence);
                ivBlocked = (ImageView) view.findViewById(R.id.cmpiIvBlocked);
                ivRemoveParty = (ImageView) view.findViewById(R.id.cmpiIvRemoveParty);

                ivContactPhoto.setClipToOutline(true);
                tvContactPhotoChar.setClipToOutline(true);
            }
        }
    }

    /**
     * Picker modes. Values are matched by name in parse, so renaming a constant changes which
     * string selects it.
     */
    public enum Type {
        None, ChatForward, GalleryForward, AddContactToGroup, GroupCall, GroupAudioCall, GroupVideoCall, BlastMessage,
        ShareContact, CreateMeeting, CallTransfer, FabAction, ShareFromContact, MyStatusPrivacyContact, CallForwardTo, CallForwardExclusion;

        /**
         * Lower-cases both sides and returns the first matching constant, or None for null, empty
         * or unknown input; "groupvideocall" yields GroupVideoCall.
         */
        static Type parse(String type) {
            Type t = Type.None;
            if (!TextUtils.isEmpty(type)) {
                type = type.toLowerCase();
                for (Type t1 : values()) {
                    if ((t1 + "").toLowerCase().equals(type)) {
                        t = t1;
                        break;
                    }
                }
            }
            return t;
        }

    }

}
