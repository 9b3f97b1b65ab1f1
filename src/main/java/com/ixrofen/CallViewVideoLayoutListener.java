/*
 * Handles a choice from the video layout popup of a call view. A checked "vad", "grid" or "slide"
 * item is stored upper-cased as the call's layout, for example "grid" becomes "GRID", and Moca is
 * asked to change the conference layout. A status other than OK shows a toast. Active group calls
 * then refresh their prev/next controls, and the popup always closes, checked or not.
 */
package com.ixrofen;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.dialogs.CustomPopupMenu;

import java.util.Locale;

class CallViewVideoLayoutListener implements CustomPopupMenu.OnCustomPopupMenuItemClickListener {

    final CallViewFragment fragment;

    CallViewVideoLayoutListener(CallViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCustomPopupMenuItemClick(int view, boolean checked, CustomPopupMenu.CustomPopupMenuItem menuItem) {
        if (checked) {
            MOCA_STATUS_CODE status = null;

            switch (menuItem.id) {
                case "vad":
                case "grid":
                case "slide":
                    fragment.mCallObj.videoLayout = menuItem.id.toUpperCase(Locale.ROOT);
                    status = Moca.instance().conferenceVideoLayoutChange(fragment.mCallObj.callId, fragment.mCallObj.videoLayout);
                    break;
            }

            if (status != null && status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                String uiMsg = Lang.getText("W107", "Unable to process. Try again later");
                ToastMgr.add(uiMsg, fragment.mFragmentType.ordinal());
            }

            if (fragment.mCallObj.isActive() && fragment.mCallObj.isGroup) {
                fragment.showConfVideoPrevNext();
            }
        }
        fragment.showMorePopupMenu(false);
    }
}
