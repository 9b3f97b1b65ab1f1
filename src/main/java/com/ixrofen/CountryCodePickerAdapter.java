/*
 * Holds the rows for a country-code list in an in-memory list built from the parallel
 * CountryCode.COUNTRY_CODES and COUNTRY_NAMES arrays. setData clears that list and refills it,
 * either with every entry or, when search is on with non-empty text, with only the matching
 * entries. It marks rows whose code equals the selected code, notifies observers and returns the
 * new size. getView draws each row through a ViewHolder stored in the row's tag, so recycled rows
 * skip the view lookups. getList hands out the same live list that getView renders, so list
 * positions index straight into it.
 */
package com.ixrofen;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrofen.apputils.CountryCode;

import java.util.ArrayList;

public class CountryCodePickerAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = "CountryCodePickerAdapter";
    private LayoutInflater mInflater = null;
    /**
     * setData clears and refills this list in place and never replaces it, so a reference taken
     * from getList keeps showing the current rows.
     */
    private ArrayList<CountryCodeItem> mCountriesList = new ArrayList<>();

    public CountryCodePickerAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * TextUtils.isEmpty treats null and empty text alike, so both fall through to the full list.
     * p_selectedCountryCode must be non-null because addData calls equalsIgnoreCase on it.
     */
    public int setData(boolean p_isSearchOn, String p_searchStr, String p_selectedCountryCode) {
        mCountriesList.clear();
        if (p_isSearchOn && !TextUtils.isEmpty(p_searchStr)) {
            // Filter
            for (int i = 0; i < CountryCode.COUNTRY_CODES.length; i++) {
                // Index i pairs a code with its name, so COUNTRY_NAMES must be at least as long as
                // COUNTRY_CODES.
                String countryCode = CountryCode.COUNTRY_CODES[i];
                String countryName = CountryCode.COUNTRY_NAMES[i];
                // A row matches when the code contains the search string, or the name does,
                // ignoring case.
                if (countryCode.contains(p_searchStr) ||
                        countryName.toLowerCase().contains(p_searchStr.toLowerCase())) {
                    CountryCodeItem item = new CountryCodeItem();
                    // The name is passed twice, so countryLang always equals countryName.
                    item.addData(countryCode, countryName, countryName, p_selectedCountryCode);
                    // Condition to avoid duplicates
                    if (mCountriesList.size() > 0) {
                        // This linear scan makes filtering quadratic in the number of matches. A
                        // repeated code and name pair in the arrays shows once in search results,
                        // but the unfiltered branch below keeps every repeat.
                        boolean found = false;
                        for (int index = 0; index < mCountriesList.size(); index++) {
                            CountryCodeItem oldListItem = mCountriesList.get(index);
                            if (countryCode.equalsIgnoreCase(oldListItem.countryCode) &&
                                    countryName.equalsIgnoreCase(oldListItem.countryName)) {
                                found = true;
                                break;
                            }
                        }
                        if(!found) {
                            mCountriesList.add(item);
                        }
                    } else {
                        mCountriesList.add(item);
                    }
                }
            }
        } else {
            for (int i = 0; i < CountryCode.COUNTRY_CODES.length; i++) {
                CountryCodeItem item = new CountryCodeItem();
                item.addData(CountryCode.COUNTRY_CODES[i], CountryCode.COUNTRY_NAMES[i], CountryCode.COUNTRY_NAMES[i], p_selectedCountryCode);
                mCountriesList.add(item);
            }
        }
        // The caller gets the size back to decide whether to show an empty-results message.
        notifyDataSetChanged();
        return mCountriesList.size();
    }

    public ArrayList<CountryCodeItem> getList() {
        return mCountriesList;
    }

    @Override
    public int getCount() {
        return mCountriesList.size();
    }

    @Override
    public CountryCodeItem getItem(int position) {
        return mCountriesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the same id can name a different country after setData refills the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // Passing false attaches the row to the parent's layout params without adding it,
            // which the list view does itself.
            convertView = mInflater.inflate(R.layout.country_code_picker_list_item, parent, false);
            holder = new ViewHolder();
            holder.rlHolder = (RelativeLayout) convertView.findViewById(R.id.ccpliRlHolder);
            holder.tvCountryName = (TextView) convertView.findViewById(R.id.ccpliTvCountryName);
            holder.tvCountryCode = (TextView) convertView.findViewById(R.id.ccpliTvCountryCode);
            holder.tvCountryLang = (TextView) convertView.findViewById(R.id.ccpliTvCountryLang);
            holder.tvSelected = (TextView) convertView.findViewById(R.id.ccpliTvSelected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CountryCodeItem item = getItem(position);
        holder.tvCountryCode.setText(item.countryCode);
        holder.tvCountryName.setText(item.countryName);
        // The language view is always hidden.
        holder.tvCountryLang.setVisibility(View.GONE);
        if(item.selected) {
            holder.tvSelected.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so text stays aligned across
            // selected and unselected rows.
            holder.tvSelected.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * It is an inner class, so each item keeps a reference to its adapter. Items are made with the
     * empty constructor and then filled by addData.
     */
    public class CountryCodeItem {
        public String countryCode;
        public String countryName;
        public String countryLang;
        public boolean selected = false;

        public CountryCodeItem() {

        }

        public void addData(String countryCode, String countryName, String countryLang, String selectedCountryCode) {
            this.countryCode = countryCode;
            this.countryName = countryName;
            this.countryLang = countryLang;
            // The code is compared ignoring case, so "us" and "US" both mark the row as selected.
            this.selected = selectedCountryCode.equalsIgnoreCase(countryCode);
        }
    }

    private class ViewHolder {
        private RelativeLayout rlHolder;
        private TextView tvCountryCode = null;
        private TextView tvCountryName = null;
        private TextView tvCountryLang = null;
        private TextView tvSelected = null;
    }
}
