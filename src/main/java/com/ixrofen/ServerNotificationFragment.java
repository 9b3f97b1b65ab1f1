/*
 * Shows the server notifications held by AppDataManager as a list, and a detail page for one
 * notification, inside one fragment by switching the visibility of a RecyclerView, a ScrollView
 * and an empty-state TextView. updateListView reloads and sorts the data, refills the adapter,
 * chooses which view shows and asks MainActivity to rebuild the options menu. onPrepareOptionsMenu
 * then reads mIsDetailPage and the list to decide which menu actions appear. Row taps, popup
 * actions and menu items change read state or delete through AppDataManager, save, then refresh. A
 * static reference to the attached instance is exposed through getThis and isActive.
 */
package com.ixrofen;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.Lang;

import java.util.ArrayList;
import java.util.List;

public class ServerNotificationFragment extends SuperFragment {

    private static final String TAG = "ServerNotificationFragment";

    /**
     * Set in onAttach through setThis and read by getThis and isActive.
     */
    private static ServerNotificationFragment mThis = null;

    /**
     * Replaced on every updateListView call. showDelete, isAnyUnread and markAllAsRead all read
     * this list.
     */
    private List<AppCommon.ServerNotification> mNotifications = new ArrayList<>();
    private ServerNotificationAdapter mAdapter;
    private RecyclerView mRvServerNotifications;
    private PopupMenu mServerNotifyMorePopupMenu;
    /**
     * The notification on the detail page. loadNotification sets it and deleteLoadedNotification
     * removes it.
     */
    private AppCommon.ServerNotification mLoadedNotification = null;
    /**
     * True while the detail page is showing. viewNotification sets it and onBackPressed clears it;
     * the menu logic and the Delete action branch on it.
     */
    private boolean mIsDetailPage = false;

    // Detail page UI objects
    private ScrollView mSvDetailLayout;
    private TextView mTvTitle;
    private TextView mTvDisplayName;
    private TextView mTvWhen;
    private TextView mTvMessage;
    private TextView mTvNoNotifications; // Shown when there are no notifications

    public ServerNotificationFragment() {
        mFragmentType = AppCommon.FragmentType.ServerNotification;
    }

    @Override
    public void onAttach(Context context) {
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity.getThis().setActionBarTitle(true, "Notifications", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.server_notification_fragment, container, false);

        mRvServerNotifications = view.findViewById(R.id.snfRvServerNotification);
        mSvDetailLayout = view.findViewById(R.id.snfSvDetailLayout);
        mTvNoNotifications = view.findViewById(R.id.snfTvNoNotifications);
        mTvTitle = view.findViewById(R.id.snfTvTitle);
        mTvDisplayName = view.findViewById(R.id.snfTvDisplayName);
        mTvWhen = view.findViewById(R.id.snfTvWhen);
        mTvMessage = view.findViewById(R.id.snfTvMessage);

        // Must run after every findViewById above, because it sets the visibility of the list,
        // detail and empty views.
        updateListView();

        mTvNoNotifications.setTextColor(MainActivity.getColorAppText());

        mTvTitle.setTextColor(MainActivity.getColorAppDisplayText());
        mTvDisplayName.setTextColor(MainActivity.getColorAppDisplaySubText());
        mTvWhen.setTextColor(MainActivity.getColorAppDisplaySubText());
        mTvMessage.setTextColor(MainActivity.getColorAppDisplaySubText());
        mSvDetailLayout.setBackgroundColor(MainActivity.getColorAppBgLite());

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The action_conf_mute_all item is reused as "Mark all as read". It is visible only in
        // list mode when at least one notification is unread.
        menu.findItem(R.id.action_conf_mute_all).setVisible(isAnyUnread()).setTitle(Lang.getText("", "Mark all as read"));

        // The action_conf_unmute_all item doubles as the delete action. On the detail page it
        // reads "Delete", with a non-empty list "Delete All", and it is hidden when showDelete
        // returns "".
        String showDelete = showDelete();
        String deleteText = Lang.getText("", "Delete All");
        if (showDelete.equals("delete"))
            deleteText = Lang.getText("", "Delete");
        else if (showDelete.equals("deleteAll"))
            deleteText = Lang.getText("", "Delete All");
        menu.findItem(R.id.action_conf_unmute_all).setVisible(!TextUtils.isEmpty(showDelete)).setTitle(deleteText);
    }

    private String showDelete() {
        // The detail page takes precedence, so "delete" is returned even if the list is empty. For
        // example, no detail page and 3 notifications gives "deleteAll", and 0 notifications gives
        // "".
        if (mIsDetailPage)
            return "delete";
        else if (mNotifications.size() != 0) {
            return "deleteAll";
        }

        return "";
    }

    private boolean isAnyUnread() {
        // Mark-all is never offered on the detail page. In list mode the loop stops at the first
        // unread item.
        if (mIsDetailPage)
            return false;
        for (int i = 0; i < mNotifications.size(); i++) {
            if (!mNotifications.get(i).isRead) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_conf_mute_all: {
                // Flags are changed in memory first, then saved, then the list is reloaded so row
                // typefaces and menu visibility are recomputed.
                markAllAsRead();
                AppDataManager.getInstance().saveServerNotifies();
                updateListView();
            }
            break;

            case R.id.action_conf_unmute_all: {
                // On the detail page only the shown notification is deleted. In list mode every
                // stored notification is cleared, saved, and the reload then shows the empty view.
                if (mIsDetailPage)
                    deleteLoadedNotification();
                else {
                    AppDataManager.getInstance().clearServerNotifies();
                    AppDataManager.getInstance().saveServerNotifies();
                    updateListView();
                }
            }
            break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Nothing happens if no notification is loaded or the removal reports failure. On success it
     * saves and asks MainActivity to switch to this fragment type, which is how the view leaves
     * the detail page after a delete.
     */
    private void deleteLoadedNotification() {
        if (mLoadedNotification != null)
            if (AppDataManager.getInstance().removeServerNotification(mLoadedNotification)) {
                AppDataManager.getInstance().saveServerNotifies();
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ServerNotification);
            }
    }

    /**
     * Only changes flags in memory; the caller saves and refreshes.
     */
    private void markAllAsRead() {
        for (int i = 0; i < mNotifications.size(); i++) {
            AppCommon.ServerNotification notification = mNotifications.get(i);
            if (!notification.isRead) {
                notification.isRead = true;
            }
        }
    }

    private void viewNotification(AppCommon.ServerNotification notification) {
        // The flag is set before the menu is invalidated so onPrepareOptionsMenu hides mark-all
        // and shows "Delete".
        mIsDetailPage = true;
        mRvServerNotifications.setVisibility(View.GONE);
        mSvDetailLayout.setVisibility(View.VISIBLE);
        mTvNoNotifications.setVisibility(View.GONE);
        // The notification is marked read and saved before loadNotification, so the detail renders
        // in normal rather than bold typeface.
        if (!notification.isRead) {
            notification.isRead = true;
            AppDataManager.getInstance().saveServerNotifies();
        }
        loadNotification(notification);
        MainActivity.getThis().invalidateOptionsMenu();
    }

    /**
     * Renders like the adapter's onBindViewHolder. The title view is hidden when the title is
     * empty, and every text field is bold while unread.
     */
    private void loadNotification(AppCommon.ServerNotification notification) {
        mLoadedNotification = notification;
        if (!TextUtils.isEmpty(notification.title)) {
            mTvTitle.setText(Html.fromHtml(notification.title));
            mTvTitle.setVisibility(View.VISIBLE);
        } else
            mTvTitle.setVisibility(View.GONE);
        mTvDisplayName.setText(Html.fromHtml(notification.displayName));
        // uiTime is filled in by the adapter's setData, so this reads the value from the last list
        // refresh.
        mTvWhen.setText(Html.fromHtml(notification.uiTime));
        mTvMessage.setText(Html.fromHtml(notification.message));
        mTvTitle.setTypeface(null, (notification.isRead) ? Typeface.NORMAL : Typeface.BOLD);
        mTvDisplayName.setTypeface(null, (notification.isRead) ? Typeface.NORMAL : Typeface.BOLD);
        mTvWhen.setTypeface(null, (notification.isRead) ? Typeface.NORMAL : Typeface.BOLD);
        mTvMessage.setTypeface(null, (notification.isRead) ? Typeface.NORMAL : Typeface.BOLD);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the last popup opened by showMorePopupMenu so it does not stay up while the
        // fragment is paused.
        dismissServerNotifyMorePopMenu();
    }

    /**
     * Returns true when the back press is consumed: it leaves detail mode and rebuilds the list.
     * It returns false in list mode so the caller handles back itself.
     */
    public boolean onBackPressed() {
        if (mIsDetailPage) {
            mIsDetailPage = false;
            updateListView();
            return true;
        } 

        return false;
    }

    private static void setThis(ServerNotificationFragment fragment) {
        mThis = fragment;
    }

    public static ServerNotificationFragment getThis() {
        return mThis;
    }

    public static boolean isActive() {
        // False when no instance has attached; otherwise defers to isActiveView.
        return (mThis == null) ? false : mThis.isActiveView();
    }

    /**
     * Callable from outside through getThis; it relies on the views from onCreateView already
     * being bound.
     */
    public void updateListView() {

        mNotifications = AppDataManager.getInstance().getServerNotifications();
        // The list is sorted in place before it reaches the adapter, so row order matches the
        // sort.
        if (mNotifications.size() > 0)
            AppCommon.sortServerNotifies(mNotifications);

        // The adapter is created once and reused; setData refills it on every call.
        if (null == mAdapter)
            mAdapter = new ServerNotificationAdapter();

        mAdapter.setData(mNotifications);
        // Setting a new layout manager and setting the adapter again makes the RecyclerView rebind
        // every row from the refreshed data.
        LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.getThis(), LinearLayoutManager.VERTICAL, false);
        mRvServerNotifications.setLayoutManager(layoutManager);
        mRvServerNotifications.setAdapter(mAdapter);

        // The detail view is hidden in both branches. mIsDetailPage is not touched here; callers
        // reset it.
        if (mNotifications.size() != 0) {
            mRvServerNotifications.setVisibility(View.VISIBLE);
            mSvDetailLayout.setVisibility(View.GONE);
            mTvNoNotifications.setVisibility(View.GONE);
        }
        else {
            mRvServerNotifications.setVisibility(View.GONE);
            mSvDetailLayout.setVisibility(View.GONE);
            mTvNoNotifications.setVisibility(View.VISIBLE);
        }

        // To show/hide the menu items
        MainActivity.getThis().invalidateOptionsMenu();
    }

    /**
     * Keeps its own list of references, filled by setData, and routes row and more-icon taps back
     * to the fragment.
     */
    private class ServerNotificationAdapter extends RecyclerView.Adapter<ServerNotificationAdapter.MyViewHolder> {

        private final List<AppCommon.ServerNotification> _notifications = new ArrayList<>();

        /**
         * Clears and refills the list. It also writes uiTime onto each notification object in
         * place, which the detail page later displays.
         */
        void setData(List<AppCommon.ServerNotification> notifications) {
            _notifications.clear();
            AppCommon.ServerNotification notification;

            for (int i = 0; i < notifications.size(); i++) {
                notification = notifications.get(i);
                notification.uiTime = AppUtils.formattedChatTime(notification.time,false);
                _notifications.add(notification);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.server_notification_list_item, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Unread notifications are drawn bold in all four text views; read ones use normal
            // weight.
            final AppCommon.ServerNotification notification = _notifications.get(position);
            if (!TextUtils.isEmpty(notification.title)) {
                holder.tvTitle.setText(Html.fromHtml(notification.title));
                holder.tvTitle.setVisibility(View.VISIBLE);
            } else
                holder.tvTitle.setVisibility(View.GONE);
            holder.tvDisplayName.setText(Html.fromHtml(notification.displayName));
            holder.tvWhen.setText(Html.fromHtml(notification.uiTime));
            holder.tvMessage.setText(Html.fromHtml(notification.message));
            holder.tvTitle.setTypeface(null, (notification.isRead) ? Typeface.NORMAL : Typeface.BOLD);
            holder.tvDisplayName.setTypeface(null, (notification.isRead) ? Typeface.NORMAL : Typeface.BOLD);
            holder.tvWhen.setTypeface(null, (notification.isRead) ? Typeface.NORMAL : Typeface.BOLD);
            holder.tvMessage.setTypeface(null, (notification.isRead) ? Typeface.NORMAL : Typeface.BOLD);

            // Set colors
            holder.tvTitle.setTextColor(MainActivity.getColorAppDisplayText());
            holder.tvDisplayName.setTextColor(MainActivity.getColorAppDisplaySubText());
            holder.tvMessage.setTextColor(MainActivity.getColorAppDisplaySubText());
            holder.tvWhen.setTextColor(MainActivity.getColorAppDisplaySubText());
            holder.rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());

            // One listener class serves both views, and onClick branches on the clicked view's id.
            holder.ivMore.setOnClickListener(new OnCustomClickListener(holder, notification));

            holder.rlRoot.setOnClickListener(new OnCustomClickListener(holder, notification));
        }

        @Override
        public int getItemCount() {
            return _notifications.size();
        }

        /**
         * Captures the holder and notification at bind time. A recycled holder gets fresh
         * listeners on each bind, so taps always act on the row's current notification.
         */
        private class OnCustomClickListener implements View.OnClickListener {

            private final MyViewHolder holder;
            private final AppCommon.ServerNotification notification;

            private OnCustomClickListener(MyViewHolder holder, AppCommon.ServerNotification notification) {
                this.holder = holder;
                this.notification = notification;
            }

            @Override
            public void onClick(View v) {
                int id = v.getId();

                // The more icon opens the popup anchored to it; a tap anywhere else on the row
                // opens the detail page.
                if (id == R.id.snliIvMore) {
                    showMorePopupMenu(holder, notification);
                } else if (id == R.id.snliRlRoot) {
                    viewNotification(notification);
                }

            }
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private final RelativeLayout rlRoot;
            private final TextView tvTitle;
            private final TextView tvDisplayName;
            private final TextView tvWhen;
            private final TextView tvMessage;
            private final ImageView ivMore;

            public MyViewHolder(View view) {
                super(view);
                rlRoot = view.findViewById(R.id.snliRlRoot);
                tvTitle = view.findViewById(R.id.snliTvTitle);
                tvDisplayName = view.findViewById(R.id.snliTvDisplayName);
                tvWhen = view.findViewById(R.id.snliTvWhen);
                tvMessage = view.findViewById(R.id.snliTvMessage);
                ivMore = view.findViewById(R.id.snliIvMore);
            }
        }
    }

    //Show more popup menu click
    private void showMorePopupMenu(ServerNotificationAdapter.MyViewHolder holder, final AppCommon.ServerNotification notification) {
        // A new popup is built on each tap and kept in the field, so onPause can dismiss the most
        // recent one.
        mServerNotifyMorePopupMenu = new PopupMenu(MainActivity.getThis(), holder.ivMore);
        mServerNotifyMorePopupMenu.getMenuInflater().inflate(R.menu.server_notification_more_menu, mServerNotifyMorePopupMenu.getMenu());

        // Mark-as-read is offered only for unread notifications.
        mServerNotifyMorePopupMenu.getMenu().findItem(R.id.action_server_notify_mark_as_read).setVisible(!notification.isRead);
        mServerNotifyMorePopupMenu.getMenu().findItem(R.id.action_server_notify_share).setVisible(false);
        mServerNotifyMorePopupMenu.getMenu().findItem(R.id.action_server_notify_copy).setVisible(false);

        mServerNotifyMorePopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_server_notify_copy: {

                        AppUtils.copyToClipboard(MainActivity.getThis(), notification.message, false, true);
                    }
                    break;
                    case R.id.action_server_notify_delete: {

                        // Saves and refreshes only when AppDataManager reports the removal
                        // succeeded.
                        if (AppDataManager.getInstance().removeServerNotification(notification)) {
                            AppDataManager.getInstance().saveServerNotifies();
                            updateListView();
                        }
                    }
                    break;
                    case R.id.action_server_notify_mark_as_read: {
                        if (!notification.isRead)
                            notification.isRead = true;
                        // Saves and refreshes even if the notification was already read.
                        AppDataManager.getInstance().saveServerNotifies();
                        updateListView();
                    }
                    break;
                    case R.id.action_server_notify_share: {

                        AppUtils.shareText(notification.message);
                    }
                    break;
                    case R.id.action_server_notify_view:
                        viewNotification(notification);
                        break;
                }

                // Every item click is reported as handled.
                return true;
            }
        });

        mServerNotifyMorePopupMenu.show(); //showing popup menu
    }

    private void dismissServerNotifyMorePopMenu() {
        if (mServerNotifyMorePopupMenu != null) {

            mServerNotifyMorePopupMenu.dismiss();
        }
    }

}
