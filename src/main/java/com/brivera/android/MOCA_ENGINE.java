/*
 * Holds mutable connection and registration flags; reset sets every field back to its initial
 * value so the object can be reused. toString reports only some of the flags, and only when
 * Dlog.ENABLE is on.
 */
package com.brivera.android;

public class MOCA_ENGINE {

   protected boolean isConnected = false;
   protected boolean isTransportFailed = false;
   protected boolean isNetworkFailed = false;
   protected boolean isLicenseExpired = false;
   public boolean isRegistered = false;
   /**
    * Defaults to true, both here and after reset, unlike the other flags.
    */
   public boolean isWifiPreferred = true;
   public boolean isCertFailed = false;
   public boolean versionNotSupported = false;
   /**
    * A counter rather than a flag; toString prints it under the label isServiceUnavailable.
    */
   public int serviceUnavailableCount = 0;
   public boolean serverBusy = false;
   public String addrBookSyncStatus = "";

   protected void reset() {
      isConnected = false;
      isTransportFailed = false;
      isNetworkFailed = false;
      isLicenseExpired = false;
      isRegistered = false;
      isWifiPreferred = true;
      isCertFailed = false;
      versionNotSupported = false;
      serviceUnavailableCount = 0;
      serverBusy = false;
      addrBookSyncStatus = "";
   }

   @Override
   public String toString() {
      return Dlog.ENABLE
         ? "isConnected=" + isConnected
         + "; isTransportFailed=" + isTransportFailed
         + "; isRegistered=" + isRegistered
         + "; isWifiPreferred=" + isWifiPreferred
         + "; isCertFailed=" + isCertFailed
         + "; versionNotSupported=" + versionNotSupported
         + "; isServiceUnavailable=" + serviceUnavailableCount
         + "; serverBusy=" + serverBusy
         : "";
   }
}
