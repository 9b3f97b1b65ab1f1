package com.brivera.android;

import android.text.TextUtils;
import java.util.HashMap;

/**
 * Keeps the current slide number and presenter of each document-sharing session, keyed by call id,
 * so a participant who joins later can be told both.
 */
final class MocaImplCB extends MocaJavaCB implements OnMocaFtListener {
    // 세션 별 현재 슬라이드 번호를 기록
    private final HashMap<String, String> mDocShareSlideNo;
    // 각각의 세션 별로, 발표자 전화번호를 기록
    private final HashMap<String, String> mDocSharePresenter;

    private final OnMocaListener mUiListener;
    private final MocaImpl mMocaImpl;

    @SuppressWarnings("SpellCheckingInspection")
    private void handleRelayMsg(boolean isLiteCall, HashMap<String, String> map, MOCA_FCM_INFO fcmInfo) {
        final String sessionState = MocaUtil.getSmaller(map.get("sessionstate"));

        switch (sessionState) {
            case "scheduledmeeting": {
                final String fromMobile = map.get("frommobile");

                // 차단된 연락처
                if (isBlockedContact(fromMobile)) return;

                // 주소록에 없는 경우
                if (DB_AddressBook.getInstance().get(fromMobile) == null) {
                    // A sender missing from the address book is dropped under the MY_CONTACTS,
                    // NOBODY and NOTIFY privacy settings; any other setting lets the message
                    // through.
                    switch (MocaImpl.mUserAccount.privacy.messagingAndCalls) {
                        case MY_CONTACTS:
                        case NOBODY:
                        case NOTIFY:
                            return;
                    }
                }

                final String callid = map.get("callid");

                final String data = map.get("data");
                if (!TextUtils.isEmpty(data)) {
                    // The decoded payload is wrapped in a <data> element before parsing, so the
                    // parser always gets a single root.
                    final MOCA_SCHEDULE_MEETING meeting = MocaUnrollXml.getScheduleMeeting("<data>" + MocaUtil.base64Decode(data) + "</data>");
                    if (meeting !=null && !TextUtils.isEmpty(meeting.id)) {
                        mUiListener.onReceivedScheduleMeeting(meeting);
                        // A meeting with a non-empty id ends handling here, so the host-notify
                        // check below runs only when there is no such meeting.
                        break;
                    }
                }

                // 호스트 알림 요청이 있는 경우
                if (map.containsKey("notifytohost")) {
                    mUiListener.onReceivedHostNotify(callid, fromMobile);
                }
                break;
            }

            case "groupimdelete": {
                final String gid = map.get("groupid");
                if (TextUtils.isEmpty(gid)) break;

                final String imid = map.get("imid");
                final DB_Common.ImValue imValue = DB_ImTable.getInstance().getById(imid);
                if (imValue == null) break;

                // 미디어 세션이면 미디어 레코드도 삭제한다.
                if (imValue.isSessionTypeMedia()) {
                    DB_MediaTable.getInstance().delete(imid);
                }

                DB_ImTable.getInstance().setDeleted(imid, false);

                mUiListener.onReceivedGroupDeleteIM(isLiteCall, gid, imid);
                break;
            }

            case "uifeature":
                mUiListener.onReceivedUiFeatureMsg(isLiteCall, map.get("id"), map.get("frommobile"), map.get("payload"));
                break;

            case "presentationcontrol": {
                final String callid = map.get("callid");
                final String frommobile = map.get("frommobile");

                // The call id doubles as the media file id; presentation messages for a session
                // without a media record are ignored.
                final DB_Common.MediaValue mediaValue= DB_MediaTable.getInstance().getByFileId(callid);
                if (mediaValue == null) {
                    break;
                }

                // 이동할 슬라이드 번호
                final String moveToSlide = map.get("movetoslide");
                if (!TextUtils.isEmpty(moveToSlide)) {
                    // A missing or unparsable slide number becomes -1 and is dropped along with 0,
                    // so only slides 1 and up are stored. The raw string is stored, not the parsed
                    // int.
                    final int slideNo = MocaUtil.parseInt(moveToSlide, -1);
                    if (slideNo > 0) {
                        mDocShareSlideNo.put(callid, moveToSlide);
                        mUiListener.onPresentationMoveToSlide(mediaValue.rMobileNo, mediaValue.gid, callid, slideNo);
                    }
                }

                // 현재 발표자 전화번호
                if (map.containsKey("presenter")) {
                    final String presenter = map.get("presenter");
                    if (!TextUtils.isEmpty(presenter)) {
                        mDocSharePresenter.put(callid, presenter);
                        mUiListener.onPresenterNotify(mediaValue.rMobileNo, mediaValue.gid, callid, presenter);
                    }
                }

                final String grantcontrol = MocaUtil.getSmaller(map.get("grantcontrol"));
                // Only one control action is handled per message: grantcontrol takes precedence
                // over revokecontrol, which takes precedence over join and end.
                switch (grantcontrol) {
                    case "request":
                        // Grant requests, accepts and rejects from this device are not echoed back
                        // to the UI; revoke actions below are not filtered this way.
                        if (MocaImpl.isSelf(frommobile)) break;
                        mUiListener.onPresentationGrantControl(mediaValue.rMobileNo, mediaValue.gid, callid, frommobile, "request");
                        break;
                    case "accept":
                    case "reject":
                        if (MocaImpl.isSelf(frommobile)) break;
                        mUiListener.onPresentationGrantControl(mediaValue.rMobileNo, mediaValue.gid, callid, frommobile, grantcontrol);
                        break;
                    default:
                        final String revokecontrol = MocaUtil.getSmaller(map.get("revokecontrol"));
                        switch (revokecontrol) {
                            case "request":
                            case "accept":
                            case "reject":
                                mUiListener.onPresentationRevokeControl(mediaValue.rMobileNo, mediaValue.gid, callid, frommobile, revokecontrol);
                                break;
                            default:
                                if (map.containsKey("join")) {
                                    mUiListener.onPresentationStatus(mediaValue.rMobileNo, mediaValue.gid, callid, frommobile, "join");

                                    // 현재 발표자 정보를 함께 전송한다.
                                    final String presenter = mDocSharePresenter.get(callid);
                                    // Only a joiner other than this device is sent the state, and
                                    // only once a presenter has been recorded.
                                    if (!MocaImpl.isSelf(frommobile) && !TextUtils.isEmpty(presenter)) {
                                        // 현재 페이지 번호를 함께 전송한다. 없으면 1번 페이지로 간주한다.
                                        int pageNo = MocaUtil.parseInt(mDocShareSlideNo.get(callid), 1);
                                        // The payload is "joiner,presenter,page", e.g. joiner A,
                                        // presenter B and slide 3 give "A,B,3".
                                        MocaRequestBuilder.postDocShareAction(mediaValue, MocaCommon.DocShareControl.Notify, frommobile + "," + presenter + "," + pageNo);
                                    }
                                } else {
                                    final String end = MocaUtil.getSmaller(map.get("end"));
                                    if (!TextUtils.isEmpty(end)) {
                                        mUiListener.onPresentationStatus(mediaValue.rMobileNo, mediaValue.gid, callid, frommobile, end);
                                    }
                                }
                        }
                }
                break;
            }

            case "lowbandwidth": {
                final MocaCallInfo callInfo = MocaSessionController.getCallInfo(map.get("callid"));
                final String network = map.get("network");
                // Conference calls and messages without a network field are ignored.
                if (callInfo==null || callInfo.isConference() || network==null) break;

                callInfo.remotePartyNwType = network;

                // The remote network type is stored whatever its value, but only the exact
                // lowercase strings "2g" and "3g" switch the call to low bandwidth.
                if (network.equals("2g") || network.equals("3g")) {
                    mMocaImpl.setLowBandwidthCall(true, callInfo, false);
                }
                break;
            }

            case "removegroup":
                // The group is removed only when the message comes from this user's own number.
                if (MocaImpl.isSelf(map.get("frommobile"))) {
                    String gid = map.get("groupid");
                    mMocaImpl.removeGroup(gid);
                }
                break;

            case "conferencetimeout": {
                final String unknown = map.get("tomobile");
                // A timeout of another party is rewritten in place as a party timeout: tomobile
                // moves to mobile and action is set to timeout. The caller's map is changed too.
                if (!TextUtils.isEmpty(unknown) && !MocaImpl.isSelf(unknown)) {
                    map.remove("tomobile");
                    map.put("mobile", unknown);
                    map.put("action", "timeout");
                    handleConference(isLiteCall, "partytimeout", map, fcmInfo);
                } else if (!MocaImpl.isSelf(map.get("mobile"))) {
                    // 내가 타임아웃이 된 경우는 무시
                    handleConference(isLiteCall, "timeout", map, fcmInfo);
                }
                break;
            }

            case "conferencereject":
                handleConference(isLiteCall, "reject", map, fcmInfo);
                break;
        }
    }

    /**
     * 연결 중이거나 수신 대기 중인 호가 일정 시간 내에 상태변화가 없을 때 처리
     */
    private class Timeout implements Runnable {
        private final String callId;
        private final boolean isConf;

        Timeout(String callId, boolean isConf) {
            this.callId = callId;
            this.isConf = isConf;
        }

        @Override
        public void run() {
            // The timeout entry for this call is cleared first, before any of the end, reject or
            // retry paths below.
            removeIncomingCallTimeout(callId);

            final MocaCallInfo callInfo = MocaSessionController.getCallInfo(callId);
            if (callInfo == null) return;

            // 전환(transfer) 중인 경우 종료 콜백을 반드시 보낸다.
            if (callInfo.compareCTState("MTRXTRANSFERRING")) {
                mMocaImpl.callEnd(callId, "");
                mUiListener.onReceivedCallEnd(callInfo.getId(), "timeout");
                return;
            }

            // when call is going to be cancelled
            if (callInfo.isConnecting()) {
                // On retry the call is kept and the connecting timeout is armed again instead of
                // ending the call.
                if (callInfo.retryOnLBW()) {
                    mUiListener.onReceivedCallRetrying(callId, "retry");
                    setConnectingCallTimeout(callId, false);
                } else {
                    if (isConf) {
                        mMocaImpl.conferenceEnd(callInfo.getId());
                    } else {
                        mMocaImpl.callEnd(callInfo.getId());
                    }

                    mUiListener.onReceivedCallEnd(callInfo.getId(), "");
                }
            }
            // when call is going to be rejected
            else if (callInfo.isIncoming() && !callInfo.isActive()) {
                if (callInfo.reconnectOnLBW()) {
                    mUiListener.onReceivedCallRetrying(callId, "reconnect");
                    setConnectingCallTimeout(callId, false);
                } else {
                    final String reason = "Timedout";
                    if (isConf) {
                        mMocaImpl.conferenceReject(callId, true, reason);
                    } else {
                        mMocaImpl.callReject(callId, true, reason);
                    }

                    mUiListener.onReceivedCallEnd(callInfo.getId(), "timeout");
                }
            }
        }
    }

    /**
     * 메시지 앞부분으로 콜백 타입을 구해 처리한다.
     */
    private class PostToUi implements Runnable {
        private final int cbId;
        private final String message;
        private final MOCA_FCM_INFO fcm;

        PostToUi(int cbId, String message, MOCA_FCM_INFO fcm) {
            this.cbId = cbId;
            this.message = message;
            this.fcm = fcm;
        }

        @Override
        public void run() {
            try {
                // The callback type is read from the first 40 characters, up to and including the
                // first '>'.
                final String head = message.substring(0, Math.min(message.length(), 40));
                MocaCommon.MOCA_CALLBACK_TYPE type = MocaCommon.MOCA_CALLBACK_TYPE.parse(head.substring(0, head.indexOf(">") + 1));

                if (type == MocaCommon.MOCA_CALLBACK_TYPE.NONE) return;
                handleCallback(cbId, type, message, fcm);
            } catch (Exception ignored) {}
        }
    }

    private class DelayTerminatedMsg implements Runnable {
        private final int callbackId;
        private final MocaCommon.MOCA_CALLBACK_TYPE type;
        private final String message;

        private DelayTerminatedMsg(int callbackId, MocaCommon.MOCA_CALLBACK_TYPE type, String message) {
            this.callbackId = callbackId;
            this.type = type;
            this.message = message;
        }

        @Override
        public void run() {
            // Delayed messages carry no FCM info, so the handler always gets null here.
            handleCallback(callbackId, type, message, null);
        }

        @Override
        public String toString() { return ""; }
    }
}
