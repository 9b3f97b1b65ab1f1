/*
 * Shows one screen that either takes a single line of text or shows a checkable contact list, then
 * applies the result through the Moca client or the local data store. Callers first store the
 * request in static state with setInputInfo and, if needed, setInitValues; onStart reads that
 * state, and prepareValues and showContactList configure the views for the chosen UserInputType.
 * Pressing OK (the button, the keyboard Done/Enter key or the tick menu item) runs handleInput,
 * which validates the input, performs the action and returns an error text or null. A null result
 * normally closes the screen through MainActivity.onBackPressed. For contact lists, the inner
 * adapter keeps the checked numbers, and handleInput compares them with the starting selection to
 * decide which members to add, remove, unblock or promote.
 */
package com.ixrofen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivera.android.MOCA_GROUP_ROLE;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.CustomInputFilter;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Text screens are backed by one EditText whose OK path ends in handleInput; list screens back a
 * ListView with ContactSelectionAdapter and reuse the same OK path to apply the differences
 * between the original and the checked selection.
 */
public class UserInputFragment
        extends SuperFragment
        implements View.OnClickListener {
    private static final String TAG = "UserInputFragment";

    /**
     * The static fields hold the request for the next screen to be shown. They are written by
     * setInputInfo before the fragment starts and read in onStart, so they belong to the class,
     * not to one instance.
     */
    private static AppCommon.UserInputType mType = AppCommon.UserInputType.None;
    private static String mTitle = "";
    private static String mDefaultInput = "";
    private static String mInput = "";
    /**
     * -1 means "no limit given"; setInputInfo replaces it with 64 for the free-text types, and
     * onStart only installs a length filter when the value is positive.
     */
    private static int mMaxCharLimit = -1;
    private static AppCommon.MyGroup mGroup = null;
    private static AppCommon.BlastMsgGroup mBlastGroup = null;
    /**
     * Contacts or groups picked before a broadcast group is created; only CreateBlastGroup reads
     * them, to build the party list.
     */
    private static List<AppCommon.MyContact> mSelectedContacts;
    /**
     * Last attached instance, set in onAttach, so static helpers such as update and isActive can
     * reach the live screen.
     */
    private static UserInputFragment mThis = null;

    /**
     * Group name passed in through setInitValues as a map; prepareValues puts it in the text field
     * for the create types instead of showing a hint.
     */
    private String mGroupName;
    private RelativeLayout mRlRoot;
    private RelativeLayout mRlSingleInputHolder;
    private EditText mEtInput;
    private TextView mTvInputLimit;
    private LinearLayout mLlInviteFriends;
    private LinearLayout mLlProgressHolder;
    private TextView mTvProgress;
    private Button mBtnInviteMore;
    private ListView mLvManageContacts;
    private ImageButton mIbSmiley;
    private LinearLayout mLlFooter;
    private Button mBtnOK;
    /**
     * True only when the user is an admin of the group and the screen is ManageContacts; it turns
     * on checkboxes and the "Change role" menu item.
     */
    private boolean mEditGroupContact = false;
    /**
     * True while the list is in moderator editing mode, entered from the edit menu item; back and
     * the same menu item leave it again.
     */
    private boolean mEditGroupContactRole = false;
    private String mSelfContactNo = null;
    private String mGroupOwnerNo = null;
    /**
     * When true, OK does not close the screen and onBackPressed swallows the back key; CreateGroup
     * sets it so the contact picker it opens stays in control.
     */
    private boolean mIsProgressVisible = false;
    private ContactSelectionAdapter mAdapter = null;
    /**
     * Starting selection of the list screens: the blocked contacts or the current group members
     * (only moderators in role mode). handleInput compares the adapter's checked numbers with this
     * list.
     */
    private List<AppCommon.MyContact> mSelectedItems = null;
    /**
     * Numbers of members whose role is anything but participant; setData uses it to tag rows with
     * " [Moderator]".
     */
    private List<String> mSelectedModerators = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the layout, hides every list, invite and progress part, and wires the buttons;
        // prepareValues later reveals what the chosen type needs.
        View rootView = inflater.inflate(R.layout.user_input_fragment, container, false);
        RelativeLayout rlRoot = (RelativeLayout) rootView.findViewById(R.id.inputfRlRoot);
        mRlSingleInputHolder = (RelativeLayout) rootView.findViewById(R.id.inputfRlSingleInputHolder);
        mEtInput = (EditText) rootView.findViewById(R.id.inputfEtInputText);
        mTvInputLimit = (TextView) rootView.findViewById(R.id.inputfTvInputLimit);
        LinearLayout llInviteFriendsHolder = (LinearLayout) rootView.findViewById(R.id.inputfLlInviteFriendsHolder);
        mLlInviteFriends = (LinearLayout) rootView.findViewById(R.id.inputfLlInviteFriends);
        mBtnInviteMore = (Button) rootView.findViewById(R.id.inputfBtnInviteMore);
        mLvManageContacts = (ListView) rootView.findViewById(R.id.inputfLvManageContacts);
        mIbSmiley = (ImageButton) rootView.findViewById(R.id.inputfIbSmiley);
        mLlFooter = (LinearLayout) rootView.findViewById(R.id.inputfLlFooter);
        Button btnCancel = (Button) rootView.findViewById(R.id.inputfBtnCancel);
        mBtnOK = (Button) rootView.findViewById(R.id.inputfBtnOK);

        btnCancel.setText(Lang.getText("V50", "CANCEL"));
        mBtnOK.setText(Lang.getText("D27", "OK"));

        mLlProgressHolder = (LinearLayout) rootView.findViewById(R.id.uifLlProgressBar);
        mTvProgress = (TextView) rootView.findViewById(R.id.uifTvProgress);
        llInviteFriendsHolder.setVisibility(View.GONE);
        mLvManageContacts.setVisibility(View.GONE);
        mBtnInviteMore.setVisibility(View.GONE);
        mLlProgressHolder.setVisibility(View.GONE);

        btnCancel.setOnClickListener(this);
        mBtnOK.setOnClickListener(this);


        rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
        // Touching the background closes the soft keyboard; returning false lets the touch
        // continue to other handlers.
        rlRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppUtils.hideKeyboard();
                return false;
            }
        });

        mEtInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEtInput.setImeActionLabel(Lang.getText("", "Send"), KeyEvent.KEYCODE_ENTER);
        // The keyboard's Done action is routed to the OK button, so it goes through the same
        // validation as a tap.
        mEtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mBtnOK.performClick();
                    return true;
                }

                return false;
            }
        });

        // Hardware or soft Enter key presses also trigger OK; only ACTION_DOWN is handled, so one
        // press fires once and not again on key up.
        mEtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    mBtnOK.performClick();
                    return true;
                }

                return false;
            }
        });

        mEtInput.setHintTextColor(AppUtils.getResourceColor(R.color.colorFontLastMsg));
        mEtInput.setTextColor(MainActivity.getColorAppDisplayText());

        return rootView;
    }

    public UserInputFragment() {
        // The fragment type is recorded for the base class; its ordinal is also passed to ToastMgr
        // with every message this screen shows.
        mFragmentType = AppCommon.FragmentType.Input;
    }

    @Override
    public void onAttach(Context context) {
        // Registers this instance before the base attach so getThis returns it as soon as the
        // fragment is attached.
        setThis(this);

        super.onAttach(context);
    }

    /**
     * Overload that also stores the picked contacts for CreateBlastGroup, then applies the common
     * settings.
     */
    public static void setInputInfo(AppCommon.UserInputType type, String title, String defaultInput, int maxCharLimit,
                                    List<AppCommon.MyContact> selectedContacts) {
        mSelectedContacts = selectedContacts;
        setInputInfo(type, title, defaultInput, maxCharLimit);
    }

    /**
     * Stores the request for the next screen. It clears mGroup, so setInitValues must be called
     * after this method, or the group it sets is lost. A null default becomes an empty string, and
     * a limit of -1 becomes 64 for the text types; other types keep -1 and get no length filter.
     */
    public static void setInputInfo(AppCommon.UserInputType type, String title, String defaultInput, int maxCharLimit) {
        mType = type;
        mTitle = title;
        if (defaultInput == null) {
            defaultInput = "";
        }

        mDefaultInput = defaultInput;
        mInput = defaultInput;
        mMaxCharLimit = maxCharLimit;
        mGroup = null;

        if (mMaxCharLimit == -1) {
            switch (mType) {
                case CustomMsg:
                case CreateGroup:
                case RenameGroup:
                case CreateBlastGroup:
                case RenameBlastGroup:
                case DisplayName:
                    mMaxCharLimit = 64;
                    break;
            }
        }
    }

    /**
     * Takes the extra start value by its runtime type: a MyGroup for group screens, a map holding
     * "input_group_name" for the create screens, or a BlastMsgGroup for renaming a broadcast
     * group. Objects of any other type are ignored.
     */
    public void setInitValues(Object obj) {
        if (obj instanceof AppCommon.MyGroup) {
            mGroup = (AppCommon.MyGroup) obj;
        } else if (obj instanceof HashMap) {
            HashMap<String, Object> valuesMap = (HashMap<String, Object>) obj;
            mGroupName = (String) (valuesMap.get("input_group_name"));
        } else if (obj instanceof AppCommon.BlastMsgGroup) {
            mBlastGroup = (AppCommon.BlastMsgGroup) obj;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a type and a title the request is incomplete, so the else branch leaves the
        // screen right away.
        if (mType != AppCommon.UserInputType.None && !TextUtils.isEmpty(mTitle)) {
            MainActivity.getThis().setActionBarTitle(mTitle, null);
            InputFilter[] filterArray = null;
            if (mMaxCharLimit > 0) {
                filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(mMaxCharLimit);
            }

            if (mMaxCharLimit > 0) {
                mEtInput.setFilters(filterArray);
                // The watcher shows the characters left; for a limit of 64 and 10 typed characters
                // the label reads "54". The length filter stops input beyond the limit, so the
                // value does not go below 0.
                mEtInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        mTvInputLimit.setText(mMaxCharLimit - s.length() + "");
                    }
                });
            }

            // Setting the default text after the watcher is added makes the counter show the right
            // remaining count from the start.
            mEtInput.setText(mDefaultInput);

            prepareValues();
        } else {
            MainActivity.getThis().onBackPressed();
        }
    }

    /**
     * Resets the edit flags and owner number, then configures the views for mType. The flags must
     * be cleared first, because updateGroupInfo and showContactList read them while building the
     * list.
     */
    private void prepareValues() {
        mEditGroupContact = false;
        mEditGroupContactRole = false;
        mSelfContactNo = MainActivity.mLoginInfo.mobileNo;
        mGroupOwnerNo = "";
        mRlSingleInputHolder.setVisibility(View.VISIBLE);
        mLlProgressHolder.setVisibility(View.GONE);
        switch (mType) {
            case CreateGroup:
            case CreateBlastGroup:
                // For the create types, a name handed in through setInitValues is shown in the
                // field; without one the field gets a hint and the focus.
                mIbSmiley.setVisibility(View.INVISIBLE);
                // take input Group name
                if (!TextUtils.isEmpty(mGroupName)) {
                    mEtInput.setText(mGroupName);
                } else {
                    mEtInput.setHint(Lang.getText("", "Enter group name"));
                    mEtInput.requestFocus();
                }
                break;

            case RenameGroup:
            case RenameBlastGroup:
                mIbSmiley.setVisibility(View.INVISIBLE);
                mEtInput.setEnabled(true);
                break;

            case DisplayName:
            case CustomMsg:
                mIbSmiley.setVisibility(View.VISIBLE);
                break;

            // The three group list types share one setup: the text field is disabled, the group is
            // reloaded, and the members are listed. Whether checkboxes appear is decided in
            // updateGroupInfo by admin rights and type.
            case ManageContacts:
            case ChangeContactRole:
            case ViewContacts:
                mIbSmiley.setVisibility(View.INVISIBLE);
                // Show group's contact list with the input field disabled
                mLvManageContacts.setVisibility(View.VISIBLE);
                mEtInput.setEnabled(false);
                updateGroupInfo();
                showContactList();
                break;

            case DeleteGroup:
                mIbSmiley.setVisibility(View.INVISIBLE);
                mEtInput.setEnabled(false);
                break;

            // Invites take a phone number: phone keyboard, "Invite" action label, and a
            // 16-character filter that replaces any filter onStart added, so the counter is
            // hidden.
            case InviteFriends:
                mRlSingleInputHolder.setVisibility(View.VISIBLE);
                mTvInputLimit.setVisibility(View.GONE);
                mEtInput.setHint(Lang.getText("V71", "Mobile number"));
                mEtInput.setImeActionLabel(Lang.getText("W40", "Invite"), KeyEvent.KEYCODE_ENTER);
                mEtInput.setInputType(InputType.TYPE_CLASS_PHONE);
                mEtInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
                break;

            // Blocked contacts need no text field; the list alone shows every blocked number
            // pre-checked.
            case BlockedContacts:
                mRlSingleInputHolder.setVisibility(View.GONE);
                mLvManageContacts.setVisibility(View.VISIBLE);
                showContactList();
                break;
        }

        mIbSmiley.setVisibility(View.INVISIBLE);
    }

    /**
     * Reloads the group by id so the owner and admin state are current, then allows membership
     * editing only for an admin on the ManageContacts screen. If the reload returns null, the
     * flags stay off and the footer with OK and Cancel is hidden.
     */
    private void updateGroupInfo() {
        // Update group info
        if (mGroup != null) {
            mGroup = AppDataManager.getInstance().getGroup(mGroup.id);
        }

        if (mGroup != null) {
            if (mGroup.amIAdmin()) {
                mEditGroupContact = (mType == AppCommon.UserInputType.ManageContacts);
            }

            mGroupOwnerNo = mGroup.ownerNumber;
        }

        if (!mEditGroupContact) {
            mLlFooter.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the invite, Cancel and OK buttons. OK closes the screen only when handleInput
     * returns no error, no progress is pending, and the type is not CreateBlastGroup, which
     * switches to the chat view instead.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.inputfBtnInviteMore:
                // show new fields for invitation
                addMoreInvitations();

                break;
            case R.id.inputfBtnCancel:
                MainActivity.getThis().onBackPressed();
                break;

            case R.id.inputfBtnOK:
                String error = handleInput(mEtInput.getText().toString());
                if (!TextUtils.isEmpty(error)) {
                    ToastMgr.add(error, mFragmentType.ordinal());
                } else {
                    AppUtils.hideKeyboard(mEtInput);
                    if (!mIsProgressVisible) {
                        if (mType != AppCommon.UserInputType.CreateBlastGroup) {
                            MainActivity.getThis().onBackPressed();
                        }
                    }
                }

                break;
        }
    }

    /**
     * Replaces any existing invite rows with a single new number field limited to 16 characters
     * and filtered by CustomInputFilter with "+".
     */
    private void addMoreInvitations() {
        int invitationCount = mLlInviteFriends.getChildCount();
        mLlInviteFriends.removeAllViews();
        for (int i = 0; i < 1; ++i) {
            EditText editText = createEditText("Mobile Number");
            mLlInviteFriends.addView(editText);
            editText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(16),
                    new CustomInputFilter("+", false, true)});
        }
    }

    private EditText createEditText(String hint) {
        EditText et = new EditText(getActivity());
        // The id is the hash of a string built from the current row count and the hint; with the
        // rows just cleared and the hint "Mobile Number", the string is "id0-Mobile Number".
        int id = ("id" + mLlInviteFriends.getChildCount() + "-" + hint).hashCode();
        et.setId(id);
        et.setHint(hint);
        et.setSingleLine();

        return et;
    }

    /**
     * Validates and applies the input for mType and returns a user-facing error message, or null
     * on success. Most server calls that fail return a message; the membership and role loops
     * ignore their status codes.
     */
    private String handleInput(String input) {
        // check input is not empty first
        switch (mType) {
            case CreateGroup:
            case RenameGroup:
            case CreateBlastGroup:
            case RenameBlastGroup:
            case CustomMsg:
            case DisplayName:
                if (TextUtils.isEmpty(input) || input.trim().length() == 0) {
                    return Lang.getText("W61", "Input is required");
                }

                mInput = input;
                break;

            default:
                break;
        }

        switch (mType) {
            case CustomMsg:
                // Keeps the current presence and replaces only the custom message.
                if (Moca.instance().setProfileInfo(MainActivity.mLoginInfo.presence, mInput)
                        != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    return Lang.getText("", "Unable to set custom message.");
                }
                break;

            case DisplayName:
                if (Moca.instance().setProfileDisplayName(mInput)
                        != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    return Lang.getText("", "Unable to set display name.");
                }
                break;

            case BlockedContacts: {
                // check remove list
                List<String> selectedContacts = mAdapter.getSelectedNumbers();
                if (mSelectedItems != null
                        && mSelectedItems.size() != 0) {
                    for (AppCommon.MyContact contact : mSelectedItems) {
                        if (selectedContacts.contains(contact.phoneNumber)) {
                            // contact belongs to old member
                            selectedContacts.remove(contact.phoneNumber);
                        } else {
                            Moca.instance().unblockContact(contact.phoneNumber);
                        }
                    }
                }

                break;
            }
            case InviteFriends: {
                String mobileNumber = mEtInput.getText().toString();
                // An empty number or one longer than 20 characters is refused. A number that is
                // already a contact is not invited again, and null is returned so the screen
                // closes without a message.
                if (TextUtils.isEmpty(mobileNumber) || mobileNumber.length() > 20) {
                    return Lang.getText("", "Invalid invite contact");
                }

                AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(mobileNumber);
                //Check whether the mobile number we already have in contact list??
                if (myContact != null) {
                    break;
                }

                MOCA_STATUS_CODE status = Moca.instance().inviteContact(mobileNumber, mobileNumber, "");
                if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    ToastMgr.add(Lang.getText("W106", "Try again later"), mFragmentType.ordinal());
                } else {
                    ToastMgr.add("Contact invite sent", mFragmentType.ordinal());
                }

                break;
            }
            case ManageContacts: {
                // The group is looked up again so a deleted group gives an error instead of a
                // stale id being used.
                AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(mGroup.id);
                if (group == null) {
                    return "Unable to add contact. Try again later";
                }

                List<String> selectedContacts = mAdapter.getSelectedNumbers();
                // Works out the membership change from two lists. Example: members {A, B}, user
                // unchecks B and checks C, so the checked list is {A, C}. A is still checked and
                // is dropped from the list, B is unchecked and is deleted from the group, leaving
                // {C} to add below.
                if (mSelectedItems != null
                        && mSelectedItems.size() != 0) {
                    for (AppCommon.MyContact contact : mSelectedItems) {
                        if (selectedContacts.contains(contact.phoneNumber)) {
                            // contact belongs to old member
                            selectedContacts.remove(contact.phoneNumber);
                        } else {
                            Moca.instance().deleteContactFromGroup(group.id, contact.phoneNumber);
                        }
                    }
                }

                if (selectedContacts.size() != 0) {
                    AppCommon.MyContact contact;
                    MOCA_STATUS_CODE status;
                    // Each remaining number is a new member; a known contact is added with its
                    // stored name, type and email, an unknown one with the number as its name.
                    for (String number : selectedContacts) {
                        contact = AppDataManager.getInstance().getMyContact(number);
                        if (contact != null) {
                            status = Moca.instance().addContactToGroup(group.id, number,
                                    contact.displayName, contact.type, contact.email);
                        } else {
                            status = Moca.instance().addContactToGroup(group.id, number,
                                    number, "", "");
                        }
                    }
                }

                break;
            }
            case ChangeContactRole: {
                AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(mGroup.id);
                if (group == null) {
                    return "Unable to add contact. Try again later";
                }

                // The same diff as membership, but on moderators: in role mode mSelectedItems
                // holds only moderators. An unchecked moderator becomes a participant; a newly
                // checked member becomes a moderator.
                List<String> selectedContacts = mAdapter.getSelectedNumbers();
                if (mSelectedItems != null
                        && mSelectedItems.size() != 0) {
                    for (AppCommon.MyContact contact : mSelectedItems) {
                        if (selectedContacts.contains(contact.phoneNumber)) {
                            // contact belongs to moderators
                            selectedContacts.remove(contact.phoneNumber);
                        } else {
                            // remove moderator
                            Moca.instance().changeGroupRole(group.id, contact.phoneNumber,
                                    MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT);
                        }
                    }
                }

                if (selectedContacts.size() != 0) {
                    MOCA_STATUS_CODE status;
                    for (String number : selectedContacts) {
                        status = Moca.instance().changeGroupRole(group.id, number,
                                MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR);
                    }
                }

                break;
            }
            case DeleteGroup:
                if (Moca.instance().deleteGroup(mGroup.id) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    return "Unable to delete group";
                }
                break;

            case RenameGroup:
                // A name that is already used by a group is refused before the rename request is
                // sent.
                if (MocaBridge.isGroupNameExists(input)) {
                    return Lang.getText("", "Group name is already exists, Please give another name");
                }

                if (Moca.instance().renameGroup(mGroup.id, input)
                        != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    return Lang.getText("", "Unable to rename group");
                }

                break;

            // Creates the broadcast group locally only when contacts were picked; with none,
            // nothing is done and null is returned. Each party is encoded with its kind, for
            // example a group with gid 7 becomes "g7" and a contact "+123" becomes "c+123".
            case CreateBlastGroup: {
                AppUtils.hideKeyboard(mEtInput);
                if (mSelectedContacts != null && mSelectedContacts.size() > 0) {
                    mIsProgressVisible = false;
                    String tempBgid = AppUtils.getTempGid(input);
                    List<String> parties = new ArrayList<String>();
                    for (int i = 0; i < mSelectedContacts.size(); ++i) {
                        AppCommon.MyContact mc = mSelectedContacts.get(i);
                        parties.add((mc.isGroup ? "g" + mc.gid : "c" + mc.phoneNumber));
                    }
                    AppCommon.BlastMsgGroup group = new AppCommon.BlastMsgGroup(tempBgid, input, parties);
                    // addBlastGroup returns false when the group already exists, which is reported
                    // as a duplicate name; on success the chat view opens with the name mapped to
                    // the picked contacts.
                    boolean added = AppDataManager.getInstance().addBlastGroup(group);
                    if (added) {
                        // switch to the chat view
                        HashMap<String, Object> valuesMap = new HashMap<String, Object>();
                        valuesMap.put(input, mSelectedContacts); // pass selected contact for creating group
                        MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, valuesMap);
                    } else {
                        return "Already exists group name";
                    }
                }
                break;
            }
            case RenameBlastGroup: {
                // The renamed group keeps its id and parties; only the name changes.
                AppCommon.BlastMsgGroup group = new AppCommon.BlastMsgGroup(mBlastGroup.id,
                        input, mBlastGroup.parties);
                AppDataManager.getInstance().updateBlastGroup(group);
                break;
            }
            case CreateGroup: {
                // Mark progress as visible so the fragment is not closed
                mIsProgressVisible = true;
                AppUtils.hideKeyboard(mEtInput);
                String tempGid = AppUtils.getTempGid(input);
                ContactsPickerFragment.move(ContactsPickerFragment.Type.AddContactToGroup, tempGid, null, "New Group", null);

                break;
            }
        }

        return null;
    }

    /**
     * An empty text hides the progress panel and clears the flag; any other text shows it. The
     * flag is what makes onClick and onBackPressed hold the screen open.
     */
    private void setProgressBarText(String text) {
        if (TextUtils.isEmpty(text)) {
            mIsProgressVisible = false;
            mLlProgressHolder.setVisibility(View.GONE);
        } else {
            mIsProgressVisible = true;
            mLlProgressHolder.setVisibility(View.VISIBLE);
            mTvProgress.setText(text);
        }
    }

    /**
     * Returns true when back is handled here: a pending progress blocks it, and role mode returns
     * to the membership list without leaving the screen. False lets the activity close the
     * fragment as usual.
     */
    public boolean onBackPressed() {
        if (mIsProgressVisible) {
            return true;
        }

        if (mEditGroupContactRole) {
            mEditGroupContactRole = false;
            MainActivity.getThis().setActionBarTitle(mTitle, "");
            // Back from role mode restores ManageContacts as the type so the list and a later OK
            // work on membership again.
            mType = AppCommon.UserInputType.ManageContacts;
            showContactList();
            return true;
        }

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Text screens show a tick item labeled "Update", which triggers the same OK path.
        switch (mType) {
            case CustomMsg:
            case DisplayName:
            case CreateGroup:
            case CreateBlastGroup:
            case RenameGroup:
            case RenameBlastGroup:
                Drawable icon = BitmapUtils.getColorFilter(R.drawable.tick_single, Color.WHITE,
                        MainActivity.getColorAppIcon(true));
                menu.findItem(R.id.action_schedule_meeting_create)
                        .setVisible(true)
                        .setTitle(Lang.getText("", "Update"))
                        .setIcon(icon);
                break;
        }

        // The edit item acts as "Back" in role mode and as "Change role" when the admin is editing
        // membership; otherwise it is left as the menu defines it.
        if (mEditGroupContactRole) {
            menu.findItem(R.id.action_edit)
                    .setVisible(true)
                    .setTitle(Lang.getText("D63", "Back"));
        } else if (mEditGroupContact) {
            // Edit is visible
            menu.findItem(R.id.action_edit)
                    .setVisible(true)
                    .setTitle(Lang.getText("D330", "Change role"))
                    .setCheckable(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_schedule_meeting_create:
                mBtnOK.performClick();
                break;

            // Toggles between membership and role editing. mType is switched with the flag, so
            // showContactList and handleInput pick the matching lists and actions.
            case R.id.action_edit:
                if (mEditGroupContactRole) {
                    mEditGroupContactRole = false;
                    MainActivity.getThis().setActionBarTitle(mTitle, "");
                    mType = AppCommon.UserInputType.ManageContacts;
                    showContactList();
                } else if (mEditGroupContact) {
                    mEditGroupContactRole = true;
                    MainActivity.getThis().setActionBarTitle(mTitle, Lang.getText("D330", "Change role"));
                    mType = AppCommon.UserInputType.ChangeContactRole;
                    showContactList();
                }
                break;


            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private static void setThis(UserInputFragment thisObj) {
        mThis = thisObj;
    }

    public static UserInputFragment getThis() {
        return mThis;
    }

    /**
     * Fills the list for the current type. Blocked contacts start all checked. Group screens list
     * the members, or all contacts when membership is being edited, and mark the members or, in
     * role mode, the moderators as checked.
     */
    private void showContactList() {
        // The adapter is created once; each new view gets it and its click listener. Later calls
        // only reload its data.
        if (mAdapter == null) {
            mAdapter = new ContactSelectionAdapter(getActivity());
        }
        if (mLvManageContacts.getAdapter() != mAdapter) {
            mLvManageContacts.setAdapter(mAdapter);
            mLvManageContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mAdapter.onItemClick(position);
                }
            });
        }

        if (mType == AppCommon.UserInputType.BlockedContacts) {
            List<AppCommon.MyContact> blockList = MocaBridge.getBlockedContacts();

            mAdapter.setCheckEnabled(true);
            mAdapter.showAdminInfo(false);
            mSelectedItems = new ArrayList<AppCommon.MyContact>();
            mSelectedItems.addAll(blockList);
            mAdapter.setData(mSelectedItems, blockList);

        } else {
            // prepare selected list; refer: mSelectedItems
            mSelectedItems = MocaBridge.getContactsByGroupId(mGroup.id);

            // Make moderator list
            mSelectedModerators.clear();
            if (mSelectedItems != null
                    && mSelectedItems.size() != 0) {
                for (AppCommon.MyContact contact : mSelectedItems) {
                    // Owner and moderators both count as non-participants here, so both can carry
                    // a role tag.
                    if (contact.role != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT) {
                        mSelectedModerators.add(contact.phoneNumber);
                    }
                }
            }

            List<AppCommon.MyContact> contacts;
            // In membership editing every contact is offered for adding. Members not in the
            // contact list are added to the store first, so every member still has a row and stays
            // checked.
            if (!mEditGroupContactRole && mEditGroupContact) {
                // We have to show all contacts
                contacts = AppDataManager.getInstance().getContacts(false);

                // select users are not added in our contact list
                if (mSelectedItems != null) {
                    for (AppCommon.MyContact selectedContact : mSelectedItems) {
                        boolean isFound = true;
                        for (AppCommon.MyContact myContact : contacts) {
                            if (myContact.phoneNumber.equals(selectedContact.phoneNumber)) {
                                isFound = false;
                                break;
                            }
                        }

                        if (isFound) {
                            AppCommon.MyContact myContact = AppDataManager.getInstance().addContact(selectedContact.phoneNumber, null, null);
                            contacts.add(myContact);
                        }
                    }
                }
            } else {
                // Show only selected contacts
                contacts = new ArrayList<AppCommon.MyContact>();
                // Outside membership editing only members are listed, each resolved to a stored
                // contact and added to the store if missing, so display names and pictures are
                // available.
                if (mSelectedItems != null) {
                    for (AppCommon.MyContact contact : mSelectedItems) {
                        AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(contact.phoneNumber);
                        if (myContact == null) {
                            myContact = AppDataManager.getInstance().addContact(contact.phoneNumber, null, null);
                        }

                        contacts.add(myContact);
                    }

                    // Walking backwards keeps indexes valid while removing; after this only
                    // moderators start checked, which is the baseline the role diff in handleInput
                    // uses.
                    if (mEditGroupContactRole) {
                        for (int i = mSelectedItems.size() - 1; i >= 0; i--) {
                            if (mSelectedItems.get(i).role != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR) {
                                mSelectedItems.remove(i); // remove non-moderators
                            }
                        }
                    }
                }
            }

            // Checkboxes are active in either edit mode; the owner and self rows stay fixed inside
            // getView.
            mAdapter.setCheckEnabled(mEditGroupContact || mEditGroupContactRole);
            mAdapter.setData(mSelectedItems, contacts);
        }
    }

    /**
     * True only when an instance has attached and reports itself as the active view.
     */
    public static boolean isActive() {
        if (mThis == null) {
            return false;
        }

        return mThis.isActiveView();
    }

    /**
     * Refreshes the member list when a group change arrives for the group this screen shows; calls
     * for other groups, or while the screen is not active, are ignored.
     */
    public static void update(String gid, String bgid) {
        UserInputFragment uif = getThis();
        if (uif == null) {
            return;
        }

        if (!uif.isActiveView()) {
            return;
        }

        if (mGroup == null || !mGroup.id.equals(gid)) {
            return;
        }

        uif.showContactList();
    }

    /**
     * Keeps three lists filled together by setData: the contacts, a picture request per row at the
     * same index, and the checked phone numbers. The checkbox listeners change only the checked
     * numbers, which handleInput reads through getSelectedNumbers.
     */
    private class ContactSelectionAdapter extends BaseAdapter {
        private final LayoutInflater _inflater;
        private final float PIC_SIZE;

        private final List<String> _selectedNos = new ArrayList<String>();
        private final List<AppCommon.MyContact> _contacts = new ArrayList<AppCommon.MyContact>();
        private final List<BitmapLoadingProcess.BitmapInfo> _bitmapInfos = new ArrayList<BitmapLoadingProcess.BitmapInfo>();
        private boolean mIsCheckEnabled = false;
        private boolean mShowAdminInfo = true;

        private ContactSelectionAdapter(Context context) {
            _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Picture size in pixels for the profile icon dimension, used for every row's image
            // request.
            PIC_SIZE = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }


        void setCheckEnabled(boolean enable) {
            mIsCheckEnabled = enable;
        }

        void showAdminInfo(boolean show) {
            mShowAdminInfo = show;
        }

        /**
         * Rebuilds all rows and the selection. With no contacts it clears everything, so the
         * selection is empty even if selected contacts were passed. It writes uiDisplayName and
         * uiCustomMsg on the contact objects themselves.
         */
        void setData(List<AppCommon.MyContact> selectedContacts, List<AppCommon.MyContact> contacts) {
            _contacts.clear();
            _bitmapInfos.clear();
            _selectedNos.clear();

            if (contacts == null
                    || contacts.size() == 0) {
                notifyDataSetChanged();
                return;
            }

            // Collect selected items
            if (selectedContacts != null
                    && selectedContacts.size() != 0) {
                for (AppCommon.MyContact contact : selectedContacts) {
                    _selectedNos.add(contact.phoneNumber);
                }
            }

            for (int i = 0; i < contacts.size(); ++i) {
                AppCommon.MyContact contact = contacts.get(i);
                _contacts.add(contact);
                contact.uiDisplayName = contact.displayName;
                contact.uiCustomMsg = contact.phoneNumber;
                // With admin info on, the number line gets tags. Example: if the user is also the
                // owner, "+123" becomes "+123 [You] [Admin]"; the owner never gets " [Moderator]".
                // The user's own row always shows the login display name.
                if (mShowAdminInfo) {
                    if (contact.phoneNumber.equals(mSelfContactNo)) {
                        contact.uiDisplayName = MainActivity.mLoginInfo.displayName;
                        contact.uiCustomMsg += " [You]";
                    }

                    if (contact.phoneNumber.equals(mGroupOwnerNo)) {
                        contact.uiCustomMsg += " [Admin]";
                    } else if (mSelectedModerators.contains(contact.phoneNumber)) {
                        contact.uiCustomMsg += " [Moderator]";
                    }
                } else if (contact.phoneNumber.equals(mSelfContactNo)) {
                    contact.uiDisplayName = MainActivity.mLoginInfo.displayName;
                }

                // The image request is keyed by number and gid and records the row index, so a
                // recycled row is drawn with the right picture.
                BitmapLoadingProcess.BitmapInfo bi = new BitmapLoadingProcess.BitmapInfo(contact.phoneNumber + "_" +
                        contact.gid, i, -1);
                bi.setSize(PIC_SIZE, PIC_SIZE);
                // A fixed resource icon, when set, replaces the downloaded photo and the letter
                // placeholder.
                if (contact.extraOptResId != -1) {
                    bi.setDefaultResId(contact.extraOptResId);
                } else {
                    bi.setDownloadPathOrUri(contact.downloadedPath, contact.photoUri);
                    bi.setDisplayChar(AppCommon.getCharForCustomPic(contact.uiDisplayName));
                }

                _bitmapInfos.add(bi);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return _contacts.size();
        }

        @Override
        public AppCommon.MyContact getItem(int position) {
            return _contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Row clicks only redraw the list; the selection changes through the checkbox listener set
         * in getView.
         */
        void onItemClick(int position) {
            notifyDataSetChanged();
        }

        /**
         * Returns the live list, not a copy, so callers that remove entries change the adapter's
         * selection.
         */
        List<String> getSelectedNumbers() {
            return _selectedNos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // new ViewHolder
                convertView = _inflater.inflate(R.layout.contact_item_selection_row, parent, false);
                holder = new ViewHolder();

                holder.ivContactPhoto = (ImageView) convertView.findViewById(
                        R.id.cisrIvPhoto);
                holder.tvContactPhotoChar = (TextView) convertView.findViewById(
                        R.id.cisrTvChar);
                holder.tvDisplayName = (TextView) convertView.findViewById(
                        R.id.cisrTvDisplayName);
                holder.tvNumber = (TextView) convertView.findViewById(
                        R.id.cisrTvMobileNumber);
                holder.cbSelected = (CheckBox) convertView.findViewById(R.id.cisrCbSelected);

                // Clip to outline is necessary to cut the sharp edges
                holder.ivContactPhoto.setClipToOutline(true);
                holder.tvContactPhotoChar.setClipToOutline(true);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AppCommon.MyContact item = getItem(position);

            holder.tvDisplayName.setText(item.uiDisplayName);
            holder.tvNumber.setText(item.uiCustomMsg);

            if (item.extraOptResId != -1) {
                holder.ivContactPhoto.setImageResource(item.extraOptResId);
            } else {
                MainActivity.mBmLoader.loadBitmap(holder.ivContactPhoto, holder.tvContactPhotoChar,
                        _bitmapInfos.get(position));
            }

            holder.cbSelected.setChecked(_selectedNos.contains(item.phoneNumber));
            if (mIsCheckEnabled) {
                // The user and the group owner cannot be unchecked or checked, so their checkbox
                // is hidden and loses any listener left over from a recycled row.
                if (item.phoneNumber.equals(mSelfContactNo)
                        || item.phoneNumber.equals(mGroupOwnerNo)) {
                    holder.cbSelected.setVisibility(View.INVISIBLE);
                    holder.cbSelected.setOnClickListener(null);
                } else {
                    holder.cbSelected.setVisibility(View.VISIBLE);

                    // toggle selection on check changes
                    holder.cbSelected.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (_selectedNos.contains(item.phoneNumber)) {
                                _selectedNos.remove(item.phoneNumber);
                            } else {
                                _selectedNos.add(item.phoneNumber);
                            }
                        }
                    });
                }

            } else {
                // In read-only lists the checkbox is hidden, has no listener and is disabled,
                // though its checked state was still set above.
                holder.cbSelected.setVisibility(View.INVISIBLE);
                holder.cbSelected.setOnClickListener(null);
                holder.cbSelected.setEnabled(false);
            }

            return convertView;
        }

        /**
         * Holds the row's child views so getView avoids repeated findViewById calls on recycled
         * rows.
         */
        private class ViewHolder {
            private ImageView ivContactPhoto;
            private TextView tvContactPhotoChar;
            private TextView tvDisplayName;
            private TextView tvNumber;
            private CheckBox cbSelected;
        }
    }
}
