/*
 * Backs a contact picker list: setData filters the caller's contacts into the rows shown, and
 * builds a matching list of photo-load descriptors at the same positions. getView draws each row
 * from these two lists. Selection is stored twice, as text keys ("g" plus group id, "c" plus phone
 * number) and as contact objects, and the click and selection methods keep both in step. Those
 * methods also push each change to the ContactsPickerFragment instance (selected list, send
 * button, action bar). setData must run before clicks or view lookups, because it sets the picker
 * type and the ListView they use.
 */
package com.ixrofen;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.theme.CustomTheme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsPickerAdapter extends BaseAdapter
{
	private final String TAG = ContactsPickerAdapter.class.getSimpleName();
	
	/**
	 * Selection keys built as "g" + gid for groups and "c" + phoneNumber for contacts, so a group
	 * and a contact with the same digits never collide; for example, group gid 12 gives "g12".
	 */
	private final ArrayList<String> mSelectedNos = new ArrayList<>();
	/**
	 * Contact objects matching the keys above; unlike the keys, setData keeps these when
	 * removeOldSelections is false.
	 */
	private final List<AppCommon.MyContact> mSelectedContacts = new ArrayList<>();

	private final List<AppCommon.MyContact> mContacts = new ArrayList<>();

	/**
	 * One descriptor per row, appended by setData right before the row itself, so index i here
	 * belongs to mContacts.get(i).
	 */
	private final List<BitmapLoadingProcess.BitmapInfo> mBitmapInfos = new ArrayList<>();

	final private SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MMM/yy HH:mm", Locale.getDefault());
	
	/**
	 * Caches the row's child views and is stored as the view tag, so recycled rows skip
	 * findViewById.
	 */
	private class ViewHolder
	{
		private RelativeLayout rlRoot;
		private RelativeLayout rlPhoto;
		private ImageView ivContactPhoto;
		private View vBuddyPresence;
		private ImageView ivBlocked;
		private TextView tvDisplayName;
		private TextView tvContactPhotoChar;
		private TextView tvNumber;
		private ImageView ivSelection;
	}

	/**
	 * Both are set only by setData; they stay null until it has run.
	 */
	private ListView mListView;
	private ContactsPickerFragment.Type mType;

	final private LayoutInflater mInflater;
	/**
	 * Size in pixels read from resources, used as both width and height of every photo request.
	 */
	final private float PIC_SIZE;

	public ContactsPickerAdapter(Context ctx)
	{
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		PIC_SIZE = ctx.getResources().getDimension(R.dimen.buddy_profile_icon_size);
	}

	/**
	 * Rebuilds rows, descriptors and selection keys, then returns the row count. When refreshPref
	 * is true, only contacts matching preferredSearch are kept. Self and entries with a list title
	 * are dropped.
	 */
	int setData(List<AppCommon.MyContact> selContacts, List<AppCommon.MyContact> allContacts, boolean removeOldSelections, ContactsPickerFragment.Type type, boolean refreshPref, String preferredSearch, ListView lv)
	{
		boolean skipGroups = type == ContactsPickerFragment.Type.MyStatusPrivacyContact;
		mContacts.clear();//remove old data
		mBitmapInfos.clear();
		// Keys are always rebuilt from selContacts, but the object list is only replaced when
		// removeOldSelections is true.
		mSelectedNos.clear();
		if(removeOldSelections)
			mSelectedContacts.clear();
		mListView = lv;
		mType = type;

		AppCommon.MyContact mc;

		// With no contacts, the list is still refreshed so it shows empty, and 0 is returned.
		if(allContacts == null || allContacts.size() == 0)
		{
			notifyDataSetChanged();
			return mContacts.size();
		}

		if(selContacts != null && selContacts.size() != 0)
		{
			for (AppCommon.MyContact myContact : selContacts)
			{
				mc = myContact;
				if(mc.isGroup)
					mSelectedNos.add("g" + mc.gid);
				else
					mSelectedNos.add("c" + mc.phoneNumber);

				if(removeOldSelections)
				{
					mSelectedContacts.add(mc);
				}
			}
		}

		for (int i = 0; i < allContacts.size(); i++)
		{
			mc = allContacts.get(i);

			if(MainActivity.isSelf(mc.phoneNumber) == true || TextUtils.isEmpty(mc.uiListViewTitle) == false)//There is any title set from caller
				continue;//skip ourselves and headings

			mc.normalize();
			// When refreshPref is false every entry passes; otherwise contains(preferredSearch,
			// true) decides.
			if(!refreshPref || mc.contains(preferredSearch, true))
			{
				if(mc.isGroup)
				{
					// For a group, the owner number is shown as its message only when
					// AppDataManager knows the group; otherwise uiCustomMsg is left unchanged.
					AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(mc.gid);
					if(group != null)
						mc.uiCustomMsg = group.ownerNumber;
				} else
				{
					setContactCustomMsg(mc);
				}

				// The message above is set before this check, so skipped groups are still changed.
				if(skipGroups && mc.isGroup)
				{
					continue;
				}

				// Must come right before the add below to keep descriptor and row positions
				// aligned.
				setBitmapPic(i, mc);

				mContacts.add(mc);
			}
		}

		notifyDataSetChanged();
		return mContacts.size();
	}

	/**
	 * Order of priority: if the user is blocked by this contact the message is empty; if the user
	 * blocked them, an italic HTML hint is shown; otherwise the status message. The text is HTML
	 * because getView passes it through Html.fromHtml.
	 */
	private final String setContactCustomMsg(AppCommon.MyContact mc)
	{
		if(mc.iAmBlocked == true)
			mc.uiCustomMsg = "";
		else if(mc.isBlocked)
			mc.uiCustomMsg = "<i>" + Lang.getText("", "Blocked, Tap to unblock") + "</i>";
		else
			mc.uiCustomMsg = mc.statusMsg;

		return mc.uiCustomMsg;
	}

	private void setBitmapPic(int i, AppCommon.MyContact mc)
	{
		// The key joins number and group id, for example phone "555" with gid 0 gives "555_0".
		BitmapLoadingProcess.BitmapInfo bI = new BitmapLoadingProcess.BitmapInfo(mc.phoneNumber + "_" + mc.gid, i, -1);
		bI.setSize(PIC_SIZE, PIC_SIZE);

		// Groups get the group drawable and no photo URI; contacts get their photo URI and a
		// fallback character from the display name.
		if(mc.isGroup)
		{
			bI.setDefaultResId(R.drawable.group);
			bI.setDownloadPathOrUri(mc.downloadedPath, null);
		}
		else
		{
			bI.setDownloadPathOrUri(mc.downloadedPath, mc.photoUri);
			bI.setDisplayChar(AppCommon.getCharForCustomPic(mc.uiDisplayName));
		}

		mBitmapInfos.add(bI);
	}

	/**
	 * Same as setBitmapPic but replaces the descriptor at position i; any exception, such as i
	 * past the end of the list, is ignored and the old descriptor stays.
	 */
	private void updateBitmapPic(int i, AppCommon.MyContact mc)
	{
		try
		{ //index out of bound
			BitmapLoadingProcess.BitmapInfo bI = new BitmapLoadingProcess.BitmapInfo(mc.phoneNumber + "_" + mc.gid, i, -1);
			bI.setSize(PIC_SIZE, PIC_SIZE);

			if(mc.isGroup)
			{
				bI.setDefaultResId(R.drawable.group);
				bI.setDownloadPathOrUri(mc.downloadedPath, null);
			}
			else
			{
				bI.setDownloadPathOrUri(mc.downloadedPath, mc.photoUri);
				bI.setDisplayChar(AppCommon.getCharForCustomPic(mc.uiDisplayName));
			}

			mBitmapInfos.set(i, bI);
		}catch (Exception e)
		{

		}
	}

	/**
	 * Returns null only when there are no descriptors; an out-of-range index on a non-empty list
	 * still throws.
	 */
	private BitmapLoadingProcess.BitmapInfo getBitmapInfo(int i)
	{
		if(mBitmapInfos.size() != 0)
			return mBitmapInfos.get(i);

		return null;
	}

	@Override
	public int getCount()
	{
		return mContacts.size();
	}

	public AppCommon.MyContact getItem(int i)
	{
		return mContacts.get(i);
	}

	public long getItemId(int i)
	{
		return i;
	}

	/**
	 * Finds rows whose phone number equals number, swaps in a fresh copy from AppDataManager,
	 * recomputes its message, then redraws only what reason affects.
	 */
	public void updateSingleItem(String reason, String info, String number)
	{
		AppCommon.MyContact mcOrg;
		AppCommon.MyContact mc;
		for (int i = 0; i < mContacts.size(); i++)
		{
			mcOrg = mContacts.get(i);
			if(mcOrg.phoneNumber.equals(number))
			{
				mc = AppDataManager.getInstance().getMyContact(mcOrg.phoneNumber);
				setContactCustomMsg(mc);

				mContacts.set(i, mc);

				View v = getViewByPosition(i);
				// A null view ends the whole scan, so later matching rows are left untouched.
				if(v == null)
					return;

				switch(reason)
				{
					case "picreceive":
					case "grouppicchange":
					{
						BitmapLoadingProcess.BitmapInfo bi = getBitmapInfo(i);
						// The descriptor is rebuilt only when the current one has no path yet.
						if(bi != null && TextUtils.isEmpty(bi.getPath()))
							updateBitmapPic(i, mc);

						ImageView ivContactPhoto = v.findViewById(R.id.cpiIvPhoto);
						TextView tvContactPhotoChar = v.findViewById(R.id.cpiTvChar);
						MainActivity.mBmLoader.loadBitmap(ivContactPhoto, tvContactPhotoChar, getBitmapInfo(i));
					}
					break;

					case "info"://presence and status message
					{
						View vBuddyPresence = v.findViewById(R.id.cpiVBuddyPresence);
						boolean isBuddyContact = (mc.isGroup == false);
						AppUtils.updateBuddyPresence(isBuddyContact, mc.isKnownContact(), vBuddyPresence, mc.presence);
						TextView tvNumber = v.findViewById(R.id.cpiTvMobileNumber);
						tvNumber.setText(setContactCustomMsg(mc));
					}
					break;

					// Any other reason redraws the whole list.
					default:
						notifyDataSetChanged();
						break;
				}
			}
		}
	}

	/**
	 * For a visible position it returns the attached child; for example, with first visible 10 and
	 * 5 children, positions 10 to 14 are visible and 12 maps to child 2. Off-screen positions get
	 * a newly built, unattached view. Any exception, such as mListView being null before setData,
	 * yields null.
	 */
	public View getViewByPosition(int pos)
	{
		try
		{
			final int firstListItemPosition = mListView.getFirstVisiblePosition();
			final int lastListItemPosition = firstListItemPosition + mListView.getChildCount() - 1;

			if (pos < firstListItemPosition || pos > lastListItemPosition)
			{
				return mListView.getAdapter().getView(pos, null, mListView);
			}
			else
			{
				final int childIndex = pos - firstListItemPosition;
				return mListView.getChildAt(childIndex);
			}
		}catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Clears both selection lists, then refreshes the fragment's selected list, send button and
	 * title before redrawing.
	 */
	public void removeSelection()
	{
		mSelectedContacts.clear();
		mSelectedNos.clear();

		ContactsPickerFragment.getThis().showSelectedList(mSelectedContacts);

		ContactsPickerFragment.getThis().showSendButton(mSelectedNos);

		ContactsPickerFragment.getThis().setActionBarTitle();

		notifyDataSetChanged();
	}

	/**
	 * Selects every non-heading row, replacing any earlier selection; it only acts for
	 * BlastMessage.
	 */
	public void setSelection()
	{
		if(mType != ContactsPickerFragment.Type.BlastMessage)
			return;

		mSelectedNos.clear();
		mSelectedContacts.clear();

		AppCommon.MyContact mc;
		for(int i = 0; i < mContacts.size(); i++)
		{
			mc = mContacts.get(i);
			if(!TextUtils.isEmpty(mc.uiListViewTitle))
				continue;

			String no;
			if(mc.isGroup)
				no = "g" + mc.gid;
			else
				no = "c" + mc.phoneNumber;

			mSelectedNos.add(no);

			mSelectedContacts.add(mc);
		}

		ContactsPickerFragment.getThis().showSelectedList(mSelectedContacts);

		ContactsPickerFragment.getThis().showSendButton(mSelectedNos);

		ContactsPickerFragment.getThis().setActionBarTitle();

		notifyDataSetChanged();
	}


	/**
	 * Drops the contact's key and object, the object by equals. The fragment's selected list,
	 * button and title are updated even when the key was not selected.
	 */
	public void removedSelection(AppCommon.MyContact contact)
	{
		String no;

		if(contact.isGroup)
			no = "g" + contact.gid;
		else
			no = "c" + contact.phoneNumber;

		if(mSelectedNos.contains(no))
		{
			mSelectedNos.remove(no);
			mSelectedContacts.remove(contact);
		}

		ContactsPickerFragment.getThis().addOrRemoveSelectedList(false, contact);

		ContactsPickerFragment.getThis().showSendButton(mSelectedNos);

		ContactsPickerFragment.getThis().setActionBarTitle();

		notifyDataSetChanged();
	}

	/**
	 * Blocked contacts (except when sharing) open an unblock dialog and stop; headings are
	 * ignored. With mMaxCount 1 the click replaces the selection, and FabAction hands off at once.
	 * Otherwise it toggles the item within the limits below.
	 */
	public void onItemClick(int i)
	{
		String no;
		AppCommon.MyContact mc = getItem(i);
		if(mType != ContactsPickerFragment.Type.ShareContact && mc.isBlocked)
		{
			String title = Lang.getText("", "Blocked");
			String subTitle = Lang.getText("", "Unblock %s to do any action", mc.displayName);
			String positive = Lang.getText("V146", "UNBLOCK");
			String negative = Lang.getText("D22", "CANCEL");

			MocaBridge.showBlockedContactDialog(MainActivity.getThis(), title, subTitle, positive, negative, mc.phoneNumber);
			return;
		}

		if(!TextUtils.isEmpty(mc.uiListViewTitle))//it is heading
			return;

		if(mc.isGroup)
			no = "g" + mc.gid;
		else
			no = "c" + mc.phoneNumber;

		if(ContactsPickerFragment.mMaxCount == 1)//Single select
		{
			// Clicking the already selected item clears it and adds it again, so it stays
			// selected.
			if(mSelectedNos.size() == 1)
			{
				mSelectedNos.clear();
				mSelectedContacts.clear();
			}

			mSelectedNos.add(no);
			mSelectedContacts.add(mc);

			if(mType == ContactsPickerFragment.Type.FabAction)
			{
				ContactsPickerFragment.getThis().handleFabAction();
				return;
			}
			else
			{
				ContactsPickerFragment.getThis().showSendButton(mSelectedNos);

				notifyDataSetChanged();
				return;
			}
		}

		//******************but for multiple selection *****************

		if(mSelectedNos.contains(no))
		{
			// Toggle off: the item was selected, so it is removed from both lists and from the
			// fragment's list.
			mSelectedNos.remove(no);
			mSelectedContacts.remove(mc);

			ContactsPickerFragment.getThis().addOrRemoveSelectedList(false, mc);
		}
		else
		{
			switch(mType)
			{
				case CreateMeeting:
				case GroupCall:
				case GroupAudioCall:
				case GroupVideoCall:
				{
					//Currently 8 is max participants we can support
					if(mSelectedNos.size() < AppConfig.MAX_PARTICIPANTS_SIZE)
					{
						mSelectedNos.add(no);
						mSelectedContacts.add(mc);
					}
					else
					{
						ToastMgr.add(Lang.getText("", "Maximum parties is 8"), ContactsPickerFragment.getThis().getOrdinal());
					}
				}
				break;

				default:
				{
					// For example, with mMaxCount 3 and two selected, a third is added and, since
					// the size now equals the cap, a toast is shown; a fourth click is rejected
					// with the same toast.
					if(ContactsPickerFragment.mMaxCount == -1)//-1 means no max limit
					{
						mSelectedNos.add(no);
						mSelectedContacts.add(mc);
					}
					else
					{
						if(mSelectedNos.size() < ContactsPickerFragment.mMaxCount)
						{
							mSelectedNos.add(no);
							mSelectedContacts.add(mc);

							if(ContactsPickerFragment.mMaxCount > 1 && mSelectedNos.size() == ContactsPickerFragment.mMaxCount)
								ToastMgr.add(Lang.getText("W96", "Maximum parties reached."), ContactsPickerFragment.getThis().getOrdinal());
						}
						else
						{
							ToastMgr.add(Lang.getText("W96", "Maximum parties reached."), ContactsPickerFragment.getThis().getOrdinal());
						}
					}
				}
				break;
			}

			// The caps may have rejected the add, so the fragment is told only when the key was
			// actually stored.
			if(mSelectedNos.contains(no))
				ContactsPickerFragment.getThis().addOrRemoveSelectedList(true, mc);
		}

		// These types show the selected count as the subtitle; other types leave the action bar as
		// it is.
		switch (mType)
		{
			case ChatForward:
			case ShareContact:
			case AddContactToGroup:
			case GroupCall:
			case GroupAudioCall:
			case GroupVideoCall:
			case CreateMeeting:
			case BlastMessage:
			case CallForwardExclusion:
			case GalleryForward:
				//show selection on actionbar
				ContactsPickerFragment.mSubTitle = Lang.getText("", "%s selected", "" + mSelectedNos.size());
				MainActivity.getThis().setActionBarTitle(true, ContactsPickerFragment.mTitle, ContactsPickerFragment.mSubTitle);
				break;
		}

		ContactsPickerFragment.getThis().showSendButton(mSelectedNos);

		notifyDataSetChanged();
	}

	/**
	 * Returns the adapter's own list, not a copy, so changes by the caller affect the selection.
	 */
	public List<AppCommon.MyContact> getSelectedContacts()
	{
		return mSelectedContacts;
	}

	public List<String> getSelectedNumbers()
	{
		return mSelectedNos;
	}

	/**
	 * Heading rows show only a bold title; other rows show name, message, photo, presence, blocked
	 * mark and selection tick.
	 */
	@Override
	public View getView(int i, View view, ViewGroup viewGroup)
	{
		final ViewHolder holder;
		if (view == null)
		{
			view = mInflater.inflate(R.layout.contacts_picker_item, viewGroup, false);
			holder = new ViewHolder();
			holder.rlRoot = (RelativeLayout) view.findViewById(R.id.cpiRlRoot);
			holder.rlPhoto = (RelativeLayout) view.findViewById(R.id.cpiRlPhoto);

			holder.ivContactPhoto = (ImageView) view.findViewById(R.id.cpiIvPhoto);
			holder.vBuddyPresence = view.findViewById(R.id.cpiVBuddyPresence);
			holder.ivBlocked = (ImageView) view.findViewById(R.id.cpiIvBlocked);

			holder.tvDisplayName = (TextView) view.findViewById(R.id.cpiTvDisplayName);
			holder.tvContactPhotoChar = (TextView) view.findViewById(R.id.cpiTvChar);
			holder.tvNumber = (TextView) view.findViewById(R.id.cpiTvMobileNumber);
			holder.ivSelection = (ImageView) view.findViewById(R.id.cpiIvSelection);

			holder.ivContactPhoto.setClipToOutline(true);
			holder.tvContactPhotoChar.setClipToOutline(true);

			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}

		final AppCommon.MyContact contact = getItem(i);

		// Padding is set on every bind, because a recycled view may have been a heading: 7 dp for
		// headings, 0 otherwise.
		int pad = ScreenInfo.getDPIvalue(TextUtils.isEmpty(contact.uiListViewTitle) ? 0 : 7);//only for heading
		holder.tvDisplayName.setPadding(pad, pad, pad, pad);

		if(TextUtils.isEmpty(contact.uiListViewTitle) == false)//it is heading, only show title
		{
			holder.tvDisplayName.setText(contact.uiListViewTitle);
			holder.tvDisplayName.setTypeface(null, Typeface.BOLD);

			if(CustomTheme.isDarkTheme())
			{
				holder.rlRoot.setBackgroundColor(MainActivity.getColorAppBg());
				holder.tvDisplayName.setTextColor(MainActivity.getColorAppDisplaySubText());
			}
			else
			{
				holder.rlRoot.setBackgroundColor(MainActivity.getColorAppBg());
				holder.tvDisplayName.setTextColor(MainActivity.getColorAppDisplayText());//heading color
			}

			// Hidden parts are made visible again on the normal path below, which recycled heading
			// views need.
			holder.rlPhoto.setVisibility(View.GONE);
			holder.tvNumber.setVisibility(View.GONE);
			holder.ivSelection.setVisibility(View.GONE);

			return view;
		}

		holder.tvDisplayName.setTextColor(MainActivity.getColorAppDisplayText());//normal items
		holder.tvDisplayName.setText(Html.fromHtml(contact.uiDisplayName));
		holder.tvDisplayName.setTypeface(null, Typeface.NORMAL);

		holder.rlRoot.setBackgroundColor(AppUtils.getResourceColor(R.color.white));

		boolean isBuddyContact = (contact.isGroup == false);
		AppUtils.updateBuddyPresence(isBuddyContact, contact.isKnownContact(), holder.vBuddyPresence, contact.presence);

		holder.tvNumber.setVisibility(contact.isGroup ? View.GONE : View.VISIBLE);
		if(!contact.isGroup)
			holder.tvNumber.setText(Html.fromHtml(contact.uiCustomMsg));

		holder.rlPhoto.setVisibility(View.VISIBLE);

		// A fixed icon skips the loader; otherwise the descriptor at the same position drives the
		// photo or letter.
		if(contact.extraOptResId != -1)//fixed icon set for this entry
			holder.ivContactPhoto.setImageResource(contact.extraOptResId);
		else
		{
			MainActivity.mBmLoader.loadBitmap(holder.ivContactPhoto, holder.tvContactPhotoChar, mBitmapInfos.get(i));
		}

		holder.ivBlocked.setVisibility(contact.isBlocked ? View.VISIBLE : View.GONE);

		// Selection is checked by key. Unselected rows use INVISIBLE rather than GONE, so the tick
		// keeps its space and rows stay aligned.
		if(contact.isGroup && mSelectedNos.contains("g" + contact.gid))
		{
			holder.ivSelection.setVisibility(View.VISIBLE);
			holder.rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
		}
		else if(!contact.isGroup && mSelectedNos.contains("c" + contact.phoneNumber))
		{
			holder.ivSelection.setVisibility(View.VISIBLE);
			holder.rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
		}
		else
		{
			holder.ivSelection.setVisibility(View.INVISIBLE);
			holder.rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
		}

		// Blocked contacts are dimmed to 30 percent opacity, except when sharing contacts.
		holder.rlRoot.setAlpha((mType != ContactsPickerFragment.Type.ShareContact && contact.isBlocked) ? 0.3f : 1.0f);//dim blocked contacts, except in share contact

		// New listeners are set on each bind so they capture this row's contact, not the one a
		// recycled view last showed.
		holder.ivContactPhoto.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if(contact == null)
					return;

				MainActivity.getThis().showContactPopupDialog(MainActivity.getThis(), contact, contact.gid);
			}
		});

		holder.tvContactPhotoChar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if(contact == null)
					return;

				MainActivity.getThis().showContactPopupDialog(MainActivity.getThis(), contact, contact.gid);
			}
		});

		return view;
	}
}
