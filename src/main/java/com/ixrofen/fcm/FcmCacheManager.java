/*
 * Keeps a list of push-message infos that is persisted through SharedPref under one fixed key. add
 * reloads the stored list, appends the new entry and writes the whole list back. checkAndGet hands
 * the in-memory list out once, first folding a silent recall or edit message into the entries
 * whose ids it names, then empties the list. save reads the context when a write fails, so init
 * must run first.
 */
package com.ixrofen.fcm;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.ixrofen.apputils.SharedPref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FcmCacheManager {
    private static final String TAG = "FcmCacheManager";
    /**
     * Filled by add and drained by checkAndGet.
     */
    private final List<MyFcmInfo> mFcmInfoList = new ArrayList<>();
    private Context mContext;

    public void init(Context context) {
        mContext = context;
    }

    public void add(MyFcmInfo info) {
        // Rebuilding from storage before appending keeps earlier entries, since every add saves
        // the full list.
        mFcmInfoList.clear();
        Object obj = SharedPref.readObject(".gcm.dat");
        if (obj != null) {
            mFcmInfoList.addAll((List<MyFcmInfo>) obj);
        }
        mFcmInfoList.add(info);
        save();
    }

    public ArrayList<MyFcmInfo> checkAndGet(MyFcmInfo info) {
        ArrayList<MyFcmInfo> infoList = new ArrayList<>();
        // On empty cache or null info the list is not cleared.
        if (mFcmInfoList.size() == 0 || info == null) {
            return infoList;
        }
        if ((info.isSilent()) && (info.isSilentMsg() || info.isEditMsg())) {
            ArrayList<String> recallMsgIds = getIds(info);
            String type = info.getType();
            for (int i = 0; i < mFcmInfoList.size(); i++) {
                MyFcmInfo fcm = mFcmInfoList.get(i);
                // Example: ids "a,b" with a non-empty type overwrites the cached entries with ids
                // a and b from info and marks them recalled; each id is removed after its first
                // match, so only one cached entry per id is updated.
                if (!TextUtils.isEmpty(type) && recallMsgIds.size() != 0) {
                    if (recallMsgIds.contains(fcm.getId())) {
                        fcm.set(info);
                        fcm.setRecallMsg();
                        recallMsgIds.remove(fcm.getId());
                    }
                }
                infoList.add(fcm);
            }
        } else {
            infoList.addAll(mFcmInfoList);
        }
        // Only the in-memory list is cleared; the stored copy stays and is reloaded by the next
        // add.
        mFcmInfoList.clear();
        return infoList;
    }

    public static ArrayList<String> getIds(MyFcmInfo info) {
        ArrayList<String> ids = new ArrayList<>();
        // "a,b,c" gives [a, b, c]; parts are not trimmed, so "a, b" gives "a" and " b".
        if (info.getId().contains(",")) {
            ids.addAll(Arrays.asList(info.getId().split(",")));
        } else {
            ids.add(info.getId());
        }
        return ids;
    }

    private void save() {
        boolean isSaved = SharedPref.writeObject(".gcm.dat", mFcmInfoList);
        // On a failed write, a static flag on FcmService records whether storage write permission
        // is missing.
        if (!isSaved) {
            FcmService.mIsPermissionDenied =
                    ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        }
    }
}
