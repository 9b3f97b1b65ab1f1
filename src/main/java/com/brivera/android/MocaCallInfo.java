/*
 * Holds the state of one call: its id, contact number, session kind, conference flag and
 * participants, plus a MocaCallState. The state can be set directly through setCallState, or from
 * a raw state string through setCbState. setCbState maps the string to a state and then goes
 * through setCallState, so start and connect times are stamped the same way on both paths.
 * Call-transfer data in callTransfer drives getCallType and isSwitchDevice. Two per-call counters
 * limit how many low-bandwidth retries and reconnects a one-to-one call may take.
 */
package com.brivera.android;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MocaCallInfo {

    /**
     * Starts at None, so a fresh object reports canStartNewCall true and isConnecting and isActive
     * false.
     */
    private MocaCallState state = MocaCallState.None;

    /**
     * Both stay -1 until setCallState records System.currentTimeMillis: startAt on Request or
     * Init, connectedAt on Active.
     */
    private long startAt = -1L, connectedAt = -1L;

    /**
     * Created lazily by setParticipants and null until its first call.
     */
    private List<String> confParticipants;

    private String id;

    private String contactNo;

    private String moderator;

    private String session;

    private boolean isConf;

    private boolean isIncoming;

    //remote user fecc
    public float remoteFecc = 0f;

    public String handoff;

    public String fromUdid;

    public boolean isFFCam = true;

    public String remotePartyNwType;

    public String reqAction;

    public long callPreRequestAt = -1;

    public boolean joiningAudio, isTrying, isPstn;

    public boolean isScheduled, isWaitingInLobby;

    public String pstnPrivateIp;

    public boolean isFcm = false;

    //properties
    private String mute, hold;
    private String videoPaused;
    private String addRemoveVideo;
    /**
     * Last raw string given to setCbState, lowercased; it is kept even when the string maps to no
     * state.
     */
    private String cbState;

    //serviceTransfer
    protected MocaCommon.CallTransfer callTransfer;

    //LowBandWidth - retry ctr
    private int mLBWMaxRetry = 2;
    //LowBandWidth - reconnect ctr
    private int mLBWMaxReconnect = 3;

    public MocaCallInfo(String id, String contactNo, String session) {
        this.id = id;
        this.contactNo = contactNo;
        this.session = session;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getContactNo() {
        return contactNo;
    }

    public void setConference(boolean isConf) {
        this.isConf = isConf;
    }

    public boolean isConference() {
        return isConf;
    }

    public boolean isIncoming() {
        return this.isIncoming;
    }

    /**
     * Adds each number not already present, so duplicates in the input or from earlier calls are
     * dropped and insertion order is kept; e.g. existing [a] plus [a, b, b] gives [a, b].
     */
    protected void setParticipants(List<String> contactNos) {
        if (confParticipants == null) {
            confParticipants = new ArrayList<>();
        }
        String contactNo;
        for (Iterator<String> it = contactNos.iterator(); it.hasNext(); ) {
            contactNo = it.next();
            if (!confParticipants.contains(contactNo)) {
                confParticipants.add(contactNo);
            }
        }
    }

    /**
     * Allows a new call only when this one is idle (None), connected (Active) or finished as End
     * or Rejected; e.g. Connecting, Request or Timeout all return false.
     */
    public boolean canStartNewCall() {
        boolean result = true;
        switch (state) {
            case None:
            case Active:
            case End:
            case Rejected:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public void setCallState(MocaCallState newstate) {
        state = newstate;
        // States other than Request, Init and Active only replace state and leave both timestamps
        // untouched.
        switch (state) {
            case Request:
                // Request has no break, so it falls into the Init case: an incoming call is
                // flagged and its startAt is stamped too.
                isIncoming = true;
            case Init:
                startAt = System.currentTimeMillis();
                break;
            case Active:
                connectedAt = System.currentTimeMillis();
                break;
        }
    }

    public long getStartAt() {
        return startAt;
    }

    public long getConnectedAt() {
        return connectedAt;
    }

    public void setSession(String session) {
        this.session = session;
    }

    /**
     * The three session checks are plain substring tests and do not exclude each other, e.g. a
     * session "audio,video" makes isAudio and isVideo both true.
     */
    public boolean isAudio() {
        return session.contains("audio");
    }

    public boolean isVideo() {
        return session.contains("video");
    }

    public boolean isScreenShare() {
        return session.contains("ss");
    }

    public MocaCallState getState() {
        return state;
    }

    /**
     * True for PreActive or Connecting only.
     */
    public boolean isConnecting() {
        boolean check = false;
        check = state == MocaCallState.PreActive ? true : false;
        if (check) {
            return check;
        }
        check = state == MocaCallState.Connecting ? true : false;
        return check;
    }

    public boolean isActive() {
        return state == MocaCallState.Active ? true : false;
    }

    public void setMute(String status) {
        this.mute = status;
    }

    public String getMute() {
        return mute;
    }

    public void setHold(String status) {
        this.hold = status;
    }

    public String getHold() {
        return hold;
    }

    /**
     * True only when hold is exactly "hold"; null or empty counts as not held.
     */
    public boolean isHold() {
        return TextUtils.isEmpty(hold) ? false : hold.equals("hold");
    }

    public void setVideoPause(String status) {
        this.videoPaused = status;
    }

    public String getVideoPause() {
        return videoPaused;
    }

    public void setAddRemoveVideo(String status) {
        this.addRemoveVideo = status;
    }

    public String getAddRemoveVideo() {
        return addRemoveVideo;
    }

    public void setCbState(String state) {
        // Null becomes an empty string, which matches no case, so only cbState changes.
        if (state == null) {
            state = "";
        }
        // Lowercased with the default locale before matching, so "ACTIVE" and "Active" both select
        // the Active case.
        this.cbState = state.toLowerCase(Locale.getDefault());
        boolean valid = true;
        switch (cbState) {
            // "refer" is handled like "request"; both mark the call as incoming.
            case "request":
            case "refer":
                this.state = MocaCallState.Request;
                isIncoming = true;
                break;
            case "preactive":
                this.state = MocaCallState.PreActive;
                break;
            case "active":
                this.state = MocaCallState.Active;
                break;
            case "failed":
                this.state = MocaCallState.Failed;
                break;
            case "terminated":
                this.state = MocaCallState.Terminated;
                break;
            // An accepted call is not yet connected, so it maps to Connecting rather than Active.
            case "accept":
                this.state = MocaCallState.Connecting;
                break;
            case "reject":
                this.state = MocaCallState.Rejected;
                break;
            case "timeout":
                this.state = MocaCallState.Timeout;
                break;
            case "end":
                this.state = MocaCallState.End;
                break;
            case "callacceptedonotherdevice":
                this.state = MocaCallState.CallAcceptedOnOtherDevice;
                break;
            case "init":
                this.state = MocaCallState.Init;
                break;
            case "preinit":
                this.state = MocaCallState.PreInit;
                break;
            default:
                valid = false;
                break;
        }

        // Only a recognised string reaches setCallState, which re-applies the same state so that
        // startAt (Request, Init) or connectedAt (Active) gets stamped; unrecognised strings leave
        // state and timestamps as they were.
        if (valid) {
            setCallState(this.state);
        }
    }

    /**
     * Returns "normal" when there is no transfer. Otherwise it returns "switchdevice" if the
     * transfer is flagged as such, "forward" if its status equals "forward", and "transfer" for
     * any other status, null included.
     */
    public String getCallType() {
        return callTransfer != null ?
                (callTransfer.isSwitchDevice ? "switchdevice" : (((callTransfer.status != null && callTransfer.status.equals("forward")) ? "forward" : "transfer"))) : "normal";
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    /**
     * The owner is stored in contactNo, so it replaces the earlier contact number and getContactNo
     * returns it.
     */
    public void setConfOwner(String owner) {
        this.contactNo = owner;
    }

    public void setModerator(String moderator) {
        this.moderator = moderator;
    }

    public String getModerator() {
        return moderator;
    }

    /**
     * False when there is no transfer or either status is null; otherwise an exact, case-sensitive
     * comparison.
     */
    public boolean compareCTState(String state) {
        return callTransfer != null && state != null && callTransfer.status != null ? callTransfer.status.equals(state) : false;
    }

    /**
     * A transfer counts as a device switch when it is flagged, or when referFrom and referTo are
     * both set and equal.
     */
    public boolean isSwitchDevice() {
        return callTransfer != null ? ((callTransfer.isSwitchDevice) ? true : (callTransfer.referFrom != null && callTransfer.referTo != null ? callTransfer.referFrom.equals(callTransfer.referTo) : false)) : false;
    }

    /**
     * Matches only the exact lowercase strings "2g" and "3g"; null or any other value is not low
     * bandwidth.
     */
    public boolean isLowBandwidth() {
        //dont care for conf
        return remotePartyNwType != null && (remotePartyNwType.equals("2g") || remotePartyNwType.equals("3g"));
    }

    /**
     * Each true return uses up one of two retries, so a low-bandwidth one-to-one call gets true
     * twice and false after that; conference calls always get false.
     */
    public boolean retryOnLBW() {
        if (!isConf) {
            if (isLowBandwidth() && mLBWMaxRetry != 0) {
                mLBWMaxRetry--;
                return true;
            }
        }
        return false;
    }

    /**
     * Works like retryOnLBW, but with a separate budget of three reconnects.
     */
    public boolean reconnectOnLBW() {
        if (!isConf) {
            if (isLowBandwidth() && mLBWMaxReconnect != 0) {
                mLBWMaxReconnect--;
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "";
    }
}
