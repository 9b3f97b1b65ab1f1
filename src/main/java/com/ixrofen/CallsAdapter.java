/*
 * Feeds call-history rows to a list view. setData filters the given call logs by search text,
 * fills their display fields and builds one picture descriptor per kept entry in a second list
 * that stays index-aligned with the call list. getView reuses row views through a holder and binds
 * the text, presence, direction and type icons, blocked marker, selection highlight and
 * bold-for-unread, then hands the picture descriptor to the shared loader. Selected rows are
 * tracked by position in a sparse array that setData does not clear. Tapping a row's picture goes
 * to doItemClickAction, which opens a picker or screen for the action entries, or else a contact
 * popup.
 */
package com.ixrofen;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.Lang;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.List;

/*
 * It is used to show call history in calling screen
 */
public class CallsAdapter extends BaseAdapter {

    private static final String TAG = "CallsAdapter";

    private final LayoutInflater mInflater;
    /**
     * mCallLogs and mBitmapInfos are parallel: entry i of one belongs to entry i of the other, so
     * any add or remove must touch both at the same index.
     */
    private final List<AppCommon.CallLog> mCallLogs = new ArrayList<>();
    private final List<BitmapLoadingProcess.BitmapInfo> mBitmapInfos = new ArrayList<>();

    // positions of the currently selected items
    private final SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

    /**
     * Pixel size from the dimension resource, used as both width and height of every picture
     * request.
     */
    private final float PIC_SIZE;

    CallsAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        PIC_SIZE = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
    }

    /**
     * Rebuilds both lists from scratch and returns how many entries passed the filter. The input
     * objects are changed in place (normalize and the ui fields), so callers see those changes
     * too. Outside search mode every entry is kept.
     */
    public int setData(List<AppCommon.CallLog> callHistories, boolean isSearchMode, String searchText) {
        mCallLogs.clear();
        mBitmapInfos.clear();
        for (int index = 0; index < callHistories.size(); index++) {
            AppCommon.CallLog callLog =  callHistories.get(index);
            callLog.normalize();
            if (!isSearchMode || callLog.contains(searchText, true)) {

                // A duration of -1 skips formatting, so uiDuration keeps whatever value it already
                // had.
                if (callLog.duration != -1L) {
                    callLog.uiDuration =  AppUtils.formatDuration(callLog.duration);
                }
                // The user's own entry is labelled from the language table with "You" as fallback,
                // and borrows the login picture path when no picture was downloaded.
                if(MainActivity.isSelf(callLog.phoneNumber))
                {
                    callLog.uiDisplayName =  Lang.getText("V394",  "You");
                    if (TextUtils.isEmpty(callLog.downloadedPath)) {
                        callLog.downloadedPath = MainActivity.mLoginInfo.selfPicPath;
                    }
                }
                // Only saved group entries get this: a known meeting title replaces the name,
                // otherwise formatting with "%s" leaves a non-null name unchanged.
                if(!callLog.isTemp && callLog.isGroup)
                {
                    String title = AppDataManager.getInstance().getMeetingTitle(callLog.id);
                    if(!TextUtils.isEmpty(title))
                    {
                        callLog.uiDisplayName =  Lang.getText("", "%s[Scheduled]", title);
                    }
                    else {
                        callLog.uiDisplayName =  String.format("%s", callLog.uiDisplayName);
                    }
                }
                // Must run after uiDisplayName is final, since a non-group picture's fallback
                // letter comes from it, and right before the add so both lists grow together. The
                // index passed is the position in the input list, which differs from the filtered
                // position once search drops earlier entries.
                setBitmapPic(index, callLog);
                mCallLogs.add(callLog);
            }
        }

        notifyDataSetChanged();
        return mCallLogs.size();
    }

    /**
     * The cache key joins phone number and gid, so number "123" with gid 7 gives "123_7".
     */
    private void setBitmapPic(final int position, final AppCommon.CallLog  callLog)
    {
        BitmapLoadingProcess.BitmapInfo bitmapInfo = new BitmapLoadingProcess.BitmapInfo(callLog.phoneNumber+"_"+callLog.gid,  position, -1);
        bitmapInfo.setSize(PIC_SIZE, PIC_SIZE);
        if(callLog.isGroup)
        {
            bitmapInfo.setDefaultResId(R.drawable.group);
            if(MainActivity.isSelf(callLog.phoneNumber)) {
                bitmapInfo.setDownloadPathOrUri(MainActivity.mLoginInfo.selfPicPath, "");
            }
            else {
                bitmapInfo.setDownloadPathOrUri(callLog.downloadedPath, callLog.photoUri);
            }
            // Temporary or numberless groups are the action entries; their English display name
            // picks the icon, and any other name keeps the group icon.
            if(TextUtils.isEmpty(callLog.phoneNumber) || callLog.isTemp) {

                if (callLog.displayName.equalsIgnoreCase("Start a group chat")) {
                    bitmapInfo.setDefaultResId(R.drawable.msg_icon);
                } else if (callLog.displayName.equalsIgnoreCase("Start audio conference")) {
                    bitmapInfo.setDefaultResId(R.drawable.audio_call_icon);
                } else if (callLog.displayName.equalsIgnoreCase("Start video conference")) {
                    bitmapInfo.setDefaultResId(R.drawable.video_call_icon);
                } else if (callLog.displayName.equalsIgnoreCase("Schedule a meeting")) {
                    bitmapInfo.setDefaultResId(R.drawable.font_page_conf);
                }
            }
        }
        else
        {
            // Non-group entries get a fallback letter drawn from the display name, used when no
            // picture is available.
            bitmapInfo.setDownloadPathOrUri(callLog.downloadedPath, callLog.photoUri);
            bitmapInfo.setDisplayChar(AppCommon.getCharForCustomPic(callLog.uiDisplayName));
        }

        mBitmapInfos.add(bitmapInfo);
    }

    /**
     * Returns null only when the list is empty; otherwise the position must be in range or get
     * throws.
     */
    private BitmapLoadingProcess.BitmapInfo getBitmapInfo(int position)
    {
        if(mBitmapInfos.size() != 0) {
            return mBitmapInfos.get(position);
        }
        return null;
    }


    @Override
    public int getCount() {
        return mCallLogs.size();
    }

    @Override
    public AppCommon.CallLog getItem(int position) {
        return mCallLogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever setData or remove shifts entries.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A new row is inflated only when none is recycled; the holder is kept in the tag so later
        // binds skip the view lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.call_item_row, parent, false);
            holder = new ViewHolder();

            holder.ivContactPhoto =  convertView.findViewById(R.id.callirIvPhoto);
            // Clipping to the outline trims the picture to the view's background shape.
            holder.ivContactPhoto.setClipToOutline(true);
            holder.tvContactPhotoChar =  convertView.findViewById(R.id.callirTvChar);
            holder.tvContactPhotoChar.setClipToOutline(true);
            holder.vBuddyPresence =  convertView.findViewById(R.id.callirVBuddyPresence);
            holder.ivBlocked =  convertView.findViewById(R.id.callirIvBlocked);
            holder.ivType =  convertView.findViewById(R.id.callirIvType);
            holder.ivDirection =  convertView.findViewById(R.id.callirIvDirection);
            holder.tvDisplayName =  convertView.findViewById(R.id.callirTvDisplayName);
            holder.tvWhen =  convertView.findViewById(R.id.callirTvWhen);
            holder.tvCallDuration =  convertView.findViewById(R.id.callirTvCallDuration);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final AppCommon.CallLog callLog = getItem(position);
        // The name is parsed as HTML, so markup in it is rendered; MIDDLE ellipsizing keeps both
        // ends of a long name.
        holder.tvDisplayName.setText(Html.fromHtml(callLog.uiDisplayName));
        holder.tvDisplayName.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        // Only zero hides the duration; any other value, -1 included, shows uiDuration.
        if (callLog.duration != 0) {
            holder.tvCallDuration.setVisibility(View.VISIBLE);
            holder.tvCallDuration.setText(callLog.uiDuration);
        } else {
            holder.tvCallDuration.setVisibility(View.GONE);
        }

        // Show presence
        AppCommon.MyContact myContact;
        // The contact found here is also used below for the blocked marker. Known contacts pass
        // their known flag; temporary entries without a contact count as unknown; all others pass
        // false for both flags.
        myContact = AppDataManager.getInstance().getMyContact(callLog.phoneNumber);
        if(myContact != null)
        {
            AppUtils.updateBuddyPresence(!callLog.isGroup, myContact.isKnownContact(), holder.vBuddyPresence, callLog.presence);
        }
        else if(callLog.isTemp)
        {
            AppUtils.updateBuddyPresence(!callLog.isGroup, false, holder.vBuddyPresence, callLog.presence);
        }
        else
        {
            AppUtils.updateBuddyPresence(false, false, holder.vBuddyPresence, callLog.presence);
        }

        // If Call time is assigned then show it
        if (callLog.callAt > 0L) {
            holder.tvWhen.setVisibility(View.VISIBLE);
            holder.tvWhen.setText(callLog.uiCallAt);
        } else {
            holder.tvWhen.setVisibility(View.GONE);
        }

        // Show direction of call
        holder.uiDirection = true;
        // The default branch clears uiDirection so the block below hides the icon instead of
        // tinting a stale image from a recycled row.
        switch (callLog.direction) {
            case Incoming:
                holder.ivDirection
                        .setImageResource(R.drawable.call_received_icon);
                break;
            case Outgoing:
                holder.ivDirection
                        .setImageResource(R.drawable.call_outgoing_icon);
                break;
            case Missed:
                holder.ivDirection
                        .setImageResource(R.drawable.call_missed_icon);
                break;
            case Declined:
                holder.ivDirection
                        .setImageResource(R.drawable.ic_grey_call_rejected);
                break;
            default:
                holder.uiDirection = false;
                break;
        }

        if (holder.uiDirection) {
            holder.ivDirection.setVisibility(View.VISIBLE);

            // White and dark themes tint icons with the display text color; every other theme uses
            // the primary dark color.
            if (CustomTheme.isWhiteTheme() || CustomTheme.isDarkTheme()) {
                holder.ivDirection
                        .setColorFilter(MainActivity.getColorAppDisplayText());
            } else {
                holder.ivDirection
                        .setColorFilter(MainActivity.getColorPrimaryDark());
            }
        } else {
            holder.ivDirection.setVisibility(View.GONE);
        }

        // Show type of call
        switch (callLog.type) {
            // Only the audio branch sets a scale type; the video branch leaves the view's current
            // one as it is.
            case Audio:
                holder.ivType.setVisibility(View.VISIBLE);
                holder.ivType.setImageResource(R.drawable.audio_call_icon);
                holder.ivType.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                break;

            case Video:
                holder.ivType.setVisibility(View.VISIBLE);
                holder.ivType.setImageResource(R.drawable.video_call_icon);
                break;

            default:
                holder.ivType.setVisibility(View.GONE);
                // Clearing the image stops a recycled row from keeping the previous entry's icon.
                holder.ivType.setImageBitmap(null);
                break;
        }

        // Checking visibility covers both icon branches without repeating the type cases.
        if (holder.ivType.getVisibility() == View.VISIBLE) {
            if (CustomTheme.isWhiteTheme() || CustomTheme.isDarkTheme()) {
                holder.ivType.setColorFilter(MainActivity
                        .getColorAppDisplayText());
            } else {
                holder.ivType.setColorFilter(MainActivity
                        .getColorPrimaryDark());
            }
        }


        // The blocked marker shows only for a known non-group contact flagged as blocked; every
        // path sets visibility because rows are reused.
        if(myContact != null) {
            if(myContact.isGroup) {
                holder.ivBlocked.setVisibility(View.GONE);
            }
            else {
                holder.ivBlocked.setVisibility(myContact.isBlocked?View.VISIBLE:View.GONE);
            }
        }
        else
        {
            holder.ivBlocked.setVisibility(View.GONE);
        }

        // Load bitmap for profile picture
        MainActivity.mBmLoader.loadBitmap(holder.ivContactPhoto, holder.tvContactPhotoChar, getBitmapInfo(position));

        // Listeners are set anew on each bind so a recycled row acts on its current call log; the
        // photo and letter views share the same action.
        holder.ivContactPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doItemClickAction(callLog);
            }
        });

        holder.tvContactPhotoChar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doItemClickAction(callLog);
            }
        });

        // Highlight selected items
        if (mSelectedItemsIds.get(position)) {
            // Highlight is keyed by position, so after remove or setData it stays with the
            // position, not the entry.
            convertView.setBackgroundColor(MainActivity.getColorPrimaryMedium());
        } else {
            // Color 0 is fully transparent, which resets a recycled row's highlight.
            convertView.setBackgroundColor(0);
        }

        holder.tvDisplayName.setTextColor(MainActivity.getColorAppDisplayText());

        // Passing null with a style applies that style to the default typeface; the else branch
        // resets rows reused from unread entries.
        if(callLog.isUnread)
        {
            holder.tvDisplayName.setTypeface(null, Typeface.BOLD);
            holder.tvWhen.setTypeface(null, Typeface.BOLD);
            holder.tvCallDuration.setTypeface(null, Typeface.BOLD);
        }
        else
        {
            holder.tvDisplayName.setTypeface(null, Typeface.NORMAL);
            holder.tvWhen.setTypeface(null, Typeface.NORMAL);
            holder.tvCallDuration.setTypeface(null, Typeface.NORMAL);
        }
        return convertView;
    }

    /**
     * Caches the row's child views; uiDirection is scratch state written and read within a single
     * bind.
     */
    private static class ViewHolder {
        ImageView ivContactPhoto, ivBlocked, ivType, ivDirection;
        View vBuddyPresence;
        TextView tvContactPhotoChar,tvDisplayName, tvCallDuration, tvWhen;
        boolean uiDirection;
    }

    /**
     * indexOf matches by equals; an entry not found changes nothing, yet the list is still
     * redrawn. Selected positions are not shifted.
     */
    public void remove(AppCommon.CallLog callLog) {
        // keep the picture list aligned with the call list
        int index = mCallLogs.indexOf(callLog);
        if (index >= 0) {
            mCallLogs.remove(index);
            if (index < mBitmapInfos.size()) {
                mBitmapInfos.remove(index);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * An absent position reads as false, so the first toggle selects it and the second unselects
     * it.
     */
    public void toggleSelection(final int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }


    // Clears all selections
    public void removeSelection() {
        mSelectedItemsIds.clear();
        notifyDataSetChanged();
    }


    // Marks or unmarks the item as selected
    private void selectView(int position, boolean value) {
        if (value) {
            mSelectedItemsIds.put(position, true);
        }
        else {
            mSelectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }

    // returns selected ids
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    /**
     * The special-group string from the call log picks an action; any string not listed leaves
     * option at -1 and falls to the default. Any exception in this flow is caught and the tap does
     * nothing.
     */
    public void doItemClickAction(AppCommon.CallLog callLog)
    {
        try {
            final int BLAST = 0;
            final int CHAT = 1;
            final int AUDIO_CALL = 2;
            final int VIDEO_CALL = 3;
            final int SCHEDULE = 4;

            int option = -1;
            String spGroup = callLog.getSpGroup(true);
            switch (spGroup) {
                case "blast":
                    option = BLAST;
                    break;

                case "chat":
                    option = CHAT;
                    break;

                case "audio":
                    option = AUDIO_CALL;
                    break;

                case "video":
                    option = VIDEO_CALL;
                    break;

                case "schedule":
                    option = SCHEDULE;
                    break;
            }

            switch (option) {
                case BLAST:
                    ContactsPickerRecyclerviewFragment.move(ContactsPickerRecyclerviewFragment.Type.BlastMessage, null, null);
                    break;

                case CHAT:
                    // The group-creation input details are set before the input screen is switched
                    // in.
                    UserInputFragment.setInputInfo(AppCommon.UserInputType.CreateGroup, "Create New Group", "", -1);
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.Input);
                    break;

                case AUDIO_CALL:
                    ContactsPickerRecyclerviewFragment.move(ContactsPickerRecyclerviewFragment.Type.GroupAudioCall, null, null);
                    break;

                case VIDEO_CALL:
                    ContactsPickerRecyclerviewFragment.move(ContactsPickerRecyclerviewFragment.Type.GroupVideoCall, null, null);
                    break;

                case SCHEDULE: {
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.CreateMeeting, null);
                }
                break;

                default:
                    // An unknown number is added as a contact first, so the popup always gets a
                    // contact object.
                    AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(callLog.phoneNumber);
                    if(contact == null) {
                        contact = AppDataManager.getInstance().addContact(callLog.phoneNumber, callLog.displayName, callLog.gid );
                    }

                    if(callLog.isGroup)
                    {
                        // Meeting lookup runs only for ids longer than one character; an id like
                        // "5" goes straight to the plain popup. A found meeting opens the recents
                        // popup with its details.
                        if(callLog.id.length() > 1) {
                            AppCommon.MeetingInfo meetingInfo = AppDataManager.getInstance().getMeeting(callLog.id);
                            if (meetingInfo != null) {
                                MainActivity.getThis().showContactPopupDialogFromRecents(MainActivity.getThis(), contact, contact.gid, meetingInfo);
                            }
                            else {
                                MainActivity.getThis().showContactPopupDialog(MainActivity.getThis(), contact, contact.gid);
                            }
                        }
                        else
                            MainActivity.getThis().showContactPopupDialog(MainActivity.getThis(), contact, contact.gid);

                    }
                    else {
                        MainActivity.getThis().showContactPopupDialog(MainActivity.getThis(), contact, contact.gid);
                    }
                    break;
            }
        }
        catch (Exception ex)
        {
        }
    }
}
