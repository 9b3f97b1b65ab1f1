/*
 * Runs when a contact widget is being placed and lists contacts to choose from. The result starts
 * as canceled and only turns OK after a tap stores the chosen contact under the widget id and
 * renders the widget once. The list comes from a cached copy in SharedPref, or from the device
 * contacts when the cache is empty and READ_CONTACTS is granted. It is filtered, written back to
 * the cache, and handed to WidgetContactsAdapter, which shares the static bitmap loader declared
 * here.
 */
package com.ixrofen.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrofen.AppCommon;
import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;

public class WidgetContactList extends Activity {
    private final static String TAG = WidgetContactList.class.getSimpleName();
    private ListView mLvContacts;
    private TextView mTvNoContacts;
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;


    /**
     * Static so that WidgetContactsAdapter.getView can reach the same loader without holding a
     * reference to the activity.
     */
    public static BitmapLoadingProcess mBmLoader = new BitmapLoadingProcess();
    private Handler mHandler = new Handler();
    private WidgetContactsAdapter mAdapter = null;
    private ArrayList<AppCommon.MyContact> mContacts = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_contacts);
        setThis(this);

        AppPermission.init(this);
        SharedPref.init(getThis());
        BitmapUtils.init(getThis());
        CustomTheme.init(this);
        // Set before anything can finish the activity, so backing out or an early return cancels
        // placement of the widget.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // mAppWidgetId starts at INVALID_APPWIDGET_ID, so a launch with no extras also ends here.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        mLvContacts = (ListView) findViewById(R.id.wcaLvContacts);
        mTvNoContacts = (TextView) findViewById(R.id.wcaTvNoContacts);
        updateListView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each tap replaces mContacts with a one-item list, so exactly one contact is stored for
        // this widget id.
        mLvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mContacts = new ArrayList<AppCommon.MyContact>();
                AppCommon.MyContact contact = mAdapter.getItem(i);
                mContacts.add(contact);
                SharedPref.saveWidgetContact(WidgetContactList.getThis(), mAppWidgetId, null, mContacts);
                updateAppWidget();
            }
        });

    }

    /**
     * Renders the widget directly because the host expects the configuration activity to do the
     * first update, then returns the id with RESULT_OK so placement completes.
     */
    private void updateAppWidget() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetContactList.getThis());
        ContactAppWidget.updateAppWidget(WidgetContactList.getThis(),appWidgetManager,mAppWidgetId);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    private void updateListView() {
        if (mAdapter == null) {
            mAdapter = new WidgetContactsAdapter(getThis());
            mLvContacts.setAdapter(mAdapter);
        }

        // Loading and filtering happen only when nothing is held in memory yet; the else branch
        // covers a list that is already filled.
        if (mContacts == null || mContacts.size() == 0) {
            ArrayList<AppCommon.MyContact> contacts = SharedPref.loadWidgetContactsList(getThis());
            if (contacts != null) mContacts = contacts;

            if (contacts != null && mContacts.size() == 0 && AppPermission.has(AppPermissionType.READ_CONTACTS,true)) {
                mContacts = AppDataManager.getInstance().getContacts(true);
            }

            String mobileNo = MainActivity.mLoginInfo.mobileNo;
            // Walking from the end keeps indices of unvisited items stable while items are
            // removed. Example: [temp A, B, blocked C] removes C at i=2, keeps B, and removes A at
            // i=0, leaving [B].
            for (int i=mContacts.size()-1;i>=0;i--) {
                AppCommon.MyContact contact = mContacts.get(i);

                // Live groups with a gid are kept before the other checks, so the phone and
                // blocked tests below never apply to them.
                if ((contact.isGroup && !contact.isDeleted && !TextUtils.isEmpty(contact.gid)))
                    continue;

                if (contact.isTemp || contact.phoneNumber.equals(mobileNo)) {
                    mContacts.remove(i);
                    continue;
                }

                if (contact.isBlocked) {
                    mContacts.remove(i);
                    continue;
                }
            }
            // The filtered list replaces the cache, so later launches start from the cleaned copy.
            SharedPref.saveWidgetContactsList(getThis(),mContacts);
            // Passes searching=false with an empty key, so the adapter drops only temp entries,
            // and its returned count reflects that.
            int totalContacts = mAdapter.setData(mContacts, false, "", true);
            if (totalContacts == 0) {
                mTvNoContacts.setText(Lang.getText("",
                        "Unable to import %s contacts now..",
                        MainActivity.getAppName()));
                mTvNoContacts.setVisibility(View.VISIBLE);

                // When isFirstLogin reports false, an empty list sends the user to MainActivity
                // and closes this screen.
                if (SharedPref.isFirstLogin() == false) {
                    Toast.makeText(WidgetContactList.this, "Please complete registration first...", Toast.LENGTH_SHORT).show();
                    finish();
                    Intent i = new Intent(this, MainActivity.class);
                    startActivity(i);
                }
            }

            // Notifies again after 250 ms on the main handler in addition to the notify inside
            // setData.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            }, 250);
        } else {
            String msg = MainActivity.getAppName() + " Contacts not ready to import..";
            mTvNoContacts.setText(msg);
            mTvNoContacts.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the most recently created instance, which onCreate and the click handler fetch through
     * getThis.
     */
    private static WidgetContactList mThis = null;
    private static void setThis(WidgetContactList obj) {
        mThis = obj;
    }
    public static WidgetContactList getThis() {
        return mThis;
    }
}
