/*
 * Holds one group membership or one group's details, filled from either a member row or a group
 * row. Each constructor fills a different subset of fields, and the rest keep their defaults. Role
 * defaults to participant, so a member row with role -1 reads as a participant.
 */
package com.brivera.android;

/**
 * Group contact.
 */
public class MOCA_GROUP_CONTACT {
    /**
     * Group Member's mobile number.
     */
    public String mobileNo = "";

    /**
     * Group Member's country code.
     */
    public String ccode = "";

    /**
     * Groups unique Id
     */
    public String groupId = "";

    /**
     * Groups Name
     */
    public String groupName = "";

    /**
     * Groups dp local path if previously downloaded
     */
    public String picturePath = "";

    /**
     * Group Member's role.
     *
     * @see MOCA_GROUP_ROLE
     */
    public MOCA_GROUP_ROLE role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;

    protected String contacts = "";
    protected String moderators = "";
    protected String historyOnContacts = "";

    public boolean isEnabled = true;
    public boolean isDeleted = false;
    public boolean historyOn = false;
    public long createdAt = -1;

    public MOCA_GROUP_CONTACT() {
    }

    /**
     * Fills only member fields (number, group id, history flag, role). Name, country code and
     * picture stay empty.
     */
    public MOCA_GROUP_CONTACT(DB_Common.GroupContactValue value) {
        mobileNo     = value.rMobileNo;
        groupId      = value.gid;
        historyOn     = value.historyOn;
        setRole(value.role);
    }

    /**
     * The ordinal must be -1 or a valid index into MOCA_GROUP_ROLE, 0 to 2. Any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setRole(int roleOrdinal) {
        if(roleOrdinal != -1)
            role = MOCA_GROUP_ROLE.values()[roleOrdinal];
        else
            role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
    }

    /**
     * Fills group-level fields from a group row, using the owner's number as mobileNo.
     */
    public MOCA_GROUP_CONTACT(DB_Common.GroupValue value) {
        this.mobileNo = value.omobileNo;
        this.ccode = value.ccode;
        this.groupId = value.gid;
        this.groupName = value.name;
        this.isEnabled = value.isEnabled;
        this.isDeleted = value.isDeleted;
        this.picturePath = value.pictureUrl;
        // Role always starts as participant here, so this marks the instance owner exactly when
        // the group's owner number is the current user's.
        if(role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT && MocaImpl.isSelf(this.mobileNo)) {
            role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER;
        }
        this.createdAt = value.createdAt;
    }

    @Override
    public String toString() {
        return "";
    }
}
