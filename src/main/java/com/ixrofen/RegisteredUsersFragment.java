/*
 * Shows the registered accounts in a divided vertical list, marking the one whose mobile number
 * matches the current login as active. Tapping another row clears history, logs out, rewrites that
 * entry's number with its country code, and asks Moca to switch to it, keeping the entry in
 * RegistrationFragment.mUser only when Moca returns OK. Two menu items are reused as "New", which
 * logs out and opens Registration, and "All", which only shows a toast. The click handler indexes
 * the fragment's list, while the adapter keeps its own copy that holds the same entry objects.
 */
package com.ixrofen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.RecyclerTouchListener;
import com.ixrofen.apputils.ToastMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the accounts returned by OnBriveRaListener and switches the signed-in account when a row
 * is tapped.
 */
public class RegisteredUsersFragment extends SuperFragment {
    private static final String TAG = RegisteredUsersFragment.class.getSimpleName();
    private static RegisteredUsersFragment mThis;
    /**
     * Replaced in onCreateView by the source's list. Row clicks index into it by position, so it
     * must match the adapter's order.
     */
    private List<AppCommon.LoginInfo> mRegisteredUsers = new ArrayList<>();
    private RegisteredUsersAdapter mAdapter ;

    public RegisteredUsersFragment() {
        mFragmentType = AppCommon.FragmentType.RegisteredUsers;
    }
    @Override
    public void onAttach(Context context) {
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.clubbed_images_fragment, container, false);
        
        RecyclerView rvRegisteredUsers = (RecyclerView) rootView.findViewById(R.id.cifRvClubbedImages);

        // When this is null or empty, no adapter or layout manager is set and the list shows
        // nothing.
        mRegisteredUsers = OnBriveRaListener.getThis().getRegisteredUsers();

        if(null != mRegisteredUsers && mRegisteredUsers.size() > 0) {
            if (null == mAdapter) {
                mAdapter = new RegisteredUsersAdapter();
            }
            // The adapter copies the entries into its own list, so this must be called again for
            // later changes to the list itself to appear.
            mAdapter.setData(mRegisteredUsers);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(MainActivity.getThis(), LinearLayoutManager.VERTICAL,false);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rvRegisteredUsers.getContext(), DividerItemDecoration.VERTICAL);
            rvRegisteredUsers.addItemDecoration(dividerItemDecoration);
            rvRegisteredUsers.setLayoutManager(linearLayoutManager);
            rvRegisteredUsers.setAdapter(mAdapter);
        }

        rvRegisteredUsers.setBackgroundColor(MainActivity.getColorAppBgLite());
        rvRegisteredUsers.addOnItemTouchListener(new RecyclerTouchListener(MainActivity.getThis(),
                rvRegisteredUsers, new RecyclerTouchListener.OnClickListener() {
            @Override
            public void onClick(View view, int position) {
                AppCommon.LoginInfo user = mRegisteredUsers.get(position);
                // Users are identified by mobile number alone, the same test the adapter uses to
                // add the "[Active]" suffix.
                if(MainActivity.mLoginInfo.mobileNo.equals(user.mobileNo)) {
                    ToastMgr.add("User is already active", mFragmentType.ordinal());
                } else {
                    // History is cleared and the current session ended before Moca is asked to
                    // switch.
                    AppDataManager.getInstance().clearHistory();
                    MainActivity.getThis().doMcLogout();
                    // This changes the shared entry in place. The adapter holds the same object,
                    // so its row shows the rewritten number when it is next bound.
                    user.mobileNo = AppUtils.getCCodePhone(user.mobileNo,user.ccode);
                    MOCA_STATUS_CODE statusCode = Moca.instance().switchUser(user.ccode, user.mobileNoWithoutCCode());
                    if(statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        // Registration only takes over the selected user when the switch
                        // succeeded, and on failure nothing further happens here.
                        RegistrationFragment.mUser = user;
                    }
                }
            }
            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The mute and unmute menu items are repurposed on this screen and retitled "New" and
        // "All".
        menu.findItem(R.id.action_conf_mute_all).setVisible(true).setTitle(Lang.getText("","New"));
        menu.findItem(R.id.action_conf_unmute_all).setVisible(true).setTitle(Lang.getText("","All"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_conf_mute_all: {
                AppDataManager.getInstance().clearHistory();
                MainActivity.getThis().doMcLogout();
                // Neither the old account nor change-number mode carries over to the new one.
                RegistrationFragment.mUser = null;
                RegistrationFragment.setPrepareForNewNumber(false);
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Registration,null);
                } return true;
            case R.id.action_conf_unmute_all:{
                // "All" does nothing beyond showing its own title as a toast.
                ToastMgr.add(item.getTitle().toString(),-1);
                } return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public boolean onBackPressed() {
        return false;
    }

    /* RegisterUsers Adapter */
    private static class RegisteredUsersAdapter extends RecyclerView.Adapter<RegisteredUsersAdapter.MyViewHolder> {
        private List<AppCommon.LoginInfo> _loginInfo = new ArrayList<>();

        /**
         * Clearing before adding makes each call replace the rows instead of appending, and the
         * entries are shared by reference with the caller's list.
         */
        void setData(List<AppCommon.LoginInfo> info) {
            _loginInfo.clear();
            _loginInfo.addAll(info);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.registered_users_list_item, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            AppCommon.LoginInfo info = _loginInfo.get(position);
            // An entry whose mobile number equals the current login's gets "[Active]" appended, so
            // a user named Ann shows as "Ann[Active]".
            String displayName = (MainActivity.mLoginInfo.mobileNo.equals(info.mobileNo) ? (info.displayName + "[Active]") :  info.displayName);
            holder.tvUserDisplayName.setText(displayName);
            holder.tvUserPhoneNumber.setText(info.mobileNo);
            holder.rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
            holder.tvUserDisplayName.setTextColor(MainActivity.getColorAppDisplayText());
            holder.tvUserPhoneNumber.setTextColor(MainActivity.getColorAppDisplaySubText());
        }

        @Override
        public int getItemCount() {
            return _loginInfo.size();
        }

        static class MyViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout rlRoot;
            private TextView tvUserDisplayName,tvUserPhoneNumber;

            MyViewHolder(View view) {
                super(view);
                // The child views are looked up once per holder and reused on every bind.
                rlRoot = (RelativeLayout) view.findViewById(R.id.ruliRlRoot);
                tvUserDisplayName = (TextView) view.findViewById(R.id.ruliTvUserDisplayName);
                tvUserPhoneNumber = (TextView) view.findViewById(R.id.ruliTvUserPhoneNumber);
            }
        }
    }

    /* Static methods */
    private static void setThis(RegisteredUsersFragment fragment) {
        mThis = fragment;
    }
    public static RegisteredUsersFragment getThis() {
        return mThis;
    }
}
