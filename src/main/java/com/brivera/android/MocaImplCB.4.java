package com.brivera.android;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class MocaImplCB extends MocaJavaCB implements OnMocaFtListener
{
    private static final String TAG;

    private final MocaImpl mMocaImpl;
    private final OnMocaListener mUiListener;
    private final HashMap<String, Timeout> mTimeOut;
    private final Handler mHandler;

    private void handleConference(final boolean isEvent, String action, final HashMap<String, String> result, MOCA_FCM_INFO fcmInfo)
    {
        String confId = result.get("confid");
        String type, fromMobile;
        boolean isRequestPush = false;
        if (result.containsKey("fcm"))
        {
            isRequestPush = true;
        }

        MocaCallInfo confInfo = MocaSessionController.getCallInfo(confId);
        // A timeout or reject can arrive carrying the conference under "callid" instead of
        // "confid". Fall back to that id, but only when it names a known call that is a
        // conference.
        if ((confInfo == null) && (action.contains("timeout") || (action.contains("reject"))))
        {
            String callId = result.get("callid");
            MocaCallInfo callInfo = MocaSessionController.getCallInfo(callId);
            if ((callInfo != null) && callInfo.isConference())
            {
                confId = callId;
                confInfo = MocaSessionController.getCallInfo(callId);
            }
        }
        if (action.equals("request"))
        {
            // A push-delivered request older than 45000 ms (45 s) is dropped without any reply.
            // That is the same span as the incoming conference timeout armed below.
            if ((fcmInfo != null) && (((System.currentTimeMillis() - fcmInfo.when) > 45000L)))
            {
                return;
            }

            // A request for a conference that already exists is handled as a join, not as a new
            // incoming conference.
            if (confInfo != null)
            {
                action = "joinconf";
            }
            else
            {
                fromMobile = result.get("mobile");
                if (!TextUtils.isEmpty(fromMobile))
                {
                    if (isBlockedContact(fromMobile))
                    {
                        MocaImpl.mBriveRaInterface.ConferenceReject(confId, fromMobile, "");
                        return;
                    }
                }
                // When no new call may start, the conference is declined. A missing mobile is sent
                // as an empty string.
                if (!MocaSessionController.canStartNewCall())
                {
                    if (fromMobile == null)
                    {
                        fromMobile = "";
                    }
                    MocaImpl.mBriveRaInterface.ConferenceReject(confId, fromMobile, "");
                    return;
                }

                // Read before createConferenceInfo, so a count of 0 means this conference is the
                // only session. Only then does the first argument to audioRouteForTone become
                // true.
                int numberOfCalls = MocaSessionController.getSessionCount();

                type = result.get("sessiontype");
                boolean video = type != null && type.equalsIgnoreCase("video");
                confInfo = MocaSessionController.createConferenceInfo(confId, null, video ? "video" : "audio");
                // the conference owner is taken from the mobile field of the message
                confInfo.setConfOwner(fromMobile);

                if (isRequestPush)
                {
                    confInfo.isFcm = isRequestPush;
                }
                mMocaImpl.mAudioDeviceControl.audioRouteForTone((numberOfCalls == 0), false, false);
            }
        }
        else
        {
            // Every action other than "request" needs a known conference. Unknown ids are ignored
            // here, so the switches below can assume confInfo is non-null.
            if (confInfo == null)
            {
                return;
            }
        }

        switch (action)
        {
            case "addvideo":
                confInfo.setAddRemoveVideo("addvideo");
                confInfo.setSession("video");
                MocaVideoBridge videoBridge = MocaVideoBridge.getVideoBridge(confId);
                if (videoBridge != null)
                {
                    videoBridge.setPreviewMode(false);
                }

                confInfo.reqAction = "";
                break;

            case "active":
                confInfo.setCbState(action);

                if (!TextUtils.isEmpty(confInfo.reqAction))
                {
                    if (confInfo.reqAction.equals("addvideo"))
                    {
                        confInfo.setAddRemoveVideo("addvideo");
                        confInfo.setSession("video");

                        videoBridge = MocaVideoBridge.getVideoBridge(confId);
                        if (videoBridge != null)
                        {
                            videoBridge.setPreviewMode(false);
                        }
                        confInfo.reqAction = "";
                    }
                    else if (confInfo.reqAction.equals("dropvideo"))
                    {
                        confInfo.setAddRemoveVideo("dropvideo");
                        confInfo.setSession("audio");
                        confInfo.reqAction = "";
                    }
                }
                break;

            case "dropvideo":
                confInfo.setAddRemoveVideo("dropvideo");
                confInfo.setSession("audio");
                confInfo.reqAction = "";

                videoBridge = MocaVideoBridge.getVideoBridge(confId);
                if (videoBridge != null)
                {
                    videoBridge.setPreviewMode(true);
                    videoBridge.setVideoListener(null);
                    videoBridge.prepareToStop(true, true);
                    videoBridge.reset();
                }
                break;

            case "request":
                confInfo.setCbState(action);
                break;

            case "preactive":
                confInfo.setCbState(action);

                break;

            case "end":
                confInfo.setCbState(action);
                mMocaImpl.prepareOnCallEnd(confId);
                MocaImpl.mBriveRaInterface.ConferenceEnd(confId, false, true);
                break;

            case "joinscheduledconf":
            case "joinconf":
                String status = MocaUtil.getSmaller(result.get("status"));
                // A failed join ends the conference locally and on the engine, and reports the
                // failure to the UI. The state switch below still runs with state "end".
                if (status.equals("failed") || status.equals("failure"))
                {
                    removeIncomingCallTimeout(confId);
                    confInfo.setCbState("end");
                    mMocaImpl.prepareOnCallEnd(confId);
                    MocaImpl.mBriveRaInterface.ConferenceEnd(confId, false, true);
                    mUiListener.onReceivedCallFailed(confId, "");
                    break;
                }
                confInfo.setCbState("active");

                if (confInfo.isVideo())
                {
                    videoBridge = MocaVideoBridge.getVideoBridge(confId);
                    if (videoBridge != null)
                    {
                        videoBridge.setPreviewMode(false);
                        if (!videoBridge.isCameraStarted())
                        {
                            videoBridge.showVideoView();
                        }
                    }
                }
                confInfo.isTrying = false;
                confInfo.isWaitingInLobby = false;
                // Success returns early. This skips the state switch and the video handling at the
                // end, so only onConferenceJoined is reported.
                if (status.equals("success"))
                {
                    confInfo.joiningAudio = false;
                    mUiListener.onConferenceJoined(confId);
                    return;
                }
                else if (status.equals("waiting"))
                {
                    confInfo.isWaitingInLobby = true;
                }
                else if (status.equals("trying"))
                {
                    confInfo.isTrying = true;
                }

                // "waiting", "trying" and any other status also return here. The state switch
                // never runs for a join.
                mUiListener.onConferenceJoining(confId, status);
                return;
            case "partytimeout":
            case "reject":
            case "unmute":
            case "mute":
                fromMobile = result.get("mobile");
                String actionStr = result.get("action");
                type = MocaUtil.getSmaller(result.get("sessiontype"));
                // A reject message without an "action" field is reported as "reject".
                if (TextUtils.isEmpty(actionStr) && action.equals("reject"))
                {
                    actionStr = "reject";
                }

                // Status changes of this account itself, or with no mobile or action, fall through
                // to the state switch instead of being reported as participant status.
                if (!MocaImpl.isSelf(fromMobile) && (fromMobile != null) && (actionStr != null))
                {
                    fromMobile = MocaUtil.getCCodePhone(fromMobile, MocaImpl.mUserAccount.ccode);

                    mUiListener.onConferenceParticipantStatus(confId, type, actionStr, fromMobile);
                    return;
                }
                break;

            case "create":
                // Only incoming conferences react to "create". An event marks them active;
                // anything else marks them failed.
                if (confInfo.isIncoming())
                {
                    action = isEvent ? "active" : "failed";
                    confInfo.setCbState(action);
                }
                break;
            case "timeout":
                confInfo.setCbState(action);
                mMocaImpl.prepareOnCallEnd(confId);
                MocaImpl.mBriveRaInterface.ConferenceEnd(confId, false, true);
                break;
        }

        // This dispatch runs on the state left by the action switch above, not on the action name.
        switch (confInfo.getState())
        {
            case Request:
                // Conference requests always use the 45 s incoming limit. An existing timer for
                // this id is kept, not restarted.
                setIncomingCallTimeout(confInfo.getId(), true, fcmInfo);
                if (confInfo.isFcm)
                {
                    mUiListener.onReceivedPushConferenceRequest(confId, confInfo.getContactNo(), confInfo.isVideo());
                }
                else
                {
                    mUiListener.onReceivedConferenceRequest(confInfo.getId(), confInfo.isVideo() ? "video" : "audio", confInfo.getContactNo());
                }
                break;

            case Timeout:
            case End:
                // A late timeout for a conference that is already active is ignored. It must
                // neither clear timers nor report the conference as ended.
                if (confInfo.getState() == MocaCallState.Timeout)
                {
                    if (confInfo.isActive())
                    {
                        return;
                    }
                }
                removeIncomingCallTimeout(confId);
                mUiListener.onReceivedConferenceEnded(confId);
                break;
            case PreActive:
                mUiListener.onReceivedPreCallConnected(confId, confInfo.isVideo());
                break;
            case Active:

                String reqAction = confInfo.getAddRemoveVideo();
                // Switching on a null String throws NullPointerException, so a missing video
                // request is mapped to "" and reaches the default branch.
                if (reqAction == null)
                {
                    reqAction = "";
                }
                switch (reqAction)
                {
                    case "addvideo":
                        mUiListener.onReceivedAddVideo(confId);
                        break;
                    case "dropvideo":
                        mUiListener.onReceivedDropVideo(confId);
                        break;
                    case "videoadded":
                        mUiListener.onReceivedCallVideoAdded(confId);
                        break;
                    case "videodropped":
                        mUiListener.onReceivedCallVideoDropped(confId);
                        break;

                    default:
                        // A plain connect clears any pending incoming or connecting timeout for
                        // this conference.
                        removeIncomingCallTimeout(confId);
                        confInfo.joiningAudio = false;
                        mUiListener.onReceivedCallConnected(confId, confInfo.isVideo());
                        break;
                }
                break;

        }

        // On an "active" event for a video conference, leave preview mode. Show the video view
        // only if the camera is not already running.
        if ((isEvent) && confInfo.isVideo())
        {
            if (action.equals("active"))
            {
                MocaVideoBridge videoBridge = MocaVideoBridge.getVideoBridge(confId);
                if (videoBridge != null)
                {
                    videoBridge.setPreviewMode(false);
                    if (!videoBridge.isCameraStarted())
                    {
                        videoBridge.showVideoView();
                    }
                }
            }
        }
    }

    /**
     * Timers share mTimeOut with incoming calls and are keyed by id, so at most one timeout is
     * pending per id. A second call while one is pending does nothing. The timeout fires after
     * 30000 ms (30 s).
     */
    protected void setConnectingCallTimeout(String confId, boolean isInConf)
    {
        Timeout timeout = mTimeOut.get(confId);

        if (timeout == null)
        {
            timeout = new Timeout(confId, isInConf);
            mTimeOut.put(confId, timeout);
            mHandler.postDelayed(timeout, 30000L);
        }
    }

    /**
     * Arms a timeout only if none is pending for this id. Delays: 45000 ms for conferences and
     * 20000 ms for calls. A push already marked "missed" gets 1 ms, so it times out on the next
     * handler pass and never reaches the user as ringing.
     */
    private void setIncomingCallTimeout(String callId, boolean isInConf, MOCA_FCM_INFO fcmInfo)
    {
        Timeout timeout = mTimeOut.get(callId);

        if (timeout == null)
        {
            timeout = new Timeout(callId, isInConf);
            mTimeOut.put(callId, timeout);
            if ((fcmInfo != null) && (fcmInfo.userActionStatus != null) && (fcmInfo.userActionStatus.equals("missed")))
            {
                mHandler.postDelayed(timeout, 1L);// timeout callback
            }
            else
            {
                mHandler.postDelayed(timeout, isInConf ? 45000L : 20000L);// timeout callback
            }
        }
    }

    /**
     * Cancels both the map entry and the posted runnable. This clears connecting timeouts too,
     * since they share the map. Unknown ids do nothing.
     */
    protected void removeIncomingCallTimeout(String callId)
    {
        Timeout timeout = mTimeOut.remove(callId);
        if (timeout != null)
        {
            mHandler.removeCallbacks(timeout);
        }
    }

    /**
     * Syncs group members from a message. Entries equal to mobile are skipped. isArray selects
     * moderator, otherwise participant, and the role is stored as the enum ordinal.
     */
    private void updateGroupPartyInfo(String gid, final String mobile, List<String> rMobileNos, final boolean isArray, long timestamp)
    {
        if (rMobileNos.size() == 0)
        {
            return;
        }

        List<String> rMobileDbNos = DB_GroupContactTable.getInstance().getContactNosByGroupId(gid);

        for (String rMobileNo : rMobileNos)
        {
            if (!rMobileNo.equals(mobile))
            {
                int role = isArray ? MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR.ordinal() : MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal();
                // Known members only have their role updated, and a role-changed message is posted
                // only when the stored role differs.
                if ((rMobileDbNos != null) && rMobileDbNos.contains(rMobileNo))
                {
                    DB_Common.GroupContactValue grpToClnValue = DB_GroupContactTable.getInstance().getContact(gid, rMobileNo);
                    if ((grpToClnValue != null) && (grpToClnValue.role != role))
                    {
                        ContentValues values = new ContentValues();
                        values.put(DB_GroupContactTable.Column.Role.name(), role);
                        DB_GroupContactTable.getInstance().update(values, gid, rMobileNo);
                        postRoleChangedMsg(false, gid, rMobileNo, role, timestamp);
                    }
                    continue;
                }


                DB_Common.GroupContactValue value = new DB_Common.GroupContactValue();
                value.gid = gid;
                value.rMobileNo = rMobileNo;
                value.role = role;

                DB_GroupContactTable.getInstance().insert(value);
                // No "Added" info line is written during the first login.
                if (!MocaImpl.mUserAccount.isFirstLogin())
                {
                    String displayName = DB_AddressBook.getInstance().getDisplayName(rMobileNo);
                    createAndInsertGroupInfo(null, gid, "Added <b>" + displayName + "</b>", -1L);
                }

                // New numbers are added to the local list, so a number repeated in rMobileNos is
                // inserted only once.
                if (rMobileDbNos == null)
                {
                    rMobileDbNos = new ArrayList<>();
                }
                rMobileDbNos.add(rMobileNo);
            }
        }
    }

    private void setTransportFailure(String reason)
    {
        // Clears REST validation and marks the transport failed before notifying the UI. Listeners
        // may read these flags in their callbacks.
        MocaImpl.mUserAccount.isRestValidated = false;

        MocaImpl.mMocaEngine.isTransportFailed = true;
        // Update UI for useraccount validation failed
        if (!MocaImpl.mMocaEngine.isConnected)
        {
            // onSDKConnected(false) is sent only if the engine never reached the connected state.
            mUiListener.onSDKConnected(false, null);
        }

        mUiListener.onNetworkStatus(false, reason);
        final String error = "connection";
        mUiListener.onErrorOccurred(error, -1, "failure : " + reason);
    }

    private void setNetworkFailure()
    {
        // One-shot reset: the flag is cleared before the work is done. Later network failures skip
        // this until resetOnNwReset is set again.
        if (!MocaImpl.mUserAccount.resetOnNwReset)
        {
            return;
        }
        MocaImpl.mUserAccount.resetOnNwReset = false;
        MocaImpl.mUserAccount.isRestValidated = false;
        DB_AddressBook.getInstance().setOfflinePresence();
    }

    private void handleMedia(final HashMap<String, String> result, final boolean isGroup, final long receivedTime)
    {
        String gid = "";
        // A group file without a group id is dropped. For one-to-one files gid stays "", and later
        // code uses that to tell the two apart.
        if (isGroup)
        {
            gid = result.get("groupid");
            if (TextUtils.isEmpty(gid))
            {
                return;
            }
        }

        String fromMobile = result.get("frommobile");
        String toMobile = result.get("tomobile");
        boolean isFromSelf = MocaImpl.isSelf(fromMobile);
        // A file sent from this account to itself is handled here and goes no further. When the
        // sending device is another one, that is, a udid other than this device's, the local self
        // file is deleted.
        if (isFromSelf && MocaImpl.isSelf(toMobile))
        {
            //file upload by own account
            String udid = result.get("udid");
            String filePath = MocaFileUtil.getFileNameSelf(true);
            if (!TextUtils.isEmpty(udid))
            {
                if (!MocaImpl.mUserAccount.udid.equals(udid))
                {
                    // file upload from other device
                    MocaFileUtil.deleteFile(filePath);
                }
            }
            return;
        }

        String fileId = result.get("fileid");
        String type = result.get("type");
        String url = result.get("url");
        boolean isPresentationShare = result.containsKey("presentationshare");

        MocaFileInfo fileInfo = MocaSessionController.getFtInfo(fileId, false);

        // Once REST is validated, URLs still pointing at baseUrl + "rest/" or baseUrl + "rest2/"
        // are moved to baseRestUrl. For example, baseUrl + "rest/x" becomes baseRestUrl + "x". The
        // result map is updated too, so later readers see the new URL.
        if (MocaImpl.mUserAccount.isRestValidated && (url != null) && !url.contains(MocaImpl.mUserAccount.baseRestUrl))
        {
            url = url.replace(MocaImpl.mUserAccount.baseUrl + "rest/", MocaImpl.mUserAccount.baseRestUrl);
            url = url.replace(MocaImpl.mUserAccount.baseUrl + "rest2/", MocaImpl.mUserAccount.baseRestUrl);
            Dlog.logE(TAG, "handleMedia fid:" + fileId + ", updated url:" + url);
            result.put("url", url);
        }
        String imageUrl;
        if (result.containsKey("grouppicture"))
        {
            // The picture URL is url, then fileId, then "&custompic=true", in that order.
            imageUrl = url + fileId + "&custompic=true";
            DB_GroupTable.getInstance().updateCustomPic(gid, imageUrl);
            MocaRequestBuilder.postSetGroupPic(gid, imageUrl);
            return;
        }
        else if ((fileInfo != null) && (fileInfo.isCustomPic))
        {
            // Custom-picture files are only applied when downloaded or addressed to this account.
            // They never reach the media or IM tables.
            if ((type != null) && type.equals("download"))
            {
                imageUrl = url + fileId + "&custompic=true";
                MocaRequestBuilder.postSetCustomPic(imageUrl);
            }
            else if (MocaImpl.isSelf(toMobile))
            {
                imageUrl = url + fileId + "&custompic=true";
                MocaRequestBuilder.postSetCustomPic(imageUrl);
            }
            return;
        }

        // Only one-to-one files from other users are checked against the block list. A blocked
        // sender's file is deleted on the server.
        if (!isFromSelf && TextUtils.isEmpty(gid))
        {
            if (isBlockedContact(fromMobile))
            {
                //delete the file
                MocaRequestBuilder.postDeleteImByImId(fileId, fromMobile, "", false);
                return;
            }
        }

        // -1 is the fallback passed to parseInt when no slide count is given. The upload branch
        // below treats -1 as absent.
        int slideCount = MocaUtil.parseInt(result.get("slidecount"), -1);
        DB_Common.MediaValue mediaValue = DB_MediaTable.getInstance().getByFileId(fileId);

        // A type other than "download", "upload" or empty is ignored. An empty type or "upload" is
        // an upload confirmation.
        if (!TextUtils.isEmpty(type) && !"upload".equals(type))
        {
            if ((type != null) && type.equals("download"))
            {
                // A file id already in the media table is a duplicate and is not stored or
                // reported again.
                if (mediaValue != null)
                {
                    return;
                }

                String fileExt = null;
                String displayName = MocaUtil.base64Decode(result.get("filedisplayname"));

                String fileName = displayName;
                if (isPresentationShare)
                {
                    fileExt = MocaFileUtil.getFileExt(fileName);
                    // Presentation shares in an unsupported format are dropped before anything is
                    // stored.
                    if (!MocaFileUtil.isSupportDocShareFormat(fileExt))
                    {
                        return;
                    }
                }

                String rDisplayName = result.get("fromdisplayname");
                String fileSize = result.get("filesize");
                String ttl = result.get("ttl");
                String msg = result.get("msg");
                String tTemp = result.get("tomobile");
                long lastTime = System.currentTimeMillis();
                long time = MocaUtil.convertGmtToLocal(result.get("timestamp"), lastTime);

                rDisplayName = MocaUtil.base64Decode(rDisplayName);
                MocaFileInfo file = new MocaFileInfo("temp", fileName);
                if (isPresentationShare)
                {
                    file.setDocShare(fileExt);
                }
                file.setMime();
                file.setFileSize(MocaUtil.parseLong(fileSize, -1L));
                file.setTime(time);
                file.setTtl(ttl);
                long ttlTime = MocaUtil.parseLong(ttl, -1L);

                // Insert im to db
                DB_Common.ImValue imValue = new DB_Common.ImValue();
                imValue.imId = fileId;
                // The IM row is keyed by peer. For a one-to-one file sent by this account, the
                // peer is the recipient. Otherwise, including all group files, it is the sender.
                if (TextUtils.isEmpty(gid))
                {
                    if (isFromSelf)
                    {
                        imValue.rMobileNo = tTemp;
                    }
                    else
                    {
                        imValue.rMobileNo = fromMobile;
                    }
                }
                else
                {
                    imValue.rMobileNo = fromMobile;
                }

                if (mMocaImpl.mIsFtWithMsg && !TextUtils.isEmpty(msg))
                {
                    msg = MocaUtil.convertChatMsg(false, msg);
                    msg = MocaUtil.base64Encode(msg);
                    imValue.message = msg;
                }
                else
                {
                    imValue.message = MocaUtil.base64Encode(fileName);
                }

                imValue.type = file.getMimeType();
                imValue.gid = gid;
                imValue.time = time;
                imValue.status = isFromSelf ? MOCA_DIRECTION_STATUS.Sent : MOCA_DIRECTION_STATUS.Received;
                if (!isFromSelf)
                {
                    imValue.localStatus = MOCA_DIRECTION_STATUS.Received;
                }
                imValue.isReceived = !isFromSelf;
                imValue.ttl = ttl;

                // With a positive ttl the expiry is time plus ttl. For example, time 1000 and ttl
                // 60000 give expireAt 61000. Otherwise expireAt is left unset.
                if (ttlTime > 0)
                {
                    imValue.expireAt = (imValue.time + ttlTime);
                }

                // The IM row is inserted before the media row. The media row copies its peer,
                // time, ttl and expiry from it.
                DB_ImTable.getInstance().insert(false, imValue, true);

                //Insert into media table
                DB_Common.MediaValue value = new DB_Common.MediaValue();
                value.fileId = fileId;
                value.rMobileNo = imValue.rMobileNo;
                value.displayName = rDisplayName;
                value.gid = gid;
                value.url = url;
                value.fileName = fileName;
                value.fileSize = file.getFileSize();
                value.fileType = file.getMediaType();
                value.fileStatus = isFromSelf ? MocaCommon.MOCA_FILE_STATUS.Sent : MocaCommon.MOCA_FILE_STATUS.Alert;
                value.when = imValue.time;
                value.ttl = imValue.ttl;
                value.expireAt = imValue.expireAt;
                value.slideCount = slideCount;
                value.isUpload = isFromSelf;
                DB_MediaTable.getInstance().insert(value);

                MOCA_IM moca_im = new MOCA_IM(imValue, true);
                MOCA_FILE_INFO file_info = new MOCA_FILE_INFO(false, value.fileId);
                file_info.name = fileName;
                file_info.size = file.getFileSize();
                if (isPresentationShare)
                {
                    file_info.slideCount = value.slideCount;
                }
                moca_im.fileInfo = file_info;

                moca_im.isFcm = result.containsKey("fcm");
                if (isGroup)
                {
                    mUiListener.onFileRequestGroup(gid, moca_im);
                }
                else
                {
                    mUiListener.onFileRequest(fromMobile, moca_im);
                }
            }
        }
        else
        {
            // Upload confirmations fall back to the time the message was received. A time of -1 is
            // never written to either table.
            long time = MocaUtil.convertGmtToLocal(result.get("timestamp"), receivedTime);
            if (mediaValue != null)
            {
                ContentValues values = new ContentValues();
                values.put(DB_MediaTable.Column.Status.name(), MocaCommon.MOCA_FILE_STATUS.Sent.ordinal());

                if (isPresentationShare)
                {
                    if ((mediaValue.fileType == MocaCommon.MOCA_FILE_TYPE.DocShare) && !TextUtils.isEmpty(url))
                    {
                        values.put(DB_MediaTable.Column.Url.name(), url);
                    }
                }

                // The slide count is filled in only if none was stored yet and the message carries
                // one.
                if ((mediaValue.slideCount <= 0) && (slideCount != -1))
                {
                    values.put(DB_MediaTable.Column.SlideCount.name(), slideCount);
                }

                if (time != -1)
                {
                    values.put(DB_MediaTable.Column.Time.name(), time);
                }

                DB_MediaTable.getInstance().update(values, fileId);
            }

            DB_Common.ImValue value = DB_ImTable.getInstance().getById(fileId);
            if (value != null)
            {
                ContentValues values = new ContentValues();
                values.put(DB_ImTable.Column.Status.name(), MOCA_DIRECTION_STATUS.Sent.ordinal());
                if (time != -1)
                {
                    values.put(DB_ImTable.Column.Time.name(), time);
                }

                DB_ImTable.getInstance().update(values, fileId);

                if (isGroup)
                {
                    mUiListener.onSentGroupIM(gid, fileId, "success");
                }
                else
                {
                    // With no recipient in the message, the peer stored with the IM is reported.
                    if (TextUtils.isEmpty(toMobile))
                    {
                        toMobile = value.rMobileNo;
                    }
                    mUiListener.onSentIM(toMobile, fileId, "success");
                }
            }
            if (isPresentationShare)
            {
                // Confirmed presentation uploads are then downloaded. Only rows already stored as
                // DocShare qualify.
                if ((mediaValue != null) && (mediaValue.fileType == MocaCommon.MOCA_FILE_TYPE.DocShare))
                {
                    mMocaImpl.downloadFile(fileId);
                }
            }
        }
    }

    /**
     * A non-empty filename selects the media table, otherwise the IM table. A non-positive or
     * missing ttl does nothing.
     */
    protected void setAutoDelete(final String imId, final String filename)
    {
        long ttl;
        if (!TextUtils.isEmpty(filename))
        {
            DB_Common.MediaValue value = DB_MediaTable.getInstance().getByFileId(imId);
            if (value != null)
            {
                ttl = MocaUtil.parseLong(value.ttl, -1L);
                if (ttl > 0)
                {
                    // The expiry is set and stored only once, counted from the first call. Later
                    // calls keep the stored value.
                    if (value.expireAt < 1)
                    {
                        value.expireAt = System.currentTimeMillis() + ttl;
                        ContentValues values = new ContentValues();
                        values.put(DB_MediaTable.Column.ExpireAt.name(), value.expireAt);
                        DB_MediaTable.getInstance().update(values, imId);
                    }

                    // The timer counts from now, not from the stored expiry, with 1000 ms of
                    // margin. A ttl of 60000 deletes about 61 s after this call.
                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            doAutoDelete(true, imId, filename);
                        }
                    }, ttl + 1000L);
                }
            }
        }
        else
        {
            DB_Common.ImValue value = DB_ImTable.getInstance().getById(imId);
            if (value != null)
            {
                ttl = MocaUtil.parseLong(value.ttl, -1L);
                if (ttl > 0)
                {
                    if (value.expireAt < 1)
                    {
                        value.expireAt = System.currentTimeMillis() + ttl;
                        ContentValues values = new ContentValues();
                        values.put(DB_ImTable.Column.ExpireAt.name(), value.expireAt);
                        DB_ImTable.getInstance().update(values, imId);
                    }

                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            doAutoDelete(true, imId, null);
                        }
                    }, ttl + 1000L);
                }
            }
        }
    }
}
