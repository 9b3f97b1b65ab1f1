/*
 * Row holders that mirror database records for contacts, the account, groups, group members,
 * messages, purchases, status posts, media and notification settings. Each starts from defaults of
 * empty strings, false flags and -1 for unset times. Several of them diff the held row against a
 * fresh platform object and return a ContentValues with only the changed columns. A caller can
 * load a stored row into one of these objects, pass the incoming object, and write back just that
 * map. Setters turn stored integers back into enums, most mapping -1 to a default and some also
 * catching out-of-range indexes, while a shared helper decompresses short message text in place.
 */
package com.brivera.android;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * The class is package-private and final, with only static members and nested types, so it serves
 * as a namespace for the row types and the helper.
 */
final class DB_Common {

    // ********************************************************************************************************************************************
    // Inner Classes

    // Contact value : (structure)
    static class ContactValue {

        public String rDisplayName;
        public String rMobileNo;
        public String ccode;
        public String rawMobileNo;
        public String rType;
        public String presence;
        public String statusMsg;
        public String picture;
        public String downloadPath;
        public String email;
        public ContactState state;
        /**
         * A lastSeenAt of -1, as set by reset, marks a last-seen time that was never stored;
         * getContactStatusValues then writes the incoming value whatever it is.
         */
        public long lastSeenAt;
        public boolean isHidden;
        public boolean isBlocked;
        public boolean isServerContact;
        protected boolean isMuted;
        protected boolean isDeleted;
        protected boolean iAmBlocked;

        /**
         * Copies a platform contact field by field; isHidden and iAmBlocked are not taken from the
         * contact and keep Java's default false. The state goes through setState with its ordinal,
         * so it follows the same integer mapping as a value read from the State column.
         */
        public ContactValue(MOCA_CONTACT contact) {
            rDisplayName = contact.displayName;
            rMobileNo = contact.mobileNo;
            ccode = contact.ccode;
            rawMobileNo = contact.rawMobileNo;
            rType = contact.type;
            presence = contact.presence;
            statusMsg = contact.statusMsg;
            picture = contact.photoUri;
            downloadPath = contact.downloadPath;
            email = contact.email;
            setState(contact.state.ordinal());
            lastSeenAt = contact.lastSeenAt;
            isMuted = contact.isMuted;
            isBlocked = contact.isBlocked;
            isDeleted = contact.isDeleted;
            isServerContact = contact.isServerContact;
        }

        /**
         * Maps a stored integer to ContactState: 2 gives LoggedIn, 1 gives Registered, and every
         * other value, such as -1 or 7, gives NotRegistered. These match the enum's ordinals, so
         * setState(s.ordinal()) gives back s.
         */
        public void setState(int state) {
            switch (state) {
                case 2:
                    this.state = ContactState.LoggedIn;
                    break;

                case 1:
                    this.state = ContactState.Registered;
                    break;

                default:
                    this.state = ContactState.NotRegistered;
                    break;
            }
        }

        public ContactValue() {
            reset();
        }

        /**
         * Restores the unset row: empty strings, NotRegistered, lastSeenAt -1 and all flags false.
         * The no-argument constructor relies on it, so no string field of a new instance starts
         * null.
         */
        public void reset() {
            rDisplayName = "";
            rMobileNo = "";
            ccode = "";
            rawMobileNo = "";
            rType = "";
            presence = "";
            statusMsg = "";
            picture = "";
            downloadPath = "";
            email = "";
            state = ContactState.NotRegistered;
            lastSeenAt = -1;
            isHidden = false;
            isBlocked = false;
            isDeleted = false;
            iAmBlocked = false;
            isMuted = false;
            isServerContact = false;
        }

        /**
         * Treats this object as the stored row and the contact as incoming, and returns only the
         * columns that differ, each holding the contact's value; an empty map means nothing needs
         * writing. Column keys are DB_AddressBook.Column enum names. Most string checks are left
         * to MocaUtil.isUpdated, while enums and flags are compared directly.
         */
        public ContentValues getContentValues(MOCA_CONTACT contact) {
            ContentValues values = new ContentValues();
            boolean updated = false;

            // An empty incoming ccode never overwrites the stored one, whatever isUpdated would
            // report.
            updated = !TextUtils.isEmpty(contact.ccode) && MocaUtil.isUpdated(ccode, contact.ccode);
            if (updated) {
                values.put(DB_AddressBook.Column.CCode.name(), contact.ccode);
            }

            updated = MocaUtil.isUpdated(rawMobileNo, contact.rawMobileNo);
            if (updated) {
                values.put(DB_AddressBook.Column.RawMobileNo.name(), contact.rawMobileNo);
            }

            updated = MocaUtil.isUpdated(downloadPath, contact.downloadPath);
            if (updated) {
                values.put(DB_AddressBook.Column.DownloadPath.name(), contact.downloadPath);
            }

            // picture is only filled in when none is stored yet
            updated = TextUtils.isEmpty(picture) && MocaUtil.isUpdated(picture, contact.photoUri);
            if (updated) {
                values.put(DB_AddressBook.Column.Picture.name(), contact.photoUri);
            }

            updated = MocaUtil.isUpdated(rDisplayName, contact.displayName);
            if (updated) {
                values.put(DB_AddressBook.Column.RName.name(), contact.displayName);
            }

            // Same guard as for ccode: an empty incoming type leaves RType as stored.
            updated = !TextUtils.isEmpty(contact.type) && MocaUtil.isUpdated(rType, contact.type);
            if (updated) {
                values.put(DB_AddressBook.Column.RType.name(), contact.type);
            }

            updated = MocaUtil.isUpdated(email, contact.email);
            if (updated) {
                values.put(DB_AddressBook.Column.Email.name(), contact.email);
            }

            // States are compared and stored by ordinal, so setState can turn the column value
            // back into the enum on read.
            if (state.ordinal() != contact.state.ordinal()) {
                values.put(DB_AddressBook.Column.State.name(), contact.state.ordinal());
            }

            // get status values of contact
            values = getContactStatusValues(values, contact);

            if (isServerContact != contact.isServerContact) {
                values.put(DB_AddressBook.Column.IsServerContact.name(), contact.isServerContact);
            }

            if (isBlocked != contact.isBlocked) {
                values.put(DB_AddressBook.Column.Blocked.name(), contact.isBlocked);
            }

            if (iAmBlocked != contact.iAmBlocked) {
                values.put(DB_AddressBook.Column.IAB.name(), contact.iAmBlocked);
            }

            if (isMuted != contact.isMuted) {
                values.put(DB_AddressBook.Column.IsMuted.name(), contact.isMuted);
            }

            if (isDeleted != contact.isDeleted) {
                values.put(DB_AddressBook.Column.Deleted.name(), contact.isDeleted);
            }

            // When the contact has just become blocked, DownloadPath is forced to empty.
            // ContentValues.put replaces an earlier key, so this must stay after the DownloadPath
            // diff above or the path could be written instead.
            if (contact.isBlocked && !isBlocked) {
                values.put(DB_AddressBook.Column.DownloadPath.name(), "");
            }

            return values;
        }

        /**
         * Adds presence, last-seen and status-message columns to values, creating the map when it
         * is null, so it can run alone or inside getContentValues. If the contact is blocked
         * either way, only presence is written, as the Offline name, and it is skipped when the
         * stored presence already equals that name ignoring case. Last-seen and status message
         * then stay as stored. Otherwise last-seen is written when the stored value is -1 or
         * differs, and presence and status message are written when isUpdated reports a change.
         */
        public ContentValues getContactStatusValues(ContentValues values, MOCA_CONTACT contact) {
            if (values == null) {
                values = new ContentValues();
            }
            if (contact.isBlocked || contact.iAmBlocked) {
                if (TextUtils.isEmpty(presence) || !presence.equalsIgnoreCase(MOCA_USER_PRESENCE.Offline.name())) {
                    values.put(DB_AddressBook.Column.Presence.name(), MOCA_USER_PRESENCE.Offline.name());
                }
            } else {
                // Example: stored -1 and incoming -1 still writes -1, because a stored -1 means
                // the column was never filled.
                if (lastSeenAt == -1 || lastSeenAt != contact.lastSeenAt) {
                    values.put(DB_AddressBook.Column.Lastseen.name(), contact.lastSeenAt);
                }

                if (MocaUtil.isUpdated(presence, contact.presence)) {
                    values.put(DB_AddressBook.Column.Presence.name(), contact.presence);
                }

                if (MocaUtil.isUpdated(statusMsg, contact.statusMsg)) {
                    values.put(DB_AddressBook.Column.StatusMsg.name(), contact.statusMsg);
                }
            }

            return values;
        }

        @Override
        public String toString() {
            return toString(true);
        }

        /**
         * Returns an empty string for either argument; the no-argument toString passes true.
         */
        public String toString(boolean fullString) {
            return "";
        }

    }

    static class AccountValue {

        public String mobileNo;
        public String udid;
        public String displayName;
        public String email;
        public String deviceName;
        public String ccode;
        public ContactState state;
        /**
         * The Offline initializer is replaced by reset in the constructor, so a new AccountValue
         * starts Online.
         */
        public MOCA_USER_PRESENCE presence = MOCA_USER_PRESENCE.Offline;
        public String statusMsg;
        public String pictureUrl;
        public String mapUrl;
        public long lastSyncTime;
        public long authTimer = -1;
        public long firstLoginAt = -1;
        public long lastLoginAt = -1;
        public long time;
        public boolean isReadReceiptsOn = true;
        public boolean hideContacts;
        public String deviceToken;
        public String geoLatLng = "";

        public AccountValue() {
            reset();
        }

        /**
         * The roles are the reverse of ContactValue: the argument is the stored row and this
         * object holds the new values, so each differing column gets this object's value. Only
         * nine fields are compared, and the argument's string fields must be non-null, since
         * equals is called on them.
         */
        public ContentValues getContentValues(AccountValue value) {
            ContentValues values = new ContentValues();

            if (!value.udid.equals(udid)) {
                values.put(DB_AccountTable.Column.UDID.name(), udid);
            }
            if (!value.displayName.equals(displayName)) {
                values.put(DB_AccountTable.Column.DisplayName.name(), displayName);
            }
            if (!value.email.equals(email)) {
                values.put(DB_AccountTable.Column.Email.name(), email);
            }
            if (!value.deviceName.equals(deviceName)) {
                values.put(DB_AccountTable.Column.DeviceName.name(), deviceName);
            }
            if (value.presence != presence) {
                // Presence is stored as the enum's string form, unlike State, which is stored as
                // its ordinal.
                values.put(DB_AccountTable.Column.Presence.name(), "" + presence);
            }
            if (value.state != state) {
                values.put(DB_AccountTable.Column.State.name(), state.ordinal());
            }
            // A lastSyncTime of 0 or -1 is never written, so a reset object cannot clear a stored
            // sync time.
            if (lastSyncTime > 0 && value.lastSyncTime != lastSyncTime) {
                values.put(DB_AccountTable.Column.LastSyncTime.name(), lastSyncTime);
            }
            if (value.isReadReceiptsOn != isReadReceiptsOn) {
                values.put(DB_AccountTable.Column.ReadReceipts.name(), isReadReceiptsOn);
            }
            if (!value.pictureUrl.equals(pictureUrl)) {
                values.put(DB_AccountTable.Column.Picture.name(), pictureUrl);
            }
            // Any change also stamps Time with the current wall-clock milliseconds; with no
            // changes the map stays empty, so a caller can skip the update.
            if (values.size() != 0) {
                values.put(DB_AccountTable.Column.Time.name(), System.currentTimeMillis());
            }
            return values;
        }

        /**
         * reset does not touch authTimer, firstLoginAt, lastLoginAt or geoLatLng, which keep their
         * current values.
         */
        public void reset() {
            mobileNo = "";
            udid = "";
            displayName = "";
            email = "";
            deviceName = "";
            ccode = "";
            presence = MOCA_USER_PRESENCE.Online;
            statusMsg = "";
            pictureUrl = "";
            mapUrl = "";
            state = ContactState.NotRegistered;
            lastSyncTime = -1;
            time = -1;
            isReadReceiptsOn = true;
            hideContacts = false;
            deviceToken = "";
        }

        /**
         * Uses the same integer mapping as ContactValue.setState: 2 gives LoggedIn, 1 gives
         * Registered, anything else gives NotRegistered.
         */
        public void setState(int state) {
            switch (state) {
                case 2:
                    this.state = ContactState.LoggedIn;
                    break;

                case 1:
                    this.state = ContactState.Registered;
                    break;

                default:
                    this.state = ContactState.NotRegistered;
                    break;
            }
        }

        @Override
        public String toString() {
            return "";
        }

    }

    static class GroupValue {

        public String omobileNo;
        public String ccode;
        public String gid;
        public String name;
        public String statusMsg;
        public String pictureUrl;
        public boolean isEnabled;
        public boolean isDeleted;
        public long    createdAt;

        GroupValue() {
            omobileNo = "";
            ccode = "";
            gid = "";
            name = "";
            statusMsg = "";
            pictureUrl = "";
            isEnabled = true;
            isDeleted = false;
            createdAt = -1;

        }

        /**
         * Copies owner, country code, id, name, enabled flag and creation time from the group.
         * statusMsg and pictureUrl start empty, and isDeleted starts false rather than taken from
         * group.
         */
        GroupValue(MOCA_GROUP_CONTACT group) {
            statusMsg = "";
            pictureUrl = "";
            isDeleted = false;
            omobileNo = group.mobileNo;
            ccode = group.ccode;
            gid = group.groupId;
            name = group.groupName;
            isEnabled = group.isEnabled;
            createdAt = group.createdAt;
        }

        /**
         * Unlike the no-argument constructor, reset leaves pictureUrl null rather than empty.
         */
        public void reset() {
            omobileNo = "";
            ccode = "";
            gid = "";
            name = "";
            statusMsg = "";
            pictureUrl = null;
            isEnabled = true;
            isDeleted = false;
            createdAt = -1;
        }

        /**
         * Diffs this stored group against the incoming one and returns changed columns keyed by
         * DB_GroupTable.Column names. The name is checked through isUpdated, and the flags are
         * compared directly.
         */
        public ContentValues getContentValues(MOCA_GROUP_CONTACT group) {
            ContentValues values = new ContentValues();
            if (MocaUtil.isUpdated(name, group.groupName)) {
                values.put(DB_GroupTable.Column.GName.name(), group.groupName);
            }
            if (isEnabled != group.isEnabled) {
                values.put(DB_GroupTable.Column.IsEnabled.name(), group.isEnabled);
            }
            if (isDeleted != group.isDeleted) {
                values.put(DB_GroupTable.Column.IsDeleted.name(), group.isDeleted);
            }
            // A stored createdAt of -1 means it was never filled, so CreatedAt is written even
            // when the incoming value is also -1.
            if (createdAt == -1 || createdAt != group.createdAt) {
                values.put(DB_GroupTable.Column.CreatedAt.name(), group.createdAt);
            }
            return values;
        }

        @Override
        public String toString() {
            return "";
        }

    }

    static class GroupContactValue {
        public String transactionId;
        public String gid;
        public String rMobileNo;
        public String rDispName;
        /**
         * Holds a MOCA_GROUP_ROLE ordinal, which defaults to the participant role.
         */
        public int role;
        public boolean historyOn;
        public int state;

        /**
         * Only transactionId and role are set here; gid, rMobileNo and rDispName stay null until
         * reset, which also clears historyOn and sets state to 0.
         */
        public GroupContactValue() {
            transactionId = "";
            role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal();
        }

        public void reset() {
            transactionId = "";
            gid = "";
            rMobileNo = "";
            rDispName = "";
            role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal();
            historyOn = false;
            state = 0;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * The ordinals 0, 1 and 2 are the integers stored in State columns and decoded by both
     * setState methods.
     */
    enum ContactState {
        NotRegistered,
        Registered,
        LoggedIn
    }

    static class ImValue {

        public String imId;
        public String gid;
        public boolean isReceived;
        public String rMobileNo;
        public String message;
        public boolean isCompressed;
        public MOCA_IM_TYPE type;
        public MOCA_DIRECTION_STATUS localStatus;
        public MOCA_DIRECTION_STATUS status;
        public MocaSettings.ReviewStatus reviewStatus;
        public String reviewBy;
        public String trackId;
        public long time;
        public long readTime;
        public long lastEditTime;
        public String ttl;
        /**
         * A value of -1 means the message has no expiry; setReceived derives it from ttl.
         */
        public long     expireAt;
        public boolean isDeleted;
        public boolean isStarred;
        public boolean isEdited;
        public boolean mark4Delete;
        public String recall;
        public String extra1;
        public String extra2;

        ImValue() {
            imId = "";
            gid = "";
            isReceived = false;
            rMobileNo = "";
            isCompressed = false;
            message = "";
            ttl = "";
            type = MOCA_IM_TYPE.Text;
            time = -1;
            readTime = -1;
            lastEditTime = -1;
            expireAt = -1;
            localStatus = MOCA_DIRECTION_STATUS.Read;
            status = MOCA_DIRECTION_STATUS.Sent;
            reviewStatus = MocaSettings.ReviewStatus.None;
            reviewBy = "";
            trackId = "";
            isDeleted = false;
            isStarred = false;
            mark4Delete = false;
            recall = "";
            isEdited = false;
            extra1 = "";
            extra2 = "";
        }

        /**
         * Starts from the same defaults as the no-argument constructor, then copies from im. ttl,
         * expireAt, isDeleted and both extras keep their defaults.
         */
        ImValue(MOCA_IM im) {
            imId = "";
            gid = "";
            isReceived = false;
            rMobileNo = "";
            isCompressed = false;
            message = "";
            ttl = "";
            type = MOCA_IM_TYPE.Text;
            time = -1;
            readTime = -1;
            lastEditTime = -1;
            expireAt = -1;
            localStatus = MOCA_DIRECTION_STATUS.Read;
            status = MOCA_DIRECTION_STATUS.Sent;
            reviewStatus = MocaSettings.ReviewStatus.None;
            reviewBy = "";
            trackId = "";
            isDeleted = false;
            isStarred = false;
            mark4Delete = false;
            recall = "";
            isEdited = false;
            extra1 = "";
            extra2 = "";

            this.imId = im.imId;
            this.rMobileNo = im.mobileno;
            this.isCompressed = im.isCompressed;
            this.message = im.message;
            this.gid = im.gid;
            this.isReceived = im.isReceived;
            this.isStarred = im.isStarred;

            this.time = im.time;
            this.readTime = im.readTime;
            this.lastEditTime = im.lastEditTime;
            this.localStatus = im.localStatus;
            this.status = im.status;
            this.reviewStatus = im.reviewStatus;
            this.reviewBy = im.reviewBy;
            this.trackId = im.trackId;
            this.isEdited = im.isEdited;
            // The row is flagged for deletion if any of the three delete marks on im is set.
            this.mark4Delete = im.mark4Delete || im.mark4DelOnMo || im.mark4DelOnMt;
            this.recall = im.recall;
            this.type = im.type;
        }

        /**
         * Fills the row for an incoming message: type Text, status Delivered and isReceived true,
         * whatever the fields held before.
         */
        void setReceived(String imId, String gid, String sender, String message, long time, String ttl) {
            this.imId = imId;
            this.gid = gid;
            this.rMobileNo = sender;
            this.message = message;
            this.ttl = ttl;

            this.time = time;
            // The ttl is parsed with -1 as the fallback, and a positive value is added to time as
            // is, so expireAt shares time's unit. Example: time 5000 and ttl "60" give 5060, while
            // ttl "" or "0" gives -1.
            long ttlSec = MocaUtil.parseLong(ttl, -1);
            expireAt = (ttlSec > 0)? (this.time + ttlSec) : -1;


            type = MOCA_IM_TYPE.Text;
            status = MOCA_DIRECTION_STATUS.Delivered;
            isReceived = true;
        }

        /**
         * An out-of-range index throws ArrayIndexOutOfBoundsException, which is swallowed, so type
         * keeps its previous value; for example, -1 leaves the constructor's Text.
         */
        public void setType(int type) {
            try {
                this.type = MOCA_IM_TYPE.values()[type];
            } catch (Exception e) {

            }
        }

        // Parameter 1: true - set 'local-status'; false - set 'status'.
        // Parameter 2: value to be set.
        public void setStatus(boolean isLocalStatus, int status) {
            // Unlike setType, a bad ordinal does not leave the field as it was: the catch sets the
            // chosen field to Sent.
            try {
                if (isLocalStatus)
                    this.localStatus = MOCA_DIRECTION_STATUS.values()[status];
                else
                    this.status = MOCA_DIRECTION_STATUS.values()[status];
            } catch (Exception e) {
                if (isLocalStatus)
                    this.localStatus = MOCA_DIRECTION_STATUS.Sent;
                else
                    this.status = MOCA_DIRECTION_STATUS.Sent;
            }
        }

        /**
         * Diffs this stored message against im and returns changed columns keyed by
         * DB_ImTable.Column names. The ImId check also handles a null stored id by writing the
         * incoming one.
         */
        public ContentValues getContentValues(MOCA_IM im) {
            ContentValues values = new ContentValues();

            // compare imId
            if (imId == null || !imId.equals(im.imId)) {
                values.put(DB_ImTable.Column.ImId.name(), im.imId);
            }

            // compare recall - delete specific im
            if (MocaUtil.isUpdated(recall, im.recall)) {
                boolean recallImDb = MocaUtil.parseBoolean(im.recall, false);
                if (recallImDb) {
                    values.put(DB_ImTable.Column.Mark4Delete.name(), true);
                }
            }

            // compare isCompressed
            if (isCompressed != im.isCompressed) {
                values.put(DB_ImTable.Column.IsCompressed.name(), im.isCompressed);
            }

            // compare message
            if (MocaUtil.isUpdated(message, im.message)) {
                values.put(DB_ImTable.Column.Message.name(), im.message);
            }

            // compare mobile-no
            if (MocaUtil.isUpdated(rMobileNo, im.mobileno)) {
                values.put(DB_ImTable.Column.RMobileno.name(), im.mobileno);
            }

            // compare isStarred
            if (isStarred != im.isStarred) {
                values.put(DB_ImTable.Column.IsStarred.name(), im.isStarred);
            }

            // compare reviewStatus
            if (reviewStatus != im.reviewStatus) {
                values.put(DB_ImTable.Column.ReviewStatus.name(), im.reviewStatus.ordinal());
            }

            // compare reviewBy
            if (MocaUtil.isUpdated(reviewBy, im.reviewBy)) {
                values.put(DB_ImTable.Column.ReviewBy.name(), im.reviewBy);
            }

            // compare trackId
            if (MocaUtil.isUpdated(trackId, im.trackId)) {
                values.put(DB_ImTable.Column.TrackId.name(), im.trackId);
            }

            // compare direction status
            if (status != im.status && status != MOCA_DIRECTION_STATUS.Read) {
                values.put(DB_ImTable.Column.Status.name(), im.status.ordinal());
            }

            // The same Read rule applies to the local status.
            if (localStatus != im.localStatus && localStatus != MOCA_DIRECTION_STATUS.Read) {
                values.put(DB_ImTable.Column.LocalStatus.name(), im.localStatus.ordinal());
            }

            // compare time
            if (time != im.time && im.time != -1) {
                values.put(DB_ImTable.Column.Time.name(), im.time);
            }

            // compare isEdited
            if (isEdited != im.isEdited) {
                values.put(DB_ImTable.Column.IsEdited.name(), im.isEdited);

            // When some other device edit the message
            // But this record didn't update
                if (im.isEdited && lastEditTime <= 0) {
                    // This runs only when the stored row has no positive edit time. The field is
                    // assigned im.lastEditTime, or this row's time when that is not positive,
                    // which changes this object as a side effect. The column always gets
                    // im.lastEditTime.
                    if ((lastEditTime = im.lastEditTime) <= 0) {
                        lastEditTime = time;
                    }
                    values.put(DB_ImTable.Column.LastEditTime.name(), im.lastEditTime);
                }
            }

            return values;
        }

        /**
         * Every message type counts here except UiError and UiInfo.
         */
        public boolean isSessionType() {
            boolean value = true;
            switch(type) {

                case UiError:
                case UiInfo:
                    value = false;
                    break;

                default:
                    break;
            }

            return value;
        }

        /**
         * True only for the five listed types; checkAndDecompress relies on this to leave their
         * message text undecoded.
         */
        public boolean isSessionTypeMedia() {
            boolean value = false;
            switch(type) {

                case DocShare:
                case Audio:
                case Video:
                case Picture:
                case File:
                    value = true;
                    break;

                default:
                    break;
            }

            return value;
        }

        /**
         * A bad ordinal falls back to None instead of throwing.
         */
        public void setReviewStatus(int review) {
            try {
                reviewStatus = MocaSettings.ReviewStatus.values()[review];
            } catch (Exception ex) {
                reviewStatus = MocaSettings.ReviewStatus.None;
            }
        }

        @Override
        public String toString() {
            return "";
        }
    }

    static class PurchaseValue {

        public String pid;
        public String mobileNo;
        public boolean isPremium;
        public long activateDate;
        public long expiryDate;
        public int validity;
        public MocaSettings.MOCA_PURCHASE_RESULT status;
        public MocaSettings.MOCA_SYNC_STATE syncStatus;
        public String remark;
        public String localIp;
        public String publicIp;

        public PurchaseValue() {
            pid = "";
            mobileNo = "";
            isPremium = false;
            activateDate = -1;
            expiryDate = -1;
            validity = -1;
            status = MocaSettings.MOCA_PURCHASE_RESULT.ITEM_NOT_OWNED;
            syncStatus = MocaSettings.MOCA_SYNC_STATE.None;
            remark = "";
            localIp = "";
            publicIp = "";
        }

        /**
         * isPremium is true only when featureType is exactly "premium", case-sensitive, and
         * featureType must be non-null. mobileNo and both IP fields start empty because they are
         * not taken from subscribe.
         */
        public PurchaseValue(MocaSettings.MOCA_SUBSCRIBE subscribe) {
            mobileNo = "";
            localIp = "";
            publicIp = "";
            pid = subscribe.transactionId;
            isPremium = subscribe.featureType.equals("premium");
            activateDate = subscribe.activationDate;
            expiryDate = subscribe.expiryDate;
            validity = subscribe.validity;
            status = subscribe.status;
            syncStatus = subscribe.syncStatus;
            remark = subscribe.remarks;
        }

        /**
         * -1 maps to ITEM_NOT_OWNED. Any other value is used directly as an index with no catch,
         * so it must be a valid ordinal.
         */
        public void setStatus(int status) {
            if (status != -1) {
                this.status = MocaSettings.MOCA_PURCHASE_RESULT.values()[status];
            } else {
                this.status = MocaSettings.MOCA_PURCHASE_RESULT.ITEM_NOT_OWNED;
            }
        }

        /**
         * Same rule as setStatus: -1 maps to None, and any other value must be a valid
         * MOCA_SYNC_STATE ordinal.
         */
        public void setSyncStatus(int status) {
            if (status != -1) {
                this.syncStatus = MocaSettings.MOCA_SYNC_STATE.values()[status];
            } else {
                this.syncStatus = MocaSettings.MOCA_SYNC_STATE.None;
            }
        }

        @Override
        public String toString() {
            return "";
        }

    }

    static class ImMoreInfoValue {
        public String id;
        public String gid;
        public String rMobileNo;
        public MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE type;
        public long time;
        public String extra1;
        public String extra2;

        public ImMoreInfoValue() {
            id = "";
            gid = "";
            rMobileNo = "";
            type = MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.None;
            time = -1;
            extra1 = "";
            extra2 = "";
        }

        /**
         * -1 maps to None. Any other value indexes the enum directly with no catch, so it must be
         * a valid ordinal.
         */
        public void setType(int type) {
            if (type != -1) {
                this.type = MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.values()[type];
            } else {
                this.type = MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.None;
            }
        }

        @Override
        public String toString() {
            return "";
        }
    }

    static class MyStatusMoreInfoValue {
        public String sid;
        public String mobileNo;
        public MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE type;
        public long time;
        public String extra1;
        public String extra2;

        public MyStatusMoreInfoValue() {
            sid = "";
            mobileNo = "";
            type = MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.None;
            time = -1;
            extra1 = "";
            extra2 = "";
        }

        /**
         * Same rule as ImMoreInfoValue.setType: -1 gives None, and any other value must be a valid
         * ordinal.
         */
        public void setType(int type) {
            if (type != -1) {
                this.type = MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.values()[type];
            } else {
                this.type = MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.None;
            }
        }

        @Override
        public String toString() {
            return "";
        }
    }

    static class MyStatusValue {
        public String sid;
        public String mobileNo;
        public String caption;
        public String text;
        public String filepath;
        public String filename;
        public long filesize;
        public MocaSettings.MOCA_MYSTATUS_TYPE type;
        public String url;
        public long time;
        public String ttl;
        public long expiryAt;
        public long muteStartAt;
        public long muteEndAt;
        public int viewCount;
        public int likeCount;
        public int dislikeCount;
        public boolean isDeleted;
        public boolean isViewed;
        public String extra1;
        public String extra2;
        /**
         * The constructor does not set status, so it stays null until setDirection is called.
         */
        public MOCA_DIRECTION_STATUS status;

        public MyStatusValue() {
            sid = "";
            mobileNo = "";
            caption = "";
            text = "";
            filepath = "";
            filename = "";
            filesize = -1;
            type = MocaSettings.MOCA_MYSTATUS_TYPE.None;
            url = "";
            time = -1;
            ttl = "";
            expiryAt = -1;
            muteStartAt = -1;
            muteEndAt = -1;
            viewCount = 0;
            likeCount = 0;
            dislikeCount = 0;
            isDeleted = false;
            isViewed = false;
            extra1 = "";
            extra2 = "";
        }

        public void setType(int type) {
            if (type != -1) {
                this.type = MocaSettings.MOCA_MYSTATUS_TYPE.values()[type];
            } else {
                this.type = MocaSettings.MOCA_MYSTATUS_TYPE.None;
            }
        }

        /**
         * -1 maps to None, and any other value must be a valid MOCA_DIRECTION_STATUS ordinal,
         * since nothing catches an index error.
         */
        public void setDirection(int direction) {
            if (direction != -1) {
                this.status = MOCA_DIRECTION_STATUS.values()[direction];
            } else {
                this.status = MOCA_DIRECTION_STATUS.None;
            }
        }

        /**
         * Only the Image and Video types return true.
         */
        public boolean isFt() {
            return this.type == MocaSettings.MOCA_MYSTATUS_TYPE.Image ||
                this.type == MocaSettings.MOCA_MYSTATUS_TYPE.Video;
        }

        public static long getDefaultTtl() {
            // 24 × 3600 × 1000 = 86,400,000, one day in milliseconds; the L suffix makes the last
            // multiplication long.
            return 24 * 3600 * 1000L;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    static class MediaValue {
        public String fileId;
        public String rMobileNo;
        public String gid;
        public String filePath;
        public String displayName;
        public String fileName;
        public boolean isUpload;
        public long fileSize;
        public MocaCommon.MOCA_FILE_TYPE fileType;
        public int slideCount;
        public MocaCommon.MOCA_FILE_STATUS fileStatus;
        public long when;
        public String url;
        public String ttl;
        public boolean isDeleted;
        public long expireAt;

        public MediaValue() {
            fileId = "";
            rMobileNo = "";
            gid = "";
            displayName = "";
            isUpload = true;
            filePath = "";
            fileName = "";
            fileSize = -1;
            fileType = MocaCommon.MOCA_FILE_TYPE.None;
            url = "";
            slideCount = -1;
            fileStatus = MocaCommon.MOCA_FILE_STATUS.None;
            ttl = "";
            isDeleted = false;
            expireAt = -1;
            when = -1;
        }

        /**
         * -1, any other negative and any index past the end all give None, the last two through
         * the catch.
         */
        public void setFileType(int type) {
            try {
                if (type != -1)
                    this.fileType = MocaCommon.MOCA_FILE_TYPE.values()[type];
                else
                    this.fileType = MocaCommon.MOCA_FILE_TYPE.None;
            } catch (Exception e) {
                this.fileType = MocaCommon.MOCA_FILE_TYPE.None;
            }
        }

        /**
         * Same fallback as setFileType: -1 and any out-of-range index give None.
         */
        public void setStatus(int status) {
            try {
                if (status != -1)
                    this.fileStatus = MocaCommon.MOCA_FILE_STATUS.values()[status];
                else
                    this.fileStatus = MocaCommon.MOCA_FILE_STATUS.None;
            } catch(Exception e) {
                this.fileStatus = MocaCommon.MOCA_FILE_STATUS.None;
            }
        }

        public boolean isDocShare() {
            return (this.fileType == MocaCommon.MOCA_FILE_TYPE.DocShare);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * The ordinals are the integers that NotificationInfo.setType decodes.
     */
    enum NotificationType {
        Default,
        Contact,
        Group
    }

    /**
     * Enum-valued settings are held as ordinals in int fields, so a row read from the database and
     * the enums in MOCA_NOTIFICATIONS are compared by ordinal.
     */
    static class NotificationInfo {
        public String mobile;
        public NotificationType type;
        public String rMobileOrGid;
        public String imFilePath;
        public String callFilePath;
        public String groupFilePath;
        public int imVibrateLevel;
        public int imPopup;
        public int imNotificationColor;
        public int groupVibrateLevel;
        public int groupPopup;
        public int groupNotificationColor;
        public int callVibrateLevel;
        public boolean playSoundsIm;
        public boolean customizationOn;
        public boolean muteOn;
        public boolean notifyOn;
        public int muteType;
        public long muteExpireAt;

        public NotificationInfo() {
            mobile = "";
            type = NotificationType.Default;
            rMobileOrGid = "";
            imFilePath = "";
            callFilePath = "";
            groupFilePath = "";
            imVibrateLevel = 0;
            imPopup = 0;
            imNotificationColor = 0;
            groupVibrateLevel = 0;
            groupPopup = 0;
            groupNotificationColor = 0;
            callVibrateLevel = 0;
            playSoundsIm = false;
            customizationOn = false;
            muteOn = false;
            notifyOn = false;
            muteType = 0;
            muteExpireAt = -1;
        }

        /**
         * Any negative value gives Default. A value above 2 is not guarded and throws
         * ArrayIndexOutOfBoundsException.
         */
        protected void setType(int type) {
            if (type >= 0) {
                this.type = NotificationType.values()[type];
            } else {
                this.type = NotificationType.Default;
            }
        }

        /**
         * Diffs these stored settings against notification and returns changed columns keyed by
         * DB_NotificationTable.Column names, with enums written as ordinals. The three stored path
         * strings must be non-null, since equals is called on them.
         */
        protected ContentValues getContentValues(MocaSettings.MOCA_NOTIFICATIONS notification) {
            ContentValues values = new ContentValues();

            if (!imFilePath.equals(notification.imFilePath)) {
                values.put(DB_NotificationTable.Column.ImFilePath.name(), notification.imFilePath);
            }
            if (!callFilePath.equals(notification.callFilePath)) {
                values.put(DB_NotificationTable.Column.CallFilePath.name(), notification.callFilePath);
            }
            if (!groupFilePath.equals(notification.groupFilePath)) {
                values.put(DB_NotificationTable.Column.GroupFilePath.name(), notification.groupFilePath);
            }
            if (imVibrateLevel != notification.imVibrateLevel.ordinal()) {
                values.put(DB_NotificationTable.Column.ImVibrateLevel.name(), notification.imVibrateLevel.ordinal());
            }
            if (imPopup != notification.imPopup.ordinal()) {
                values.put(DB_NotificationTable.Column.ImPopup.name(), notification.imPopup.ordinal());
            }
            if (imNotificationColor != notification.imNotificationColor.ordinal()) {
                values.put(DB_NotificationTable.Column.ImNotificationColor.name(), notification.imNotificationColor.ordinal());
            }
            if (groupVibrateLevel != notification.groupVibrateLevel.ordinal()) {
                values.put(DB_NotificationTable.Column.GroupVibrateLevel.name(), notification.groupVibrateLevel.ordinal());
            }
            if (groupPopup != notification.groupPopup.ordinal()) {
                values.put(DB_NotificationTable.Column.GroupPopup.name(), notification.groupPopup.ordinal());
            }
            if (groupNotificationColor != notification.groupNotificationColor.ordinal()) {
                values.put(DB_NotificationTable.Column.GroupNotificationColor.name(), notification.groupNotificationColor.ordinal());
            }
            if (callVibrateLevel != notification.callVibrateLevel.ordinal()) {
                values.put(DB_NotificationTable.Column.CallVibrateLevel.name(), notification.callVibrateLevel.ordinal());
            }
            if (playSoundsIm != notification.playSoundsIm) {
                values.put(DB_NotificationTable.Column.PlaySoundsIm.name(), notification.playSoundsIm);
            }
            if (customizationOn != notification.customizationOn) {
                values.put(DB_NotificationTable.Column.CustomizationOn.name(), notification.customizationOn);
            }
            if (muteOn != notification.muteOn) {
                values.put(DB_NotificationTable.Column.MuteOn.name(), notification.muteOn);
            }
            if (notifyOn != notification.notifyOn) {
                values.put(DB_NotificationTable.Column.NotifyOn.name(), notification.notifyOn);
            }
            if (muteType != notification.muteType.ordinal()) {
                values.put(DB_NotificationTable.Column.MuteType.name(), notification.muteType.ordinal());
            }
            if (muteExpireAt != notification.muteExpireAt) {
                values.put(DB_NotificationTable.Column.MuteExpireAt.name(), notification.muteExpireAt);
            }

            return values;
        }

        /**
         * Copies every field that getContentValues compares, so calling getContentValues with the
         * same notification right after returns an empty map.
         */
        protected void update(MocaSettings.MOCA_NOTIFICATIONS notification) {
            imFilePath = notification.imFilePath;
            callFilePath = notification.callFilePath;
            groupFilePath = notification.groupFilePath;
            imVibrateLevel = notification.imVibrateLevel.ordinal();
            imPopup = notification.imPopup.ordinal();
            imNotificationColor = notification.imNotificationColor.ordinal();
            groupVibrateLevel = notification.groupVibrateLevel.ordinal();
            groupPopup = notification.groupPopup.ordinal();
            groupNotificationColor = notification.groupNotificationColor.ordinal();
            callVibrateLevel = notification.callVibrateLevel.ordinal();
            playSoundsIm = notification.playSoundsIm;
            customizationOn = notification.customizationOn;
            muteOn = notification.muteOn;
            notifyOn = notification.notifyOn;
            muteType = notification.muteType.ordinal();
            muteExpireAt = notification.muteExpireAt;
        }

        /**
         * Resets negative stored enum ordinals to 0.
         */
        public void normalize() {
            // The paths, the flags and muteExpireAt are not changed here.
            if (imVibrateLevel < 0) imVibrateLevel = 0;
            if (imPopup < 0) imPopup = 0;
            if (imNotificationColor < 0) imNotificationColor = 0;

            if (groupVibrateLevel < 0) groupVibrateLevel = 0;
            if (groupPopup < 0) groupPopup = 0;
            if (groupNotificationColor < 0) groupNotificationColor = 0;

            if (callVibrateLevel < 0) callVibrateLevel = 0;

            if (muteType < 0) muteType = 0;
        }

        @Override
        public String toString() {
            return "";
        }

    }

    // ********************************************************************************************************************************************
    // Common Functions

    public static void checkAndDecompress(String who, boolean force, Object o) {

        // Decodes o's message in place when it is non-empty, shorter than 64 characters, and
        // either flagged compressed or force is true. Media types keep their text undecoded but
        // still get the flag cleared. Any other object type, including null, fails both instanceof
        // checks and is ignored. Example: a compressed 20-character text message is decoded and
        // unflagged, while a 100-character one is left as is with its flag still set.
        String message;
        boolean isCompressed;

        if (o instanceof ImValue) {
            ImValue value = (ImValue)o;
            message = value.message;
            isCompressed = value.isCompressed;

            if (!TextUtils.isEmpty(message) && (force || isCompressed) && message.length() < 64) {
                if (!value.isSessionTypeMedia()) {
                    message = MocaUtil.decompressText(message);
                }
                value.message = message;
                // Clearing the flag means a later call without force leaves the already decoded
                // text alone.
                value.isCompressed = false;
            }
        } else if (o instanceof MOCA_IM) {
            MOCA_IM im = (MOCA_IM)o;
            message = im.message;
            isCompressed = im.isCompressed;

            if (!TextUtils.isEmpty(message) && (force || isCompressed) && message.length() < 64) {
                // For platform messages the media test is im.isFt(), which plays the same role as
                // isSessionTypeMedia does for ImValue.
                if (!im.isFt()) {
                    message = MocaUtil.decompressText(message);
                }
                im.message = message;
                im.isCompressed = false;
            }
        }
    }
}
