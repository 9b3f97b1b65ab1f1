/*
 * Feeds a RecyclerView with call-log rows: setData filters and prepares the caller's entries and
 * builds a parallel list of picture requests, and onBindViewHolder fills each recycled row from
 * both lists. Entries and picture requests are appended together, so index n in one list matches
 * index n in the other, and remove drops the matching index from both. Selection is a set of row
 * positions kept apart from the data and redrawn through notifyDataSetChanged. Taps on the photo
 * go to doItemClickAction, which sends shortcut entries to their screens and otherwise opens a
 * contact popup, while taps on the row open the call-log view.
 */
package com.ixrofen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.Lang;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.List;

public class CallsRecyclerviewAdapter extends RecyclerView.Adapter<CallsRecyclerviewAdapter.ViewHolder> {
    private final static String TAG = "CallsRecyclerviewAdapter";
    /**
     * Entries shown, in display order; the objects are the caller's own, modified in place by
     * setData.
     */
    private final List<AppCommon.CallLog> mCallLogs = new ArrayList<>();
    /**
     * One picture request per entry in mCallLogs, at the same index; onBindViewHolder reads it by
     * adapter position.
     */
    private final List<BitmapLoadingProcess.BitmapInfo> mBitmapInfos = new ArrayList<>();
    /**
     * Selected adapter positions; only true values are stored because deselecting deletes the key,
     * so size() equals the selection count.
     */
    private final SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();
    /**
     * Photo width and height in pixels, read once from the dimension resource and used for every
     * picture request.
     */
    private final float PIC_SIZE;

    /**
     * Holds the views of one call_item_row; instances are recycled, so onBindViewHolder must reset
     * every property it changes.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rlRoot;
        ImageView ivContactPhoto;
        TextView tvContactPhotoChar;
        View vBuddyPresence;
        ImageView ivBlocked, ivType, ivDirection;
        TextView tvDisplayName;
        TextView tvWhen;
        TextView tvCallDuration;
        /**
         * Set during binding to whether the entry's direction matched one of the four icon cases.
         */
        boolean uiDirection;

        public ViewHolder(View view) {
            super(view);
            rlRoot = view.findViewById(R.id.callirRlRoot);
            ivContactPhoto = view.findViewById(R.id.callirIvPhoto);
            // Clipping to the outline keeps the photo and the fallback letter inside their view's
            // outline shape instead of drawing past it.
            ivContactPhoto.setClipToOutline(true);
            tvContactPhotoChar = view.findViewById(R.id.callirTvChar);
            tvContactPhotoChar.setClipToOutline(true);

            vBuddyPresence = view.findViewById(R.id.callirVBuddyPresence);
            ivBlocked = view.findViewById(R.id.callirIvBlocked);
            ivType = view.findViewById(R.id.callirIvType);
            ivDirection = view.findViewById(R.id.callirIvDirection);
            tvDisplayName = view.findViewById(R.id.callirTvDisplayName);
            tvWhen = view.findViewById(R.id.callirTvWhen);
            tvCallDuration = view.findViewById(R.id.callirTvCallDuration);
        }
    }

    /**
     * Reads the picture size from resources; the context itself is not kept.
     */
    CallsRecyclerviewAdapter(Context context) {
        PIC_SIZE = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
    }

    /**
     * Replaces the shown entries with those of callLogs, keeping only the ones that match query
     * when search is true, and returns how many are shown. For example, with three entries and a
     * query matched by one, mCallLogs and mBitmapInfos each end with one element and 1 is
     * returned.
     */
    public int setData(List<AppCommon.CallLog> callLogs, boolean search, String query) {
        mCallLogs.clear();
        mBitmapInfos.clear();
        for (int i = 0; i < callLogs.size(); i++) {
            final AppCommon.CallLog callLog = callLogs.get(i);
            
            // Every entry is normalized, even ones the search then drops, because the call runs
            // before the filter.
            callLog.normalize();
            if (!search || callLog.contains(query, true)) {
                // A duration of -1 leaves uiDuration untouched; onBindViewHolder hides the
                // duration only when it is 0, so such a row shows whatever uiDuration already
                // held.
                if (callLog.duration != -1) {
                    callLog.uiDuration = AppUtils.formatDuration(callLog.duration);
                }
                // The user's own number gets the localized label and, if nothing was downloaded,
                // the login's own picture path.
                if (MainActivity.isSelf(callLog.phoneNumber)) {
                    callLog.uiDisplayName = Lang.getText("V394", "You");
                    if(TextUtils.isEmpty(callLog.downloadedPath)) {
                        callLog.downloadedPath = MainActivity.mLoginInfo.selfPicPath;
                    }
                }
                // Non-temporary group entries show a scheduled meeting's title when the id maps to
                // one; otherwise formatting with %s keeps the name as it is, turning a null name
                // into the text null.
                if (!callLog.isTemp && callLog.isGroup) {
                    String meetingPreviewName = AppDataManager.getInstance().getMeetingTitle(callLog.id);
                    if (!TextUtils.isEmpty(meetingPreviewName)) {
                        callLog.uiDisplayName = Lang.getText("", "%s[Scheduled]", meetingPreviewName);
                    } else {
                        callLog.uiDisplayName = String.format("%s", callLog.uiDisplayName);
                    }
                }
                // The index passed here is the entry's place in callLogs, not in mCallLogs, so the
                // two differ once the search skips entries.
                setBitmapPic(i, callLog);
                mCallLogs.add(callLog);
            }
        }
        // A full refresh, since the whole list may have changed.
        notifyDataSetChanged();
        return mCallLogs.size();
    }

    /**
     * Builds the picture request for one entry, keyed by phone number and gid joined with an
     * underscore, and appends it so it lines up with the entry setData appends next.
     */
    private void setBitmapPic(int pos, AppCommon.CallLog callLog) {
        String gid = callLog.phoneNumber + "_" + callLog.gid;
        BitmapLoadingProcess.BitmapInfo bitmapInfo = new BitmapLoadingProcess.BitmapInfo(gid, pos, -1);
        bitmapInfo.setSize(PIC_SIZE, PIC_SIZE);
        // Groups fall back to the group drawable; the user's own group-style entry uses the login
        // picture with an empty URI.
        if (callLog.isGroup) {
            bitmapInfo.setDefaultResId(R.drawable.group);
            if(MainActivity.isSelf(callLog.phoneNumber)) {
                bitmapInfo.setDownloadPathOrUri(MainActivity.mLoginInfo.selfPicPath, "");
            } else {
                bitmapInfo.setDownloadPathOrUri(callLog.downloadedPath, callLog.photoUri);
            }
            // Shortcut entries get an action icon instead of the group picture
            if(TextUtils.isEmpty(callLog.phoneNumber) || callLog.isTemp) {
                // Matching is on the raw English displayName, ignoring case; a shortcut whose name
                // matches none of the four keeps the group drawable.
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
        } else {
            bitmapInfo.setDownloadPathOrUri(callLog.downloadedPath, callLog.photoUri);
            // Single contacts fall back to a letter derived from the display name, which setData
            // has already settled before this call.
            bitmapInfo.setDisplayChar(AppCommon.getCharForCustomPic(callLog.uiDisplayName));
        }
        mBitmapInfos.add(bitmapInfo);
    }

    /**
     * Returns null only when no picture requests exist; otherwise position must be in range, as it
     * is when both lists were filled together.
     */
    private BitmapLoadingProcess.BitmapInfo getBitmapInfo(int position) {
        return mBitmapInfos.size() != 0 ? mBitmapInfos.get(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_item_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        final AppCommon.CallLog callLog = mCallLogs.get(position);

        viewHolder.tvDisplayName.setText(Html.fromHtml(callLog.uiDisplayName));
        viewHolder.tvDisplayName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // Zero hides the duration line; any other value, -1 included, shows uiDuration.
        if(callLog.duration != 0) {
            viewHolder.tvCallDuration.setVisibility(View.VISIBLE);
            viewHolder.tvCallDuration.setText(callLog.uiDuration);
        } else {
            viewHolder.tvCallDuration.setVisibility(View.GONE);
        }
        AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(callLog.phoneNumber);
        // For presence, a saved contact passes whether it is known; a temporary entry without a
        // contact passes false for that flag, and any other entry without a contact passes false
        // for both flags.
        if (contact != null) {
            AppUtils.updateBuddyPresence(!callLog.isGroup, contact.isKnownContact(), viewHolder.vBuddyPresence, callLog.presence);
        } else {
            if (callLog.isTemp) {
                AppUtils.updateBuddyPresence(!callLog.isGroup, false, viewHolder.vBuddyPresence, callLog.presence);
            } else {
                AppUtils.updateBuddyPresence(false, false, viewHolder.vBuddyPresence, callLog.presence);
            }
        }
        // A callAt of 0 or less hides the time line; otherwise uiCallAt is shown as stored on the
        // entry.
        if (callLog.callAt > 0) {
            viewHolder.tvWhen.setVisibility(View.VISIBLE);
            viewHolder.tvWhen.setText(callLog.uiCallAt);
        } else {
            viewHolder.tvWhen.setVisibility(View.GONE);
        }
        // Assumes an icon will be set; the default case clears the flag so the icon is hidden
        // below.
        viewHolder.uiDirection = true;
        switch (callLog.direction) {
            case Incoming:
                viewHolder.ivDirection.setImageResource(R.drawable.call_received_icon);
                break;
            case Outgoing:
                viewHolder.ivDirection.setImageResource(R.drawable.call_outgoing_icon);
                break;
            case Missed:
                viewHolder.ivDirection.setImageResource(R.drawable.call_missed_icon);
                break;
            case Declined:
                viewHolder.ivDirection.setImageResource(R.drawable.ic_grey_call_rejected);
                break;
            default:
                viewHolder.uiDirection = false;
                break;
        }
        if (viewHolder.uiDirection) {
            viewHolder.ivDirection.setVisibility(View.VISIBLE);
            // White and dark themes tint icons with the display text color; other themes use the
            // dark primary color.
            if(CustomTheme.isWhiteTheme() || CustomTheme.isDarkTheme()) {
                viewHolder.ivDirection.setColorFilter(MainActivity.getColorAppDisplayText());
            } else {
                viewHolder.ivDirection.setColorFilter(MainActivity.getColorPrimaryDark());
            }
        } else {
            viewHolder.ivDirection.setVisibility(View.GONE);
        }
        // Only the audio case sets the scale type; a video row keeps whatever scale type the
        // recycled view last had.
        switch (callLog.type) {
            case Audio:
                viewHolder.ivType.setVisibility(View.VISIBLE);
                viewHolder.ivType.setImageResource(R.drawable.audio_call_icon);
                viewHolder.ivType.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                break;
            case Video:
                viewHolder.ivType.setVisibility(View.VISIBLE);
                viewHolder.ivType.setImageResource(R.drawable.video_call_icon);
                break;
            default:
                viewHolder.ivType.setVisibility(View.GONE);
                // Clearing the image also drops the icon left from the previous row in the hidden
                // view.
                viewHolder.ivType.setImageBitmap(null);
                break;
        }
        if (viewHolder.ivType.getVisibility() == View.VISIBLE) {
            if(CustomTheme.isWhiteTheme() || CustomTheme.isDarkTheme()) {
                viewHolder.ivType.setColorFilter(MainActivity.getColorAppDisplayText());
            } else {
                viewHolder.ivType.setColorFilter(MainActivity.getColorPrimaryDark());
            }
        }
        // The blocked mark shows only for a saved, non-group contact flagged as blocked.
        if (contact != null) {
            if(contact.isGroup) {
                viewHolder.ivBlocked.setVisibility(View.GONE);
            } else {
                viewHolder.ivBlocked.setVisibility(contact.isBlocked ? View.VISIBLE : View.GONE);
            }
        } else {
            viewHolder.ivBlocked.setVisibility(View.GONE);
        }
        // The request for this position comes from mBitmapInfos, which lines up with mCallLogs;
        // the loader receives both the photo view and the letter view.
        MainActivity.mBmLoader.loadBitmap(viewHolder.ivContactPhoto, viewHolder.tvContactPhotoChar, getBitmapInfo(position));
        // Listeners are replaced on every bind and capture this row's entry, so a tap acts on the
        // entry currently bound.
        viewHolder.ivContactPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doItemClickAction(callLog);
            }
        });
        viewHolder.tvContactPhotoChar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doItemClickAction(callLog);
            }
        });
        // Tapping elsewhere on the row opens the call-log detail screen for the entry instead of
        // the popup.
        viewHolder.rlRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallLogView, callLog);
            }
        });
        // Selection is looked up by position, so it follows the row slot rather than the entry.
        if (mSelectedItemsIds.get(position)) {
            viewHolder.rlRoot.setBackgroundColor(MainActivity.getColorPrimaryMedium());
        } else {
            viewHolder.rlRoot.setBackgroundColor(Color.TRANSPARENT);
        }

        viewHolder.tvDisplayName.setTextColor(MainActivity.getColorAppDisplayText());
        // Unread entries are shown in bold on all three text lines.
        if (callLog.isUnread) {
            viewHolder.tvDisplayName.setTypeface(null, Typeface.BOLD);
            viewHolder.tvWhen.setTypeface(null, Typeface.BOLD);
            viewHolder.tvCallDuration.setTypeface(null, Typeface.BOLD);
        } else {
            viewHolder.tvDisplayName.setTypeface(null, Typeface.NORMAL);
            viewHolder.tvWhen.setTypeface(null, Typeface.NORMAL);
            viewHolder.tvCallDuration.setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public int getItemCount() {
        return mCallLogs.size();
    }

    /**
     * Removes the entry and its picture info. Selections stay keyed by the old positions.
     */
    public void remove(AppCommon.CallLog callLog) {
        // Finds the entry by equals; an entry not in the list still triggers a full redraw.
        int index = mCallLogs.indexOf(callLog);
        if (index >= 0) {
            mCallLogs.remove(index);
            // The bounds check keeps the removal from failing if the two lists ever differ in
            // length.
            if (index < mBitmapInfos.size()) {
                mBitmapInfos.remove(index);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Flips the selection at a position; an absent key reads as false, so the first toggle
     * selects.
     */
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    /**
     * Clears all selections and redraws every row.
     */
    public void removeSelection() {
        mSelectedItemsIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Deleting instead of storing false keeps the array holding only selected positions.
     */
    private void selectView(int position, boolean value) {
        if (value) {
            mSelectedItemsIds.put(position, true);
        } else {
            mSelectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live array, so changes made by the caller affect what rows show after the next
     * redraw.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    /**
     * Maps the entry's group tag to a shortcut action; any tag other than the five shortcut names
     * falls through to the contact popup.
     */
    public void doItemClickAction(AppCommon.CallLog callLog) {
        // Any exception from the lookup or the actions is caught and ignored, so that tap then
        // does nothing further.
        try {
            // A null tag makes the string switch throw a NullPointerException, which the catch
            // absorbs.
            final String spGroup = callLog.getSpGroup(true);
            int iAction = -1;
            switch (spGroup) {
                case "blast":
                    iAction = 0;
                    break;
                case "chat":
                    iAction = 1;
                    break;
                case "audio":
                    iAction = 2;
                    break;
                case "video":
                    iAction = 3;
                    break;
                case "schedule":
                    iAction = 4;
                    break;
            }
            switch (iAction) {
                case 0:
                    ContactsPickerRecyclerviewFragment.move(ContactsPickerRecyclerviewFragment.Type.BlastMessage,null, null);
                    break;
                case 1:
                    UserInputFragment.setInputInfo(AppCommon.UserInputType.CreateGroup, "Create New Group", "", -1);
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.Input);
                    break;
                case 2:
                    ContactsPickerRecyclerviewFragment.move(ContactsPickerRecyclerviewFragment.Type.GroupAudioCall, null, null);
                    break;
                case 3:
                    ContactsPickerRecyclerviewFragment.move(ContactsPickerRecyclerviewFragment.Type.GroupVideoCall,null, null);
                    break;
                case 4:
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.CreateMeeting, null);
                    break;
                default: {
                    // Entries with no saved contact get one added from the call's number, name and
                    // gid before the popup opens.
                    AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(callLog.phoneNumber);
                    if (contact == null) {
                        contact = AppDataManager.getInstance().addContact(callLog.phoneNumber, callLog.displayName, callLog.gid);
                    }
                    if (callLog.isGroup) {
                        // Only ids longer than one character are looked up as meetings; a found
                        // meeting opens the popup variant that carries it.
                        if (callLog.id.length() > 1) {
                            AppCommon.MeetingInfo meetingInfo = AppDataManager.getInstance().getMeeting(callLog.id);
                            if (meetingInfo != null) {
                                MainActivity.getThis().showContactPopupDialogFromRecents(MainActivity.getThis(), contact, contact.gid, meetingInfo);
                            } else {
                                MainActivity.getThis().showContactPopupDialog(MainActivity.getThis(), contact, contact.gid);
                            }
                        } else {
                            MainActivity.getThis().showContactPopupDialog(MainActivity.getThis(), contact, contact.gid);
                        }
                    } else {
                        MainActivity.getThis().showContactPopupDialog(MainActivity.getThis(), contact, contact.gid);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Item ids equal positions, so an entry's id changes when rows above it are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
