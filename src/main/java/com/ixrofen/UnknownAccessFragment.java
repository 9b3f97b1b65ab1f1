/*
 * Shows the privacy notifications that the data manager holds for unknown numbers as a list,
 * newest first, with an "unread/total" count in the action bar title. setInitValues loads the list
 * and counts unread entries, and updateListView sorts it, refreshes the title and menu, hands it
 * to the adapter and switches between the list and the empty message; passing true makes it reload
 * first. Tapping a row opens a popup menu whose actions depend on whether the number belongs to a
 * known contact. onPause marks every entry read, saves, and closes the popup. A static reference
 * set in onAttach lets other code reach the instance through getThis and isActive.
 */
package com.ixrofen;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.dialogs.CustomPopupMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnknownAccessFragment extends SuperFragment
{
    private static final String TAG = "UnknownAccessFragment";

    private ListView mLvUnknownAccess;
    private TextView mTvEmptyListMsg;
    /**
     * Starts empty and is replaced by setInitValues; updateListView reverses it in place, and the
     * click listener indexes into it by row position.
     */
    private List<AppCommon.PrivacyNotify> mUnknownsList = new ArrayList<>();
    /**
     * Unread count, recomputed only by setInitValues; with 2 unread of 5 entries the title suffix
     * reads "2/5".
     */
    private int mUnreadCount = 0;

    /**
     * Static reference to the attached fragment, assigned in onAttach and read by getThis and
     * isActive.
     */
    private static UnknownAccessFragment mThis = null;

    private UnknownAccessAdapter mAdapter = null;

    private CustomPopupMenu mUnknownAccessPopupMenu = null;
    /**
     * Reused for each popup and cleared before its items are rebuilt.
     */
    private List<CustomPopupMenu.CustomPopupMenuItem> mUnknownAccessPopupMenuItems = new ArrayList<>();

    public UnknownAccessFragment()
    {
        super();
        // Tags the fragment with its type for the superclass.
        mFragmentType = AppCommon.FragmentType.UnknownAccess;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.unknown_access_fragment, container, false);

        RelativeLayout rlRoot = (RelativeLayout)view.findViewById(R.id.uafRlRoot);
        mLvUnknownAccess = (ListView) view.findViewById(R.id.uafLvActiveSessions);
        mTvEmptyListMsg = (TextView) view.findViewById(R.id.uafTvEmptyListMsg);

        // The row position maps straight onto mUnknownsList because the adapter is filled from
        // this list in the same order.
        mLvUnknownAccess.setOnItemClickListener((parent, clickedView, position, id) -> {
            final AppCommon.PrivacyNotify privacyNotify = mUnknownsList.get(position);
            showUnknownAccessPopupMenu(true, privacyNotify);
        });

        rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
        mLvUnknownAccess.setBackgroundColor(MainActivity.getColorAppBg());

        return view;
    }


    /**
     * Reloads the list and counts unread entries; for entries with isRead false, true, false the
     * count is 2.
     */
    public void setInitValues()
    {
        mUnreadCount = 0;
        mUnknownsList = AppDataManager.getInstance().getPrivacyNotifies();
        for (int p = 0; p < mUnknownsList.size(); p++)
        {
            if (!mUnknownsList.get(p).isRead)
                mUnreadCount++;
        }
    }

    @Override
    public void onAttach(Context context) {
        // Registers the static reference before the superclass attach runs.
        UnknownAccessFragment.setThis(this);
        super.onAttach(context);
    }

    @Override
    public void onStart() {

        super.onStart();

        // An empty list gets no count suffix.
        MainActivity.getThis ().setActionBarTitle(true, "Unknown Access", (mUnknownsList.size () > 0 ? (mUnreadCount + "/" + mUnknownsList.size ()) : ""));
        
        updateListView(false);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu item with this id is titled "Delete All" here, with the text looked up through
        // Lang, and is shown only while the list has entries.
        menu.findItem(R.id.action_conf_mute_all).setVisible(mUnknownsList.size() != 0)
                .setTitle(Lang.getText("D12", "Delete All"));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item. getItemId() == R.id.action_conf_mute_all) {
            // remove all unknowns
            AppDataManager.getInstance().removeAllPrivacyNotifies();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Gets its result by ensuring the adapter exists and is attached, optionally reloading,
     * ordering newest first, then updating title, menu, adapter and visibility in that order.
     */
    public void updateListView(boolean refreshAdapter) {
        if (mAdapter == null) {
            mAdapter = new UnknownAccessAdapter(getActivity());
        }
        // Sets the adapter only when it is not already attached, so repeated updates do not reset
        // the list.
        if (mLvUnknownAccess.getAdapter() != mAdapter)
            mLvUnknownAccess.setAdapter(mAdapter);

        // Reloading replaces mUnknownsList and recounts unread entries. The reversal below flips
        // the list only when its first entry is older than its last, so times 10, 20, 30 become
        // 30, 20, 10, and a second call leaves that order as it is.
        if (refreshAdapter) {
            setInitValues();
        }

        // show newest first
        if (mUnknownsList.size() != 0 && mUnknownsList.get(0).when < mUnknownsList.get(mUnknownsList.size() - 1).when)
            Collections.reverse(mUnknownsList);

        // Makes onPrepareOptionsMenu run again so the Delete All item follows the current list
        // size.
        MainActivity.getThis().invalidateOptionsMenu();
        MainActivity.getThis ().setActionBarTitle("Unknown Access", (mUnknownsList.size() > 0 ? (mUnreadCount + "/" + mUnknownsList.size()) : ""));

        // Must follow the reversal so adapter rows line up with the positions the click listener
        // reads.
        mAdapter.setData(mUnknownsList);

        // Exactly one of the empty message and the list is visible.
        mTvEmptyListMsg.setVisibility(mUnknownsList.size() == 0 ? View.VISIBLE : View.GONE);
        mLvUnknownAccess.setVisibility(mUnknownsList.size() == 0 ? View.GONE : View.VISIBLE);
    }


    /**
     * Returns false, leaving back handling to the caller.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Keeps its own list holding the same notification objects and fills in their display fields
     * when data is set.
     */
    private class UnknownAccessAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        private List<AppCommon.PrivacyNotify> _mPrivacyNotifies = new ArrayList<>();


        UnknownAccessAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setData(List<AppCommon.PrivacyNotify> privacyNotifies) {

            // Clearing first makes each call a full replacement; the objects added are the
            // caller's own, so the uiDisplayName and uiWhen written below land on them.
            _mPrivacyNotifies.clear();

            for (int p = 0; p < privacyNotifies.size(); p++) {
                final AppCommon.PrivacyNotify privacyNotify = privacyNotifies.get(p);

                // Resolves the contact name for the number each time data is set.
                privacyNotify. uiDisplayName = MocaBridge.getContactDisplayName(privacyNotify.phoneNumber);

                privacyNotify.uiWhen = AppUtils.formatLocaleDateTime(privacyNotify.when);

                _mPrivacyNotifies.add(privacyNotify);
            }

            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return _mPrivacyNotifies.size();
        }

        @Override
        public Object getItem(int position) {
            return _mPrivacyNotifies.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the item id.
            return position;
        }

        /**
         * Reuses recycled rows through the ViewHolder stored in the view tag, inflating and
         * looking up child views only for new rows.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.unknown_access_item, parent, false);
                holder = new ViewHolder();

                holder.ivChatType = view.findViewById(R.id.uaiIvPhoto);
                holder.tvCount = view.findViewById(R.id.uaiTvCount);
                holder.ivDirection = view.findViewById(R.id.uaiIvDirection);
                // The direction icon is hidden for every row.
                holder.ivDirection.setVisibility(View.GONE);
                holder.tvDisplayName = view.findViewById(R.id.uaiTvDisplayName);
                holder.tvWhen = view.findViewById(R.id.uaiTvWhen);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final AppCommon.PrivacyNotify privacyNotify = _mPrivacyNotifies.get(position);

            // Unread entries show their name in bold through HTML markup; read ones show plain
            // text.
            if (privacyNotify.isRead)
                holder. tvDisplayName.setText(privacyNotify. uiDisplayName);
            else
                holder. tvDisplayName.setText(Html.fromHtml("<b>" + privacyNotify. uiDisplayName + "</b>"));

            holder.ivChatType.setColorFilter(MainActivity.getColorAppIcon(false));

            // Maps the type string to an icon; any non-empty type not listed falls back to the
            // bell icon.
            if (!TextUtils.isEmpty (privacyNotify.type)) {
                switch (privacyNotify.type) {
                    case "call":
                        holder.ivChatType.setImageResource(R.drawable.audio_call_icon);
                        break;
                    case "im":
                        holder.ivChatType.setImageResource(R.drawable.msg_icon);
                        break;
                    case "wbim":
                        holder.ivChatType.setImageResource(R.drawable.ic_whiteboard);
                        break;
                    case "media":
                        holder.ivChatType.setImageResource(R.drawable.filepicker_file_icon);
                        break;
                    case "confinvite":
                        holder.ivChatType.setImageResource(R.drawable.group);
                        break;
                    default:
                        holder.ivChatType.setImageResource(R.drawable.bell_icon);
                        break;
                }
            }

            // A time of zero or less hides the time label.
            if (privacyNotify.when > 0) {
                holder. tvWhen.setVisibility(View.VISIBLE);
                holder. tvWhen.setText(privacyNotify.uiWhen);
            } else
                holder. tvWhen.setVisibility(View.GONE);

// toggle display of tvCount.setVisibility(View.VISIBLE) setText() and setBackground, if count > 1

            if (privacyNotify.count > 1) {
                holder.tvCount.setVisibility(View.VISIBLE);
                // Counts above 99 are capped as text, so 150 shows "99+" while 5 shows "5".
                holder.tvCount.setText(privacyNotify.count > 99 ? "99+" : privacyNotify.count + "");

                // Draws a light gray circle behind the count, built by BitmapUtils with 25 as its
                // size argument.
                holder.tvCount.setBackground(BitmapUtils.getColoredCircle(Color.LTGRAY, 25));
            } else
                holder.tvCount.setVisibility(View.GONE);

            return view;
        }

        private class ViewHolder {
            ImageView ivChatType;
            TextView tvCount;
            ImageView ivDirection;
            TextView tvDisplayName;
            TextView tvWhen;
        }

    }


    /**
     * Always dismisses any open popup first, so at most one is shown; calling with show false or a
     * null notification only closes it.
     */
    private void showUnknownAccessPopupMenu(boolean show, AppCommon.PrivacyNotify privacyNotify) {

        if (mUnknownAccessPopupMenu != null) {
            mUnknownAccessPopupMenu.dismiss();
            mUnknownAccessPopupMenu = null;
        }

        if (show && privacyNotify != null) {

            AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(privacyNotify.phoneNumber);
            String displayText = "";

            mUnknownAccessPopupMenuItems.clear();

            // A known contact gets IM and Call items, whose labels include the number when the
            // contact has no display name.
            if (myContact != null && myContact.isKnownContact()) {
                if (myContact != null)
                    displayText = myContact.displayName;

                mUnknownAccessPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("send im", -1,
                        TextUtils.isEmpty(displayText) ? "Send IM to " + privacyNotify.phoneNumber : "Send IM"));

                mUnknownAccessPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("call to", -1,
                        TextUtils.isEmpty(displayText) ? "Call to " + privacyNotify.phoneNumber : "Call"));
            }

            // Numbers without a known contact get Add Contact instead, and Delete is added in
            // every case.
            if (myContact == null || !myContact.isKnownContact())
                mUnknownAccessPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("add contact", -1,
                        Lang.getText("W38", "Add Contact")));

            mUnknownAccessPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("delete", -1,
                    Lang.getText("D203", "Delete")));

            // The popup title is the contact's display name, or the phone number when that is
            // empty.
            mUnknownAccessPopupMenu = new CustomPopupMenu(getActivity(), -1, null,
                    TextUtils.isEmpty(displayText) ? privacyNotify.phoneNumber : displayText);

            // Runs the confirmed item's action by its id and then closes the popup, whether or not
            // it was confirmed.
            mUnknownAccessPopupMenu.setItems(mUnknownAccessPopupMenuItems, (position, confirmed, menuItem) -> {
                if (confirmed) {
                    // addContact runs only for "send im", which uses its result.
                    switch (menuItem.id) {
                        case "send im":
                            AppCommon.MyContact nMyContact = AppDataManager.getInstance().addContact(privacyNotify.phoneNumber, null, null);
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, nMyContact);
                            break;
                        case "call to":
                            MocaBridge.callStart(privacyNotify.phoneNumber, false);
                            break;
                        case "add contact":
                            AppUtils.addToExistingContactViaIntent(MainActivity.getPresentActivity(), 1001,
                                    "", privacyNotify.phoneNumber);
                            break;
                        case "delete":
                            // Removes the entry from the data manager by id; the list shown here
                            // is not rebuilt in this handler.
                            AppDataManager.getInstance().removePrivacyNotify(privacyNotify.id);
                            break;
                    }
                }

                showUnknownAccessPopupMenu(false, null);
            });

            // Width and margin are given in dp and converted to pixels for the screen.
            mUnknownAccessPopupMenu.setWidth(ScreenInfo.getDPIvalue(280));
            mUnknownAccessPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
            mUnknownAccessPopupMenu.setOutsideTouchable(true);

            mUnknownAccessPopupMenu.showAsDialog();
        }
    }


    /**
     * Marking every entry read before saving means the next load counts none of them as unread;
     * the popup is closed so it does not remain after the pause.
     */
    @Override
    public void onPause() {

        if (mUnknownsList.size() != 0)
            for (AppCommon.PrivacyNotify privacyNotify : mUnknownsList)
                privacyNotify.isRead = true;

        AppDataManager.getInstance().savePrivacyNotifies();

        showUnknownAccessPopupMenu(false, null);

        super.onPause();
    }

    public static void setThis(UnknownAccessFragment mThis) {
        UnknownAccessFragment.mThis = mThis;
    }

    public static UnknownAccessFragment getThis() {
        return mThis;
    }

    /**
     * True only when an instance has been registered and it reports itself as the active view.
     */
    public static boolean isActive() {
        return (mThis != null && mThis.isActiveView());
    }

}
