/*
 * Backs a RecyclerView that lets the user pick contacts and groups, keeping the shown rows, their
 * picture-loading descriptors and the current selection in lists the adapter owns. setData must
 * run first: it filters the supplied contacts, fills the row and picture lists in step, seeds the
 * selection and records the picker mode and the RecyclerView. onBindViewHolder draws each row from
 * those lists, while onItemClick, setSelection, removeSelection and removedSelection change the
 * selection under mode-specific limits and report it to ContactsPickerRecyclerviewFragment through
 * its static getThis(). updateSingleItem refreshes one contact in place when an event arrives,
 * repainting its visible view directly for picture and info events.
 */
package com.ixrofen;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrofen.AppCommon.MyContact;
import com.ixrofen.ContactsPickerRecyclerviewFragment.Type;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess.BitmapInfo;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.theme.CustomTheme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsPickerRecyclerviewAdapter extends RecyclerView.Adapter<ContactsPickerRecyclerviewAdapter.ViewHolder> {
    private final String TAG = ContactsPickerRecyclerviewAdapter.class.getSimpleName();
    /**
     * Selection keys: "g" plus the group id for groups, "c" plus the phone number for contacts, so
     * group 12 gives "g12" and number 555 gives "c555". The prefix keeps a group id and a phone
     * number with the same digits apart.
     */
    private final ArrayList<String> mSelectedNos = new ArrayList<>();
    /**
     * Selected contact objects, added and removed next to their keys in mSelectedNos.
     */
    private final List<MyContact> mSelectedContacts = new ArrayList<>();
    /**
     * Rows currently shown; positions here are adapter positions.
     */
    private final List<MyContact> mContacts = new ArrayList<>();
    /**
     * Picture descriptors kept index-for-index with mContacts, because setData appends one here
     * just before appending its contact, and onBindViewHolder reads both with the same position.
     */
    private final List<BitmapInfo> mBitmapInfos = new ArrayList<>();
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MMM/yy HH:mm", Locale.getDefault());
    /**
     * Picture edge length in pixels, since getDimension converts the dimension resource to pixels;
     * used for both width and height.
     */
    private final float PIC_SIZE;
    private RecyclerView mRecyclerview;
    private Type mType;

    public ContactsPickerRecyclerviewAdapter(Context ctx) {
        PIC_SIZE = ctx.getResources().getDimension(R.dimen.buddy_profile_icon_size);
    }

    /**
     * Rebuilds the rows and returns how many are shown; null or empty contacts give an empty list
     * and 0. Rows and pictures are always cleared and selection keys are rebuilt from preSelected,
     * but the selected-contact list is cleared and refilled only when reset is true, otherwise it
     * keeps its earlier entries.
     */
    int setData(List<MyContact> preSelected, List<MyContact> contacts, boolean reset, Type type, boolean needSearch, String searchStr, RecyclerView recyclerView) {
        // Uses the type of this call
        boolean myStatusPrivacy = type == Type.MyStatusPrivacyContact;
        mContacts.clear();
        mBitmapInfos.clear();
        mSelectedNos.clear();
        if (reset) {
            mSelectedContacts.clear();
        }
        mRecyclerview = recyclerView;

        // Stored here because onBindViewHolder, onItemClick and setSelection branch on the picker
        // mode later.
        mType = type;

        if (contacts == null || contacts.size() == 0) {
            notifyDataSetChanged();
            return 0;
        }

        if (preSelected != null && preSelected.size() != 0) {
            // Groups are keyed by gid and contacts by phone number, with the same prefixes that
            // onBindViewHolder and onItemClick test.
            for (MyContact contact : preSelected) {
                if (contact.isGroup)
                    mSelectedNos.add("g" + contact.gid);
                else
                    mSelectedNos.add("c" + contact.phoneNumber);
                if (reset) {
                    mSelectedContacts.add(contact);
                }
            }
        }

        for (int i = 0; i < contacts.size(); i++) {
            MyContact contact = contacts.get(i);

            // The user's own number is never offered as a pick.
            if (MainActivity.isSelf(contact.phoneNumber)) {
                continue;
            }

            // Entries that carry a list title are section headers and are left out of the rows
            // here.
            if (!TextUtils.isEmpty(contact.uiListViewTitle)) {
                continue;
            }

            contact.normalize();

            // With needSearch, only contacts whose contains check matches searchStr survive.
            if (needSearch) {
                if (!contact.contains(searchStr, true))
                    continue;
            }

            // Contacts get a status line from setContactCustomMsg; groups get their owner number
            // when the group is known to AppDataManager.
            if (!contact.isGroup) {
                setContactCustomMsg(contact);
            } else {
                AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(contact.gid);
                if (group != null) {
                    contact.uiCustomMsg = group.ownerNumber;
                }
            }

            // In the status-privacy mode groups are dropped, but only after their uiCustomMsg has
            // already been written on the shared object.
            if (myStatusPrivacy && contact.isGroup) {
                continue;
            }

            // The picture descriptor is created just before the contact is added, keeping
            // mBitmapInfos aligned with mContacts.
            setBitmapPic(i, contact);

            mContacts.add(contact);
        }

        notifyDataSetChanged();

        return mContacts.size();
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    private String setContactCustomMsg(MyContact contact) {
        if (contact.iAmBlocked)
            contact.uiCustomMsg = "";
        else if (contact.isBlocked)
            contact.uiCustomMsg = "<i>" + Lang.getText("", "Blocked, Tap to unblock") + "</i>";
        else {
            contact.uiCustomMsg = contact.statusMsg;
        }
        return contact.uiCustomMsg;
    }

    private void setBitmapPic(int pos, MyContact myContact) {
        // The key joins phone number and group id, so a contact and a group get distinct keys even
        // when one field is shared.
        BitmapInfo bitmapInfo = new BitmapInfo(myContact.phoneNumber + "_" + myContact.gid, pos, -1);
        bitmapInfo.setSize(PIC_SIZE, PIC_SIZE);

        // Groups fall back to a group icon and use only a downloaded path; contacts may also use
        // their photo URI and get a letter drawn from their display name.
        if (myContact.isGroup) {
            bitmapInfo.setDefaultResId(R.drawable.group);
            bitmapInfo.setDownloadPathOrUri(myContact.downloadedPath, null);
        } else {
            bitmapInfo.setDownloadPathOrUri(myContact.downloadedPath, myContact.photoUri);
            bitmapInfo.setDisplayChar(AppCommon.getCharForCustomPic(myContact.uiDisplayName));
        }
        mBitmapInfos.add(bitmapInfo);
    }

    /**
     * Builds the same descriptor as setBitmapPic but replaces the entry at pos instead of
     * appending. An out-of-range pos makes ArrayList.set throw, and the catch keeps the old entry.
     */
    private void updateBitmapPic(int pos, MyContact myContact) {
        try {
            BitmapInfo bitmapInfo = new BitmapInfo(myContact.phoneNumber + "_" + myContact.gid, pos, -1);
            bitmapInfo.setSize(PIC_SIZE, PIC_SIZE);

            if (myContact.isGroup) {
                bitmapInfo.setDefaultResId(R.drawable.group);
                bitmapInfo.setDownloadPathOrUri(myContact.downloadedPath, null);
            } else {
                bitmapInfo.setDownloadPathOrUri(myContact.downloadedPath, myContact.photoUri);
                bitmapInfo.setDisplayChar(AppCommon.getCharForCustomPic(myContact.uiDisplayName));
            }
            mBitmapInfos.set(pos, bitmapInfo);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null only when no descriptors exist; with a non-empty list an out-of-range pos still
     * throws.
     */
    private BitmapInfo getBitmapInfo(int pos) {
        if (mBitmapInfos.size() != 0)
            return mBitmapInfos.get(pos);
        else return null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        final int viewLayout = R.layout.contacts_picker_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(viewLayout, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int pos) {
        final MyContact contact = getItem(pos);

        // Header rows get 7dp of padding and ordinary rows none; the padding is set on every bind
        // because holders are recycled between both kinds.
        int padding = ScreenInfo.getDPIvalue(!TextUtils.isEmpty(contact.uiListViewTitle) ? 7 : 0);

        holder.tvDisplayName.setPadding(padding, padding, padding, padding);

        // Header rows hide the photo, number and selection mark; the ordinary branch below sets
        // each of these again, so a recycled header view never leaks into a contact row.
        if (!TextUtils.isEmpty(contact.uiListViewTitle)) {
            holder.tvDisplayName.setText(contact.uiListViewTitle);
            holder.tvDisplayName.setTypeface(null, Typeface.BOLD);
            if (CustomTheme.isDarkTheme()) {
                holder.rlRoot.setBackgroundColor(MainActivity.getColorAppBg());
                holder.tvDisplayName.setTextColor(MainActivity.getColorAppDisplaySubText());
            } else {
                holder.rlRoot.setBackgroundColor(MainActivity.getColorAppBg());
                holder.tvDisplayName.setTextColor(MainActivity.getColorAppDisplayText());
            }

            holder.rlPhoto.setVisibility(View.GONE);
            holder.tvNumber.setVisibility(View.GONE);
            holder.ivSelection.setVisibility(View.GONE);
        } else {
            holder.tvDisplayName.setTextColor(MainActivity.getColorAppDisplayText());

            holder.tvDisplayName.setText(Html.fromHtml(contact.uiDisplayName));
            holder.tvDisplayName.setTypeface(null, Typeface.NORMAL);
            holder.rlRoot.setBackgroundColor(AppUtils.getResourceColor(R.color.white));

            AppUtils.updateBuddyPresence(!contact.isGroup, contact.isKnownContact(), holder.vBuddyPresence, contact.presence);
            // Groups hide the number line, so their owner-number uiCustomMsg is not shown here.
            holder.tvNumber.setVisibility(contact.isGroup ? View.GONE : View.VISIBLE);
            if (!contact.isGroup)
                holder.tvNumber.setText(Html.fromHtml(contact.uiCustomMsg));

            holder.rlPhoto.setVisibility(View.VISIBLE);

            // A contact carrying an extra resource id shows that fixed image instead of loading
            // its picture.
            if (contact.extraOptResId != -1) {
                holder.ivContactPhoto.setImageResource(contact.extraOptResId);
            } else {
                // Reads the descriptor at the same position as the contact, relying on the two
                // lists staying aligned.
                MainActivity.mBmLoader.loadBitmap(holder.ivContactPhoto, holder.tvContactPhotoChar, mBitmapInfos.get(pos));
            }

            holder.ivBlocked.setVisibility(contact.isBlocked ? View.VISIBLE : View.GONE);
            // The selection mark is shown when the row's prefixed key is in mSelectedNos and
            // hidden, not removed, otherwise so the row keeps its layout.
            if (contact.isGroup && mSelectedNos.contains("g" + contact.gid)) {
                holder.ivSelection.setVisibility(View.VISIBLE);
                holder.rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
            } else if (!contact.isGroup && mSelectedNos.contains("c" + contact.phoneNumber)) {
                holder.ivSelection.setVisibility(View.VISIBLE);
                holder.rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
            } else {
                holder.ivSelection.setVisibility(View.INVISIBLE);
                holder.rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
            }

            // Blocked contacts are dimmed, except when sharing a contact.
            holder.rlRoot.setAlpha((mType != Type.ShareContact && contact.isBlocked) ? 0.3f : 1.0f);

            // Tapping the picture or its letter opens the contact popup instead of toggling
            // selection; the listeners are replaced on each bind so they always hold this row's
            // contact.
            holder.ivContactPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contact == null)
                        return;

                    MainActivity.getThis().showContactPopupDialog(MainActivity.getThis(), contact, contact.gid);
                }
            });
            holder.tvContactPhotoChar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contact == null)
                        return;

                    MainActivity.getThis().showContactPopupDialog(MainActivity.getThis(), contact, contact.gid);
                }
            });
        }
    }

    // convenience method for getting data at click position
    private MyContact getItem(int pos) {
        return mContacts.get(pos);
    }

    @Override
    public int getItemCount() {
        // Yields the row count, 0 for an empty list.
        return mContacts == null || mContacts.size() == 0 ? 0 : mContacts.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever rows shift.
        return position;
    }

    /**
     * Finds each row whose phone number matches, swaps in the current contact from AppDataManager
     * and refreshes its status text. If the matching row is off screen the whole method returns,
     * so later matches are not visited. Picture events reload the picture, an "info" event
     * repaints presence and status, and any other event redraws the whole list.
     */
    public void updateSingleItem(String eventCall, String myPresence, String phoneNumber) {
        for (int i = 0, size = mContacts.size(); i < size; i++) {
            MyContact contact = mContacts.get(i);

            if (!contact.phoneNumber.equals(phoneNumber))
                continue;

            MyContact myContact = AppDataManager.getInstance().getMyContact(contact.phoneNumber);

            setContactCustomMsg(myContact);

            mContacts.set(i, myContact);

            View view = getViewByPosition(i);
            if (view == null)
                return;

            switch (eventCall) {
                case "grouppicchange":
                case "picreceive":
                    BitmapInfo bitmapInfo = getBitmapInfo(i);
                    // The descriptor is rebuilt only when the current one has no path yet; then
                    // the picture is reloaded either way.
                    if (bitmapInfo != null && TextUtils.isEmpty(bitmapInfo.getPath())) {
                        updateBitmapPic(i, myContact);
                    }

                    ImageView photo = view.findViewById(R.id.cpiIvPhoto);
                    TextView photochar = view.findViewById(R.id.cpiTvChar);
                    MainActivity.mBmLoader.loadBitmap(photo, photochar, getBitmapInfo(i));
                    break;
                case "info":
                    View vBuddyPresence = view.findViewById(R.id.cpiVBuddyPresence);
                    AppUtils.updateBuddyPresence(!myContact.isGroup, myContact.isKnownContact(), vBuddyPresence, myContact.presence);

                    ((TextView) view.findViewById(R.id.cpiTvMobileNumber)).setText(setContactCustomMsg(myContact));
                    break;
                default:
                    notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Returns null when no RecyclerView is recorded, when the position is not laid out, or when
     * the layout manager is not a LinearLayoutManager, whose failed cast is swallowed by the
     * catch.
     */
    public View getViewByPosition(int pos) {
        if (mRecyclerview == null) {
            return null;
        }

        try {
            LinearLayoutManager manager = (LinearLayoutManager) mRecyclerview.getLayoutManager();
            if (manager != null) {
                return manager.findViewByPosition(pos);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Clears the whole selection and tells the fragment to refresh its selected list, send button
     * and title before redrawing.
     */
    public void removeSelection() {
        mSelectedContacts.clear();
        mSelectedNos.clear();
        ContactsPickerRecyclerviewFragment.getThis().showSelectedList(mSelectedContacts);
        ContactsPickerRecyclerviewFragment.getThis().showSendButton(mSelectedNos);
        ContactsPickerRecyclerviewFragment.getThis().setActionBarTitle();
        notifyDataSetChanged();
    }

    /**
     * Only the broadcast mode supports select-all; every non-header row is selected, and any
     * earlier selection is replaced, not merged.
     */
    public void setSelection() {
        if (mType != Type.BlastMessage)
            return;

        mSelectedNos.clear();
        mSelectedContacts.clear();
        for (int i = 0, size = mContacts.size(); i < size; i++) {
            MyContact contact = mContacts.get(i);

            if (!TextUtils.isEmpty(contact.uiListViewTitle)) {
                continue;
            }

            String selectedNo = contact.isGroup ? "g" + contact.gid : "c" + contact.phoneNumber;

            mSelectedNos.add(selectedNo);
            mSelectedContacts.add(contact);
        }
        ContactsPickerRecyclerviewFragment.getThis().showSelectedList(mSelectedContacts);
        ContactsPickerRecyclerviewFragment.getThis().showSendButton(mSelectedNos);
        ContactsPickerRecyclerviewFragment.getThis().setActionBarTitle();
        notifyDataSetChanged();
    }

    /**
     * Removes one contact's key and object if present; the fragment is told to drop it and refresh
     * either way.
     */
    public void removedSelection(MyContact contact) {
        String selectedNo = contact.isGroup ? "g" + contact.gid : "c" + contact.phoneNumber;

        if (mSelectedNos.contains(selectedNo)) {
            mSelectedNos.remove(selectedNo);
            mSelectedContacts.remove(contact);
        }
        ContactsPickerRecyclerviewFragment.getThis().addOrRemoveSelectedList(false, contact);
        ContactsPickerRecyclerviewFragment.getThis().showSendButton(mSelectedNos);
        ContactsPickerRecyclerviewFragment.getThis().setActionBarTitle();
        notifyDataSetChanged();
    }

    /**
     * Handles a row tap. Blocked contacts open an unblock dialog unless sharing a contact, and
     * header rows do nothing. Otherwise the tap updates the selection by mode, then the subtitle
     * count for listed modes, the send button and the list.
     */
    public void onItemClick(int pos) {
        final MyContact contact = getItem(pos);

        if (mType != Type.ShareContact && contact.isBlocked) {
            String msgToSend = Lang.getText("", "Unblock %s to do any action", contact.displayName);
            String unBlock = Lang.getText("V146", "UNBLOCK");
            String cancel = Lang.getText("D22", "CANCEL");

            MocaBridge.showBlockedContactDialog(MainActivity.getThis(), Lang.getText("", "Blocked"), msgToSend, unBlock, cancel, contact.phoneNumber);
            return;
        } else if (!TextUtils.isEmpty(contact.uiListViewTitle)) {
            return;
        }

        String selectedNo = contact.isGroup ? "g" + contact.gid : "c" + contact.phoneNumber;

        // A limit of 1 means single choice: an existing pick is cleared before the new one is
        // added. Example: with "c111" selected, tapping "c222" leaves only "c222"; tapping "c111"
        // again clears it and re-adds it, so it stays selected.
        if (ContactsPickerRecyclerviewFragment.mMaxCount == 1) {
            if (mSelectedNos.size() == 1) {
                mSelectedNos.clear();
                mSelectedContacts.clear();
            }
            mSelectedNos.add(selectedNo);
            mSelectedContacts.add(contact);
            // The floating-action mode finishes as soon as one pick is made and skips the count
            // and redraw below.
            if (mType == Type.FabAction) {
                ContactsPickerRecyclerviewFragment.getThis().handleFabAction();
                return;
            }
            ContactsPickerRecyclerviewFragment.getThis().showSendButton(mSelectedNos);
            notifyDataSetChanged();
            return;
        } else if (mSelectedNos.contains(selectedNo)) {
            mSelectedNos.remove(selectedNo);
            mSelectedContacts.remove(contact);
            ContactsPickerRecyclerviewFragment.getThis().addOrRemoveSelectedList(false, contact);
        } else if (mType == Type.CreateMeeting || mType == Type.GroupCall || mType == Type.GroupAudioCall || mType == Type.GroupVideoCall) {
            if (mSelectedNos.size() < AppConfig.MAX_PARTICIPANTS_SIZE) {
                mSelectedNos.add(selectedNo);
                mSelectedContacts.add(contact);
            } else {
                ToastMgr.add(Lang.getText("", "Maximum parties is 8"),
                        ContactsPickerRecyclerviewFragment.getThis().getOrdinal());
            }
        } else {
            // A limit of -1 means no cap. With a cap, the pick that fills it shows a toast; for
            // example, a cap of 3 with 2 picked adds the third and warns, and a fourth tap is
            // refused with the same toast.
            if (ContactsPickerRecyclerviewFragment.mMaxCount == -1) {
                mSelectedNos.add(selectedNo);
                mSelectedContacts.add(contact);
            } else if (mSelectedNos.size() < ContactsPickerRecyclerviewFragment.mMaxCount) {
                mSelectedNos.add(selectedNo);
                mSelectedContacts.add(contact);
                if (ContactsPickerRecyclerviewFragment.mMaxCount > 1 && mSelectedNos.size() == ContactsPickerRecyclerviewFragment.mMaxCount) {
                    ToastMgr.add(Lang.getText("W96", "Maximum parties reached."),
                            ContactsPickerRecyclerviewFragment.getThis().getOrdinal());
                }
            } else {
                ToastMgr.add(Lang.getText("W96", "Maximum parties reached."),
                        ContactsPickerRecyclerviewFragment.getThis().getOrdinal());
            }
            // The fragment's selected list is told to add the contact only when the add above took
            // place.
            if (mSelectedNos.contains(selectedNo))
                ContactsPickerRecyclerviewFragment.getThis().addOrRemoveSelectedList(true, contact);
        }
        switch (mType) {
            case GroupCall:
            case ChatForward:
            case GalleryForward:
            case ShareContact:
            case BlastMessage:
            case CreateMeeting:
            case GroupVideoCall:
            case GroupAudioCall:
            case AddContactToGroup:
            case CallForwardExclusion:
                // The subtitle shows how many keys are selected, so groups and contacts count
                // alike.
                ContactsPickerRecyclerviewFragment.mSubTitle = Lang.getText("", "%s selected", "" + mSelectedNos.size());
                MainActivity.getThis().setActionBarTitle(true, ContactsPickerRecyclerviewFragment.mTitle,
                        ContactsPickerRecyclerviewFragment.mSubTitle);
                break;
            default:
                break;
        }
        ContactsPickerRecyclerviewFragment.getThis().showSendButton(mSelectedNos);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so changes by the caller change the selection.
     */
    public List<MyContact> getSelectedContacts() {
        return mSelectedContacts;
    }

    /**
     * Returns the live key list with its "g"/"c" prefixes.
     */
    public List<String> getSelectedNumbers() {
        return mSelectedNos;
    }

    /**
     * Caches the row's child views once so binding needs no lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout rlRoot;
        private RelativeLayout rlPhoto;
        private ImageView ivContactPhoto;
        private View vBuddyPresence;
        private ImageView ivBlocked;
        private TextView tvDisplayName;
        private TextView tvContactPhotoChar;
        private TextView tvNumber;
        private ImageView ivSelection;

        public ViewHolder(View v) {
            super(v);

            rlRoot = v.findViewById(R.id.cpiRlRoot);
            rlPhoto = v.findViewById(R.id.cpiRlPhoto);
            ivContactPhoto = v.findViewById(R.id.cpiIvPhoto);
            vBuddyPresence = v.findViewById(R.id.cpiVBuddyPresence);
            ivBlocked = v.findViewById(R.id.cpiIvBlocked);
            tvDisplayName = v.findViewById(R.id.cpiTvDisplayName);
            tvContactPhotoChar = v.findViewById(R.id.cpiTvChar);
            tvNumber = v.findViewById(R.id.cpiTvMobileNumber);
            ivSelection = v.findViewById(R.id.cpiIvSelection);

            // Clips the picture and its letter to their view outlines, so they take the shape of
            // their background.
            ivContactPhoto.setClipToOutline(true);
            tvContactPhotoChar.setClipToOutline(true);
        }
    }
}
