/*
 * Detects what changed in the device address book since the last stored snapshot and hands those
 * changes to one shared listener. AddressBookReaderAsyncTask reads the current contacts through
 * AddressBookUtils.getDeviceContacts on a background thread. It compares them with the map saved
 * under a dot-file name using getDifferenceContacts, saves the current map as the new snapshot,
 * and delivers the result on the main thread. The listener, the last difference map and the sync
 * flag are static, so every instance and task shares them.
 */
package com.ixrofen.addressbook;

import android.os.AsyncTask;

import com.ixrofen.AppCommon;
import com.ixrofen.apputils.SharedPref;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AddressBookManager {
    private static final String TAG = "AddressBookManager";
    private static final String SAVE_DEVICE_CONTACTS_FILENAME = ".devicecontacts.dat";
    /**
     * Set once a background read finishes without an exception, even when the device returned no
     * contacts.
     */
    public static boolean mIsAddressBookSynced = false;
    /**
     * Static, so the most recent setListener call or task constructor replaces any earlier
     * listener for all instances.
     */
    private static OnAddressBookChangeListener mListener = null;
    /**
     * Keeps the last computed differences; a task whose read fails or finds no saved snapshot
     * returns this earlier value again.
     */
    private static HashMap<String, AppCommon.AddrBookContact> mDifferenceContacts = new HashMap<>();

    /**
     * Interface definition for a callback to be invoked when contacts are read
     */
    public interface OnAddressBookChangeListener {
        void onAddressBook(HashMap<String, AppCommon.AddrBookContact> allDifferenceContacts);
    }

    /**
     * Sets the callback invoked when contacts are read
     *
     * @param listener Callback when contacts are read
     */
    public void setListener(OnAddressBookChangeListener listener) {
        mListener = listener;
    }

    /**
     * Walks only the saved keys, so numbers that are new on the device are not reported. A changed
     * contact yields the device copy. A saved, not-yet-deleted contact missing from the device
     * gets deletedAt stamped and is put into both the result and deviceContacts, so the next
     * snapshot stores the deletion. One already marked is skipped and left out of deviceContacts,
     * so it drops out of the following snapshot. An empty saved map yields an empty result.
     */
    private static HashMap<String, AppCommon.AddrBookContact> getDifferenceContacts(HashMap<String, AppCommon.AddrBookContact> deviceContacts,
                                                                                   HashMap<String, AppCommon.AddrBookContact> savedContacts) {
        HashMap<String, AppCommon.AddrBookContact> _differentContacts = new HashMap<>();
        if (savedContacts.size() == 0) {
            _differentContacts.putAll(savedContacts);
            return _differentContacts;
        }
        // Returns the saved map object itself rather than a new map.
        if (savedContacts.equals(deviceContacts))
            return savedContacts;

        Set<Map.Entry<String, AppCommon.AddrBookContact>> entries = savedContacts.entrySet();

        for (Map.Entry<String, AppCommon.AddrBookContact> entry : entries) {
            String phoneNumber = entry.getKey();
            if (deviceContacts.containsKey(phoneNumber)) {
                AppCommon.AddrBookContact deviceContact = deviceContacts.get(phoneNumber);
                AppCommon.AddrBookContact savedContact = savedContacts.get(phoneNumber);
                if (savedContact != null && deviceContact != null && !savedContact.isEquals(deviceContact)) {
                    _differentContacts.put(deviceContact.phoneNumber, deviceContact);
                }
            } else {
                AppCommon.AddrBookContact value = savedContacts.get(phoneNumber);
                if (value != null && value.deletedAt == -1L) {
                    // mark this contact as deleted
                    value.deletedAt = System.currentTimeMillis();
                    deviceContacts.put(value.phoneNumber, value);
                    _differentContacts.put(value.phoneNumber, value);
                }
            }
        }
        return _differentContacts;
    }

    /**
     * Reads Android Address Book contacts using async task
     */
    public static class AddressBookReaderAsyncTask extends AsyncTask<Void, Void, HashMap<String, AppCommon.AddrBookContact>> {
        public AddressBookReaderAsyncTask(OnAddressBookChangeListener listener) {
            mListener = listener;
        }

        @Override
        protected HashMap<String, AppCommon.AddrBookContact> doInBackground(Void... args) {

            try {
                HashMap<String, AppCommon.AddrBookContact> allDeviceContacts = AddressBookUtils.getDeviceContacts();
                if (allDeviceContacts.size() != 0) { //in case android device does not have contacts
                    Object savedObj = SharedPref.readObject(SAVE_DEVICE_CONTACTS_FILENAME);
                    if (savedObj instanceof HashMap) {
                        mDifferenceContacts = getDifferenceContacts(allDeviceContacts, (HashMap<String, AppCommon.AddrBookContact>) savedObj);
                    }

                    SharedPref.writeObject(SAVE_DEVICE_CONTACTS_FILENAME, allDeviceContacts);
                }
                mIsAddressBookSynced = true;
            } catch (Exception e) {
            }
            return mDifferenceContacts;
        }

        @Override
        protected void onPostExecute(HashMap<String, AppCommon.AddrBookContact> allDifferenceContacts) {
            // Runs on the main thread; a listener must be set before this point, since the field
            // starts as null.
            mListener.onAddressBook(allDifferenceContacts);
        }
    }
}
