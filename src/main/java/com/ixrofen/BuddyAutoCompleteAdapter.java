/*
 * Drives an @-mention dropdown on an AutoCompleteTextView. The owner forwards text changes to
 * onTextChanged, which records the cursor and edit start and attaches this adapter once "@" sits
 * before the cursor. It also forwards them to afterChanged, which mirrors the text or deletes a
 * mention in the shared BuddyAutoCompleteSelectedItem. The filter splits the text around the
 * cursor into mPrevious, mSearch and mNext and keeps the names containing mSearch. Tapping a row
 * rebuilds the text as mPrevious + name + mNext, with the name drawn as a blue "@name" span.
 */
package com.ixrofen;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

public class BuddyAutoCompleteAdapter extends ArrayAdapter<String> {
    private static final String TAG = "BuddyAutoCompleteAdapter";

    private final Context mContext;
    private final ArrayList<String> mBuddyNames = new ArrayList<>();
    private final ArrayList<String> mSelectedList = new ArrayList<>();
    /**
     * Full name list from the constructor; every filter pass matches against it, and nothing
     * changes it afterward.
     */
    private final ArrayList<String> mSearchItems = new ArrayList<>();
    private final AutoCompleteTextView mEtAutoCompleteView;

    /**
     * mPrevious, mNext, mCurrent and mSearch are written by the filter and read by the row click
     * listener, so a click uses the split from the latest filter pass.
     */
    private String mPrevious = null;
    private String mNext = "";
    private String mCurrent = null;
    private String mSearch = null;
    private int mCursorPos = 0;
    private int mStart = 0;

    private final Filter mNameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return (String) (resultValue);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            if (constraint == null) return new FilterResults();

            // Resets the split fields before the "@" check, so text without "@" leaves them empty.
            clearAll();


            String uName;
            String str = constraint.toString();

            String myLocalString;
            if(!str.contains("@"))
                return new FilterResults();

            // The split below does not depend on i, so each iteration recomputes the same values
            // and only the match test uses the item; with no search items the fields stay empty.
            for (int i = 0; i < mSearchItems.size(); i++) {
                //These condition are for Edit mSearch
                if (mStart == mCursorPos - 1 || mStart == 0 || mStart == str.lastIndexOf(" ") + 1) {
                    mCurrent = str.substring((mCursorPos - 1), mCursorPos);  //Current Character
                    mNext = str.substring(mCursorPos);  //Remaining Character
                    mPrevious = str.substring(0, mCursorPos); //Previous Character
                    mSearch = mPrevious.substring(mPrevious.lastIndexOf("@") + 1); //Mid String

                    if (mCurrent.length() > 0 && !mCurrent.equalsIgnoreCase("@")) {
                        // Example: str "hi @jo" with cursor 6 gives mCurrent "o", mNext "",
                        // mSearch "jo", and mPrevious becomes str.substring(0, 6 - 2 - 1) = "hi ",
                        // the text before the "@".
                        myLocalString = str.substring(0, mCursorPos - mSearch.length() - 1);
                        mPrevious = myLocalString; //Previous Character
                    } else if (mCurrent.equalsIgnoreCase("@")) {
                        // When "@" was just typed, mSearch is empty and mPrevious is the text
                        // before that "@".
                        mPrevious = str.substring(0, mCursorPos - 1);
                    }
                } else {
                    // Edit-position split for a change inside the text: the character at mStart
                    // becomes mCurrent and everything after it becomes mNext.
                    if (mStart > 0 && mCursorPos > mStart) {
                        mCurrent = str.substring(mStart, mStart + 1); //Cursor Character
                        mNext = str.substring(mStart + 1);  //Remaining String
                        mPrevious = str.substring(0, mStart);  //Previous String
                        mSearch = mPrevious.substring(mPrevious.lastIndexOf("@") + 1); //Mid String

                        if (mCurrent.length() > 0 && !mCurrent.equalsIgnoreCase("@")) {
                            myLocalString = str.substring(0, mStart - mSearch.length() - 1);
                            mPrevious = myLocalString; //Previous Character
                        }
                    }
                }
                uName = mSearchItems.get(i);

                // A bare "@" offers every name; otherwise a name matches when it contains mSearch,
                // ignoring case.
                if (mCurrent.equalsIgnoreCase("@") || uName.toLowerCase().contains(mSearch.toLowerCase())) {
                    mSelectedList.add(mSearchItems.get(i));
                }
            }

            FilterResults filterResults = new FilterResults();
            // values is a copy of mSelectedList, so the next filtering pass cannot clear it.
            filterResults.values = new ArrayList<>(mSelectedList);
            filterResults.count = mSelectedList.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            int n;

            // Runs on the UI thread; a null or empty result invalidates the list instead of
            // replacing it.
            if (results != null && results.count > 0) {
                ArrayList<String> filteredList = (ArrayList<String>) results.values;

                // The adapter's own list is emptied and refilled with only the matches, so the
                // dropdown shows nothing else.
                clear(); //Clear all items from the Adapter

                if (filteredList.size() != mBuddyNames.size()) {
                    mBuddyNames.clear();
                } else {
                    mBuddyNames.clear();
                    setData(mSearchItems);
                }

                for (n = 0; n < filteredList.size(); n++) {
                    if (filteredList.size() != mBuddyNames.size() || mBuddyNames.size() == filteredList.size()) {
                        mBuddyNames.add(filteredList.get(n));
                    }
                    add(filteredList.get(n));  //Add all matching items
                }

                setAdapter();
                notifyDataSetChanged();

            } else {
                notifyDataSetInvalidated();
            }
        }
    };

    private final BuddyAutoCompleteSelectedItem mSelectedItemView = new BuddyAutoCompleteSelectedItem();


    /**
     * Uses buddy_autocomplete_list_item for rows, forces plain text input on the view, and copies
     * buddyName into both the display list and the search list.
     */
    BuddyAutoCompleteAdapter(Context context, AutoCompleteTextView etAutoCompleteView, ArrayList<String> buddyName) {
        super(context, R.layout.buddy_autocomplete_list_item);
        mEtAutoCompleteView = etAutoCompleteView;
        mEtAutoCompleteView.setInputType(InputType.TYPE_CLASS_TEXT);
        mContext = context;
        setData(buddyName);
        mSearchItems.addAll(buddyName);
    }

    public void clearData() {
        if (mSelectedItemView != null)
            mSelectedItemView.clearData();
    }


    //Pass all buddy names to the Data Members
    private void setData(ArrayList<String> cData) {
        if (cData.size() != 0) {
            mBuddyNames.addAll(cData);
        }
    }

    /**
     * If start equals the recorded end of a mention, the whole mention is cut and the view is
     * reset to the rebuilt text with the cursor at mCursorPos. Otherwise only the character before
     * start is removed from the mirror, and the view is left as it is.
     */
    private void deleteBuddyView(int start) {

        if (mSelectedItemView.getSpanSections().size() != 0) {

            if (mSelectedItemView.getSpanSectionsEnd().contains(start)) {
                for (int j = 0; j < mSelectedItemView.getSpanSections().size(); j++) {
                    BuddyAutoCompleteSelectedItem.SpanSection section = mSelectedItemView.getSpanSections().get(j);

                    if (section.getSpanEnd() == start) {
                        mEtAutoCompleteView.setText(mSelectedItemView.deleteView(section.getSpanStart(), section.getSpanEnd(), j));
                        mEtAutoCompleteView.setSelection(mCursorPos);
                    }
                }
            } else {
                mSelectedItemView.deleteView(start - 1, start, -1);
            }
        } else {
            mSelectedItemView.deleteView(start - 1, start, -1);
        }
    }

    private void appendData(String str) {
        mSelectedItemView.append(str);
    }

    public void onTextChanged(int start) {
        String mLastChar;
        // The cursor is taken as the end of the text; start is used only when the text is empty.
        mCursorPos = mEtAutoCompleteView.getText().toString().length();

        if (mCursorPos == 0) {
            mCursorPos = start;
        }

        mStart = start;
        if (mCursorPos > 0) {
            mLastChar = mEtAutoCompleteView.getText().toString().substring((mCursorPos - 1), mCursorPos);
            if (mLastChar.length() > 0) {
                if (mLastChar.equalsIgnoreCase("@")) {
                    setAdapter();
                }
            }
        }
    }

    public void afterChanged(int start, String strSource, int count) {
        // With a nonzero count, a start beyond the source length is treated as a deletion at
        // start; otherwise the mirror is replaced by strSource. A zero count does nothing.
        if (start > strSource.length() && count != 0) {
            deleteBuddyView(start);
        } else if (count != 0) {
            appendData(strSource);
        }
    }

    //ATTACH THE ADAPTER TO THE POPUP
    private void setAdapter() {
        mEtAutoCompleteView.setAdapter(this);
        // Threshold 1 lets filtering begin from a single character such as "@".
        mEtAutoCompleteView.setThreshold(1);
    }

    // Get the View For Each Position
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.buddy_autocomplete_list_item, parent, false);
            }
        }
        final String item = getItem(position);
        if (item != null && convertView != null) {
            TextView tvBuddy = convertView.findViewById(R.id.baliTvBuddy);
            if (tvBuddy != null) {
                tvBuddy.setText(item);
                // Replaces "@" plus the typed search with the name. Example: mPrevious "hi ", item
                // "John" and mNext "" give "hi John" in mode 1, with the span starting at 3 and
                // the cursor at 3 + 4 = 7.
                tvBuddy.setOnClickListener(v -> {
                    int cursor;
                    mEtAutoCompleteView.dismissDropDown();
                    cursor = mPrevious.length() + item.length(); //Total length
                    // Text after the cursor makes this a mid-text insert (mode 2), which shifts
                    // later mentions.
                    if (!mNext.isEmpty()) {
                        mEtAutoCompleteView.setText(mSelectedItemView.getSpanned(mPrevious + item + mNext, item, mPrevious.length(), 2)); //Mid Word Append
                    } else {
                        mEtAutoCompleteView.setText(mSelectedItemView.getSpanned(mPrevious + item, item, mPrevious.length(), 1)); //Last Word Append
                    }

                    if (mPrevious != null && mPrevious.length() > 0) {
                        mEtAutoCompleteView.setSelection(cursor);
                    } else
                        mEtAutoCompleteView.setSelection(mCursorPos);

                    mEtAutoCompleteView.dismissDropDown();
                });
            }
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return mNameFilter;
    }

    /**
     * Empties the match list and sets the split fields to empty strings, so each pass starts
     * fresh.
     */
    private void clearAll() {
        if (mSelectedList != null)
            mSelectedList.clear();
        mNext = "";
        mPrevious = "";
        mCurrent = "";
        mSearch = "";
    }
}
