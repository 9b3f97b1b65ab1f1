/*
 * Lets the user view, add, edit and delete predefined texts. onStart loads the entries from
 * PredefinedTextKeyboard into mItems, and updateListView hands them to the adapter and installs
 * the row handlers. Tapping a non-default row opens the edit panel with its title and records its
 * index in mEdit and mEditIndex. The done button then replaces that entry, or adds a new one when
 * no row was picked, and redraws the list. The plus menu item opens an empty panel. Delete taps
 * come back through OnPredefinedTextListener, which removes the entry from mItems and from
 * storage. A static reference to the attached instance lets other code reach it.
 */
package com.ixrofen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.RecyclerTouchListener;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.scribble.PredefinedTextKeyboard;

import java.util.ArrayList;

public class PredefinedRecyclerviewFragment extends SuperFragment {

    private static final String TAG = "PredefinedRecyclerviewFragment";
    private static PredefinedRecyclerviewFragment mThis = null;

    private EditText mEtPredefined = null;
    private RecyclerView mRvPredefined;
    private RecyclerTouchListener mRvTouchListener;
    private RelativeLayout mRlPredefinedEdit = null;
    /**
     * mEdit is set, together with mEditIndex, when a non-default row is tapped. It makes the done
     * button remove that entry before the edited one is added. The plus menu item clears it.
     */
    private boolean mEdit = false;
    private int mEditIndex = -1;
    private PredefinedRecyclerviewAdapter mAdapter = null;
    /**
     * Reloaded on every onStart. The done button, the delete callback and the row taps all read or
     * change it, and updateListView hands the current contents to the adapter.
     */
    private ArrayList<AppCommon.PredefinedText> mItems = null;

    public PredefinedRecyclerviewFragment() {
        mFragmentType = AppCommon.FragmentType.PredefinedText;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.predefined_recyclerview_fragment, container, false);
        mEtPredefined = view.findViewById(R.id.prfEtPredefined);
        RelativeLayout rlRoot = view.findViewById(R.id.prfRlRoot);
        mRvPredefined = view.findViewById(R.id.prfRvPredefined);
        mRlPredefinedEdit = view.findViewById(R.id.prfRlTitleHolder);
        ImageView ivPredefinedDone = view.findViewById(R.id.prfIvPredefinedDone);
        RelativeLayout rlPredefinedHolder = view.findViewById(R.id.prfRlPredefinedHolder);

        rlRoot.setBackgroundColor(MainActivity.getColorAppBg());
        mEtPredefined.setSingleLine();
        // Input is limited to a single line of at most 128 characters.
        mEtPredefined.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        mEtPredefined.setHintTextColor(AppUtils.getResourceColor(R.color.colorFontLastMsg));
        mEtPredefined.setTextColor(MainActivity.getColorAppDisplayText());
        ivPredefinedDone.setColorFilter(MainActivity.getColorAppDisplaySubText());

        ivPredefinedDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(mEtPredefined);
                String text = mEtPredefined.getText().toString();

                // Empty input is refused with a toast, and the panel stays open.
                if (TextUtils.isEmpty(text)) {
                    ToastMgr.add(Lang.getText("W195", "Please enter text"), mFragmentType.ordinal());
                    return;
                }

                // Any entry with the same title blocks the save, including the entry being edited.
                // Saving an edit with its title unchanged is therefore refused.
                for (int i = 0; i < mItems.size(); i++) {
                    if (text.equals(mItems.get(i).title)) {
                        ToastMgr.add(Lang.getText("W254", "Already Exists"), mFragmentType.ordinal());
                        return;
                    }
                }

                AppCommon.PredefinedText oldItem = null;

                if (mEdit) {
                    // The old entry is dropped from mItems here and is also passed to update
                    // below, so storage can swap it for the new one.
                    AppCommon.PredefinedText item = mItems.remove(mEditIndex);
                    mEdit = false;
                    oldItem = item;
                }

                // A fresh entry is always built from the text. When adding rather than editing,
                // oldItem is still null when it reaches update.
                AppCommon.PredefinedText predefinedText = PredefinedTextKeyboard.generate("", text, false);
                PredefinedTextKeyboard.update(oldItem, predefinedText);

                mEtPredefined.setText("");
                mRlPredefinedEdit.setVisibility(View.GONE);
                // New and edited entries both go to the top of the list.
                mItems.add(0, predefinedText);
                updateListView();
            }
        });

        mRlPredefinedEdit.setBackgroundColor(MainActivity.getColorAppBgLite());
        rlPredefinedHolder.setBackgroundColor(MainActivity.getColorAppBgLite());
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // mItems is replaced with the stored data each time the fragment starts, so changes made
        // in storage show up on return.
        mItems = PredefinedTextKeyboard.getPredefinedData();
        AppUtils.hideKeyboard();
        updateListView();
    }

    private void updateListView() {

        // The adapter, layout manager and divider are set up once per view. Later calls only push new data.
        if (mAdapter == null || mRvPredefined.getAdapter() == null) {
            mAdapter = new PredefinedRecyclerviewAdapter();
            LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.getThis(), RecyclerView.VERTICAL, false);
            mRvPredefined.setLayoutManager(layoutManager);
            mRvPredefined.addItemDecoration(new DividerItemDecoration(mRvPredefined.getContext(), DividerItemDecoration.VERTICAL));
            mRvPredefined.setAdapter(mAdapter);
        }

        // The listener is replaced on every call, so it always works on the current mItems.
        mAdapter.setData(mItems, new OnPredefinedTextListener() {
            @Override
            public void onPredefinedText(String id, AppCommon.PredefinedText item) {
                mEtPredefined.setText("");
                mRlPredefinedEdit.setVisibility(View.GONE);
                boolean removed = false;
                // The match is by id, not position. The loop breaks right after removing so that
                // the list is not changed while it is still being iterated.
                for (AppCommon.PredefinedText predefinedText : mItems) {
                    if (predefinedText.id.equals(item.id)) {
                        mItems.remove(predefinedText);
                        removed = true;
                        break;
                    }
                }

                if (removed) {
                    // Storage is only updated when the entry was actually found in mItems.
                    PredefinedTextKeyboard.remove(item, true);
                }
            }
        });

        // Each call installs a fresh touch listener. The previous one is removed first so that
        // taps are not handled more than once.
        if (mRvTouchListener != null) mRvPredefined.removeOnItemTouchListener(mRvTouchListener);
        mRvTouchListener = new RecyclerTouchListener(MainActivity.getThis(), mRvPredefined, new RecyclerTouchListener.OnClickListener() {
            @Override
            public void onClick(View view, final int position) {
                final AppCommon.PredefinedText item = mItems.get(position);

                // Default entries cannot be edited. Tapping one just clears and closes the panel.
                if (item.isDefault) {
                    mEtPredefined.setText("");
                    mRlPredefinedEdit.setVisibility(View.GONE);
                    return;
                }

                mRlPredefinedEdit.setVisibility(View.VISIBLE);
                mEtPredefined.setText(item.title);

                for (int i = 0; i < mItems.size(); i++) {
                    AppCommon.PredefinedText tmp = mItems.get(i);
                    // Each entry before the match gets isSelected false. The matching entry gets
                    // true and sets mEdit and mEditIndex, and entries after it are left untouched.
                    // For example, tapping the third of five entries clears isSelected on the
                    // first two and sets mEditIndex to 2.
                    mEdit = tmp.isSelected = tmp.id.equals(item.id);
                    if (mEdit) {
                        mEditIndex = i;
                        break;
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        });
        mRvPredefined.addOnItemTouchListener(mRvTouchListener);
        MainActivity.getThis().setActionBarTitle("Predefined Text", null);
    }

    interface OnPredefinedTextListener {
        void onPredefinedText(String id, AppCommon.PredefinedText item);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Drawable xDrawable = BitmapUtils.getColorFilter(R.drawable.ic_plus, Color.WHITE, MainActivity.getColorAppIcon(true));
        menu.findItem(R.id.action_add_predefine_text).setIcon(xDrawable).setVisible(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add_predefine_text) {
            // Clearing mEdit makes the next done tap add a new entry instead of replacing the last
            // one tapped.
            mEdit = false;
            mEtPredefined.setText("");
            mRlPredefinedEdit.setVisibility(View.VISIBLE);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public boolean onBackPressed() {
        // Back closes an open edit panel and consumes the press. Otherwise it returns false so
        // that the fragment itself is popped.
        if (mRlPredefinedEdit.getVisibility() == View.VISIBLE) {
            mRlPredefinedEdit.setVisibility(View.GONE);
            return true;
        }

        //back fragment
        return false;
    }


    private static void setThis(PredefinedRecyclerviewFragment fragment) {
        mThis = fragment;
    }

    public static PredefinedRecyclerviewFragment getThis() {
        return mThis;
    }

    /**
     * True only when an instance has attached and that instance reports an active view.
     */
    public static boolean isActive() {
        return mThis != null && mThis.isActiveView();
    }

}
