/*
 * Stores and reads back the picker's settings as one XML string under a single key in a private
 * SharedPreferences file.
 */
package com.ixrofen.filepicker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class uses SharedPreferences for keeping {@link FileSettingsInfo}
 * in xml file format as String type
 */

public class FilePickerSessionManager {
    private static final String TAG = "FilePickerSessionManager";
    private static final String PREF_NAME = "FilePicker_SharedPreference";
    private static final String KEY_FILE_PICKER_SESSION = "session";
    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;
    
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mSharedPreference;
    
    public FilePickerSessionManager(Context context){
        mSharedPreference = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor is created here and reused by every setSetting call.
        mEditor = mSharedPreference.edit();
    }
    
    public void setSetting(FileSettingsInfo info){
        // commit writes synchronously and replaces any earlier value.
        mEditor.putString(KEY_FILE_PICKER_SESSION, info.toXmlString()).commit();
    }
    
    public String getSetting(){
        // Returns an empty string when nothing has been saved yet.
        return mSharedPreference.getString(KEY_FILE_PICKER_SESSION, "");
    }
}
