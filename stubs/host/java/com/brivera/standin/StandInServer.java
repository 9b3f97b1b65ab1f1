/*
 * Stand-in for the server behind the native engine (test scope, used by ShadowBriveRaInterface and
 * StandInHttp). It replaces the messaging server the real native library talks to: it holds the
 * accounts, verification codes, contact lists, groups, messages and uploaded files, takes each
 * request the engine sends through the natives (the XML MocaRequestBuilder builds) and answers
 * with one XML event per answer, in the formats MocaImplCB parses. Every value in an answer is
 * taken from the request or from what the server holds; ids, codes and tokens are computed from
 * the request. All state lives in this process and is dropped after each test (reset()).
 */
package com.brivera.standin;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import javax.xml.parsers.DocumentBuilderFactory;

final class StandInServer {

    /** A user the server knows: an account registered from a device, or one a test added. */
    static final class User {
        String full, ccode, mobile;
        String nameB64 = "", email = "", presenceB64 = "", statusB64 = "", picB64 = "";
        String lat, lng, lastSeen;
        boolean authorized;
        String code, codeUdid, changeTo;
        String atoken, ctoken;
        String deviceToken;
        final Set<String> udids = new LinkedHashSet<>();
        final Set<String> contacts = new LinkedHashSet<>();
    }

    static final class Group {
        String gid, nameB64, owner, created, picB64 = "";
        boolean enabled = true;
        final Map<String, Integer> members = new LinkedHashMap<>();
    }

    private static StandInServer sServer;

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> sentMessages = new HashMap<>();
    /** Scheduled meetings: id -> the host, then the participants. */
    final Map<String, List<String>> meetings = new HashMap<>();
    /** Calls turned into conferences, as told to the peer (p2pconvert): "peer confid" -> the call id. */
    final Map<String, String> p2pConverts = new HashMap<>();
    /** The typing state ("true"/"false") the account last sent to each peer. */
    final Map<String, String> typingSent = new HashMap<>();
    /** Set by a test: the next file upload is refused (StandInHttp). */
    boolean failNextUpload;
    /** Set by a test: the next request for an upload's address is refused. */
    boolean refuseNextUploadRequest;
    private StandInHttp mHttp;

    static synchronized StandInServer get() {
        if (sServer == null) {
            sServer = new StandInServer();
            sServer.mHttp = new StandInHttp(sServer);
        }
        return sServer;
    }

    static synchronized void reset() {
        if (sServer != null) {
            sServer.mHttp.stop();
            sServer = null;
        }
    }

    String host() {
        return mHttp.host();
    }

    int port() {
        return mHttp.port();
    }

    String baseUrl() {
        return "http://" + host() + ":" + port() + "/";
    }

    String restUrl() {
        return baseUrl() + "rest/";
    }

    // ------------------------------------------------------------------ numbers, ids, formats

    static String full(String ccode, String number) {
        number = number == null ? "" : number.trim();
        if (number.isEmpty() || number.startsWith("+")) return number;
        return "+" + (ccode == null ? "" : ccode.replace("+", "")) + number;
    }

    /** Country code and national number of a full number. */
    static String[] split(String full) {
        try {
            Phonenumber.PhoneNumber p = PhoneNumberUtil.getInstance().parse(full, "ZZ");
            String cc = String.valueOf(p.getCountryCode());
            if (full.startsWith("+" + cc)) return new String[]{cc, full.substring(1 + cc.length())};
        } catch (Exception ignored) {
        }
        return new String[]{"", full.replace("+", "")};
    }

    static String hash(String... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (String p : parts) md.update(String.valueOf(p).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String newId(String prefix, String... parts) {
        String[] all = new String[parts.length + 1];
        System.arraycopy(parts, 0, all, 0, parts.length);
        all[parts.length] = String.valueOf(System.nanoTime());
        return prefix + hash(all).substring(0, 16);
    }

    static String utcNow() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    static String b64(String s) {
        return s == null ? "" : Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Message text the way the engine sends it on the wire: deflated, then base64. */
    static String wireText(String text) {
        Deflater d = new Deflater(Deflater.BEST_SPEED);
        d.setInput(text.getBytes(StandardCharsets.UTF_8));
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** {@code <tag><k1>v1</k1>...</tag>}; a null value leaves its element out, the key "<" puts its value in as XML. */
    static String ev(String tag, String... kv) {
        StringBuilder sb = new StringBuilder("<").append(tag).append(">");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i].equals("<")) {
                sb.append(kv[i + 1]);
            } else if (kv[i + 1] != null) {
                sb.append("<").append(kv[i]).append(">").append(esc(kv[i + 1])).append("</").append(kv[i]).append(">");
            }
        }
        return sb.append("</").append(tag).append(">").toString();
    }

    static String notify(String inner) {
        return "<notify>" + inner + "</notify>";
    }

    // ------------------------------------------------------------------ requests

    /** A request: the root tag, the positional {@code <c>}/{@code <e>} values, and any named children. */
    static final class Req {
        String root = "";
        final List<String> c = new ArrayList<>();
        final Map<String, String> named = new HashMap<>();

        String c(int i) {
            return i < c.size() ? c.get(i) : "";
        }
    }

    static Document doc(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
        } catch (Exception e) {
            return null;
        }
    }

    static Req parse(String xml) {
        Document d = doc(xml);
        if (d == null) return null;
        Req r = new Req();
        r.root = d.getDocumentElement().getNodeName();
        NodeList nodes = d.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            if (n.getNodeName().equals("c") || n.getNodeName().equals("e")) r.c.add(n.getTextContent());
            else r.named.put(n.getNodeName(), n.getTextContent());
        }
        return r;
    }

    private static final Pattern NUMBER = Pattern.compile("\\+?\\d{4,15}");

    private static String tag(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    static List<String> numbers(String text) {
        List<String> list = new ArrayList<>();
        Matcher m = NUMBER.matcher(text == null ? "" : text);
        while (m.find()) if (!list.contains(m.group())) list.add(m.group());
        return list;
    }

    User known(String full) {
        User u = users.get(full);
        return u != null && u.authorized ? u : null;
    }

    User addUser(String full, String displayName) {
        User u = users.get(full);
        if (u == null) {
            u = new User();
            String[] s = split(full);
            u.full = full;
            u.ccode = s[0];
            u.mobile = s[1];
            users.put(full, u);
        }
        if (displayName != null && u.nameB64.isEmpty()) u.nameB64 = b64(displayName);
        u.authorized = true;
        return u;
    }

    /** The account a request with self info (ctoken, udid, mobile) comes from. */
    private User sender(Req r) {
        String token = r.named.containsKey("ctoken") ? r.named.get("ctoken") : r.c(0);
        for (User u : users.values()) if (token != null && !token.isEmpty() && token.equals(u.ctoken)) return u;
        return null;
    }

    private String contactXml(User u, String gid, Integer role) {
        return ev("contact", "ctmobile", u.mobile, "ctccode", u.ccode, "displayname", u.nameB64,
                "contactnumbertype", "Mobile", "presence", u.presenceB64, "statusmsg", u.statusB64,
                "lastseen", u.lastSeen, "groupid", gid, "ctrole", role == null ? null : String.valueOf(role));
    }

    /** Contacts of the account that are users here, its groups and their members, as engine events. */
    String contactEvents(User self) {
        StringBuilder contacts = new StringBuilder();
        for (String no : self.contacts) {
            User u = known(no);
            if (u != null) contacts.append(contactXml(u, null, null));
        }
        StringBuilder groupList = new StringBuilder();
        StringBuilder members = new StringBuilder();
        for (Group g : groups.values()) {
            if (!g.members.containsKey(self.full)) continue;
            groupList.append(ev("groups", "groupid", g.gid, "gname", g.nameB64, "role", String.valueOf(g.members.get(self.full)),
                    "gownermobile", g.owner, "enable", String.valueOf(g.enabled), "createtimestamp", g.created));
            for (Map.Entry<String, Integer> m : g.members.entrySet()) {
                User u = users.get(m.getKey());
                if (u != null) members.append(contactXml(u, g.gid, m.getValue()));
            }
        }
        return ev("getcontacts", "<", contacts.toString()) + ev("getgroups", "<", groupList.toString())
                + ev("getcontacts", "<", members.toString());
    }

    private String code(String full, String udid) {
        return String.valueOf(Long.parseLong(hash(full, udid, String.valueOf(System.nanoTime())).substring(0, 12), 16) % 900000 + 100000);
    }

    /**
     * Handles one request sent with SendViaTemplate. Returns false for a request it can't read or
     * one whose sender is not logged in.
     */
    synchronized boolean handle(ShadowBriveRaInterface s, int type, String xml) {
        Req r = parse(xml);
        if (r == null) return false;
        switch (type) {
            case 1002: return register(s, r);
            case 1004: return authorize(s, r);
            case 1006: {
                User u = users.get(full(r.c(3), r.c(1)));
                boolean ok = u != null && u.code != null && r.c(0).equals(u.codeUdid);
                s.emit(ok ? ev("resendverificationcode", "status", "success")
                        : ev("resendverificationcode", "status", "failure", "code", "1001"));
                return true;
            }
            case 1007: return login(s, r.c(0), r.c(1));
            default:
                break;
        }
        User u = sender(r);
        if (u == null) return false;
        String self = u.full;
        switch (type) {
            case 1003: { // change number: a code goes to the new number
                String to = full(r.c(6), r.c(3));
                boolean taken = known(to) != null;
                if (!taken) {
                    u.changeTo = to;
                    u.code = code(to, r.c(1));
                    u.codeUdid = r.c(1);
                }
                s.emit(ev("changenumber", "status", taken ? "failure" : "success", "mobile", self, "contactmobile", to,
                        "message", taken ? "Number already registered" : null));
                return true;
            }
            case 1005: { // authorize the new number with the code sent to it
                String to = full(r.c(7), r.c(3));
                boolean ok = to.equals(u.changeTo) && u.code != null && (u.code.equals(r.c(9)) || u.code.equals(r.c(6)));
                if (ok) moveAccount(u, to);
                s.emit(ev("authorizenewnumber", "status", ok ? "success" : "failure", "mobile", to, "contactmobile", to));
                return true;
            }
            case 1010: { // add contact
                String no = full(u.ccode, r.c(3));
                User c = known(no);
                if (c != null) u.contacts.add(no);
                s.emit(c == null ? ev("addcontact", "status", "failure", "contactmobile", no)
                        : ev("addcontact", "status", "success", "contactmobile", no, "displayname", c.nameB64, "emailid", c.email,
                        "presence", c.presenceB64, "statusmsg", c.statusB64, "lastseen", c.lastSeen, "contactnumbertype", "Mobile"));
                return true;
            }
            case 1012: { // add a contact to a group
                String no = full(u.ccode, r.c(3));
                Group g = groups.get(r.c(6));
                boolean ok = g != null && g.members.containsKey(self) && known(no) != null;
                if (ok) g.members.put(no, g.members.containsKey(no) ? g.members.get(no) : 2);
                s.emit(ev("addcontact", "status", ok ? "success" : "failure", "contactmobile", no, "groupid", r.c(6),
                        "displayname", r.c(4), "transactionid", r.c(10)));
                return true;
            }
            case 1013:
                s.emit(ev("invitefriend", "status", "success", "mobile", r.c(3)));
                return true;
            case 1014: {
                String no = full(u.ccode, r.c(3));
                boolean ok = u.contacts.remove(no);
                s.emit(ev("deletecontact", "status", ok ? "success" : "failure", "contactmobile", r.c(3)));
                return true;
            }
            case 1015: { // remove a member
                Group g = groups.get(r.c(4));
                String no = full(u.ccode, r.c(3));
                boolean ok = g != null && g.members.containsKey(self) && g.members.remove(no) != null;
                s.emit(ev("deletecontactfromgroup", "status", ok ? "success" : "failure", "groupid", r.c(4), "contactmobile", r.c(3)));
                return true;
            }
            case 1016: { // create group: the owner is the sender, members are added by 1012 requests
                Group g = new Group();
                g.gid = newId("g", self, r.c(3));
                g.nameB64 = r.c(3);
                g.owner = self;
                g.created = utcNow();
                g.members.put(self, 0);
                groups.put(g.gid, g);
                s.emit(ev("creategroup", "status", "success", "groupid", g.gid, "groupname", g.nameB64,
                        "participants", r.c(4), "createtimestamp", g.created));
                return true;
            }
            case 1018: {
                Group g = groups.get(r.c(3));
                boolean ok = g != null && self.equals(g.owner);
                if (ok) groups.remove(g.gid);
                s.emit(ev("deletegroup", "status", ok ? "success" : "failure", "groupid", r.c(3)));
                return true;
            }
            case 1019: {
                Group g = groups.get(r.c(3));
                String no = full(u.ccode, r.c(4));
                boolean ok = g != null && g.members.containsKey(no) && g.members.containsKey(self);
                if (ok) g.members.put(no, r.c(5).matches("[0-2]") ? Integer.parseInt(r.c(5)) : 2);
                s.emit(ev("changegrouprole", "status", ok ? "success" : "failure", "groupid", r.c(3), "contactmobile", r.c(4), "role", r.c(5)));
                return true;
            }
            case 1020: {
                Group g = groups.get(r.c(3));
                boolean ok = g != null && g.members.remove(self) != null;
                s.emit(ev("exitfromgroup", "status", ok ? "success" : "failure", "groupid", r.c(3)));
                return true;
            }
            case 1021:
            case 1022:
                s.emit(ev(type == 1021 ? "blockcontact" : "unblockcontact", "status", "success", "contactmobile", r.c(3)));
                return true;
            case 1023: { // sync contacts: the sent numbers that are users here come back as contacts
                StringBuilder found = new StringBuilder();
                for (String n : numbers(r.c(3))) {
                    User c = known(full(u.ccode, n));
                    if (c == null || c == u) continue;
                    u.contacts.add(c.full);
                    found.append(contactXml(c, null, null));
                }
                s.emit(ev("synccontacts", "<", found.toString(), "status", "success"));
                return true;
            }
            case 1024:
                s.emit(ev("getallcontacts", "status", "success", "url", restUrl() + "GetAllContacts.php"));
                return true;
            case 1025: {
                Group g = groups.get(r.c(3));
                boolean ok = g != null && g.members.containsKey(self);
                if (ok) g.nameB64 = r.c(4);
                s.emit(ev("renamegroup", "status", ok ? "success" : "failure", "groupid", r.c(3), "newgroupname", r.c(4)));
                return true;
            }
            case 1026:
                u.picB64 = r.c(3);
                return true;
            case 1027: {
                Group g = groups.get(r.c(3));
                if (g != null) g.picB64 = r.c(4);
                return g != null;
            }
            case 1028:
                u.picB64 = "";
                s.emit(ev("deletecustompicture", "status", "success"));
                return true;
            case 1029: {
                Group g = groups.get(r.c(3));
                if (g != null) g.picB64 = "";
                s.emit(ev("deletegrouppicture", "status", g != null ? "success" : "failure", "groupid", r.c(3)));
                return true;
            }
            case 1030:
                s.emit(ev("getcustompicture", "status", "success", "picdata", restUrl() + "GetCustomPic.php"));
                return true;
            case 1031:
                s.emit(ev("getgrouppicture", "status", "success", "picdata", restUrl() + "GetGroupPic.php"));
                return true;
            case 1032: // own presence and status message
                u.presenceB64 = r.c(3);
                u.statusB64 = r.c(4);
                u.lastSeen = utcNow();
                s.emit(ev("presence", "status", "success", "value", r.c(3), "statusmsg", r.c(4)));
                return true;
            case 1033:
                u.lat = r.c(3);
                u.lng = r.c(4);
                return true;
            case 1038: // typing to a contact: relayed, nothing to answer
                typingSent.put(full(u.ccode, r.c(3)), r.c(4));
                return true;
            case 1035: { // send a text: acknowledged when the receiver is a user here
                String to = full(u.ccode, r.c(3));
                boolean ok = known(to) != null;
                if (ok) sentMessages.put(r.c(5), to);
                s.emit(ev("im", "status", ok ? "success" : "failure", "imid", r.c(5), "tomobile", r.c(3), "timestamp", utcNow()));
                return true;
            }
            case 1036: {
                String id = r.c(5).isEmpty() ? r.c(4) : r.c(5);
                s.emit(ev("imedit", "status", sentMessages.containsKey(id) ? "success" : "failure", "imid", id));
                return true;
            }
            case 1042:
                s.emit(ev("recallim", "status", sentMessages.containsKey(r.c(3)) ? "success" : "failure", "imid", r.c(3), "mobile", self));
                return true;
            case 1079: {
                User c = known(full(u.ccode, r.c(3)));
                if (c != null) s.emit(notify(ev("ctinfo", "contactmobile", c.full, "presence", c.presenceB64,
                        "statusmsg", c.statusB64, "lastseen", c.lastSeen)));
                return true;
            }
            case 1081:
            case 1082: { // check user: which of the sent numbers are users here
                List<String> mocaUsers = new ArrayList<>(), others = new ArrayList<>();
                for (String n : numbers(r.c(3))) {
                    User c = known(full(u.ccode, n));
                    if (c != null) {
                        mocaUsers.add(n);
                        if (c != u) u.contacts.add(c.full);
                    } else {
                        others.add(n);
                    }
                }
                s.emit(ev("checkuser", "status", "success", "tid", r.named.get("tid"),
                        "mocausers", String.join(",", mocaUsers), "nonmocausers", String.join(",", others)));
                return true;
            }
            case 1083: {
                String id = r.c(5).isEmpty() ? r.c(4) : r.c(5);
                s.emit(ev("deleteim", "status", "success", "imid", id));
                return true;
            }
            case 1084:
                s.emit(ev("deleteimbycontact", "status", "success", "contactmobile", r.c(3), "action", r.c(4).split("_")[0]));
                return true;
            case 1085:
                s.emit(notify(ev("deleteimbygroupid", "frommobile", self, "groupid", r.c(3), "action", r.c(4).split("_")[0])));
                return true;
            case 1089: { // group text: acknowledged when the sender is a member
                Group g = groups.get(r.c(3));
                boolean ok = g != null && g.members.containsKey(self);
                s.emit(ev("groupim", "status", ok ? "success" : "failure", "imid", r.c(5), "groupid", r.c(3), "timestamp", utcNow()));
                return true;
            }
            case 1097:
            case 1098:
            case 1099:
            case 1100:
            case 1101:
                return upload(s, u, type, r);
            case 1104:
            case 1105:
                u.deviceToken = type == 1104 ? r.c(3) : null;
                s.emit(ev(type == 1104 ? "setdevicetoken" : "deletedevicetoken", "status", "success"));
                return true;
            case 1107:
            case 1108:
                s.emit(ev(type == 1107 ? "mutegroup" : "unmutegroup", "status", groups.containsKey(r.c(3)) ? "success" : "failure", "groupid", r.c(3)));
                return true;
            case 1109:
            case 1110:
                s.emit(ev(type == 1109 ? "mute" : "unmute", "status", "success", "tomobile", r.c(3)));
                return true;
            case 1112:
                s.emit(ev("qrcode", "status", "success"));
                return true;
            case 1113:
                s.emit(ev("webaccess", "status", "success"));
                return true;
            case 1114: // nothing is bought here
                s.emit(ev("subscribe", "status", "failure"));
                return true;
            case 1115:
            case 1126:
                s.emit(ev("cfsettings", "status", "success"));
                return true;
            case 1118:
            case 1119: {
                Group g = groups.get(r.c(3));
                boolean ok = g != null && g.members.containsKey(self);
                if (ok) g.enabled = type == 1118;
                s.emit(ev(type == 1118 ? "enablegroup" : "disablegroup", "status", ok ? "success" : "failure", "groupid", r.c(3), "frommobile", self));
                return true;
            }
            case 1121: // my status: the id is the first field after the type and payload
                s.emit(ev("mystatus", "status", "success", "statusid", r.c(5)));
                return true;
            case 1125:
                s.emit(ev("privacy", "status", "success", "lastseen", r.c(3), "profilepicture", r.c(4),
                        "statusmessage", r.c(5), "messagingandcalls", r.c(6)));
                return true;
            case 1047: // transfer a call of the sender to another user
                return s.transfer(r.named.get("callid"), full(u.ccode, r.named.get("referto")));
            case 1056: { // a scheduled meeting, sent for its host and each participant: kept by its id
                String m = new String(Base64.getDecoder().decode(r.c(4)), StandardCharsets.UTF_8);
                List<String> parties = new ArrayList<>();
                parties.add(full(u.ccode, tag(m, "host")));
                for (String p : tag(m, "participants").split(",")) parties.add(full(u.ccode, p));
                meetings.put(tag(m, "id"), parties);
                return true;
            }
            case 2371: { // a message relayed to a peer; the peer's app keeps a call turned into a conference (p2pconvert)
                String m;
                try {
                    m = new String(Base64.getDecoder().decode(r.c(6)), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException notBase64) {
                    m = "";
                }
                if ("uifeature".equals(r.c(3)) && m.startsWith("<p2pconvert>")) p2pConverts.put(full(u.ccode, r.c(5)) + " " + tag(m, "confid"), tag(m, "callid"));
                return true;
            }
            case 1077: // a host's action on a conference's parties
                return s.confAction(r.c(3), r.c(4), r.c(5));
            case 1078: // view (addas) or leave (dropas) a screen shared in a conference: the page to view it
                s.emit(ev("conference", "status", "success", "confid", r.c(3), "mobile", self, "action", r.c(4),
                        "dataurl", "addas".equals(r.c(4)) ? restUrl() + "ScreenShare.php?confid=" + r.c(3) : ""));
                return true;
            case 1151:
                s.emit(ev("deletemystatusmessage", "status", "success", "statusid", r.c(3), "mobile", self));
                return true;
            case 11011:
                s.emit(ev("getmydisplayname", "status", "success", "displayname", u.nameB64));
                return true;
            case 11012: // update: the action names what, the value is base64
                if ("selfdisplayname".equals(r.c(1))) u.nameB64 = r.c(2);
                s.emit(ev("update", "status", "success", "requesttype", r.c(1), "data", r.c(2)));
                return true;
            case 12011:
                s.emit(ev("getcontactspresenceREST", "status", "success", "uploadurl", restUrl() + "GetContactsInfo.php"));
                return true;
            case 12012:
                s.emit(ev("getcontactslocationREST", "status", "success", "uploadurl", restUrl() + "GetContactsInfo.php"));
                return true;
            default: // relays, typing, read receipts, conference requests...: taken, nothing to answer
                return true;
        }
    }

    private boolean register(ShadowBriveRaInterface s, Req r) {
        String udid = r.c(0), mobile = r.c(1), ccode = r.c(4);
        String no = full(ccode, mobile);
        if (!NUMBER.matcher(no).matches()) {
            s.emit(ev("register", "status", "failure", "message", b64("Enter a valid mobile number")));
            return true;
        }
        User u = users.get(no);
        if (u == null) {
            u = new User();
            u.full = no;
            u.ccode = ccode.replace("+", "");
            u.mobile = mobile;
            users.put(no, u);
        }
        if (!r.c(2).isEmpty()) u.nameB64 = r.c(2);
        u.email = r.c(3);
        s.account = no;
        s.udid = udid;
        if (u.authorized && u.udids.contains(udid)) {
            s.emit(ev("register", "status", "registered"));
            return true;
        }
        boolean again = u.code != null && udid.equals(u.codeUdid);
        if (!again) {
            u.code = code(no, udid);
            u.codeUdid = udid;
        }
        s.emit(ev("register", "status", again ? "pending" : "success"));
        return true;
    }

    private boolean authorize(ShadowBriveRaInterface s, Req r) {
        User u = users.get(full(r.c(4), r.c(1)));
        boolean ok = u != null && u.code != null && u.code.equals(r.c(6)) && r.c(0).equals(u.codeUdid);
        if (ok) {
            u.authorized = true;
            u.udids.add(r.c(0));
            u.code = null;
        }
        s.emit(ok ? ev("authorize", "status", "success") : ev("authorize", "status", "failure", "code", "1001"));
        return true;
    }

    /** Logs in the account this device (udid) registered with the given number. */
    synchronized boolean login(ShadowBriveRaInterface s, String udid, String mobile) {
        User u = null;
        for (User c : users.values()) {
            if (c.authorized && c.udids.contains(udid) && (c.mobile.equals(mobile) || c.full.equals(mobile) || c.full.equals(s.account))) u = c;
        }
        if (u == null) {
            s.emit(ev("login", "status", "failure"));
            return true;
        }
        u.ctoken = hash("c", u.full, udid, String.valueOf(System.nanoTime())).substring(0, 32);
        u.atoken = hash("a", u.full, udid, String.valueOf(System.nanoTime())).substring(0, 32);
        u.lastSeen = utcNow();
        s.account = u.full;
        s.udid = udid;
        s.emit(ev("login", "status", "success", "ctoken", u.ctoken, "atoken", u.atoken, "mobile", u.full,
                "displayname", u.nameB64, "baseurl", baseUrl(), "servernotifyurl", "servernotify.php",
                "registereddevices", String.valueOf(u.udids.size())));
        return true;
    }

    synchronized boolean unregister(ShadowBriveRaInterface s) {
        User u = users.get(s.account);
        if (u != null) {
            u.udids.remove(s.udid);
            u.ctoken = null;
            if (u.udids.isEmpty()) u.authorized = false;
        }
        s.emit(ev("unregister", "status", u != null ? "success" : "failure", "registereddevices",
                String.valueOf(u == null ? 0 : u.udids.size())));
        return u != null;
    }

    private void moveAccount(User u, String to) {
        users.remove(u.full);
        for (Group g : groups.values()) {
            Integer role = g.members.remove(u.full);
            if (role != null) g.members.put(to, role);
            if (u.full.equals(g.owner)) g.owner = to;
        }
        for (User o : users.values()) if (o.contacts.remove(u.full)) o.contacts.add(to);
        String[] s = split(to);
        u.full = to;
        u.ccode = s[0];
        u.mobile = s[1];
        u.code = null;
        u.changeTo = null;
        users.put(to, u);
    }

    /**
     * File requests: before the file is on the server the answer gives the file's address (the
     * engine uploads to it and keeps it to download the file again); once it was uploaded
     * (StandInHttp) the answer confirms the upload.
     */
    private boolean upload(ShadowBriveRaInterface s, User u, int type, Req r) {
        boolean group = type == 1099 || type == 1100 || type == 1101;
        String a = r.c(3), b = r.c(4);
        if (files.containsKey(a)) {
            String tag = group ? "groupmedia" : "media";
            s.emit(ev(tag, "status", "success", "fileid", a, "type", "upload", "tomobile", group ? null : full(u.ccode, b),
                    "groupid", group ? b : null, "<", type == 1100 ? "<grouppicture/>" : "",
                    "slidecount", type == 1098 || type == 1101 ? r.c(10) : null,
                    "url", restUrl() + "downloadfile.php?filename=", "timestamp", utcNow()));
            return true;
        }
        if (refuseNextUploadRequest) {
            refuseNextUploadRequest = false;
            return false;
        }
        String id = NUMBER.matcher(a).matches() || groups.containsKey(a) ? b : a;
        s.emit(ev("getkeyformedia", "status", "success", "fileid", id, "token", hash("t", u.full, id).substring(0, 32),
                "url", restUrl() + "uploadfile.php?filename=" + id));
        return true;
    }
}
