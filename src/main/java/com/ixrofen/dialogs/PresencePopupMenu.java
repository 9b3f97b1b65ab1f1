/*
 * Shows a popup of four presence choices and ticks the one that matches the current login
 * presence. Picking an item sets that presence through Moca and keeps the current status message.
 * The static mThis holds the live instance. show() first calls dismiss(), which closes any open
 * menu and nulls mThis, so each show builds a fresh instance and only one menu is open at a time.
 */
package com.ixrofen.dialogs;

import android.content.Context;

import com.brivera.android.MOCA_USER_PRESENCE;
import com.brivera.android.Moca;
import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;

import java.util.ArrayList;
import java.util.List;

public class PresencePopupMenu
{
	private static final String		TAG = "PresencePopupMenu";
	private CustomPopupMenu mPopupMenu = null;
	private static PresencePopupMenu mThis;

	public static void show(Context context, int id_anchor)
	{
		dismiss();
		
		// dismiss() has just set mThis to null, so this always creates a new instance.
		if(mThis == null)
		{
			mThis = new PresencePopupMenu();
		}
		
		mThis._show(context, id_anchor);

	}
	
	public static void dismiss()
	{
		if (mThis != null) 
		{
			if (mThis.mPopupMenu != null)
			{
				if (mThis.mPopupMenu.isShowing())
				{
		           	mThis.mPopupMenu.dismiss();
		        }
				
				mThis.mPopupMenu  = null;
			}
			mThis = null;
        }
	}

	private void _show(Context context, int id_anchor)
	{
		List<CustomPopupMenu.CustomPopupMenuItem> ar      = new ArrayList<>();
		ar.add(getMenuItem("online",  Lang.getText("D8", "Online")));
		ar.add(getMenuItem("offline", Lang.getText("D9", "Offline")));
		ar.add(getMenuItem("away",    Lang.getText("D10", "Away")));
		ar.add(getMenuItem("busy",    Lang.getText("D11", "Busy")));

		mPopupMenu = new CustomPopupMenu(context, id_anchor, null, Lang.getText("D5", "Presence"));
		mPopupMenu.setItems(ar, new CustomPopupMenu.OnCustomPopupMenuItemClickListener()
		{
			@Override
            public void onCustomPopupMenuItemClick (int position, boolean selected, CustomPopupMenu.CustomPopupMenuItem item)
            {
                if(selected)
                {
	                // Passes the item id ("online", "offline", "away" or "busy") and the current
	                // presence to getPresence; the status message is sent unchanged.
	                MOCA_USER_PRESENCE presence = MOCA_USER_PRESENCE.getPresence(item.id, MainActivity.mLoginInfo.presence);
	                Moca.instance().setProfileInfo(presence, MainActivity.mLoginInfo.statusMsg);
                }
                
                // The menu closes after any click, whether selected or not.
                if (mThis != null && mThis.mPopupMenu != null)
                    PresencePopupMenu.dismiss();
            }			
		});

		mPopupMenu.setWidth (ScreenInfo.getDPIvalue(250));
		mPopupMenu.setMenuItemTitleLeftMargin (ScreenInfo.getDPIvalue(10));
		mPopupMenu.setOutsideTouchable(true);
		mPopupMenu.showAsDialog();

	}

	private CustomPopupMenu.CustomPopupMenuItem getMenuItem(String id, String label)
	{
		// Ticks the item whose label equals the current presence's string form, ignoring case; for
		// example, a presence that prints as "busy" ticks the "Busy" item. Every other item gets
		// -1 as its icon.
		if(label.equalsIgnoreCase(MainActivity.mLoginInfo.presence + ""))
		{
			return new CustomPopupMenu.CustomPopupMenuItem(id,   R.drawable.tick_single, label);
		}
		else
		{
			return new CustomPopupMenu.CustomPopupMenuItem(id, -1, label);
		}
	}
}
