// Stand-in for the app's own server, which can't be had: a small working replacement of its REST
// backend (../../../shared/SERVER.md), for local runs only. It is not part of the Android app.
// It reads its starting data from data.json beside it, keeps every change in memory for the run
// and computes each answer from that state. JSON in and out at /rest/<key>; files at /files/<name>.
//
// Start from the repository root:
//   javac -d /tmp/srv stubs/server/*.java && java -cp /tmp/srv Server [port] [dataFile]
// The port defaults to the system property "port", then the environment variable
// STUB_SERVER_PORT, then 8090; the data file to stubs/server/data.json.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class Server {
    /** A bad request: answered with this status and {message}. */
    static class Bad extends RuntimeException {
        final int code;
        Bad(int code, String message) { super(message); this.code = code; }
    }

    static final Map<String, String> KEYS = new LinkedHashMap<>();
    static {
        for (String k : "login forgetPw rcwoUpload rcwoForward erUpload notifyCreate accountEdit bleBind feedback".split(" ")) KEYS.put(k, "POST");
        for (String k : "userInfo version rcwo rcwoList rcwoHistory erList notifyList query statistic statisticDetail rctask account nfcLoc bleLoc".split(" ")) KEYS.put(k, "GET");
    }
    // Work order states: who holds it follows from the state.
    static final Map<String, String> STATUS_DESC = Map.of("ASSIGNED", "Assigned", "RETURNED", "Returned",
            "REVIEW", "Awaiting review", "CLOSED", "Closed");
    // The two actions an executor or a reviewer can take (actionid1, actionid2 of a work order).
    static final String EXEC_DONE = "4", EXEC_NOT_DONE = "5", REV_APPROVE = "6", REV_RETURN = "7";

    static Map<String, Object> db;
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    static long clock;
    static int seq;
    static String base = "";

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String env = System.getenv("STUB_SERVER_PORT");
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("port", env != null && !env.isEmpty() ? Integer.parseInt(env) : 8090);
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.json");
        if (!Files.exists(data)) {
            System.err.println("data file not found: " + data.toAbsolutePath() + " (start from the repository root or pass it)");
            System.exit(2);
        }
        db = obj(Json.parse(Files.readString(data)));
        init();
        HttpServer hs = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        hs.createContext("/", Server::serve);
        hs.start();
        System.out.println("stand-in server on http://127.0.0.1:" + port + "/rest/<key>, data " + data);
    }

    /** Stamps the starting data and makes the generated files. */
    static void init() throws IOException {
        clock = System.currentTimeMillis();
        for (String k : "accounts pes workorders tasks notices eventreports feedbacks".split(" ")) db.putIfAbsent(k, new ArrayList<>());
        for (String k : "nfcLocs bleLocs version".split(" ")) db.putIfAbsent(k, new LinkedHashMap<>());
        for (Object o : list(db.get("workorders"))) {
            Map<String, Object> w = obj(o);
            w.put("changed", clock);
            List<Object> seen = new ArrayList<>();
            if (!holder(w).isEmpty()) seen.add(holder(w));
            w.put("seen", seen);
            w.putIfAbsent("history", new ArrayList<>());
        }
        int[] colors = {0x2e7d32, 0x1565c0, 0xef6c00, 0x6a1b9a};
        int c = 0;
        for (Object o : list(db.get("pes"))) files.put("thumb-" + s(obj(o).get("penum")) + ".jpg", image(colors[c++ % colors.length]));
        files.put("photo-seed.jpg", image(0x607d8b));
        Map<String, Object> v = obj(db.get("version"));
        String apk = "app-" + s(v.get("versionCode")) + ".apk";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            z.putNextEntry(new ZipEntry("README.txt"));
            z.write(("Generated stand-in update package, version " + s(v.get("version")) + " (" + s(v.get("versionCode")) + ")\n").getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        files.put(apk, bo.toByteArray());
        v.put("file", apk);
    }

    /** A small 96x96 JPEG: a coloured square with a lighter disc and a bar. */
    static byte[] image(int rgb) throws IOException {
        BufferedImage im = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 96, 96);
        g.setColor(new Color(rgb).brighter().brighter());
        g.fillOval(24, 14, 48, 48);
        g.fillRect(16, 70, 64, 12);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(im, "jpg", bo);
        return bo.toByteArray();
    }

    // ------------------------------------------------------------------ HTTP
    static void serve(HttpExchange x) throws IOException {
        int code = 200;
        Object out;
        try {
            x.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
            x.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
            x.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");
            String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
            if (method.equals("OPTIONS")) {
                x.sendResponseHeaders(204, -1);
                x.close();
                return;
            }
            if (path.startsWith("/files/") && (method.equals("GET") || method.equals("HEAD"))) {
                sendFile(x, path.substring(7), method.equals("HEAD"));
                return;
            }
            if (!path.startsWith("/rest/")) throw new Bad(404, "unknown path " + path + " (keys are at /rest/<key>)");
            String key = path.substring(6);
            if (!KEYS.containsKey(key)) throw new Bad(404, "unknown key: " + key);
            if (!KEYS.get(key).equals(method)) throw new Bad(405, key + " takes " + KEYS.get(key) + ", not " + method);
            Map<String, Object> p = query(x.getRequestURI().getRawQuery());
            if (method.equals("POST")) {
                String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!body.isBlank()) {
                    Object o;
                    try { o = Json.parse(body); } catch (IllegalArgumentException e) { throw new Bad(400, "malformed body: " + e.getMessage()); }
                    if (!(o instanceof Map)) throw new Bad(400, "malformed body: a JSON object is expected");
                    p.putAll(obj(o));
                }
            }
            String host = x.getRequestHeaders().getFirst("Host");
            synchronized (Server.class) {
                base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + x.getLocalAddress().getPort() : host);
                out = handle(key, p);
            }
        } catch (Bad b) {
            code = b.code;
            out = map("message", b.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = map("message", "server error: " + e);
        }
        byte[] bytes = Json.write(out).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = x.getResponseBody()) { os.write(bytes); }
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI().getPath() + " -> " + code);
    }

    static void sendFile(HttpExchange x, String name, boolean head) throws IOException {
        byte[] b = files.get(name);
        if (b == null) throw new Bad(404, "no file " + name);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        x.getResponseHeaders().set("Content-Type", Map.of("jpg", "image/jpeg", "png", "image/png", "mp3", "audio/mpeg",
                "mp4", "video/mp4", "apk", "application/vnd.android.package-archive").getOrDefault(ext, "application/octet-stream"));
        x.sendResponseHeaders(200, head ? -1 : b.length);
        try (OutputStream os = x.getResponseBody()) { if (!head) os.write(b); }
    }

    static Map<String, Object> query(String raw) {
        Map<String, Object> p = new LinkedHashMap<>();
        if (raw == null) return p;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
            try {
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ex) { throw new Bad(400, "malformed query string"); }
        }
        return p;
    }

    // ------------------------------------------------------------------ the keys
    static Object handle(String key, Map<String, Object> p) {
        switch (key) {
            case "login": return login(p);
            case "forgetPw": return forgetPw(p);
            case "userInfo": return userInfo(p);
            case "version": {
                Map<String, Object> v = obj(db.get("version"));
                return map("versionCode", v.get("versionCode"), "version", s(v.get("version")), "url", url(s(v.get("file"))));
            }
            case "rcwo": return rcwo(p);
            case "rcwoUpload": return rcwoUpload(p);
            case "rcwoForward": return rcwoForward(p);
            case "rcwoList": {
                String hrid = member(p), penum = req(p, "penum");
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> w : wos(penum)) if (involved(w, hrid)) out.add(listRow(w));
                return out;
            }
            case "rcwoHistory": {
                List<Object> out = new ArrayList<>();
                for (Object o : list(wo(req(p, "wonum")).get("history"))) {
                    Map<String, Object> h = new LinkedHashMap<>(obj(o));
                    h.put("pics", urls(h.get("pics")));
                    out.add(h);
                }
                return out;
            }
            case "erUpload": return erUpload(p);
            case "erList": {
                String hrid = member(p), penum = req(p, "penum");
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> er : ers(hrid, penum)) out.add(erRow(er));
                return out;
            }
            case "notifyList": {
                String hrid = member(p), penum = req(p, "penum");
                List<Object> out = new ArrayList<>();
                for (Object o : list(db.get("notices"))) {
                    Map<String, Object> n = obj(o);
                    if (!same(n.get("hrid"), hrid) || !same(n.get("penum"), penum)) continue;
                    out.add(0, map("id", n.get("id"), "title", s(n.get("title")), "content", s(n.get("content")),
                            "date", s(n.get("date")), "createby", s(n.get("createby")), "read", bool(n.get("read"))));
                    n.put("read", true);
                }
                return out;
            }
            case "notifyCreate": return notifyCreate(p);
            case "query": {
                String penum = req(p, "penum"), kw = s(p.get("keyword")).trim().toLowerCase();
                pe(penum);
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> a : accountsOf(penum))
                    if (s(a.get("hrid")).toLowerCase().contains(kw) || s(a.get("displayname")).toLowerCase().contains(kw)) out.add(accountRow(a, penum));
                return out;
            }
            case "statistic": {
                String hrid = member(p), penum = req(p, "penum");
                List<Object> out = new ArrayList<>();
                for (String[] t : STAT_TYPES) out.add(map("type", t[0], "name", t[1], "total", statRows(t[0], hrid, penum).size()));
                return out;
            }
            case "statisticDetail": return statRows(req(p, "type"), member(p), req(p, "penum"));
            case "rctask": {
                String hrid = member(p), penum = req(p, "penum");
                List<Object> out = new ArrayList<>();
                for (Object o : list(db.get("tasks"))) {
                    Map<String, Object> t = obj(o);
                    if (same(t.get("penum"), penum) && (s(t.get("hrid")).isEmpty() || same(t.get("hrid"), hrid)))
                        out.add(map("taskid", s(t.get("taskid")), "description", s(t.get("description")), "scheddate", s(t.get("scheddate")),
                                "status", s(t.get("status")), "items", t.get("items")));
                }
                return out;
            }
            case "account": {
                String penum = req(p, "penum");
                pe(penum);
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> a : accountsOf(penum)) out.add(accountRow(a, penum));
                return out;
            }
            case "accountEdit": {
                String hrid = member(p);
                Map<String, Object> a = account(hrid);
                if (p.containsKey("displayname") && s(p.get("displayname")).trim().isEmpty()) throw new Bad(400, "displayname must not be empty");
                String phone = s(p.get("phone")).trim();
                if (p.containsKey("phone") && !phone.matches("[0-9+\\- ]{3,20}")) throw new Bad(400, "phone must be 3 to 20 digits");
                if (p.containsKey("displayname")) a.put("displayname", s(p.get("displayname")).trim());
                if (p.containsKey("phone")) a.put("phone", phone);
                return map("result", "ok", "account", accountRow(a, req(p, "penum")));
            }
            case "nfcLoc": case "bleLoc": {
                String penum = req(p, "penum");
                pe(penum);
                Object l = obj(db.get(key + "s")).get(penum);
                return l == null ? new ArrayList<>() : l;
            }
            case "bleBind": return bleBind(p);
            case "feedback": {
                String text = s(p.get("text")).trim();
                if (text.isEmpty()) throw new Bad(400, "text must not be empty");
                Map<String, Object> f = map("id", ++seq, "hrid", s(p.get("hrid")), "date", now(), "text", text,
                        "image", savePic(p.get("image"), "feedback"));
                list(db.get("feedbacks")).add(f);
                return map("result", "ok", "id", f.get("id"));
            }
            default: throw new Bad(404, "unknown key: " + key);
        }
    }

    static Object login(Map<String, Object> p) {
        String account = req(p, "account").trim(), pw = req(p, "password");
        Map<String, Object> a = null;
        for (Object o : list(db.get("accounts"))) {
            Map<String, Object> c = obj(o);
            if (s(c.get("hrid")).equalsIgnoreCase(account) || s(c.get("roleaccount")).equalsIgnoreCase(account)
                    || (!s(c.get("phone")).isEmpty() && s(c.get("phone")).equals(account))) a = c;
        }
        if (a == null) throw new Bad(401, "unknown account: " + account);
        if (!s(a.get("password")).equals(pw)) throw new Bad(401, "wrong password");
        String lang = s(p.get("lang"));
        if (lang.equals("ZH") || lang.equals("EN") || lang.equals("ZHT")) a.put("language", lang);
        Map<String, Object> m = obj(list(a.get("pes")).get(0));
        String penum = s(m.get("penum"));
        return map("loginInfo", map("hrid", s(a.get("hrid")), "penum", penum, "displayname", s(a.get("displayname")),
                        "selfregister", s(a.get("selfregister")).isEmpty() ? "0" : s(a.get("selfregister")),
                        "ispemgr", s(m.get("ispemgr")).equals("1") ? "1" : "0", "language", s(a.get("language")).isEmpty() ? "ZH" : s(a.get("language"))),
                "subAccount", map("roleaccount", s(a.get("roleaccount")), "phone", s(a.get("phone")), "peab", s(pe(penum).get("peab"))));
    }

    static Object forgetPw(Map<String, Object> p) {
        String account = req(p, "account").trim(), phone = req(p, "phone").trim(), pw = req(p, "password");
        if (pw.length() < 6) throw new Bad(400, "the new password needs at least 6 characters");
        for (Object o : list(db.get("accounts"))) {
            Map<String, Object> a = obj(o);
            if (s(a.get("hrid")).equalsIgnoreCase(account) || s(a.get("roleaccount")).equalsIgnoreCase(account)) {
                if (!s(a.get("phone")).equals(phone)) throw new Bad(400, "account and phone do not match");
                a.put("password", pw);
                return map("result", "ok", "message", "password changed");
            }
        }
        throw new Bad(404, "unknown account: " + account);
    }

    static Object userInfo(Map<String, Object> p) {
        String hrid = member(p), penum = req(p, "penum");
        Map<String, Object> a = account(hrid);
        List<Object> peList = new ArrayList<>();
        for (Object o : list(a.get("pes"))) {
            String pn = s(obj(o).get("penum"));
            peList.add(map("penum", pn, "peDesc", s(pe(pn).get("peDesc"))));
        }
        int unread = 0;
        for (Object o : list(db.get("notices")))
            if (same(obj(o).get("hrid"), hrid) && same(obj(o).get("penum"), penum) && !bool(obj(o).get("read"))) unread++;
        return map("displayname", s(a.get("displayname")), "ispemgr", s(membership(a, penum).get("ispemgr")).equals("1") ? "1" : "0",
                "peDesc", s(pe(penum).get("peDesc")), "thumb", files.containsKey("thumb-" + penum + ".jpg") ? url("thumb-" + penum + ".jpg") : "",
                "peList", peList, "notifyNum", unread);
    }

    // ------------------------------------------------------------------ work orders
    static Object rcwo(Map<String, Object> p) {
        String hrid = member(p), penum = req(p, "penum"), t = s(p.get("tstamp")).trim();
        long ts;
        try { ts = t.isEmpty() ? 0 : Long.parseLong(t); } catch (NumberFormatException e) { throw new Bad(400, "tstamp must be empty or a tstamp this server gave"); }
        List<Object> rcwos = new ArrayList<>(), locs = new ArrayList<>(), details = new ArrayList<>(), removed = new ArrayList<>();
        for (Map<String, Object> w : wos(penum)) {
            if (((Number) w.get("changed")).longValue() <= ts) continue;
            String wonum = s(w.get("wonum"));
            if (same(holder(w), hrid)) {
                boolean rev = s(w.get("status")).equals("REVIEW");
                rcwos.add(map("wonum", wonum, "scheddate", s(w.get("scheddate")), "description", s(w.get("description")),
                        "status", s(w.get("status")), "statusdesc", STATUS_DESC.getOrDefault(s(w.get("status")), s(w.get("status"))),
                        "actionid1", rev ? REV_APPROVE : EXEC_DONE, "actionid2", rev ? REV_RETURN : EXEC_NOT_DONE,
                        "needroute", bool(w.get("needroute")), "calsigntime", bool(w.get("calsigntime")), "autoscan", bool(w.get("autoscan")),
                        "needphoto", bool(w.get("needphoto")), "actexecutor", s(w.get("actexecutor")), "ownerid", holder(w),
                        "roleid", rev ? "REVIEWER" : "EXECUTOR", "reasonreturn", s(w.get("reasonreturn")), "actcompdate", s(w.get("actcompdate")),
                        "reasoncancel", s(w.get("reasoncancel")), "reasonnocomp", s(w.get("reasonnocomp"))));
                for (Object lo : list(w.get("locs"))) {
                    Map<String, Object> l = obj(lo);
                    String label = s(l.get("labeltype")), sortid = s(l.get("sortid"));
                    List<String> pics = urls(l.get("pics"));
                    locs.add(map("wonum", wonum, "rcwolocid", wonum + "-" + sortid, "sortid", sortid, "location", s(l.get("location")),
                            "locdesc", s(l.get("locdesc")), "uselabel", label.isEmpty() ? "false" : "true", "labeltype", label,
                            "bluetoothid", s(l.get("bluetoothid")), "patroldate", s(l.get("patroldate")), "description", s(l.get("description")),
                            "actarrivaltime", s(l.get("actarrivaltime")), "needphoto", bool(l.get("needphoto")) || bool(w.get("needphoto")),
                            "abnormal", s(l.get("abnormal")), "pic1", pics.size() > 0 ? pics.get(0) : "",
                            "pic2", pics.size() > 1 ? pics.get(1) : "", "pic3", pics.size() > 2 ? pics.get(2) : ""));
                    for (Object io : list(l.get("items"))) {
                        Map<String, Object> it = obj(io);
                        Map<String, Object> d = map("wonum", wonum, "location", s(l.get("location")), "locsortid", sortid, "rcwolistid", wonum,
                                "sortid", s(it.get("sortid")), "description", s(it.get("description")),
                                "needfeedback", bool(it.get("needfeedback")) ? "true" : "false");
                        List<Object> opts = list(it.get("options"));
                        for (int k = 1; k < 10; k++) d.put("option" + k, k <= opts.size() ? s(opts.get(k - 1)) : "");
                        d.put("inputtype", s(it.get("inputtype")));
                        d.put("restriction", s(it.get("restriction")));
                        d.put("defvalue", s(it.get("defvalue")));
                        d.put("feedback", s(it.get("feedback")));
                        details.add(d);
                    }
                }
            } else if (list(w.get("seen")).stream().anyMatch(h -> same(h, hrid))) removed.add(wonum);
        }
        return map("tstamp", String.valueOf(clock), "rcwos", rcwos, "locs", locs, "details", details, "removed", removed);
    }

    static Object rcwoUpload(Map<String, Object> p) {
        String hrid = member(p), penum = req(p, "penum");
        Map<String, Object> w = wo(req(p, "wonum"));
        if (!same(w.get("penum"), penum)) throw new Bad(404, "no work order " + w.get("wonum") + " in " + penum);
        boolean rev = s(w.get("status")).equals("REVIEW");
        if (!same(holder(w), hrid) || !s(p.get("type")).equals(rev ? "2" : "1")) return map("result", "TO");
        String action = s(p.get("actionid")), remarks = s(p.get("remarks")), name = s(account(hrid).get("displayname"));
        List<String> pics = new ArrayList<>();
        if (!rev) {
            if (!action.equals(EXEC_DONE) && !action.equals(EXEC_NOT_DONE)) throw new Bad(400, "actionid must be " + EXEC_DONE + " or " + EXEC_NOT_DONE);
            if (action.equals(EXEC_NOT_DONE) && s(p.get("reasonnocomp")).trim().isEmpty() && remarks.trim().isEmpty())
                throw new Bad(400, "a work order not completed needs a reason");
            for (Object o : flat(p.get("locs"))) {
                Map<String, Object> u = obj(o), l = loc(w, s(u.get("sortid")));
                if (l == null) continue;
                for (String f : new String[]{"patroldate", "actarrivaltime", "description", "abnormal"}) l.put(f, s(u.get(f)));
                List<Object> names = new ArrayList<>();
                for (String f : new String[]{"pic1", "pic2", "pic3"}) {
                    String n = savePic(u.get(f), "wo-" + w.get("wonum"));
                    if (!n.isEmpty()) { names.add(n); pics.add(n); }
                }
                l.put("pics", names);
            }
            for (Object o : flat(p.get("details"))) {
                Map<String, Object> d = obj(o), l = loc(w, s(d.get("locsortid")));
                if (l == null) continue;
                for (Object io : list(l.get("items"))) if (same(obj(io).get("sortid"), s(d.get("sortid")))) obj(io).put("feedback", s(d.get("feedback")));
            }
            String comp = s(p.get("actcompdate"));
            w.put("actcompdate", !comp.isEmpty() ? comp : action.equals(EXEC_DONE) ? now() : "");
            w.put("actexecutor", s(p.get("actexecutor")).isEmpty() ? name : s(p.get("actexecutor")));
            w.put("reasonnocomp", s(p.get("reasonnocomp")));
            w.put("reasoncancel", remarks);
            w.put("reasonreturn", "");
            w.put("status", s(w.get("reviewer")).isEmpty() ? "CLOSED" : "REVIEW");
            history(w, name, action.equals(EXEC_DONE) ? "Completed" : "Not completed: " + s(p.get("reasonnocomp")), remarks, pics);
        } else if (action.equals(REV_APPROVE)) {
            w.put("status", "CLOSED");
            history(w, name, "Approved", remarks, pics);
        } else if (action.equals(REV_RETURN)) {
            if (remarks.trim().isEmpty()) throw new Bad(400, "a return needs a reason in remarks");
            w.put("status", "RETURNED");
            w.put("reasonreturn", remarks);
            for (Object lo : list(w.get("locs")))
                for (String f : new String[]{"patroldate", "actarrivaltime", "description", "abnormal", "pics"}) obj(lo).remove(f);
            history(w, name, "Returned", remarks, pics);
        } else throw new Bad(400, "actionid must be " + REV_APPROVE + " or " + REV_RETURN);
        touch(w);
        return map("result", "ok");
    }

    static Object rcwoForward(Map<String, Object> p) {
        String hrid = member(p), penum = req(p, "penum"), to = req(p, "to");
        Map<String, Object> w = wo(req(p, "wonum"));
        if (!same(w.get("penum"), penum)) throw new Bad(404, "no work order " + w.get("wonum") + " in " + penum);
        if (!same(holder(w), hrid)) throw new Bad(409, "the work order is no longer yours");
        Map<String, Object> target = account(to);
        if (membership(target, penum) == null) throw new Bad(404, to + " is not an account of " + penum);
        if (same(to, hrid)) throw new Bad(400, "cannot forward to yourself");
        w.put(s(w.get("status")).equals("REVIEW") ? "reviewer" : "executor", s(target.get("hrid")));
        history(w, s(account(hrid).get("displayname")), "Forwarded to " + s(target.get("displayname")), s(p.get("remarks")), new ArrayList<>());
        touch(w);
        return map("result", "ok");
    }

    static void touch(Map<String, Object> w) {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        w.put("changed", clock);
        String h = holder(w);
        if (!h.isEmpty() && list(w.get("seen")).stream().noneMatch(x -> same(x, h))) list(w.get("seen")).add(h);
    }

    static void history(Map<String, Object> w, String who, String action, String remarks, List<String> pics) {
        list(w.get("history")).add(map("date", now(), "displayname", who, "action", action, "remarks", remarks, "pics", new ArrayList<>(pics)));
    }

    static String holder(Map<String, Object> w) {
        String st = s(w.get("status"));
        return st.equals("CLOSED") ? "" : s(w.get(st.equals("REVIEW") ? "reviewer" : "executor"));
    }

    static boolean involved(Map<String, Object> w, String hrid) {
        return same(w.get("executor"), hrid) || same(w.get("reviewer"), hrid) || list(w.get("seen")).stream().anyMatch(h -> same(h, hrid));
    }

    static Map<String, Object> listRow(Map<String, Object> w) {
        List<Object> codes = new ArrayList<>();
        for (Object l : list(w.get("locs"))) if (!codes.contains(s(obj(l).get("location")))) codes.add(s(obj(l).get("location")));
        return map("wonum", s(w.get("wonum")), "description", s(w.get("description")), "scheddate", s(w.get("scheddate")),
                "status", s(w.get("status")), "statusdesc", STATUS_DESC.getOrDefault(s(w.get("status")), s(w.get("status"))),
                "executor", name(w.get("executor")), "reviewer", name(w.get("reviewer")), "holder", name(holder(w)),
                "actcompdate", s(w.get("actcompdate")), "locations", codes);
    }

    static Map<String, Object> loc(Map<String, Object> w, String sortid) {
        for (Object l : list(w.get("locs"))) if (same(obj(l).get("sortid"), sortid)) return obj(l);
        return null;
    }

    static List<Map<String, Object>> wos(String penum) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(db.get("workorders"))) if (same(obj(o).get("penum"), penum)) out.add(obj(o));
        return out;
    }

    static Map<String, Object> wo(String wonum) {
        for (Object o : list(db.get("workorders"))) if (same(obj(o).get("wonum"), wonum)) return obj(o);
        throw new Bad(404, "unknown work order: " + wonum);
    }

    // ------------------------------------------------------------------ event reports, notices, statistics, BLE
    static Object erUpload(Map<String, Object> p) {
        String hrid = member(p), penum = req(p, "penum"), client = s(p.get("ernum"));
        if (s(p.get("description")).trim().isEmpty()) throw new Bad(400, "description must not be empty");
        for (Map<String, Object> er : ers(hrid, penum))   // the same report sent again keeps its number
            if (!client.isEmpty() && same(er.get("clientnum"), client) && same(er.get("createdate"), s(p.get("createdate"))))
                return map("ernum", er.get("ernum"));
        int n = 1;
        for (Object o : list(db.get("eventreports"))) n = Math.max(n, Integer.parseInt("0" + s(obj(o).get("ernum")).replaceAll("\\D", "")) + 1);
        String ernum = String.format("ER%05d", n);
        Map<String, Object> er = map("ernum", ernum, "clientnum", client, "hrid", hrid, "penum", penum);
        for (String f : new String[]{"wonum", "description", "locdesc", "createdate", "createbyname", "priority"}) er.put(f, s(p.get(f)));
        if (s(er.get("createdate")).isEmpty()) er.put("createdate", now());
        for (String f : new String[]{"pic1", "pic2", "pic3"}) er.put(f, savePic(p.get(f), ernum));
        er.put("audio", saveMedia(p, "audio", ernum, "mp3"));
        er.put("video", saveMedia(p, "video", ernum, "mp4"));
        list(db.get("eventreports")).add(er);
        return map("ernum", ernum);
    }

    static Map<String, Object> erRow(Map<String, Object> er) {
        Map<String, Object> r = map("ernum", s(er.get("ernum")));
        for (String f : new String[]{"hrid", "penum", "wonum", "description", "locdesc", "createdate", "createbyname", "priority"}) r.put(f, s(er.get(f)));
        for (String f : new String[]{"pic1", "pic2", "pic3"}) r.put(f, url(s(er.get(f))));
        r.put("videoSrc", url(s(er.get("video"))));
        r.put("audioSrc", url(s(er.get("audio"))));
        return r;
    }

    static List<Map<String, Object>> ers(String hrid, String penum) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(db.get("eventreports"))) if (same(obj(o).get("hrid"), hrid) && same(obj(o).get("penum"), penum)) out.add(obj(o));
        return out;
    }

    static Object notifyCreate(Map<String, Object> p) {
        String hrid = member(p), penum = req(p, "penum"), title = s(p.get("title")).trim(), content = s(p.get("content")).trim();
        if (!s(membership(account(hrid), penum).get("ispemgr")).equals("1")) throw new Bad(403, "only the PE manager creates notices");
        if (title.isEmpty() || content.isEmpty()) throw new Bad(400, "title and content must not be empty");
        List<String> scope = new ArrayList<>();
        Object sc = p.get("scope");
        List<Object> items = sc instanceof String && !((String) sc).trim().startsWith("[") ? new ArrayList<>(List.of(((String) sc).split("[,;\\s]+"))) : flat(sc);
        for (Object o : items) {
            String h = o instanceof Map ? s(obj(o).get("hrid")) : s(o).trim();
            if (h.isEmpty()) continue;
            if (membership(account(h), penum) == null) throw new Bad(404, h + " is not an account of " + penum);
            if (!scope.contains(s(account(h).get("hrid")))) scope.add(s(account(h).get("hrid")));
        }
        if (scope.isEmpty()) for (Map<String, Object> a : accountsOf(penum)) scope.add(s(a.get("hrid")));
        for (String h : scope)
            list(db.get("notices")).add(map("id", list(db.get("notices")).size() + 1, "hrid", h, "penum", penum, "title", title, "content", content,
                    "date", now(), "createby", s(account(hrid).get("displayname")), "read", false));
        return map("result", "ok", "count", scope.size());
    }

    static final String[][] STAT_TYPES = {{"executing", "Work orders to carry out"}, {"reviewing", "Work orders to review"},
            {"closed", "Closed work orders"}, {"eventreport", "Event reports"}};

    static List<Object> statRows(String type, String hrid, String penum) {
        List<Object> out = new ArrayList<>();
        if (type.equals("eventreport")) {
            for (Map<String, Object> er : ers(hrid, penum)) out.add(erRow(er));
            return out;
        }
        if (!List.of("executing", "reviewing", "closed").contains(type)) throw new Bad(400, "unknown statistic type: " + type);
        for (Map<String, Object> w : wos(penum)) {
            String st = s(w.get("status"));
            boolean in = type.equals("closed") ? st.equals("CLOSED") && involved(w, hrid)
                    : same(holder(w), hrid) && st.equals("REVIEW") == type.equals("reviewing");
            if (in) out.add(listRow(w));
        }
        return out;
    }

    static Object bleBind(Map<String, Object> p) {
        String penum = req(p, "penum");
        pe(penum);
        List<Object> locs = list(obj(db.get("bleLocs")).get(penum)), binds = flat(p.get("binds"));
        if (binds.isEmpty()) throw new Bad(400, "binds must be a non-empty list of {location, bleid}");
        List<Object[]> todo = new ArrayList<>();
        for (Object o : binds) {
            if (!(o instanceof Map)) throw new Bad(400, "each bind is {location, bleid}");
            String loc = s(obj(o).get("location")), id = s(obj(o).get("bleid")).trim();
            if (id.isEmpty()) throw new Bad(400, "bleid is empty for " + loc);
            Map<String, Object> l = null;
            for (Object x : locs) if (same(obj(x).get("location"), loc)) l = obj(x);
            if (l == null) throw new Bad(404, "unknown BLE location " + loc + " in " + penum);
            todo.add(new Object[]{l, id});
        }
        for (Object[] t : todo) {
            Map<String, Object> l = obj(t[0]);
            String id = (String) t[1];
            l.put("bluetoothid", id);
            for (Map<String, Object> w : wos(penum)) {   // work orders visiting it get the new id on their next download
                boolean hit = false;
                for (Object wl : list(w.get("locs")))
                    if (same(obj(wl).get("location"), l.get("location")) && s(obj(wl).get("labeltype")).equals("Bluetooth")) { obj(wl).put("bluetoothid", id); hit = true; }
                if (hit) touch(w);
            }
        }
        return map("result", "ok", "count", todo.size());
    }

    // ------------------------------------------------------------------ accounts
    /** Checks hrid and penum name an account of that PE; returns the hrid as stored. */
    static String member(Map<String, Object> p) {
        Map<String, Object> a = account(req(p, "hrid"));
        String penum = req(p, "penum");
        pe(penum);
        if (membership(a, penum) == null) throw new Bad(404, a.get("hrid") + " is not an account of " + penum);
        return s(a.get("hrid"));
    }

    static Map<String, Object> account(String hrid) {
        for (Object o : list(db.get("accounts"))) if (same(obj(o).get("hrid"), hrid)) return obj(o);
        throw new Bad(404, "unknown account: " + hrid);
    }

    static Map<String, Object> membership(Map<String, Object> a, String penum) {
        for (Object o : list(a.get("pes"))) if (same(obj(o).get("penum"), penum)) return obj(o);
        return null;
    }

    static Map<String, Object> pe(String penum) {
        for (Object o : list(db.get("pes"))) if (same(obj(o).get("penum"), penum)) return obj(o);
        throw new Bad(404, "unknown PE: " + penum);
    }

    static List<Map<String, Object>> accountsOf(String penum) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(db.get("accounts"))) if (membership(obj(o), penum) != null) out.add(obj(o));
        return out;
    }

    static Map<String, Object> accountRow(Map<String, Object> a, String penum) {
        return map("hrid", s(a.get("hrid")), "penum", penum, "displayname", s(a.get("displayname")), "phone", s(a.get("phone")),
                "roleaccount", s(a.get("roleaccount")), "ispemgr", s(membership(a, penum).get("ispemgr")).equals("1") ? "1" : "0",
                "peDesc", s(pe(penum).get("peDesc")));
    }

    static String name(Object hrid) {
        for (Object o : list(db.get("accounts"))) if (same(obj(o).get("hrid"), hrid)) return s(obj(o).get("displayname"));
        return s(hrid);
    }

    // ------------------------------------------------------------------ files
    /** Stores a picture given as a data URL or bare base64 (or keeps one of ours given as URL); returns its name or "". */
    static String savePic(Object v, String prefix) {
        String t = s(v).trim();
        if (t.isEmpty()) return "";
        int f = t.indexOf("/files/");
        if (t.startsWith("http") && f >= 0 && files.containsKey(t.substring(f + 7))) return t.substring(f + 7);
        String ext = t.startsWith("data:image/png") ? "png" : "jpg";
        return store(t, prefix, ext, "picture");
    }

    /** audio/video sent as base64 (or a data URL); a phone path or empty value stores nothing. */
    static String saveMedia(Map<String, Object> p, String field, String prefix, String ext) {
        String t = s(p.get(field)).trim();
        if (t.isEmpty() || t.startsWith("/") || t.startsWith("file:")) return "";
        return store(t, prefix, ext, field);
    }

    static String store(String t, String prefix, String ext, String what) {
        String b64 = (t.startsWith("data:") ? t.substring(t.indexOf(',') + 1) : t).replaceAll("\\s", "");
        byte[] b;
        try {
            if (!b64.matches("[A-Za-z0-9+/]*={0,2}")) throw new IllegalArgumentException("unexpected characters");
            b = Base64.getDecoder().decode(b64);
        } catch (IllegalArgumentException e) { throw new Bad(400, what + " is not base64: " + e.getMessage()); }
        if (b.length == 0) throw new Bad(400, what + " is empty");
        String name = prefix.replaceAll("[^A-Za-z0-9_-]", "") + "-" + (++seq) + "." + ext;
        files.put(name, b);
        return name;
    }

    static String url(String name) {
        return name == null || name.isEmpty() ? "" : base + "/files/" + name;
    }

    static List<String> urls(Object names) {
        List<String> out = new ArrayList<>();
        for (Object n : list(names)) if (!s(n).isEmpty()) out.add(url(s(n)));
        return out;
    }

    // ------------------------------------------------------------------ small helpers
    static String req(Map<String, Object> p, String k) {
        String v = s(p.get(k));
        if (v.trim().isEmpty()) throw new Bad(400, "missing " + k);
        return v;
    }

    /** A list given as a JSON array or as JSON text of one; nested lists are flattened. */
    static List<Object> flat(Object v) {
        if (v instanceof String && !((String) v).isBlank()) {
            try { v = Json.parse((String) v); } catch (IllegalArgumentException e) { throw new Bad(400, "malformed list: " + e.getMessage()); }
        }
        List<Object> out = new ArrayList<>();
        if (v instanceof List) for (Object o : list(v)) if (o instanceof List || o instanceof String && ((String) o).trim().startsWith("[")) out.addAll(flat(o)); else out.add(o);
        else if (v instanceof Map) out.add(v);
        return out;
    }

    static String s(Object o) {
        if (o == null) return "";
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
        return o.toString();
    }

    static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : s(o).equals("true") || s(o).equals("1");
    }

    static boolean same(Object a, Object b) {
        return s(a).equalsIgnoreCase(s(b));
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }
}
