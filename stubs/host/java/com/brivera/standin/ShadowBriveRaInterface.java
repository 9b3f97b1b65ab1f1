/*
 * Stand-in for the native engine library (test scope): a Robolectric shadow that serves the
 * natives of com.brivera.android.BriveRaInterface, whose real library is not in the project.
 * Registered in src/test/resources/robolectric.properties (shadows=, instrumentedPackages=).
 * Like the real engine it answers through the callback object handed to SetInterfaceObjects
 * (MocaImplCB.Callback(String)), one XML event per answer; the server behind it is StandInServer
 * with its HTTP side StandInHttp. Each shadow instance is one device session.
 * What the server or the other side answers to a call or conference comes after the request has
 * returned (later()): the server's answer after a round trip, a peer's answer after its phone rang.
 * UnlockSDK, the SDK's licence check, always refuses.
 * The static methods under "The other side" let a test play the other party of a conversation.
 */
package com.brivera.standin;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@Implements(className = "com.brivera.android.BriveRaInterface", isInAndroidSdk = false)
public class ShadowBriveRaInterface {

    private static ShadowBriveRaInterface sCurrent;
    /** A request's way to the server and back, and how long a peer's phone rings before it is answered. */
    private static final long ROUND_TRIP_MS = 300, RING_MS = 2000;

    @RealObject
    private Object mReal;

    private Object mListener;
    private Method mCallback;
    /** The video callback (MocaVideoCB) the engine was handed. */
    private Object mVideoCB;
    private boolean mConnected;
    private String mPreCallId;
    /** Calls of this device: id -> {peer, "video"|"audio", "in"|"out"}. */
    private final Map<String, String[]> mCalls = new HashMap<>();
    /** Conferences of this device: id -> the parties in it. */
    private final Map<String, Set<String>> mConfs = new HashMap<>();
    /** The conferences of this device held with video. */
    private final Set<String> mVideoConfs = new HashSet<>();
    /** The account of this device (full number) and the device id, once known. */
    String account;
    String udid;
    /** Runs the answers of the server and the other side, on the main looper's clock. */
    private final Handler mLater = new Handler(Looper.getMainLooper());

    private static StandInServer server() {
        return StandInServer.get();
    }

    /** Hands one event to the engine's callback object, as the native library does. */
    void emit(String xml) {
        Object listener = mListener;
        if (listener == null) return;
        try {
            if (mCallback == null) {
                for (Class<?> c = listener.getClass(); c != null && mCallback == null; c = c.getSuperclass()) {
                    try {
                        mCallback = c.getDeclaredMethod("Callback", String.class);
                    } catch (NoSuchMethodException ignored) {
                    }
                }
                mCallback.setAccessible(true);
            }
            mCallback.invoke(listener, xml);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private String self() {
        return account;
    }

    /** An answer of the server or the other side: it comes {@code ms} after the request, which has returned by then. */
    private void later(long ms, Runnable answer) {
        mLater.postDelayed(answer, ms);
    }

    /**
     * A video session became active: as the native engine does, starts the camera through the
     * video callback, at the first capture size the callback offers (GetCameraInfo).
     */
    private void startCamera(String id) {
        try {
            Method info = mVideoCB.getClass().getDeclaredMethod("GetCameraInfo");
            Method start = mVideoCB.getClass().getDeclaredMethod("StartCamera", String.class, int.class, int.class, int.class);
            info.setAccessible(true);
            start.setAccessible(true);
            Element cam = (Element) StandInServer.doc((String) info.invoke(mVideoCB)).getElementsByTagName("cameraInfo").item(0);
            start.invoke(mVideoCB, id, number(cam, "width"), number(cam, "height"), number(cam, "framerate"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int number(Element e, String tag) {
        return Integer.parseInt(e.getElementsByTagName(tag).item(0).getTextContent().trim());
    }

    // ------------------------------------------------------------------ lifecycle

    @Implementation
    protected boolean Init(Object activity) {
        server();
        return true;
    }

    @Implementation
    protected void SetInterfaceObjects(Object listener, Object notify, Object sql) {
        mListener = listener;
        mCallback = null;
        mVideoCB = notify;
        sCurrent = this;
    }

    @Implementation
    protected void SetWorkingDir(String workingDir, String cacheDir) {
    }

    @Implementation
    protected boolean MonitorNetwork(boolean monitor) {
        return true;
    }

    @Implementation
    protected boolean setClientVersion(int clientType, String clientVersion) {
        return true;
    }

    @Implementation
    protected boolean SetDnsServers(String dnsServer) {
        return true;
    }

    @Implementation
    protected String getGatewayList() {
        return server().host() + ":" + server().port();
    }

    @Implementation
    protected void setGateway(String gatewayName) {
    }

    @Implementation
    protected void setPriorityUser(boolean priority, String userId) {
    }

    @Implementation
    protected boolean PostToJniMsg(int msg, String data) {
        return true;
    }

    @Implementation
    protected boolean SetVideoQuality(String quality) {
        return true;
    }

    @Implementation
    protected boolean UpdateCertValidation(boolean valid, String certName) {
        return true;
    }

    /** Connects to the gateway: answers with the gateway and the connected network. */
    @Implementation
    protected boolean Activate() {
        if (!mConnected) {
            mConnected = true;
            emit(StandInServer.ev("getgateway", "status", "success", "gwip", server().host(), "gwport", String.valueOf(server().port())));
            emit(StandInServer.ev("networkconnected", "status", "success"));
            emit(StandInServer.ev("serverinfo", "type", "standin", "domain", "http://" + server().host() + ":" + server().port(), "name", "standin"));
        }
        return true;
    }

    @Implementation
    protected boolean Deactivate() {
        mConnected = false;
        return true;
    }

    @Implementation
    protected boolean Finalize() {
        mConnected = false;
        return true;
    }

    @Implementation
    protected void Destructor() {
        mConnected = false;
        mListener = null;
    }

    /** The licence check. It stays in force: always refused. */
    @Implementation
    protected boolean UnlockSDK(String libInfo) {
        return false;
    }

    /** A key derived from the user and password. */
    @Implementation
    protected String GenerateKeyForDB(String user, String password) {
        return StandInServer.hash("dbkey", user, "\n", password).substring(0, 32);
    }

    // ------------------------------------------------------------------ account

    @Implementation
    protected boolean setPreLoginInfo(String account, String displayName, boolean push, String phone, String country) {
        this.account = StandInServer.full(country, phone == null || phone.isEmpty() ? account : phone);
        return true;
    }

    @Implementation
    protected boolean Register(String account, String password, String homeDomain, String displayName, String config) {
        if (account != null && account.startsWith("+")) this.account = account;
        return true;
    }

    /** Logs this device in with the account it registered or named last. */
    @Implementation
    protected boolean Login() {
        return server().login(this, udid, account);
    }

    @Implementation
    protected boolean UnRegisterAccount(String account, String password) {
        synchronized (server()) {
            return server().unregister(this);
        }
    }

    // ------------------------------------------------------------------ requests

    @Implementation
    protected boolean SendViaTemplate(int type, String xml, boolean isGroup) {
        return server().handle(this, type, xml);
    }

    @Implementation
    protected boolean DirectlySendXmlMessagae(String xml, boolean secure) {
        StandInServer.Req r = StandInServer.parse(xml);
        if (r == null) return false;
        if (r.root.equals("mystatusprivacy")) emit(StandInServer.ev("mystatusprivacy", "status", "success"));
        return true;
    }

    /** Contact-sync bodies from StandInHttp hold the events to give; then the sync is reported completed. */
    @Implementation
    protected boolean HandleHTTPResponse(String url, String text) {
        Document d = StandInServer.doc(text);
        if (d == null) return false;
        NodeList nodes = d.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) emit(xml(nodes.item(i)));
        }
        emit(StandInServer.ev("httpsynccontacts", "status", "completed", "action", url.toLowerCase(Locale.ROOT)));
        return true;
    }

    private static String xml(Node n) {
        if (n.getNodeType() != Node.ELEMENT_NODE) return StandInServer.esc(n.getNodeValue());
        StringBuilder sb = new StringBuilder("<").append(n.getNodeName()).append(">");
        for (int i = 0; i < n.getChildNodes().getLength(); i++) sb.append(xml(n.getChildNodes().item(i)));
        return sb.append("</").append(n.getNodeName()).append(">").toString();
    }

    /** Push payloads reach this stand-in unencrypted: handed back as they came. */
    @Implementation
    protected static String PushNotificationData(String user, String data) {
        return data;
    }

    @Implementation
    protected boolean StarredMessage(String id, boolean starred) {
        emit(StandInServer.ev(starred ? "setimasfavourite" : "removeimasfavourite", "status", "success", "imid", id));
        return true;
    }

    /** Files here are not encrypted: the file at the second path is copied to the third. */
    @Implementation
    protected boolean DecryptFile(String inFile, String iv, String outFile) {
        try {
            Files.copy(new File(iv).toPath(), new File(outFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ calls

    private String call(String id, String peer, String status, String... extra) {
        String[] c = mCalls.get(id.replace("$$video", ""));
        String[] kv = new String[8 + extra.length];
        String[] base = {"callid", id, "mobile", peer, "sessiontype", c == null ? "audio" : c[1], "sessionstatus", status};
        System.arraycopy(base, 0, kv, 0, 8);
        System.arraycopy(extra, 0, kv, 8, extra.length);
        return StandInServer.ev("call", kv);
    }

    /** The engine's id for a call just started to {@code to}: the id given earlier or the one the engine holds for that number. */
    private String engineCallId(String to, String... args) {
        try {
            Class<?> c = Class.forName("com.brivera.android.MocaSessionController", false, mReal.getClass().getClassLoader());
            Method ids = c.getDeclaredMethod("getCallIds");
            Method info = c.getDeclaredMethod("getCallInfo", String.class);
            ids.setAccessible(true);
            info.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<String> list = (List<String>) ids.invoke(null);
            for (String a : args) if (a != null && list.contains(a)) return a;
            String found = null;
            for (String id : list) {
                if (mCalls.containsKey(id)) continue;
                Object ci = info.invoke(null, id);
                Method no = ci.getClass().getMethod("getContactNo");
                no.setAccessible(true);
                Object number = no.invoke(ci);
                if (number != null && to.equals(StandInServer.full(ccode(), (String) number))) found = id;
            }
            if (found != null) return found;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return mPreCallId != null ? mPreCallId : StandInServer.newId("call", to);
    }

    private String ccode() {
        StandInServer.User u = server().users.get(account);
        return u == null ? "" : u.ccode;
    }

    private String callOf(String... args) {
        for (String a : args) if (a != null && mCalls.containsKey(a)) return a;
        return null;
    }

    @Implementation
    protected boolean CallPreRequest(String sessionId, String callType, boolean conf) {
        mPreCallId = sessionId;
        return true;
    }

    @Implementation
    protected boolean CallTimeoutReset(String sessionId, int timeOut) {
        return mCalls.containsKey(sessionId);
    }

    /** Outgoing call: it rings at the other side, is answered and connects; to a number that is no user here it fails. */
    @Implementation
    protected boolean CallStart(String callType, String to, boolean video, String subject, String phone) {
        String peer = StandInServer.full(ccode(), to);
        String id = engineCallId(peer, callType, subject, phone);
        mPreCallId = null;
        mCalls.put(id, new String[]{peer, video ? "video" : "audio", "out"});
        boolean user;
        synchronized (server()) {
            user = server().known(peer) != null;
        }
        later(user ? RING_MS : ROUND_TRIP_MS, () -> {
            if (!mCalls.containsKey(id)) return; // ended before the answer
            if (!user) {
                emit(call(id, peer, "failed", "reason", "User not available"));
                mCalls.remove(id);
                return;
            }
            emit(call(id, peer, "preactive"));
            emit(call(id, peer, "accept"));
            emit(call(id, peer, "active"));
            if (video) startCamera(id);
        });
        return true;
    }

    @Implementation
    protected boolean CallAccept(String sessionId, String callType, boolean noneAudio, String phone, String xml) {
        String id = callOf(sessionId);
        if (id == null) return false;
        later(ROUND_TRIP_MS, () -> {
            if (!mCalls.containsKey(id)) return;
            emit(call(id, mCalls.get(id)[0], "accept"));
            emit(call(id, mCalls.get(id)[0], "active"));
            if ("video".equals(mCalls.get(id)[1])) startCamera(id);
        });
        return true;
    }

    @Implementation
    protected boolean CallReject(String sessionId, String callType, String reason) {
        return CallEnd(callOf(sessionId, callType), "");
    }

    /** Ends a call, or the call set up by CallPreRequest and not started (nothing to tell the engine). */
    @Implementation
    protected boolean CallEnd(String sessionId, String callType) {
        String id = callOf(sessionId);
        if (id == null && sessionId != null && sessionId.equals(mPreCallId)) {
            mPreCallId = null;
            return true;
        }
        if (id == null) return false;
        emit(call(id, mCalls.remove(id)[0], "end"));
        return true;
    }

    /**
     * This device transfers its call to {@code to} (a user here): this device is told its leg is
     * being transferred; once {@code to} answered, the peer is put through and the leg ends.
     */
    boolean transfer(String callId, String to) {
        String id = callOf(callId);
        synchronized (server()) {
            if (id == null || server().known(to) == null) return false;
        }
        String peer = mCalls.get(id)[0];
        later(ROUND_TRIP_MS, () -> {
            if (mCalls.containsKey(id)) emit(call(id, peer, "transferring", "referto", to));
        });
        later(ROUND_TRIP_MS + RING_MS, () -> {
            if (!mCalls.containsKey(id)) return;
            emit(call(id, mCalls.remove(id)[0], "end"));
            emit(call(id, peer, "transferred", "referto", to));
        });
        return true;
    }

    @Implementation
    protected boolean CallMute(String sessionId, boolean mute) {
        if (callOf(sessionId) == null) return false;
        emit(call(sessionId, self(), mute ? "mute" : "unmute"));
        return true;
    }

    @Implementation
    protected boolean CallHold(String sessionId, boolean hold) {
        if (callOf(sessionId) == null) return false;
        emit(call(sessionId, self(), hold ? "hold" : "unhold"));
        return true;
    }

    @Implementation
    protected boolean PauseVideo(String sessionId, boolean pause) {
        if (callOf(sessionId) == null) return false;
        emit(call(sessionId, self(), pause ? "pause" : "resume"));
        return true;
    }

    @Implementation
    protected boolean CallAddRemoveVideo(String sessionId, boolean add) {
        if (callOf(sessionId) == null) return false;
        mCalls.get(sessionId)[1] = add ? "video" : "audio";
        emit(add ? call(sessionId + "$$video", mCalls.get(sessionId)[0], "active") : call(sessionId, mCalls.get(sessionId)[0], "videodropped"));
        if (add) startCamera(sessionId);
        return true;
    }

    // ------------------------------------------------------------------ conferences

    private String conf(String tag, String id, String... kv) {
        String[] all = new String[4 + kv.length];
        all[0] = "status";
        all[1] = "success";
        all[2] = "confid";
        all[3] = id;
        System.arraycopy(kv, 0, all, 4, kv.length);
        return StandInServer.ev(tag, all);
    }

    /** A party is in the conference: reported joined, then its session (audio, or video with audio) as started. */
    private void party(String confId, String no, boolean video) {
        String session = video ? "video" : "audio";
        emit(StandInServer.ev("participant", "confid", confId, "participant", no, "session", session, "sessionstatus", "joined"));
        emit(StandInServer.ev("participant", "confid", confId, "participant", no, "session", session, "sessionstatus", "sessionstarted"));
    }

    /** A conference this device starts: created and active; parties come with AddPartyToConf. */
    @Implementation
    protected boolean ConferenceStart(String sessionId, String conferenceId, boolean byPstn, boolean audioOnly) {
        mConfs.put(sessionId, new LinkedHashSet<>());
        if (!audioOnly) mVideoConfs.add(sessionId);
        later(ROUND_TRIP_MS, () -> {
            if (!mConfs.containsKey(sessionId)) return;
            emit(conf("createconference", sessionId));
            emit(conf("conference", sessionId, "mobile", self(), "action", "active"));
            if (!audioOnly) startCamera(sessionId);
        });
        return true;
    }

    /**
     * A party that is a user here joins once its phone rang; any other number is rejected. A party
     * told that its call with this device became this conference (p2pconvert) first ends that
     * call, as its app does (MocaBridge.setRxEscalationJoin).
     */
    @Implementation
    protected boolean AddPartyToConf(String sessionId, String party, boolean byPstn) {
        if (!mConfs.containsKey(sessionId)) return false;
        String no = StandInServer.full(ccode(), party);
        boolean user;
        synchronized (server()) {
            user = server().known(no) != null;
        }
        later(user ? RING_MS : ROUND_TRIP_MS, () -> {
            if (!mConfs.containsKey(sessionId)) return;
            if (!user) {
                emit(StandInServer.ev("participant", "confid", sessionId, "participant", no, "session", mVideoConfs.contains(sessionId) ? "video" : "audio", "sessionstatus", "reject"));
                return;
            }
            String p2p;
            synchronized (server()) {
                p2p = server().p2pConverts.remove(no + " " + sessionId);
            }
            if (p2p != null && mCalls.containsKey(p2p)) {
                emit(call(p2p, no, "end"));
                mCalls.remove(p2p);
            }
            mConfs.get(sessionId).add(no);
            party(sessionId, no, mVideoConfs.contains(sessionId));
        });
        return true;
    }

    @Implementation
    protected boolean RemoveParty(String sessionId, String party, boolean byPstn) {
        String no = StandInServer.full(ccode(), party);
        if (!mConfs.containsKey(sessionId) || !mConfs.get(sessionId).remove(no)) return false;
        emit(conf("removeparty", sessionId, "participant", no, "sessiontype", "audio", "sessionstatus", "removed"));
        return true;
    }

    @Implementation
    protected boolean ConferenceJoin(String sessionId, boolean byPstn) {
        if (!mConfs.containsKey(sessionId)) return false;
        later(ROUND_TRIP_MS, () -> {
            if (!mConfs.containsKey(sessionId)) return;
            emit(conf("joinconf", sessionId));
            emit(conf("conference", sessionId, "mobile", self(), "action", "active"));
            for (String no : mConfs.get(sessionId)) party(sessionId, no, mVideoConfs.contains(sessionId)); // the parties already in it
            if (mVideoConfs.contains(sessionId)) startCamera(sessionId);
        });
        return true;
    }

    /** The meeting's conference: its host and participants that are users here are in it. */
    @Implementation
    protected boolean JoinScheduleConference(String sessionId, boolean video, boolean confByPstn, boolean mute, String phone) {
        Set<String> parties = new LinkedHashSet<>();
        synchronized (server()) {
            for (String no : server().meetings.getOrDefault(sessionId, List.of())) {
                if (!no.equals(self()) && server().known(no) != null) parties.add(no);
            }
        }
        mConfs.put(sessionId, parties);
        later(ROUND_TRIP_MS, () -> {
            if (mConfs.get(sessionId) != parties) return;
            emit(conf("joinscheduledconf", sessionId));
            emit(conf("conference", sessionId, "mobile", self(), "action", "active"));
            for (String no : parties) party(sessionId, no, video);
        });
        return true;
    }

    /**
     * A host's mute, unmute, mute all, unmute all or lecture mode (on mutes all but the host, off
     * unmutes them): each party concerned is reported with its new mute state.
     */
    boolean confAction(String confId, String action, String data) {
        Set<String> parties = mConfs.get(confId);
        if (parties == null) return false;
        boolean one = action.equals("mute") || action.equals("unmute");
        boolean mute = action.startsWith("mute") || data.equals("on");
        for (String no : parties) {
            if (!one || no.equals(StandInServer.full(ccode(), data))) {
                emit(conf("conference", confId, "mobile", no, "action", mute ? "mute" : "unmute", "sessiontype", "audio"));
            }
        }
        return true;
    }

    @Implementation
    protected boolean ConferenceEnd(String sessionId, boolean mute, boolean dropCall) {
        if (mConfs.remove(sessionId) != null) emit(conf("endconf", sessionId));
        return true;
    }

    @Implementation
    protected boolean ConferenceReject(String sessionId, String conferenceId, String user) {
        return mConfs.remove(sessionId) != null || mConfs.remove(conferenceId) != null;
    }

    @Implementation
    protected boolean ConferenceHold(String sessionId) {
        return mConfs.containsKey(sessionId);
    }

    @Implementation
    protected boolean ConferenceUnHold(String sessionId) {
        return mConfs.containsKey(sessionId);
    }

    @Implementation
    protected boolean ConferenceMute(String sessionId, boolean mute) {
        return mConfs.containsKey(sessionId);
    }

    @Implementation
    protected boolean ConferenceAddVideo(String sessionId) {
        if (!mConfs.containsKey(sessionId)) return false;
        emit(conf("conference", sessionId, "mobile", self(), "action", "addvideo"));
        startCamera(sessionId);
        return true;
    }

    @Implementation
    protected boolean ConferenceDropVideo(String sessionId) {
        if (!mConfs.containsKey(sessionId)) return false;
        emit(conf("conference", sessionId, "mobile", self(), "action", "dropvideo"));
        return true;
    }

    // ------------------------------------------------------------------ the other side (for tests)

    /** The device session the engine set up last. */
    public static ShadowBriveRaInterface current() {
        if (sCurrent == null || sCurrent.account == null) throw new IllegalStateException("no device logged in to the stand-in");
        return sCurrent;
    }

    /** Makes {@code number} (full, with "+") a user of the server, with that display name. */
    public static void addUser(String number, String displayName) {
        synchronized (server()) {
            server().addUser(number, displayName);
        }
    }

    /** The server sends the device one event of its own (e.g. licence expired, a rejected client): the XML as the engine gives it. */
    public static void serverEvent(String xml) {
        current().emit(xml);
    }

    /** The verification code last "sent by SMS" to {@code number} (registration or change of number). */
    public static String verificationCodeSentTo(String number) {
        synchronized (server()) {
            for (StandInServer.User u : server().users.values()) {
                if ((number.equals(u.full) && u.changeTo == null) || number.equals(u.changeTo)) return u.code;
            }
        }
        return null;
    }

    /** A text from {@code from} to the logged-in account. Returns the message id. */
    public static String incomingMessage(String from, String text) {
        ShadowBriveRaInterface s = current();
        addUser(from, null);
        String id = StandInServer.newId("im", from, text);
        s.emit(StandInServer.ev("im", "status", "success", "imid", id, "frommobile", from, "tomobile", s.account,
                "msg", StandInServer.wireText(text), "timestamp", StandInServer.utcNow()));
        return id;
    }

    /** A text from {@code from}, a member of the group, to the group. Returns the message id. */
    public static String incomingGroupMessage(String groupId, String from, String text) {
        ShadowBriveRaInterface s = current();
        synchronized (server()) {
            StandInServer.Group g = server().groups.get(groupId);
            if (g == null || !g.members.containsKey(from)) throw new IllegalArgumentException(from + " is not in " + groupId);
        }
        String id = StandInServer.newId("im", groupId, from, text);
        s.emit(StandInServer.ev("groupim", "status", "success", "imid", id, "groupid", groupId, "frommobile", from,
                "msg", StandInServer.wireText(text), "timestamp", StandInServer.utcNow()));
        return id;
    }

    /** {@code reader} has read the message {@code imId} the account sent. */
    public static void messageReadBy(String reader, String imId) {
        current().emit(StandInServer.ev("imread", "status", "success", "imid", imId, "mobile", reader));
    }

    /** {@code from} starts or stops typing to the account. */
    public static void typingFrom(String from, boolean typing) {
        current().emit(StandInServer.ev("imtypingstatus", "frommobile", from, "msgtyping", String.valueOf(typing)));
    }

    /** The typing state the account last sent to {@code number}: "true", "false", or null if none. */
    public static String typingSentTo(String number) {
        synchronized (server()) {
            return server().typingSent.get(number);
        }
    }

    /** A call from {@code from} rings on the device. Returns the call id. */
    public static String incomingCall(String from, boolean video) {
        ShadowBriveRaInterface s = current();
        addUser(from, null);
        String id = StandInServer.newId("call", from, s.account);
        s.mCalls.put(id, new String[]{from, video ? "video" : "audio", "in"});
        s.emit(s.call(id, from, "request", "tomobile", s.account, "calltype", "normal"));
        return id;
    }

    /** The other party hangs up the call. */
    public static void remoteEndCall(String callId) {
        ShadowBriveRaInterface s = current();
        String[] c = s.mCalls.get(callId);
        if (c == null) throw new IllegalArgumentException("no call " + callId);
        s.emit(s.call(callId, c[0], "end"));
        s.mCalls.remove(callId);
    }

    /** {@code from} invites the account to a conference with {@code others} in it. Returns the conference id. */
    public static String incomingConference(String from, boolean video, String... others) {
        ShadowBriveRaInterface s = current();
        addUser(from, null);
        String id = StandInServer.newId("conf", from, s.account);
        Set<String> parties = new LinkedHashSet<>();
        parties.add(from);
        for (String o : others) {
            addUser(o, null);
            parties.add(o);
        }
        s.mConfs.put(id, parties);
        if (video) s.mVideoConfs.add(id);
        s.emit(StandInServer.ev("confinvite", "confid", id, "mobile", from, "sessiontype", video ? "video" : "audio"));
        return id;
    }

    /** {@code sharer}, a party of the conference, starts ({@code on}) or stops sharing a screen. */
    public static void screenShareFrom(String confId, String sharer, boolean on) {
        current().emit(StandInServer.ev("participant", "confid", confId, "participant", sharer, "session", "screenshare",
                "sharer", sharer, "sessionstatus", on ? "sessionstarted" : "sessionended"));
    }

    /** {@code owner} creates a group with the account and {@code members} in it. Returns the group id. */
    public static String groupInvite(String owner, String groupName, String... members) {
        ShadowBriveRaInterface s = current();
        StringBuilder contacts = new StringBuilder();
        StandInServer.Group g = new StandInServer.Group();
        synchronized (server()) {
            addUser(owner, null);
            g.gid = StandInServer.newId("g", owner, groupName);
            g.nameB64 = StandInServer.b64(groupName);
            g.owner = owner;
            g.created = StandInServer.utcNow();
            g.members.put(owner, 0);
            for (String m : members) {
                addUser(m, null);
                g.members.put(m, 2);
            }
            g.members.put(s.account, 2);
            server().groups.put(g.gid, g);
            for (String m : g.members.keySet()) {
                contacts.append(StandInServer.ev("contact", "mobilenumber", m, "displayname", server().users.get(m).nameB64));
            }
        }
        s.emit(StandInServer.notify(StandInServer.ev("groupadd", "frommobile", owner, "groupid", g.gid, "groupname", g.nameB64,
                "owner", owner, "contactmobile", s.account, "createtimestamp", g.created, "timestamp", g.created,
                "<", "<contacts>" + contacts + "</contacts>")));
        return g.gid;
    }

    /** {@code from} posts a text status ("my status") in the form the app sends it. Returns the status id. */
    public static String incomingStatus(String from, String text) {
        ShadowBriveRaInterface s = current();
        addUser(from, null);
        String id = StandInServer.newId("st", from, text);
        s.emit(StandInServer.notify(StandInServer.ev("mystatus", "statusid", id, "mobile", from,
                "payload", StandInServer.b64("<text_status><msg>" + StandInServer.b64(text) + "</msg><typeface>0</typeface><color>0</color></text_status>"),
                "statusts", StandInServer.utcNow())));
        return id;
    }

    /** {@code from} changes presence and status message (both plain text). */
    public static void presenceFrom(String from, String presence, String statusMessage) {
        ShadowBriveRaInterface s = current();
        StandInServer.User u;
        synchronized (server()) {
            u = server().addUser(from, null);
            u.presenceB64 = StandInServer.b64(presence);
            u.statusB64 = StandInServer.b64(statusMessage);
            u.lastSeen = StandInServer.utcNow();
        }
        s.emit(StandInServer.notify(StandInServer.ev("ctinfo", "contactmobile", from, "presence", u.presenceB64,
                "statusmsg", u.statusB64, "lastseen", u.lastSeen)));
    }

    /** {@code from} sends a file; it is stored on the server for download. Returns the file id. */
    public static String incomingFile(String from, String fileName, byte[] data) {
        ShadowBriveRaInterface s = current();
        String id = StandInServer.newId("f", from, fileName);
        String name;
        synchronized (server()) {
            name = server().addUser(from, null).nameB64;
            server().files.put(id, data);
        }
        s.emit(StandInServer.ev("media", "status", "success", "fileid", id, "type", "download", "frommobile", from,
                "tomobile", s.account, "filedisplayname", StandInServer.b64(fileName), "fromdisplayname", name,
                "filesize", String.valueOf(data.length), "url", server().restUrl() + "downloadfile.php?filename=" + id,
                "timestamp", StandInServer.utcNow()));
        return id;
    }

    /** The server refuses the next file upload the device makes (the transfer fails). */
    public static void failNextUpload() {
        synchronized (server()) {
            server().failNextUpload = true;
        }
    }

    /** The server refuses the device's next request to upload a file (the request fails). */
    public static void refuseNextUploadRequest() {
        synchronized (server()) {
            server().refuseNextUploadRequest = true;
        }
    }

    /** The bytes the server holds for a file id (uploaded by the device or sent by a test), or null. */
    public static byte[] storedFile(String fileId) {
        synchronized (server()) {
            return server().files.get(fileId);
        }
    }

    /** The bytes of the picture the server holds for {@code number} (the file its address names), or null. */
    public static byte[] pictureOf(String number) {
        synchronized (server()) {
            StandInServer.User u = server().users.get(number);
            if (u == null || u.picB64.isEmpty()) return null;
            String url = new String(java.util.Base64.getDecoder().decode(u.picB64), java.nio.charset.StandardCharsets.UTF_8);
            return server().files.get(url.replaceAll(".*filename=|&.*", ""));
        }
    }

    /** The push token the device last gave the server for {@code number}, or null. */
    public static String deviceTokenOf(String number) {
        synchronized (server()) {
            StandInServer.User u = server().users.get(number);
            return u == null ? null : u.deviceToken;
        }
    }

    /** The location ("lat,lng") the device last published for {@code number}, or null. */
    public static String locationOf(String number) {
        synchronized (server()) {
            StandInServer.User u = server().users.get(number);
            return u == null || u.lat == null ? null : u.lat + "," + u.lng;
        }
    }

    /** Base address of the HTTP side, as handed out in the login answer. */
    public static String baseUrl() {
        return server().baseUrl();
    }

    @Resetter
    public static void reset() {
        sCurrent = null;
        StandInServer.reset();
    }
}
