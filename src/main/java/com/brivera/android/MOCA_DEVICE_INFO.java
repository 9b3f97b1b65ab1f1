/*
 * Describes one device on the account, marks it as the current device when its udid equals the
 * logged-in account's udid, and stamps the creation time.
 */
package com.brivera.android;

public class MOCA_DEVICE_INFO {

   public String id;
   public String name;
   public boolean isSelf;
   protected String udid;
   public long when;

   protected MOCA_DEVICE_INFO(String id, String udid, String name) {
      this.id = id;
      this.udid = udid;
      this.name = name;
      // MocaImpl.mUserAccount and its udid must be set before construction; the udid argument may
      // be null because equals is called on the account's value.
      this.isSelf = MocaImpl.mUserAccount.udid.equals(udid);
      this.when = System.currentTimeMillis();
   }

   @Override
   public String toString() {
      return Dlog.ENABLE
         ? "DeviceInfo "
         + "Id=" + id
         + "; UDID=" + udid
         + "; Self=" + isSelf
         + "; Name=" + name
         + "; When=" + when
         : "";
   }
}
