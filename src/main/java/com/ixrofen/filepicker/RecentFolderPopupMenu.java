/*
 * Pops up a menu of folder paths under an anchor view and passes the tapped item's text to a
 * listener. isPopupMenuShowing is set by show and cleared by onDismiss, so dismiss calls
 * PopupMenu.dismiss only while the menu is open.
 */
package com.ixrofen.filepicker;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;

public class RecentFolderPopupMenu implements PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {

	private PopupMenu mPopupMenu = null;
	private boolean isPopupMenuShowing = false;
	private OnRecentFolderPopupMenuListener mListener = null;

	public void show(Context context, View anchor, OnRecentFolderPopupMenuListener listener, ArrayList<String> paths) {
		mListener = listener;
		mPopupMenu = new PopupMenu(context, anchor);
		mPopupMenu.setOnMenuItemClickListener(this);
		mPopupMenu.setOnDismissListener(this);
		addPopupMenu(paths);
		mPopupMenu.show();
		isPopupMenuShowing = true;
	}

	private void addPopupMenu(ArrayList<String> paths) {
		for (String path : paths) {
			// Each path becomes an item title, and duplicate paths appear as separate items.
			mPopupMenu.getMenu().add(path);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// A menu item's toString is its title, which is the path string added above.
		mListener.onRecentFolderPopupMenu(item.toString());
		return true;
	}

	@Override
	public void onDismiss(PopupMenu menu) {
		isPopupMenuShowing = false;
	}

	public void dismiss() {
		if (mPopupMenu != null) {
			if (isPopupMenuShowing)
				mPopupMenu.dismiss();
			// Dropping the menu makes a repeated dismiss call do nothing, and show must run again
			// before anything is displayed.
			mPopupMenu = null;
		}
	}

	public interface OnRecentFolderPopupMenuListener {
		public void onRecentFolderPopupMenu(String filePath);
	}

}
