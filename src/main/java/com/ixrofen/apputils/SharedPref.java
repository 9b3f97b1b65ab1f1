/*
 * Persists app settings and cached lists, keyed per user, in one SharedPreferences file named
 * after the package, and keeps some Java-serialized maps in files under AppUtils.getPath. Most
 * key/value overloads add a user prefix to the key: the `pre` variants use
 * MainActivity.mLoginInfo.mobileNo, and the two-argument variants use
 * MainActivity.mLastLoggedInUserFromShared. init must run before any method that reads
 * mSharedPref, because most of them use it without a null check. Group, reminder-meeting and
 * URL-title maps live in static fields: load* fills them from disk, and each mutator writes the
 * whole map back.
 */
package com.ixrofen.apputils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixrofen.AppCommon;
import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharedPref {
    private static final String TAG = "SharedPref";

    /**
     * Set once by init and shared by every method that does not take a Context.
     */
    private static SharedPreferences mSharedPref;
    /**
     * Maps a gid to its open flag; saved to ".group.dat" after each change call and replaced by
     * loadGroupInfo.
     */
    private static HashMap<String, Boolean> mGroupInfoMap = new HashMap<>();
    /**
     * Cached bit mask from the "gwType" setting: -1 means not yet computed, bit 1 means testing
     * and bit 2 means staging.
     */
    private static int mGatewayType = -1;
    /**
     * Maps a mobile number to the meeting IDs stored for that user; saved to ".remainder.dat".
     */
    private static HashMap<String, List<String>> mRemainderMeetingMap = new HashMap<>();
    /**
     * Message id to (session id, title) pairs, kept in insertion order and capped at 250 entries:
     * adding a 251st new key drops the oldest one.
     */
    private static LinkedHashMap<String, AppCommon.CustomPair<String, String>> mUrlMsgTitleMap = new LinkedHashMap<String, AppCommon.CustomPair<String, String>>(){
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 250;
        }
    };

    /**
     * -1 means "not yet found in preferences", so getFirstLoginAt reads the stored value again
     * until one exists.
     */
    private static long mFirstLoginAt = -1;
    private static boolean mIsFirstLogin = false;
    private static boolean mIsMarkedLoggedIn = false;

    /**
     * Only the first call opens the store, so later calls with another Context keep the first
     * instance.
     */
    public static void init(Context context) {
        if (mSharedPref == null)
            mSharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * With pre true, key "x" for user "555" is stored as "555x". Unlike the int overload, this one
     * does not check for a missing init.
     */
    public static void write(String key, String value, boolean pre) {
        SharedPreferences.Editor edit = mSharedPref.edit();
        edit.putString((pre ? MainActivity.mLoginInfo.mobileNo + key : key), value);
        edit.apply();
    }

    /**
     * Any failure, such as a missing login info or a value of another type under the key, returns
     * defValue.
     */
    public static String read(String key, String defValue, boolean pre) {
        try {
            return mSharedPref.getString((pre ? MainActivity.mLoginInfo.mobileNo + key : key), defValue);
        } catch (Exception ex) {
            return defValue;
        }
    }

    public static void write(String key, int value, boolean pre) {
        if (mSharedPref == null)
            return;

        SharedPreferences.Editor edit = mSharedPref.edit();
        edit.putInt((pre ? MainActivity.mLoginInfo.mobileNo + key : key), value);
        edit.apply();
    }

    public static int read(String key, int defValue, boolean pre) {
        try {
            return mSharedPref.getInt((pre ? MainActivity.mLoginInfo.mobileNo + key : key), defValue);
        } catch (Exception ex) {
            return defValue;
        }
    }

    /**
     * Uses an explicit phone number as the prefix, so one user's values can be read while another
     * user is logged in.
     */
    public static int read(String key, int defValue, String phoneNumber) {
        try {
            return mSharedPref.getInt(phoneNumber + key, defValue);
        } catch (Exception ex) {
            return defValue;
        }
    }

    /**
     * The two-argument overloads below all prefix the key with the last logged-in user read from
     * preferences, not with the current login.
     */
    public static String read(String key, String defValue) {
        try {
            return mSharedPref.getString(MainActivity.mLastLoggedInUserFromShared + key, defValue);
        } catch (Exception ex) {
            return defValue;
        }
    }

    /**
     * Errors are swallowed, so a failed write leaves the old value without signalling.
     */
    public static void write(String key, String value) {
        try {
            SharedPreferences.Editor edit = mSharedPref.edit();
            edit.putString(MainActivity.mLastLoggedInUserFromShared + key, value);
            edit.apply();
        } catch (Exception ex) {}
    }

    public static boolean read(String key, boolean defValue) {
        try {
            return mSharedPref.getBoolean(MainActivity.mLastLoggedInUserFromShared + key, defValue);
        } catch (Exception ex) {
            return defValue;
        }
    }

    public static void write(String key, boolean value) {
        if (mSharedPref == null)
            return;

        SharedPreferences.Editor edit = mSharedPref.edit();
        edit.putBoolean(MainActivity.mLastLoggedInUserFromShared + key, value);
        edit.apply();
    }

    /**
     * Boxes the int so that this overload does not clash with read(String, boolean) resolution; it
     * can still return defValue on error.
     */
    public static Integer read(String key, int defValue) {
        try {
            return mSharedPref.getInt(MainActivity.mLastLoggedInUserFromShared + key, defValue);
        } catch (Exception ex) {
            return defValue;
        }
    }

    public static long readLong(String key, long defValue) {
        try {
            return mSharedPref.getLong(MainActivity.mLastLoggedInUserFromShared + key, defValue);
        } catch (Exception ex) {
            return defValue;
        }
    }

    /**
     * The Integer overload exists next to the int one; unboxing a null value here throws.
     */
    public static void write(String key, Integer value) {
        if (mSharedPref == null)
            return;
        mSharedPref.edit().putInt(MainActivity.mLastLoggedInUserFromShared + key,value).apply();
    }

    public static void write(String key, int value) {
        if (mSharedPref == null)
            return;
        mSharedPref.edit().putInt(MainActivity.mLastLoggedInUserFromShared + key,value).apply();
    }

    public static void write(String key, long value) {
        if (mSharedPref == null)
            return;
        mSharedPref.edit().putLong(MainActivity.mLastLoggedInUserFromShared + key,value).apply();
    }

    /**
     * Deletes any existing file first, so passing null removes the stored object and still returns
     * true. Returns false only when path lookup, opening or serializing throws.
     */
    public static boolean writeObject(String fileName, Object object) {
        try {
            String filePath = AppUtils.getPath(fileName);
            File file = new File(filePath);
            if (file.exists())
                file.delete();

            if (object != null) {
                FileOutputStream fout = new FileOutputStream(file);
                ObjectOutputStream oos = new ObjectOutputStream(fout);
                oos.writeObject(object);
                oos.close();
            }

            return true;
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Returns null when the file is absent. If reading or deserializing fails, it deletes the file
     * so the next load starts empty instead of failing again.
     */
    public static Object readObject(String fileName) {
        Object object = null;
        // Starts as the raw name, so if getPath throws, the delete in the catch gets the
        // unresolved name.
        String filePath = fileName;
        try {
            filePath = AppUtils.getPath(fileName);
            File file = new File(filePath);
            if (file.exists()) {
                // The whole file is buffered in memory before deserializing.
                ByteArrayOutputStream inBuffer = getByteArrayOutputStream(file);
                ByteArrayInputStream bis = new ByteArrayInputStream(inBuffer.toByteArray());
                ObjectInputStream ois = new ObjectInputStream(bis);
                object = ois.readObject();
                ois.close();
            }
        } catch (Exception ex) {
            FileUtils.deleteFile(filePath);
        }

        return object;
    }

    /**
     * Copies the file in 1 KB chunks. A read error is ignored and returns the bytes gathered so
     * far, which then makes deserialization fail in readObject.
     */
    private static ByteArrayOutputStream getByteArrayOutputStream(File file) {
        ByteArrayOutputStream inBuffer = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[1024];
            FileInputStream is = new FileInputStream(file);

            int n;

            while ((n = is.read(buffer)) != -1)
                inBuffer.write(buffer, 0, n);

            is.close();
        } catch (Exception ex) {
            //Ignore
        }

        return inBuffer;
    }

    /**
     * A non-zero widgetId takes precedence over shortcutId. When the id is 0 and the shortcut is
     * empty, nothing is stored, though apply still runs.
     */
    public static void saveWidgetContact(Context context, int widgetId, String shortcutId, ArrayList<AppCommon.MyContact> contactList) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        String contactsJson = getJsonFromContact(contactList);

        // Keys are "WIDGET_CONTACT_OF_" plus the mobile number plus the widget id, for example
        // "WIDGET_CONTACT_OF_5557" for user "555" and widget 7.
        if (widgetId != 0)
            edit.putString("WIDGET_CONTACT_OF_" + MainActivity.mLoginInfo.mobileNo + widgetId, contactsJson);
        else if (!TextUtils.isEmpty(shortcutId))
            edit.putString("SHORTCUT_CONTACT_OF_" + MainActivity.mLoginInfo.mobileNo + shortcutId, contactsJson);

        edit.apply();
    }

    /**
     * Uses the same key choice as saveWidgetContact. When neither id is usable, the JSON stays
     * null and an empty list comes back.
     */
    public static ArrayList<AppCommon.MyContact> loadWidgetContact(Context context, int widgetId, String shortcutId) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        String contactsJson = null;
        if (widgetId != 0)
            contactsJson = sp.getString("WIDGET_CONTACT_OF_" + MainActivity.mLoginInfo.mobileNo + widgetId, "");
        else if (!TextUtils.isEmpty(shortcutId))
            contactsJson = sp.getString("SHORTCUT_CONTACT_OF_" + MainActivity.mLoginInfo.mobileNo + shortcutId, "");

        return getContactFromJson(contactsJson);
    }

    /**
     * Only widget entries are removed; shortcut entries stay.
     */
    public static void deleteWidgetContact(Context context, int widgetId) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.remove("WIDGET_CONTACT_OF_" + MainActivity.mLoginInfo.mobileNo + widgetId);
        edit.apply();
    }

    public static void saveWidgetContactsList(Activity activity, ArrayList<AppCommon.MyContact> contactList) {
        SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        String contactsJson = getJsonFromContact(contactList);

        edit.putString("WIDGET_CONTACTS_LIST_OF_" + MainActivity.mLoginInfo.mobileNo, contactsJson);
        edit.apply();
    }

    /**
     * Builds a JSON array with one object per contact, using "WC_" field names that
     * getContactFromJson reads back. Empty downloadedPath and photoUri are left out. If
     * serializing throws, including on a null list, the array built so far is returned, for
     * example "[]".
     */
    public static String getJsonFromContact(ArrayList<AppCommon.MyContact> contactList) {
        JSONArray jsonArray = new JSONArray();

        try {
            for (AppCommon.MyContact contact : contactList) {
                JSONObject jContact = new JSONObject();
                jContact.put("WC_displayName", contact.displayName);
                if (!TextUtils.isEmpty(contact.downloadedPath))
                    jContact.put("WC_downloadedPath", contact.downloadedPath);
                jContact.put("WC_isGroup", contact.isGroup);
                jContact.put("WC_gid", contact.gid);
                jContact.put("WC_phoneNumber", contact.phoneNumber);
                jContact.put("WC_isActive", contact.isActive);
                jContact.put("WC_isBlocked", contact.isBlocked);
                jContact.put("WC_isDeleted", contact.isDeleted);
                if (!TextUtils.isEmpty(contact.photoUri))
                    jContact.put("WC_photoUri", contact.photoUri);

                jsonArray.put(jContact);
            }
        } catch (Exception ex) {
        }

        return String.valueOf(jsonArray);
    }

    /**
     * Passes null as the default, so a missing entry yields an empty list.
     */
    public static ArrayList<AppCommon.MyContact> loadWidgetContactsList(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

        String contactsJson = sp.getString("WIDGET_CONTACTS_LIST_OF_" + MainActivity.mLoginInfo.mobileNo, null);
        return getContactFromJson(contactsJson);
    }

    /**
     * Mirrors getJsonFromContact: optional fields are read only when present, and all others must
     * exist. A malformed element stops parsing and returns the contacts parsed before it.
     */
    private static ArrayList<AppCommon.MyContact> getContactFromJson(String contactsJson) {
        ArrayList<AppCommon.MyContact> contactList = new ArrayList<>();

        if (TextUtils.isEmpty(contactsJson))
            return contactList;

        try {
            JSONArray jsonArray = new JSONArray(contactsJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                AppCommon.MyContact contact = new AppCommon.MyContact();
                JSONObject jContact = jsonArray.getJSONObject(i);

                contact.displayName = jContact.getString("WC_displayName");
                if (jContact.has("WC_downloadedPath"))
                    contact.downloadedPath = jContact.getString("WC_downloadedPath");
                contact.isGroup = jContact.getBoolean("WC_isGroup");
                contact.gid = jContact.getString("WC_gid");
                contact.phoneNumber = jContact.getString("WC_phoneNumber");
                contact.isActive = jContact.getBoolean("WC_isActive");
                contact.isBlocked = jContact.getBoolean("WC_isBlocked");
                contact.isDeleted = jContact.getBoolean("WC_isDeleted");
                if (jContact.has("WC_photoUri"))
                    contact.photoUri = jContact.getString("WC_photoUri");

                contactList.add(contact);
            }
        } catch (Exception ex) {
        }

        return contactList;
    }


    /**
     * The key is prefixed with the last logged-in user, like the two-argument read/write
     * overloads. Empty or null keys are ignored.
     */
    public static void remove(String key) {
        if (TextUtils.isEmpty(key))
            return;

        key = MainActivity.mLastLoggedInUserFromShared + key;

        SharedPreferences.Editor prefEditor = mSharedPref.edit();
        prefEditor.remove(key).apply();
        prefEditor.commit();
    }

    /**
     * Clears every key for every user in the shared file; the serialized files are left alone.
     */
    public static void removeAll() {
        mSharedPref.edit().clear().apply();
    }

    /**
     * Stores the map as a JSON object under a key that uses the current login's mobile number.
     */
    public static void saveClearedChatsList(Map<String, Long> clearedChatList) {
        SharedPreferences.Editor edit = mSharedPref.edit();
        JSONObject jObject = new JSONObject(clearedChatList);
        edit.putString("CLEARED_CHATS_LIST_OF_" + MainActivity.mLoginInfo.mobileNo, jObject.toString());
        edit.apply();
    }

    /**
     * Returns an empty map before init or when nothing is stored, because the default is "{}". On
     * a parse or cast error it returns the entries collected so far.
     */
    public static HashMap<String, Long> loadClearedChat() {
        HashMap<String, Long> clearedChatList = new HashMap<>();

        try {
            if (mSharedPref == null)
                return clearedChatList;

            String clearedChatListStr = mSharedPref.getString("CLEARED_CHATS_LIST_OF_" + MainActivity.mLoginInfo.mobileNo, new JSONObject().toString());
            if (clearedChatListStr == null)
                return clearedChatList;

            JSONObject json = new JSONObject(clearedChatListStr);
            Iterator keys = json.keys();
            while(keys.hasNext()) {
                String key = (String) keys.next();
                clearedChatList.put(key, ((Long) json.get(key)));
            }
        } catch (Exception ex) {
        }

        return clearedChatList;
    }

    /**
     * Runs at most once per process. The first-login timestamp is written only when none exists,
     * and the last-login timestamp is refreshed on every first call.
     */
    public static void markLoggedIn() {
        if (mIsMarkedLoggedIn)
            return;

        mIsMarkedLoggedIn = true;

        long now = System.currentTimeMillis();
        long firstLoginAt = getFirstLoginAt();

        SharedPreferences.Editor edit = mSharedPref.edit();

        // -1 from getFirstLoginAt means no first-login time was ever stored, so this login is
        // flagged as the first.
        if (firstLoginAt == -1) {
            mIsFirstLogin = true;
            edit.putLong("flgnat", now);
        }

        edit.putLong("lgnat", now);
        edit.apply();
    }

    /**
     * Caches a found value. While the cache is -1 it reads again, so a value written by
     * markLoggedIn is picked up on the next call.
     */
    public static long getFirstLoginAt() {
        if (mFirstLoginAt == -1)
            mFirstLoginAt = mSharedPref.getLong("flgnat", -1);

        return mFirstLoginAt;
    }

    /**
     * True only in the process whose markLoggedIn stored the first-login time.
     */
    public static boolean isFirstLogin() {
        return mIsFirstLogin;
    }

    /**
     * Returns {lat, lng} as strings, each "0.0" when never saved; the keys are shared by all
     * users.
     */
    public static String[] getLocation() {
        String[] location = new String[]{"", ""};
        location[0] = mSharedPref.getString("lat", "0.0");
        location[1] = mSharedPref.getString("lng", "0.0");
        return location;
    }

    public static void saveLocation(String lat, String lng) {
        SharedPreferences.Editor edit = mSharedPref.edit();
        edit.putString("lat", lat);
        edit.putString("lng", lng);
        edit.apply();
    }

    public static void saveAudioVolTime(long timeInMillis) {
        SharedPreferences.Editor edit = mSharedPref.edit();
        edit.putLong("S_AUDIO_VOL_TIME", timeInMillis);
        edit.apply();
    }

    /**
     * -1 means no time was saved.
     */
    public static long getAudioVolTime() {
        return mSharedPref.getLong("S_AUDIO_VOL_TIME", -1);
    }

    public static void saveAudioVol(int audioVol) {
        SharedPreferences.Editor edit = mSharedPref.edit();
        edit.putInt("S_AUDIO_VOL", audioVol);
        edit.apply();
    }

    /**
     * -1 means no volume was saved.
     */
    public static int getAudioVol() {
        return mSharedPref.getInt("S_AUDIO_VOL", -1);
    }

    /**
     * Only adds a gid that is absent, so an existing entry keeps its old flag, but the map is
     * saved either way.
     */
    public static void setGroupInfo(String gid, boolean isGroupOpen) {
        if (!mGroupInfoMap.containsKey(gid))
            mGroupInfoMap.put(gid, isGroupOpen);

        saveGroupInfo();
    }

    /**
     * Does nothing on an empty map. For a known gid, a deleted group is dropped and any other
     * update resets its flag to false; unknown gids cause only a save.
     */
    public static void updateGroupInfo(String gid, boolean groupDeleted) {
        if (mGroupInfoMap.size() == 0)
            return;

        if (mGroupInfoMap.containsKey(gid)) {
            if (groupDeleted)
                mGroupInfoMap.remove(gid);
            else
                mGroupInfoMap.put(gid, false);
        }

        saveGroupInfo();
    }

    /**
     * Unknown gids and an empty map both read as closed.
     */
    public static boolean getGroupInfo(String gid) {
        Boolean isOpen = false;

        if (mGroupInfoMap.size() == 0)
            return isOpen;

        isOpen = mGroupInfoMap.get(gid);
        return isOpen == null ? false : isOpen;
    }

    /**
     * An empty map deletes the file rather than writing an empty one.
     */
    private static void saveGroupInfo() {
        if (mGroupInfoMap.size() != 0)
            SharedPref.writeObject(".group.dat", mGroupInfoMap);
        else
            SharedPref.writeObject(".group.dat", null);
    }

    /**
     * A missing or unreadable file gives an empty map; must run before the group methods, or they
     * see only what was added in this process.
     */
    public static void loadGroupInfo() {
        Object groupInfo = SharedPref.readObject(".group.dat");
        if (groupInfo instanceof HashMap)
            mGroupInfoMap = (HashMap) groupInfo;
        else
            mGroupInfoMap = new HashMap<>();
    }

    /**
     * Clears the cached gateway mask so the next isGateway* call reads "gwType" again.
     */
    public static void resetStaging() {
        mGatewayType = -1;
    }

    /**
     * Both gateway checks share one mask: for example, "stg-testing" gives 1|2 = 3, so both return
     * true until resetStaging.
     */
    public static boolean isGatewayTesting() {
        if (mGatewayType == -1) {
            String gw = read("gwType", "");
            mGatewayType = (gw.contains("testing") ? 1 : 0) | (gw.contains("stg") ? 2 : 0);
        }

        return (mGatewayType & 1) != 0;
    }

    public static boolean isGatewayStaging() {
        if (mGatewayType == -1) {
            String gw = read("gwType", "");
            mGatewayType = (gw.contains("testing") ? 1 : 0) | (gw.contains("stg") ? 2 : 0);
        }

        return (mGatewayType & 2) != 0;
    }

    public static void setClientVersionCode(String code) {
        write("clientversioncode", code);
    }

    /**
     * Compares the stored string with the literal "3003"; an unset value reads as "" and returns
     * false.
     */
    public static boolean isClientVersionNotSupported() {
        return read("clientversioncode", "").equals("3003");
    }

    /**
     * Removes the id from the current user's list and saves the map, even when the id was not
     * there.
     */
    public static void removeRemainderMeetingId(String meetingId) {
        if (mRemainderMeetingMap.size() == 0)
            return;

        List<String> meetingIdList = mRemainderMeetingMap.get(MainActivity.mLoginInfo.mobileNo);

        if (meetingIdList != null && meetingIdList.contains(meetingId)) {
            meetingIdList.remove(meetingId);
            mRemainderMeetingMap.put(MainActivity.mLoginInfo.mobileNo, meetingIdList);
        }

        saveRemainderMeeting();
    }

    /**
     * For each id stored for the current user that is absent from the given list, asks
     * AppDataManager to clear its reminders. The stored list itself is left unchanged and not
     * saved.
     */
    public static void removeDeletedRemainderMeetingId(ArrayList<String> meetingIdList) {
        if (meetingIdList.size() == 0)
            return;

        List<String> existingInfo = mRemainderMeetingMap.get(MainActivity.mLoginInfo.mobileNo);
        if (existingInfo == null)
            return;

        for (int index = 0; index < existingInfo.size(); index++) {
            String mid = existingInfo.get(index);
            if (!meetingIdList.contains(mid))
                AppDataManager.getInstance().clearAllRemainder(mid);
        }
    }

    /**
     * Creates the user's list on first use and skips duplicate ids before saving.
     */
    public static void addRemainderMeetingId(String meetingId) {
        List<String> meetingIdList = mRemainderMeetingMap.get(MainActivity.mLoginInfo.mobileNo);
        if (meetingIdList == null)
            meetingIdList = new ArrayList<>();

        if (!meetingIdList.contains(meetingId))
            meetingIdList.add(meetingId);

        mRemainderMeetingMap.put(MainActivity.mLoginInfo.mobileNo, meetingIdList);
        saveRemainderMeeting();
    }

    /**
     * An empty map deletes the file, as in saveGroupInfo.
     */
    private static void saveRemainderMeeting() {
        if (mRemainderMeetingMap.size() != 0)
            SharedPref.writeObject(".remainder.dat", mRemainderMeetingMap);
        else
            SharedPref.writeObject(".remainder.dat", null);
    }

    /**
     * Replaces the whole map; must run before the add/remove methods so saved ids are not
     * overwritten by an empty map.
     */
    public static void loadRemainderMeeting() {
        Object remainderInfo = SharedPref.readObject(".remainder.dat");
        if (remainderInfo instanceof HashMap)
            mRemainderMeetingMap = (HashMap) remainderInfo;
        else
            mRemainderMeetingMap = new HashMap<>();
    }

    /**
     * remove adds its own user prefix, so the first call removes prefix + lastLoggedInUser +
     * "setting-theme-type", and the second removes the key with only the standard prefix.
     */
    public static void removeThemeCache(String lastLoggedInUser) {
        SharedPref.remove(lastLoggedInUser + "setting-theme-type");
        SharedPref.remove("setting-theme-type");

        SharedPref.remove(lastLoggedInUser + "setting-theme-dark-mode");
        SharedPref.remove("setting-theme-dark-mode");
    }

    public static void saveNativeSyncContactTime(long deviceContactSyncTimeInMillis) {
        SharedPreferences.Editor edit = mSharedPref.edit();
        edit.putLong("S_SYNC_CONTACT_TIME", deviceContactSyncTimeInMillis);
        edit.apply();
    }

    /**
     * -1 means no sync time was saved.
     */
    public static long getNativeSyncContactTime() {
        return mSharedPref.getLong("S_SYNC_CONTACT_TIME", -1);
    }

    /**
     * With isUpdate, the title is set on the message and the (session id, title) pair is cached.
     * Otherwise the message's entry is dropped. The file is rewritten only if something was added
     * or removed.
     */
    public static void updateUrlMsgTitle(boolean isUpdate, AppCommon.ChatMsg chatMsg, String title) {
        AppCommon.CustomPair<String, String> pair;
        if (isUpdate) {
            if (chatMsg ==  null || chatMsg.urlMsg == null)
                return;

            chatMsg.urlMsg.title = title;
            String sessionId = AppDataManager.getInstance().getSessionId(chatMsg.phoneNumber, chatMsg.gid);
            pair = new AppCommon.CustomPair<>(sessionId, title);
            mUrlMsgTitleMap.put(chatMsg.id, pair);
        }
        else {
            pair = mUrlMsgTitleMap.remove(chatMsg.id);
        }

        // Persist only when the map actually changed
        if (pair != null)
            writeObject(".url.dat", mUrlMsgTitleMap);
    }

    /**
     * Merges the saved map into the in-memory one and returns that same live map. Saved values may
     * be pairs or whole ChatMsg objects; a ChatMsg is turned into a (session id, title) pair.
     */
    public static LinkedHashMap<String, AppCommon.CustomPair<String, String>> getUrlMsgTitle() {
        Object urlMsgInfo = readObject(".url.dat");
        if (urlMsgInfo instanceof HashMap) {
            try {
                HashMap<String, Object> savedMsgs = (HashMap) urlMsgInfo;
                for (Map.Entry<String, Object>  entry : savedMsgs.entrySet()) {
                    String id = entry.getKey();
                    if (entry.getValue() instanceof AppCommon.CustomPair) {
                        mUrlMsgTitleMap.put(id, (AppCommon.CustomPair<String, String>) entry.getValue());
                        continue;
                    }
                    AppCommon.ChatMsg msg = (AppCommon.ChatMsg) entry.getValue();
                    String sessionId = AppDataManager.getInstance().getSessionId(msg.phoneNumber, msg.gid);
                    mUrlMsgTitleMap.put(id, new AppCommon.CustomPair<>(sessionId, msg.urlMsg.title));
                }
            }
            catch (ClassCastException cce) {
                FileUtils.deleteFile(AppUtils.getPath(".url.dat"));
                mUrlMsgTitleMap.clear();
            }
            catch (Exception ex) {
                mUrlMsgTitleMap = new LinkedHashMap<>((HashMap) urlMsgInfo);
            }
        }

        return mUrlMsgTitleMap;
    }
}
