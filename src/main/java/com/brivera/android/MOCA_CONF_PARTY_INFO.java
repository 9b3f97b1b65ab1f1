/*
 * Holds one change to a conference, namely the conference id, the party affected and the action
 * text; toString gives text only when Dlog.ENABLE is on.
 */
package com.brivera.android;

public class MOCA_CONF_PARTY_INFO {

   public final String confId;
   public final String party;
   public final String action;

   protected MOCA_CONF_PARTY_INFO(String confId, String party, String action) {
      this.confId = confId;
      this.party = party;
      this.action = action;
   }

   @Override
   public String toString() {
      return Dlog.ENABLE
         ? "CallInfo "
         + "ConfId=" + confId
         + "; Party=" + party
         + "; Action=" + action
         : "";
   }
}
