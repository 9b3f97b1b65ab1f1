/*
 * Backs an expandable contact list in which each contact is a group row with exactly one child row
 * holding audio, video, chat and details actions. setData rebuilds the shown contacts from a
 * source list. It drops temp entries and, in search mode, contacts that don't match. It also
 * builds a parallel list of bitmap requests, so index i in both lists refers to the same contact.
 * getGroupView binds the name, number, blocked icon, type badge, presence and photo, loading the
 * photo through MainActivity's shared bitmap loader. Tapping the photo routes by the contact's
 * state to the contact popup, the invite dialog or the invite-friends screen. getChildView binds
 * the four actions to the contact of its group.
 */
package com.ixrofen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.Lang;

import java.util.ArrayList;
import java.util.List;

class ContactsExpandableListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "ContactsExpandableListAdapter";

    private final LayoutInflater mInflater;
    /**
     * mContacts and mBitmapInfos must stay aligned by index; setData clears both together and
     * appends to both for each kept contact.
     */
    private final List<AppCommon.MyContact> mContacts = new ArrayList<>();
    private final List<BitmapLoadingProcess.BitmapInfo> mBitmapInfos = new ArrayList<>();
    /**
     * Read once from a dimension resource; getDimension returns pixels, which are used as both the
     * width and the height of each photo request.
     */
    private final float PIC_SIZE;

    ContactsExpandableListAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PIC_SIZE = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
    }

    /**
     * Returns how many contacts were kept, which is the match count when searching, and notifies
     * the list so it redraws.
     */
    public int setData(List<AppCommon.MyContact> srcContacts, boolean isSearchOn, String sqrStr) {
        mContacts.clear();
        mBitmapInfos.clear();
        for (int loop = 0; loop < srcContacts.size(); loop++) {
            AppCommon.MyContact contact = srcContacts.get(loop);
            if (contact.isTemp) {
                continue;
            }
            // normalize changes the source objects themselves, because the same instances are
            // stored, and it runs only on non-temp contacts before the search test.
            contact.normalize();
            boolean toAdd = false;
            if (isSearchOn) {
                if (contact.contains(sqrStr, true)) {
                    toAdd = true;
                }
            } else {
                toAdd = true;
            }
            if (toAdd) {
                // mContacts.size() is read before the add, so it is the index the contact is about
                // to take; for example, the third kept contact gets 2 even if it sat later in the
                // source list.
                setBitmapPic(mContacts.size(), contact);
                mContacts.add(contact);
            }
        }
        this.notifyDataSetChanged();
        return mContacts.size();
    }

    private void setBitmapPic(final int pos, AppCommon.MyContact contact) {
        // The key joins phone number and gid with an underscore; for example, phone "555" and gid
        // 3 give "555_3".
        BitmapLoadingProcess.BitmapInfo bitmapInfo = new BitmapLoadingProcess.BitmapInfo(contact.phoneNumber + "_" + contact.gid, pos, -1);
        // A value other than -1 means the contact has a fixed icon resource, which is used instead
        // of any downloaded file or photo URI.
        if (contact.extraOptResId != -1) {
            bitmapInfo.setDefaultResId(contact.extraOptResId);
        } else {
            bitmapInfo.setDownloadPathOrUri(contact.downloadedPath, contact.photoUri);
        }
        bitmapInfo.setSize(PIC_SIZE, PIC_SIZE);
        // The display character is derived from the contact's UI name.
        bitmapInfo.setDisplayChar(AppCommon.getCharForCustomPic(contact.uiDisplayName));
        mBitmapInfos.add(bitmapInfo);
    }

    private BitmapLoadingProcess.BitmapInfo getBitmapInfo(int pos) {
        return mBitmapInfos.get(pos);
    }

    @Override
    public int getGroupCount() {
        return mContacts.size();
    }

    @Override
    public AppCommon.MyContact getGroup(int groupPosition) {
        return mContacts.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, and hasStableIds reports false, so ids change whenever setData
        // changes the list.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View ivConvertView, ViewGroup parent) {
        View convertView = ivConvertView;
        final ViewHolder holder;
        // A new row is inflated and its views are looked up once, then cached in the tag. Setup
        // that never changes per contact, such as hiding the call and message holders, single-line
        // text and hidden presence text, is done only here.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contact_item_row, parent, false);
            holder = new ViewHolder();
            holder.rlCallHolder = (RelativeLayout) convertView.findViewById(R.id.ctrRlCallHolder);
            holder.rlMsgHolder = (RelativeLayout) convertView.findViewById(R.id.ctrRlMsgHolder);
            holder.ivContactPhoto = (ImageView) convertView.findViewById(R.id.cntirIvPhoto);
            holder.tvContactPhotoChar = (TextView) convertView.findViewById(R.id.cntirTvChar);
            holder.tvDisplayName = (TextView) convertView.findViewById(R.id.cntirTvDisplayName);
            holder.tvPresence = (TextView) convertView.findViewById(R.id.cntirTvPresence);
            holder.vBuddyPresence = convertView.findViewById(R.id.cntirVBuddyPresence);
            holder.ivBlocked = (ImageView) convertView.findViewById(R.id.cntirIvBlocked);
            holder.tvCustomMsg = (TextView) convertView.findViewById(R.id.cntirTvCustomMsg);
            holder.tvType = (TextView) convertView.findViewById(R.id.cntirTvType);

            // Clipping makes the photo and its letter follow the outline of their background.
            holder.ivContactPhoto.setClipToOutline(true);
            holder.tvContactPhotoChar.setClipToOutline(true);
            // The layout's own background is saved so the share branch can remove it and later
            // binds of a recycled row can restore it.
            holder.photoBackground = holder.ivContactPhoto.getBackground();

            convertView.setTag(holder);

            holder.rlCallHolder.setVisibility(View.GONE);
            holder.rlMsgHolder.setVisibility(View.GONE);
            holder.tvDisplayName.setSingleLine();
            holder.tvPresence.setSingleLine();
            holder.tvCustomMsg.setSingleLine();
            holder.tvType.setSingleLine();
            holder.tvPresence.setVisibility(View.GONE);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final AppCommon.MyContact contact = getGroup(groupPosition);
        holder.tvDisplayName.setText(Html.fromHtml(contact.uiDisplayName));
        holder.tvDisplayName.setTextColor(MainActivity.getColorAppDisplayText());
        holder.tvCustomMsg.setText(contact.phoneNumber);

        holder.ivBlocked.setVisibility(contact.isBlocked ? View.VISIBLE : View.GONE);

        // The share entry gets a tinted system icon and no number. The else branch clears the tint
        // and restores the background, so a recycled row does not keep the share look.
        if (contact.extraOptResId == android.R.drawable.ic_menu_share) {
            holder.ivContactPhoto.setImageResource(android.R.drawable.ic_menu_share);
            holder.ivContactPhoto.setColorFilter(MainActivity.getColorAppIcon(false));
            holder.ivContactPhoto.setVisibility(View.VISIBLE);
            holder.tvContactPhotoChar.setVisibility(View.GONE);

            holder.tvCustomMsg.setVisibility(View.GONE);
            holder.ivContactPhoto.setBackground(null);
        } else {
            holder.ivContactPhoto.clearColorFilter();
            holder.ivContactPhoto.setBackground(holder.photoBackground);
            MainActivity.mBmLoader.loadBitmap(holder.ivContactPhoto, holder.tvContactPhotoChar, getBitmapInfo(groupPosition));
            holder.tvCustomMsg.setVisibility(View.VISIBLE);
        }
        // The else branch resets the background and compound drawables, so a recycled row that
        // showed the invite badge loses it.
        if (contact.invite) {
            holder.tvType.setText(Lang.getText("W40", "INVITE"));
            holder.tvType.setTextColor(Color.BLACK);
            holder.tvType.setBackgroundColor(AppUtils.getResourceColor(R.color.custom_pic_default));
        } else {
            holder.tvType.setText(contact.uiType);
            holder.tvType.setTextColor(Color.GRAY);
            holder.tvType.setBackground(null);
            holder.tvType.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
        // Presence is shown only for contacts that are neither invites nor the share entry.
        if (!contact.invite && (contact.extraOptResId != android.R.drawable.ic_menu_share)) {
            holder.vBuddyPresence.setVisibility(View.VISIBLE);
            AppUtils.updateBuddyPresence(true, contact.isKnownContact(), holder.vBuddyPresence, contact.presence);
        } else {
            holder.vBuddyPresence.setVisibility(View.GONE);
        }

        // The listeners are created on every bind, so each one captures the contact currently in
        // this row.
        holder.tvContactPhotoChar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContactDialog(contact);
            }
        });

        holder.ivContactPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContactDialog(contact);
            }
        });

        return convertView;
    }

    /**
     * Checks run in order: active contacts open the popup, then invites open the invite dialog,
     * and any other contact reaches the last branch.
     */
    private void showContactDialog(AppCommon.MyContact contact) {
        if (contact.isActive) {
            MainActivity.getThis().showContactPopupDialog(MainActivity.getThis(), contact, null);
        } else if (contact.invite) {
            ContactsFragment.showInviteDialog(contact);
        } else {
            // Invites were handled above, so only a contact with an empty number and the share
            // icon reaches invite-friends; other inactive contacts do nothing.
            if (TextUtils.isEmpty(contact.phoneNumber) && (contact.invite || (contact.extraOptResId == android.R.drawable.ic_menu_share))) {
                // The input info is set before the switch, so it is in place when the
                // InviteContact fragment starts.
                UserInputFragment.setInputInfo(AppCommon.UserInputType.InviteFriends,
                        Lang.getText("V14", "Invite friends"), "", -1);
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.InviteContact);
            }
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public AppCommon.MyContact getChild(int groupPosition, int childPosition) {
        // The child resolves to the same contact as its group.
        return mContacts.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View ivConvertView, ViewGroup parent) {
        View convertView = ivConvertView;
        final ViewHolder holder;
        // The child uses its own layout and fills only the action fields of the holder; the
        // localized labels and colours are set once, at inflation.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contact_item_child_row, parent, false);

            holder = new ViewHolder();
            holder.llAudioCall = (LinearLayout) convertView.findViewById(R.id.cicrLlAudioCall);
            holder.llVideoCall = (LinearLayout) convertView.findViewById(R.id.cicrLlVideoCall);
            holder.llMessage = (LinearLayout) convertView.findViewById(R.id.cicrLlMessage);
            holder.llDetails = (LinearLayout) convertView.findViewById(R.id.cicrLlDetails);
            holder.tvAudioCall = (TextView) convertView.findViewById(R.id.cicrTvAudioCall);
            holder.tvVideoCall = (TextView) convertView.findViewById(R.id.cicrTvVideoCall);
            holder.tvMessage = (TextView) convertView.findViewById(R.id.cicrTvMessage);
            holder.tvDetails = (TextView) convertView.findViewById(R.id.cicrTvDetails);
            holder.vChildDivider = convertView.findViewById(R.id.cicrVChildDivider);

            holder.tvAudioCall.setText(Lang.getText("V124", "Audio"));
            holder.tvVideoCall.setText(Lang.getText("V300", "Video"));
            holder.tvMessage.setText(Lang.getText("V299", "Chat"));
            holder.tvDetails.setText(Lang.getText("V301", "Details"));
            holder.tvAudioCall.setTextColor(MainActivity.getColorAppDisplaySubText());
            holder.tvVideoCall.setTextColor(MainActivity.getColorAppDisplaySubText());
            holder.tvMessage.setTextColor(MainActivity.getColorAppDisplaySubText());
            holder.tvDetails.setTextColor(MainActivity.getColorAppDisplaySubText());

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rebind on every call so a recycled child row acts on its current contact
        final AppCommon.MyContact contact = mContacts.get(groupPosition);
        holder.llAudioCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The second argument is false from the audio button and true from the video
                // button below.
                MocaBridge.callStart(contact.phoneNumber, false);
            }
        });

        holder.llVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MocaBridge.callStart(contact.phoneNumber, true);
            }
        });

        holder.llMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.getThis().doMcChat(contact.phoneNumber);
            }
        });

        holder.llDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The details action opens BuddyProfile with this contact passed along.
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.BuddyProfile, contact);
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        // False because the ids are positions that shift when the data changes.
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    /**
     * One holder type serves both row kinds. Group rows fill only the photo, text and presence
     * fields, child rows fill only the action fields, and the rest stay null.
     */
    private static class ViewHolder {
        private LinearLayout llAudioCall;
        private LinearLayout llVideoCall;
        private LinearLayout llMessage;
        private LinearLayout llDetails;
        private RelativeLayout rlCallHolder;
        private RelativeLayout rlMsgHolder;
        private ImageView ivContactPhoto;
        private Drawable photoBackground;
        private TextView tvContactPhotoChar;
        private TextView tvDisplayName;
        private TextView tvPresence;
        private View vBuddyPresence;
        private ImageView ivBlocked;
        private TextView tvCustomMsg;
        private TextView tvType;
        private TextView tvAudioCall;
        private TextView tvVideoCall;
        private TextView tvMessage;
        private TextView tvDetails;
        private View vChildDivider;
    }
}
