/*
 * Holds the fields of a push message, all filled by the caller. toString adds the group id only
 * when it is non-empty and returns an empty string unless Dlog.ENABLE is on.
 */
package com.brivera.android;

import android.text.TextUtils;

public class MOCA_FCM_INFO {

   public String type;
   public String fromContactNo;
   public String toContactNo;
   public String gid;
   public String sessionId;
   public String payload;
   public boolean markedAsRead;
   public String userActionStatus;
   /**
    * Not included in toString.
    */
   public long when;

   @Override
   public String toString() {
      return Dlog.ENABLE
         ? "FcmInfo "
         + "Type=" + type
         + "; From=" + fromContactNo
         + "; To=" + toContactNo
         + (TextUtils.isEmpty(gid) ? "" : ("; GID=" + gid))
         + "; SessionId=" + sessionId
         + "; MarkedAsRead=" + markedAsRead
         + "; UserAction=" + userActionStatus
         + "; Payload=" + payload
         : "";
   }
}
