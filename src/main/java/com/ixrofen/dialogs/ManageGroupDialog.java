/*
 * Builds a themed confirmation alert for one of four actions chosen by index: 0 disables a group,
 * 1 enables it, 2 unblocks a contact, 3 blocks a contact. The OK handler calls the matching Moca
 * method with gid or phoneNumber. On success it tells an open BuddyProfileActivity for that gid to
 * update, and any other returned status shows a retry toast. The most recently built dialog is
 * kept in a static field so dismissDialog can close it.
 */
package com.ixrofen.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.AppDataManager;
import com.ixrofen.BuddyProfileActivity;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.theme.CustomTheme;

public class ManageGroupDialog {
    private static final String TAG = "ManageGroupDialog";
    /**
     * Holds the most recently shown confirmation; each call to showDialogBlockConfirm replaces it.
     */
    private static Dialog mBlockDialog = null;
    public static void showDialogBlockConfirm(final Activity activity,
                                              final String gid,
                                              final int index,
                                              final String name,
                                              final String phoneNumber){
        // The dark theme picks the DeviceDefault dark alert style, otherwise the light one.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                CustomTheme.isDarkTheme()?
                        android.R.style.Theme_DeviceDefault_Dialog_Alert:
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        String message = "";
        // An index outside 0 to 3 leaves the message empty. Pressing OK then leaves resultCode
        // null, so neither the profile update nor the failure toast runs.
        switch (index){
            case 0:
                message = Lang.getText("W87","Disable '" + name + "' group? Disabled group will no longer able to send/receive messages.");
                break;
            case 1:
                message = Lang.getText("W88","Enable '" + name + "' group? Enabled group will able to send/receive messages.");
                break;
            case 2:
                message = Lang.getText("W86","Unblock '" + name + "'? Unblock contact will able to call you or send you messages.");
                break;
            case 3:
                message = Lang.getText("W85","Block '" + name + "'? Blocked contact will no longer able to call you or send you messages.");
                break;
        }
        builder.setMessage(message);
        builder.setPositiveButton(Lang.getText("D27","OK"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Stays null until a branch runs, which lets the checks below tell "no
                        // action taken" apart from a failed call.
                        MOCA_STATUS_CODE resultCode = null;
                        String msgToDisplay = "";
                        switch (index){
                            case 0:
                                msgToDisplay = "ENABLE";
                                resultCode = Moca.instance().setGroupEnable(gid,false);
                                break;
                            case 1:
                                msgToDisplay = "DISABLE";
                                resultCode = Moca.instance().setGroupEnable(gid,true);
                                break;
                            case 2:
                                msgToDisplay = "BLOCK";
                                resultCode = Moca.instance().unblockContact(phoneNumber);
                                break;
                            case 3:
                                msgToDisplay = "UNBLOCK";
                                // Blocking is refused while a file transfer with this number is in
                                // progress. The early return skips the Moca call and both status
                                // checks.
                                if (AppDataManager.getInstance().isProgressingFtAvail(phoneNumber)){
                                    ToastMgr.add(Lang.getText("","Unable to block now due to file was transferring, Try again later"),-1);
                                    return;
                                }
                                resultCode = Moca.instance().blockContact(phoneNumber);
                                break;
                        }
                        if (resultCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            // Only a profile screen that is active and matched to this gid
                            // receives the label.
                            if (BuddyProfileActivity.isActive() && BuddyProfileActivity.isMatch(gid,null)) {
                                BuddyProfileActivity.getThis().updateGroupEnable(msgToDisplay);
                            }
                        }
                        if (resultCode != null && resultCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            ToastMgr.add(Lang.getText("W107","Unable to process. Try again later"), -1);
                        }
                    }
                });
        builder.setNegativeButton(Lang.getText("V50","Cancel"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog();
                    }
                });
        mBlockDialog = builder.create();
        mBlockDialog.show();
        CustomTheme.getInstance().setDialogBackground(mBlockDialog.getWindow());
    }

    /**
     * Dismisses the dialog only if it is showing, and clears the static reference whenever one was
     * held, so repeated calls do nothing.
     */
    public static void dismissDialog(){
        if (mBlockDialog != null){
            if (mBlockDialog.isShowing()){
                mBlockDialog.dismiss();
            }
            mBlockDialog = null;
        }
    }
}
