/*
 * Copies a MocaCallInfo once at construction into final public fields and turns its call state
 * enum into a short text label. A caller can pass a state to report in place of the one the info
 * object holds.
 */
package com.brivera.android;

public class MOCA_CALL_INFO {

   public final String contactNo;
   public final boolean isVideo;
   public final boolean isConference;
   public final String id;
   public final String muteState;
   public final String holdState;
   public final String videoPauseState;
   public final String state;
   public final String addRemoveVideo;

   protected MOCA_CALL_INFO(MocaCallInfo info) {
      this (info, null);
   }

   protected MOCA_CALL_INFO(MocaCallInfo info, MocaCallState stateOverride) {
      id = info.getId();
      contactNo = info.getContactNo();
      isVideo = info.isVideo();
      muteState = info.getMute();
      holdState = info.getHold();
      videoPauseState = info.getVideoPause();
      addRemoveVideo = info.getAddRemoveVideo();
      isConference = info.isConference();

      // A null stateOverride falls back to the state held by info.
      MocaCallState callState = stateOverride == null ? info.getState() : stateOverride;

      // Init and Request both map to "joinrequest", and any state not listed below becomes
      // "nocall".
      switch (callState) {
         case Init:
         case Request:
            state = "joinrequest";
            break;

         case Connecting:
            state = "connecting";
            break;

         case Active:
            state = "incall";
            break;

         case Timeout:
            state = "timeout";
            break;

         case Rejected:
            state = "reject";
            break;

         case End:
            state = "end";
            break;

         case Failed:
            state = "failed";
            break;

         default:
            state = "nocall";
            break;
      }
   }

   /**
    * Returns an empty string unless Dlog.ENABLE is set.
    */
   @Override
   public String toString() {
      return  Dlog.ENABLE
         ? "CallInfo "
         + "MobileNo=" + contactNo
         + "; Video=" + isVideo
         + "; Conference=" + isConference
         + "; CallId=" + id
         + "; Mute=" + muteState
         + "; Hold=" + holdState
         + "; VideoPause=" + videoPauseState
         + "; State=" + state
         + "; AddRemoveVideo=" + addRemoveVideo
         : "";
   }
}
