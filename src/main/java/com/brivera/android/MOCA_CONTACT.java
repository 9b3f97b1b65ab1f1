/*
 * Mutable public contact record with empty-string and false defaults, filled either field by field
 * or from a DB_Common.ContactValue row. setNotifyInfo applies presence, status and last-seen
 * updates and reports whether anything changed. setState maps a stored ordinal back to the user
 * status enum.
 */
package com.brivera.android;

import android.text.TextUtils;

import java.util.List;

public class MOCA_CONTACT {

   public String mobileNo = "";
   public String ccode = "";
   public String rawMobileNo = "";
   public String displayName = "";
   public String type = "";
   public String presence = "";
   public String statusMsg = "";
   public String downloadPath = "";
   public String photoUri = "";
   public String email = "";
   public MocaCommon.MOCA_USER_STATUS state = MocaCommon.MOCA_USER_STATUS.NotRegister;
   public boolean isHidden = false;
   public boolean isBlocked = false;
   public boolean isDeleted = false;
   public boolean isAbContact = false;
   public long lastSeenAt = -1;
   public boolean iAmBlocked = false;
   public boolean isMuted = false;
   public boolean isServerContact = false;
   protected String gid = "";
   protected MOCA_GROUP_ROLE gRole = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
   /**
    * The row constructor does not fill this field, so it stays null unless a caller sets it.
    */
   public List<String> groupIds = null;

   public MOCA_CONTACT() {
   }

   /**
    * Copies the row's fields; gid, gRole, isAbContact and groupIds keep their defaults.
    */
   protected MOCA_CONTACT(DB_Common.ContactValue row) {
      mobileNo = row.rMobileNo;
      ccode = row.ccode;
      rawMobileNo = row.rawMobileNo;
      displayName = row.rDisplayName;
      type = row.rType;
      isBlocked = row.isBlocked;
      iAmBlocked = row.iAmBlocked;
      presence = row.presence;
      statusMsg = row.statusMsg;
      lastSeenAt = row.lastSeenAt;
      downloadPath = row.downloadPath;
      photoUri = row.picture;
      email = row.email;
      // The row's state is passed by ordinal, so its enum order must match MOCA_USER_STATUS.
      setState(row.state.ordinal());
      isHidden = row.isHidden;
      isDeleted = row.isDeleted;
      isMuted  = row.isMuted;
      isServerContact = row.isServerContact;
   }

   @Override
   public String toString() {
      return Dlog.ENABLE
         ? "Mobile=" + mobileNo
         + "; Ccode=" + ccode
         + "; Raw=" + rawMobileNo
         + "; Type=" + type
         + "; State=" + state.name()
         + "; Blocked=" + isBlocked
         + "; Hidden=" + isHidden
         + "; Deleted=" + isDeleted
         + "; IAmBlocked=" + iAmBlocked
         + "; Name=" + displayName
         + "; Email=" + email
         + "; Presence=" + presence
         + "; Status=" + statusMsg
         + "; Pic=" + photoUri
         + "; Has downloadPath=" + !TextUtils.isEmpty(downloadPath)
         + "; LastSeen=" + lastSeenAt
         + "; Muted=" + isMuted
         + "; FromServer=" + isServerContact
         + "; GRole=" + gRole
         + (TextUtils.isEmpty(gid) ? "" : ("; GID=" + gid))
         : "";
   }

   /**
    * Replaces the literal text "null", in any letter case, with an empty string; a Java null email
    * is left unchanged.
    */
   public void normalize() {
      if (email != null && email.equalsIgnoreCase("null")) {
         email = "";
      }
   }

   /**
    * stateValue indexes MOCA_USER_STATUS.values(); a value outside that range throws
    * ArrayIndexOutOfBoundsException.
    */
   public void setState(int stateValue) {
      state = MocaCommon.MOCA_USER_STATUS.values()[stateValue];
   }

   protected static String contactStatus(List<MOCA_CONTACT> mocaContacts) {
      StringBuilder sb = new StringBuilder();

      return sb.toString();
   }

   /**
    * Presence and status change only when both the old and new values are non-null and differ; a
    * null on either side leaves the field unchanged. The last-seen text is converted with -1 as
    * the fallback argument, and the converted value replaces lastSeenAt whenever the two differ.
    */
   protected boolean setNotifyInfo(String presence, String statusMsg, String lastSeenAt) {
      boolean isContactInfoUpdated = false;

      if ((this.presence != null) &&
          (presence != null) &&
          (!this.presence.equals(presence)))
      {
         this.presence = presence;
         isContactInfoUpdated = true;
      }

      if ((this.statusMsg != null) &&
          (statusMsg != null) &&
          (!this.statusMsg.equals(statusMsg)))
      {
         this.statusMsg = statusMsg;
         isContactInfoUpdated = true;
      }

      long lastSeenGmt = MocaUtil.convertGmtToLocal(lastSeenAt, -1);
      if (this.lastSeenAt != lastSeenGmt) {
         this.lastSeenAt = lastSeenGmt;
         isContactInfoUpdated = true;
      }

      return isContactInfoUpdated;
   }
}
