/*
 * Stand-in for the HTTP side of the engine's server (test scope): a small HTTP server on this
 * machine's loopback address, on a port the system picks, whose address the engine stand-in
 * (ShadowBriveRaInterface) hands out as "baseurl" in its login answer. It answers the REST
 * requests MocaHttpBuilder builds (login check, contact sync, presence, locations, pictures,
 * server notifications, cancel register, file-exists check) and the uploads and downloads of
 * MocaFtThread, from what StandInServer holds and what it was sent: an uploaded file can be
 * downloaded again.
 */
package com.brivera.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads each request body in full, then routes it by content type and by the last path segment. A
 * multipart body goes to upload or download, depending on whether it carries the uploadedfile
 * field. A request whose name starts with downloadfile, has no reqtype and has an empty body goes
 * to download. Any other request is answered by rest, with query values overriding body values of
 * the same key, and is handled while holding the lock on StandInServer. A null reply is sent as
 * 403 with no body, and a RuntimeException is sent as 500 with its text as the body.
 */
final class StandInHttp {
    private final StandInServer mServer;
    private final HttpServer mHttp;
    private final ExecutorService mPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-http");
        t.setDaemon(true);
        return t;
    });

    StandInHttp(StandInServer server) {
        mServer = server;
        try {
            mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mHttp.setExecutor(mPool);
        mHttp.createContext("/", this::handle);
        mHttp.start();
    }

    String host() {
        return mHttp.getAddress().getAddress().getHostAddress();
    }

    int port() {
        return mHttp.getAddress().getPort();
    }

    void stop() {
        mHttp.stop(0);
        mPool.shutdownNow();
    }

    /** key=value pairs of a query string or a form body. */
    private static Map<String, String> params(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null) return map;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i <= 0) continue;
            map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        for (int i = Math.max(from, 0); i + what.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + what.length), what)) return i;
        }
        return -1;
    }

    private static int lastIndexOf(byte[] data, byte[] what) {
        for (int i = data.length - what.length; i >= 0; i--) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + what.length), what)) return i;
        }
        return -1;
    }

    private void handle(HttpExchange x) throws IOException {
        byte[] body;
        try (InputStream in = x.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            body = out.toByteArray();
        }
        String path = x.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = params(x.getRequestURI().getRawQuery());
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        try {
            if (type.startsWith("multipart/form-data")) {
                // The form tells an upload from a download: the engine uses one address for both.
                if (new String(body, StandardCharsets.ISO_8859_1).contains("name=\"uploadedfile\"")) {
                    upload(x, body, type.substring(type.indexOf("boundary=") + "boundary=".length()));
                } else {
                    download(x, q, new String(body, StandardCharsets.ISO_8859_1));
                }
                return;
            }
            if (name.startsWith("downloadfile") && !q.containsKey("reqtype") && body.length == 0) {
                download(x, q, "");
                return;
            }
            Map<String, String> p = params(new String(body, StandardCharsets.UTF_8));
            p.putAll(q);
            String reply;
            synchronized (mServer) {
                reply = rest(name, p);
            }
            send(x, reply == null ? 403 : 200, reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(x, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange x, int code, byte[] data) throws IOException {
        x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(data);
        }
    }

    /** The user a REST request comes from (mobile, ccode, udid and, once given, the auth token). */
    private StandInServer.User user(Map<String, String> p) {
        StandInServer.User u = mServer.users.get(StandInServer.full(p.get("ccode"), p.get("mobile")));
        if (u == null || !u.authorized || !u.udids.contains(p.get("udid")) || u.atoken == null) return null;
        if (p.containsKey("authtoken") && !StandInServer.md5(u.atoken).equals(p.get("authtoken"))) return null;
        return u;
    }

    private String rest(String name, Map<String, String> p) {
        if (p.containsKey("number") && !p.containsKey("mobile")) { // cancel register: drops a pending registration
            StandInServer.User u = mServer.users.get(StandInServer.full(p.get("ccode"), p.get("number")));
            boolean ok = u != null && !u.authorized && u.code != null;
            if (ok) mServer.users.remove(u.full);
            return StandInServer.ev("r", "status", ok ? "success" : "failure");
        }
        StandInServer.User u = user(p);
        if (name.equals("login.php")) {
            boolean ok = u != null && p.containsKey("authtoken");
            return StandInServer.ev("login", "status", ok ? "success" : "failure",
                    "clienttime", p.get("timestamp"), "servertime", StandInServer.utcNow());
        }
        if (u == null) return null;
        if (p.containsKey("getallcontacts") || p.containsKey("synccontacts")) {
            return "<events kind=\"" + (p.containsKey("type") ? p.get("type") : "all") + "\">"
                    + mServer.contactEvents(u) + "</events>";
        }
        if ("presence".equals(p.get("type"))) {
            StringBuilder sb = new StringBuilder();
            for (String no : u.contacts) {
                StandInServer.User c = mServer.known(no);
                if (c != null) sb.append(StandInServer.ev("ctinfo", "ctmobile", c.mobile, "ctccode", c.ccode,
                        "presence", c.presenceB64, "statusmsg", c.statusB64, "lastseen", c.lastSeen));
            }
            return StandInServer.ev("contacts", "<", sb.toString());
        }
        if ("location".equals(p.get("type"))) {
            StringBuilder sb = new StringBuilder();
            for (String no : u.contacts) {
                StandInServer.User c = mServer.known(no);
                if (c != null && c.lat != null) sb.append(StandInServer.ev("location", "ctmobile", c.mobile, "ctccode", c.ccode,
                        "udid", c.udids.isEmpty() ? "" : c.udids.iterator().next(), "latitude", c.lat, "longitude", c.lng));
            }
            return StandInServer.ev("contactslocation", "<", sb.toString());
        }
        if (p.containsKey("getcustompic")) {
            StringBuilder sb = new StringBuilder();
            for (String no : u.contacts) {
                StandInServer.User c = mServer.known(no);
                if (c != null && !c.picB64.isEmpty()) sb.append(StandInServer.ev("pic", "ctccode", c.ccode, "ctmobile", c.mobile, "picdata", c.picB64));
            }
            if (!u.picB64.isEmpty()) sb.append(StandInServer.ev("pic", "ctccode", u.ccode, "ctmobile", u.mobile, "picdata", u.picB64));
            return StandInServer.ev("pics", "<", sb.toString());
        }
        if (p.containsKey("getgrouppic")) {
            StringBuilder sb = new StringBuilder();
            for (StandInServer.Group g : mServer.groups.values()) {
                if (g.members.containsKey(u.full) && !g.picB64.isEmpty()) sb.append(StandInServer.ev("pic", "gid", g.gid, "picdata", g.picB64));
            }
            return StandInServer.ev("pics", "<", sb.toString());
        }
        if ("onlycheck".equals(p.get("reqtype"))) {
            return StandInServer.ev("r", "exist", String.valueOf(mServer.files.containsKey(p.get("filename"))));
        }
        if ("priorityuser".equals(p.get("type"))) { // no priority users are held here
            return StandInServer.ev("items", "<", StandInServer.ev("item", "category", "0"));
        }
        if (name.equals("servernotify.php")) {
            return StandInServer.ev("servernotify", "status", "success");
        }
        return null;
    }

    /** MocaFtThread upload: multipart with the file id as filename and the bytes as octet stream. */
    private void upload(HttpExchange x, byte[] body, String boundary) throws IOException {
        byte[] marker = "name=\"uploadedfile\"; filename=".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, marker, 0);
        int eol = at < 0 ? -1 : indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
        int start = eol < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), eol);
        int end = lastIndexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
        boolean refused;
        synchronized (mServer) {
            refused = mServer.failNextUpload;
            mServer.failNextUpload = false;
        }
        if (refused || start < 0 || end < start + 4) {
            send(x, 200, StandInServer.ev("r", "status", "failure", "message", "file_upload_failed").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String id = new String(body, at + marker.length, eol - at - marker.length, StandardCharsets.ISO_8859_1).trim();
        byte[] data = Arrays.copyOfRange(body, start + 4, end);
        synchronized (mServer) {
            mServer.files.put(id, data);
            if (id.contains(".")) mServer.files.put(id.substring(0, id.lastIndexOf('.')), data);
        }
        send(x, 200, StandInServer.ev("r", "status", "success", "message", "file_upload_success").getBytes(StandardCharsets.UTF_8));
    }

    /** Download: the file named by the "filename" or "link" parameter, or the id before "##" in the form. */
    private void download(HttpExchange x, Map<String, String> q, String form) throws IOException {
        String id = q.containsKey("filename") ? q.get("filename") : q.get("link");
        if ((id == null || id.isEmpty()) && form.contains("##")) {
            String before = form.substring(0, form.indexOf("##"));
            id = before.substring(before.lastIndexOf('\n') + 1).trim();
        }
        byte[] data;
        synchronized (mServer) {
            data = id == null ? null : mServer.files.get(id);
        }
        if (data == null) {
            send(x, 404, new byte[0]);
        } else {
            send(x, 200, data);
        }
    }
}
