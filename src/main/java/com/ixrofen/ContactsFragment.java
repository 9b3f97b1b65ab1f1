/*
 * Shows the user's contacts in an expandable list and offers invite, add-contact and switch-user
 * dialogs. updateListView loads contacts from AppDataManager only while mContacts is empty. It
 * then appends invite contacts, optionally sorts by presence, appends a synthetic "Invite friends"
 * row and passes the list to the adapter together with the current search state. update(true)
 * clears that cache so the next pass reloads it, while doSearch and presence events reuse it.
 * onStart fills the list, and onPause closes menus and dialogs and saves the list scroll state
 * that the next fill restores. Static fields let other screens reach the attached instance and the
 * invite dialog.
 */
package com.ixrofen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.AppCommon.MyContact;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.dialogs.CustomPopupMenu;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsFragment extends SuperFragment {
  private static final String TAG = "ContactsFragment";
  /**
   * Set in onAttach and read by getThis and isActive, which report null or false until an instance
   * has attached.
   */
  private static ContactsFragment mThis = null;

  private final Handler mHandler = new Handler();
  private ContactsExpandableListAdapter mAdapter = null;
  private TextView mTvNoContacts, mTvNoResultsFound;
  /**
   * Cache of loaded contacts, then invite contacts, then the extra option rows at the end; an
   * empty list makes the next updateListView reload everything.
   */
  private List<MyContact> mContacts = new ArrayList<>();
  private ExpandableListView mElvContacts;

  /**
   * Static because showInviteDialog and dismissInviteDialog are static and must share the same
   * dialog across instances.
   */
  private static AlertDialog mInviteDialog = null;

  /**
   * Static so togglePresenceSort can flip it without an instance; it only takes effect when
   * mContacts is next rebuilt from empty.
   */
  private static boolean mIsPresenceSortOn = false;
  private Dialog mRegUsersDialog = null;
  private AlertDialog mContactDialog = null;

  private CustomPopupMenu mContactPopupMenu = null;
  private final List<CustomPopupMenu.CustomPopupMenuItem> mContactPopupMenuItems = new ArrayList<>();

  /**
   * Search state is handed to the adapter on every updateListView, which filters the cached list
   * rather than reloading it.
   */
  private boolean mIsSearchOn = false;
  private String mSearchSqrStr = "";


  public ContactsFragment() {
    super();
    mFragmentType = AppCommon.FragmentType.Contacts;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.contacts_fragment, container, false);

    RelativeLayout rlRoot = (RelativeLayout) view.findViewById(R.id.cntfRlRoot);
    mElvContacts = (ExpandableListView) view.findViewById(R.id.cntfLvContacts);
    // A screen shown again gets a new list view, which needs its own adapter.
    mAdapter = null;
    mTvNoResultsFound = (TextView) view.findViewById(R.id.cntfTvNoResultsFound);
    mTvNoContacts = (TextView) view.findViewById(R.id.cntfTvNoContacts);

    rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
    mElvContacts.setBackgroundColor(MainActivity.getColorAppBgLite());
    mTvNoContacts.setBackgroundColor(MainActivity.getColorAppBgLite());
    mTvNoContacts.setTextColor(MainActivity.getColorAppDisplayText());
    mTvNoResultsFound.setTextColor(MainActivity.getColorAppDisplayText());

    return view;
  }

  @Override
  public void onAttach(Context context) {
    setThis(this);
    super.onAttach(context);
  }

  private void setListeners() {
    mElvContacts.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Saves scroll and expansion state before acting on the click so a later updateListView
        // can restore the same position.
        AppDataManager.getInstance().saveListViewState(mFragmentType, mElvContacts.onSaveInstanceState());

        // Checks run in order: active contacts return false and expand normally, invite rows open
        // the invite dialog, a row with no phone number and the share icon (as built by
        // getExtraOptions) opens the invite screen, and anything else falls back to default
        // expansion.
        MyContact myContact = mAdapter.getGroup(groupPosition);
        if (myContact.isActive) {
          return false;
        } else if (myContact.invite) {
          showInviteDialog(myContact);
        } else if (TextUtils.isEmpty(myContact.phoneNumber) &&
                (myContact.invite || myContact.extraOptResId == android.R.drawable.ic_menu_share)) {
          UserInputFragment.setInputInfo(AppCommon.UserInputType.InviteFriends, Lang.getText("V14", "Invite friends"), "", -1);
          MainActivity.getThis().switchFragment(AppCommon.FragmentType.InviteContact);
        } else {
          return false;
        }
        // Returning true consumes the click, so these rows never expand.
        return true;
      }
    });

    mElvContacts.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
      // Keeps at most one group open. For example, expanding group 3 and then group 5 collapses 3
      // and records 5, while re-expanding the recorded group collapses nothing. The initial 0
      // means the first expansion of any other group collapses group 0, which does nothing if it
      // was closed.
      int lastExpandedPosition = 0;

      @Override
      public void onGroupExpand(int groupPosition) {
        if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition) {
          mElvContacts.collapseGroup(lastExpandedPosition);
        }
        lastExpandedPosition = groupPosition;
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    // Listeners are set again on every start, and each call replaces the previous ones, so the
    // expand tracker restarts at 0.
    setListeners();
    updateListView();
    // Runs after the fill so the screen starts with every group closed.
    collapseAll();
  }

  public void updatePresenceListView(String intent, String phoneNumberWithCC) {
    // Only "presence" events with a number are handled, and the list refreshes only when that
    // number exactly matches a loaded contact's phoneNumber. The extra rows carry an empty number,
    // so they never match.
    if (intent != null && intent.equals("presence") && !TextUtils.isEmpty(phoneNumberWithCC)) {
      boolean updateContact = false;
      for (MyContact c : mContacts) {
        if (c.phoneNumber.equals(phoneNumberWithCC)) {
          updateContact = true;
          break;
        }
      }
      if (updateContact) {
        updateListView();
      }
    }
  }

  public static void togglePresenceSort() {
    mIsPresenceSortOn = !mIsPresenceSortOn;

    // The reload happens only when an instance is attached and its view is active; update(true)
    // clears the cache so the new sort order is applied as the list is rebuilt.
    boolean updateView = false;
    ContactsFragment fg = ContactsFragment.getThis();
    if (fg != null && fg.isActiveView()) {
      updateView = true;
    }
    if (updateView) {
      fg.update(true);
    }
  }

  private void updateListView() {
    // The adapter is created lazily; onCreateView nulls it so each newly inflated list view gets
    // its own. setGroupIndicator(null) removes the default expand arrow.
    if (mAdapter == null) {
      mAdapter = new ContactsExpandableListAdapter(getActivity());
      mElvContacts.setAdapter(mAdapter);
      mElvContacts.setGroupIndicator(null);
    }

    try {
      // Loads only when the cache is empty, so searches and presence refreshes rebind the existing
      // list without fetching it again.
      if (mContacts.size() == 0) {
        mContacts = AppDataManager.getInstance().getContacts(false);
        ArrayList<MyContact> inviteContacts = AppDataManager.getInstance().getInviteContacts();
        mContacts.addAll(inviteContacts);

        // With nothing loaded and no contacts permission, the permission message is shown and read
        // and write permission are requested. The early return leaves mContacts empty, so the next
        // update tries the load again.
        if (mContacts.size() == 0 && !AppPermission.has(AppPermissionType.READ_CONTACTS, true)) {
          mTvNoContacts.setVisibility(View.VISIBLE);
          mTvNoResultsFound.setVisibility(View.GONE);

          mTvNoContacts.setText(AppPermissionType.READ_CONTACTS.getErrMsg());
          AppPermission.requestPermission(AppPermission.MOCA_SYNC_CONTACTS_PERMISSION, AppPermissionType.READ_CONTACTS, AppPermissionType.WRITE_CONTACTS);
          return;
        }

        // Sorting happens before the extra rows are appended, so the "Invite friends" row stays
        // last whatever the presence values are.
        if (mIsPresenceSortOn)
          Collections.sort(mContacts, new ContactPresenceSortComparator());

        /** add other extra options */
        mContacts.addAll(getExtraOptions());
      }

      // setData returns the number of matches. Zero matches for a non-empty query shows the
      // no-results text with the query inserted into the message.
      int searchResultsCount = mAdapter.setData(mContacts, mIsSearchOn, mSearchSqrStr);
      if (mIsSearchOn && searchResultsCount == 0 && !mSearchSqrStr.isEmpty()) {
        mTvNoResultsFound.setVisibility(View.VISIBLE);
        mTvNoResultsFound.setText(Lang.getText("", "No results found for '%s'", mSearchSqrStr));
      } else {
        mTvNoResultsFound.setVisibility(View.GONE);
      }

      // Runs a deferred notifyDataSetChanged 250 ms later; each call of updateListView posts
      // another, and none is cancelled.
      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          mAdapter.notifyDataSetChanged();
        }
      }, 250);

      // After a full load mContacts holds at least the appended "Invite friends" row, so this
      // hides the empty text; the permission branch above is where it is shown.
      mTvNoContacts.setVisibility(mContacts.size() == 0 ? View.VISIBLE : View.GONE);
      // Restores the state that onGroupClick and onPause saved under this fragment type, if any.
      Parcelable state = AppDataManager.getInstance().getListViewState(mFragmentType);
      if (state != null) {
        mElvContacts.onRestoreInstanceState(state);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Builds the synthetic rows placed after the real contacts. The single row has an empty phone
   * number, the share icon and isActive false, which is the combination onGroupClick routes to the
   * invite screen.
   */
  private List<MyContact> getExtraOptions() {
    List<MyContact> extraOptions = new ArrayList<>();

    {
      MyContact how2inviteMC = new MyContact();
      how2inviteMC.displayName = Lang.getText("V14", "Invite friends");
      how2inviteMC.phoneNumber = "";
      how2inviteMC.extraOptResId = android.R.drawable.ic_menu_share;
      how2inviteMC.type = " ";
      how2inviteMC.isActive = false;
      how2inviteMC.normalize();

      extraOptions.add(how2inviteMC);
    }

    return extraOptions;
  }

  private void collapseAll() {
    // Collapses indices from 0 up to the cached list size, extra rows included.
    for (int i = 0; i < mContacts.size(); i++) {
      mElvContacts.collapseGroup(i);
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.action_chat_more_menu) {
      showContactMenu(true);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * With show false this only dismisses. With show true it always builds a fresh menu, and
   * clearing the item list first keeps repeated opens from duplicating entries.
   */
  private void showContactMenu(boolean show) {
    if (mContactPopupMenu != null) {
      if (mContactPopupMenu.isShowing()) mContactPopupMenu.dismiss();
      mContactPopupMenu = null;
    }

    if (!show) return;

    mContactPopupMenuItems.clear();
    mContactPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("add internal contact", -1, Lang.getText("", "Add internal contact")));

    mContactPopupMenu = new CustomPopupMenu(MainActivity.getThis(), -1, null, null);
    mContactPopupMenu.setItems(mContactPopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
      @Override
      public void onCustomPopupMenuItemClick(int position, boolean isChecked, CustomPopupMenu.CustomPopupMenuItem item) {
        // The id string matches the one given to the item above. The menu is closed after any
        // click, whether or not an action ran.
        if (isChecked && "add internal contact".equals(item.id)) {
          showAddInternalContactDialog();
        }
        showContactMenu(false);
      }
    });
    // Uses a narrower width on NORMAL-sized screens: 200 rather than 260, passed through
    // getDPIvalue.
    mContactPopupMenu.setWidth(ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 200 : 260));
    mContactPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
    mContactPopupMenu.setOutsideTouchable(true);
    mContactPopupMenu.setGravity(Gravity.END | Gravity.TOP);
    mContactPopupMenu.setAppBgColor(false);
    mContactPopupMenu.showAsDialog();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Groups are collapsed before the state is saved, so the restored state on return has no
    // expanded groups.
    collapseAll();
    dismissRegisterUsersDialog();
    showContactMenu(false);
    AppDataManager.getInstance().saveListViewState(mFragmentType, mElvContacts.onSaveInstanceState());
    dismissInviteDialog();

    if (mContactDialog != null) {
      if (mContactDialog.isShowing()) mContactDialog.dismiss();
      mContactDialog = null;
    }
  }

  /**
   * Stores the query and rebinds from the cache; leaving search also collapses every group.
   */
  public void doSearch(boolean doSearch, String searchSqrStr) {
    mIsSearchOn = doSearch;
    mSearchSqrStr = searchSqrStr;

    updateListView();

    if (!mIsSearchOn)
      collapseAll();
  }

  /**
   * true forces a reload from AppDataManager on the next pass, and false just rebinds the cached
   * list with the current search state.
   */
  public void update(boolean resetList) {
    if (resetList && !mContacts.isEmpty())
      mContacts.clear();

    updateListView();
  }

  private static class ContactPresenceSortComparator implements Comparator<MyContact> {
    @Override
    public int compare(MyContact m1, MyContact m2) {
      // Sorts by ascending presence value. For example, values 2 and 0 give 2, so the contact with
      // 0 sorts first.
      return m1.getPresenceInt() - m2.getPresenceInt();
    }
  }

  public void showRegisteredUsersDialog(boolean show) {
    if (!show) {
      dismissRegisterUsersDialog();
      return;
    }

    List<AppCommon.LoginInfo> registeredUsers = OnBriveRaListener.getThis().getRegisteredUsers();
    // With fewer than two registered users no dialog is shown. The current user is then filtered
    // out, so three users including the current one give two items, such as "1) Name [number]".
    if (registeredUsers.size() < 2) return;

    final List<AppCommon.LoginInfo> dispRegUsers = new ArrayList<>();
    for (AppCommon.LoginInfo lu : registeredUsers) {
      if (!MainActivity.isSelf(lu.mobileNo)) {
        dispRegUsers.add(lu);
      }
    }

    String[] items = new String[dispRegUsers.size()];

    for (int i = 0; i < dispRegUsers.size(); i++) {
      AppCommon.LoginInfo lu = dispRegUsers.get(i);
      items[i] = (i + 1) + ") " + lu.displayName + " [" + lu.mobileNo + "]";
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getThis(), (CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert));
    builder.setTitle(Lang.getText("", "Login as"));
    builder.setItems(items, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Logs out first, then rewrites the chosen entry's mobileNo with its country code before
        // switchUser receives the code and the number without it. RegistrationFragment.mUser
        // changes only when the switch succeeds.
        MainActivity.getThis().doMcLogout();

        AppCommon.LoginInfo registeredUser = dispRegUsers.get(which);
        registeredUser.mobileNo = AppUtils.getCCodePhone(registeredUser.mobileNo, registeredUser.ccode);
        MOCA_STATUS_CODE mocaStatusCode = Moca.instance().switchUser(registeredUser.ccode, registeredUser.mobileNoWithoutCCode());

        if (mocaStatusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
          RegistrationFragment.mUser = registeredUser;
        }
      }
    });
    mRegUsersDialog = builder.create();
    mRegUsersDialog.setCanceledOnTouchOutside(true);
    mRegUsersDialog.show();
    CustomTheme.getInstance().setDialogBackground(mRegUsersDialog.getWindow());
  }

  private void dismissRegisterUsersDialog() {
    if (mRegUsersDialog != null) {
      if (mRegUsersDialog.isShowing()) mRegUsersDialog.dismiss();
      mRegUsersDialog = null;
    }
  }

  public void setEdit(MenuItem menuItem) {
    // Flips the checked state. When checked, a long press starts a drag of the row with empty
    // plain-text clip data; when unchecked, the long-press handler is removed.
    menuItem.setChecked(!menuItem.isChecked());

    if (menuItem.isChecked()) {
      mElvContacts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
          view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), null, 0);
          return true;
        }
      });
    } else {
      mElvContacts.setOnItemLongClickListener(null);
    }

    // Setting the same adapter again makes the list rebind every row after the listener change.
    mElvContacts.setAdapter(mAdapter);
    mAdapter.notifyDataSetChanged();
  }

  /**
   * Static so it can be called without an instance; MainActivity.getThis() supplies the context.
   * The name and email fields are hidden, so the invite uses the contact's phone number and an
   * empty email.
   */
  public static void showInviteDialog(final MyContact myContact) {
    LayoutInflater li = (LayoutInflater) MainActivity.getThis().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View view = li.inflate(R.layout.contact_invite_dialog, null, false);

    //Creating the AlertDialog Builder object and setting the title for it
    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getThis(), CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    builder.setTitle(Lang.getText("W40", "Invite"));
    builder.setView(view);

    final TextView tvMsg = (TextView) view.findViewById(R.id.cidTvMsg);
    final EditText etInviteName = (EditText) view.findViewById(R.id.cidEtName);
    final EditText etInvite = (EditText) view.findViewById(R.id.cidEtEmail);

    etInvite.setVisibility(View.GONE);

    tvMsg.setText(myContact.displayName);
    tvMsg.append("\n" + myContact.phoneNumber);

    etInviteName.setVisibility(View.GONE);

    builder.setPositiveButton(Lang.getText("W40", "Invite"), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String phoneNumber = myContact.phoneNumber;
        String inviteName = etInviteName.getText().toString();
        String email = "";

        // Email is always empty here, so this returns without inviting when the contact has no
        // phone number.
        if (TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(email))
          return;

        MOCA_STATUS_CODE mocaStatusCode = Moca.instance().inviteContact(inviteName, phoneNumber, email);
        if (mocaStatusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
          // A failed invite shows a toast addressed to the Contacts fragment by its enum ordinal.
          ToastMgr.add(Lang.getText("", "Unable to invite. Try again later."), AppCommon.FragmentType.Contacts.ordinal());
        }
      }
    });

    mInviteDialog = builder.create();
    mInviteDialog.setCanceledOnTouchOutside(true);
    mInviteDialog.show();
    CustomTheme.getInstance().setDialogBackground(mInviteDialog.getWindow());
  }

  private void showAddInternalContactDialog() {
    LayoutInflater li = (LayoutInflater) MainActivity.getThis().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View view = li.inflate(R.layout.contact_add_internal_dialog, null, false);
    final EditText etNumber = (EditText) view.findViewById(R.id.caidEtNumber);
    final EditText etName = (EditText) view.findViewById(R.id.caidEtName);

    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getThis(), CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    builder.setTitle(Lang.getText("", "Add internal contact"));
    builder.setView(view);
    builder.setPositiveButton(Lang.getText("D27", "OK"), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The typed number is normalized before addContact; the last two arguments are passed
        // empty. Any failure status shows a toast.
        String phoneNumber = AppUtils.normalizePhoneNumber(etNumber.getText().toString());
        MOCA_STATUS_CODE mocaStatusCode = Moca.instance().addContact(phoneNumber, etName.getText().toString(), "", "");
        if (mocaStatusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
          ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), AppCommon.FragmentType.Contacts.ordinal());
        }
      }
    });
    // A null listener makes Cancel just close the dialog.
    builder.setNegativeButton(Lang.getText("V50", "Cancel"), null);

    mContactDialog = builder.create();
    mContactDialog.setCanceledOnTouchOutside(true);
    mContactDialog.show();
    CustomTheme.getInstance().setDialogBackground(mContactDialog.getWindow());
  }

  public static void dismissInviteDialog() {
    if (mInviteDialog != null) {
      if (mInviteDialog.isShowing()) mInviteDialog.dismiss();
      mInviteDialog = null;
    }
  }

  /**
   * Returns false when no instance has attached yet.
   */
  public static boolean isActive() {
    if (mThis == null) return false;
    return mThis.isActiveView();
  }

  private static void setThis(ContactsFragment fragment) {
    mThis = fragment;
  }

  public static ContactsFragment getThis() {
    return mThis;
  }

}
