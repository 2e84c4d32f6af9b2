/*
 * Stands in for the forum's web API, which cannot be had here: the JSON calls under /bbs-app/, the
 * HTML pages that the app's WebViews load (thread, user page, conversation, composer, feed,
 * notification detail), the login captcha at /seccode/login, the images (avatars, uploads) and the
 * site's own pages (the info pages that Settings opens).
 * Every answer is computed from the seed file (users, board groups and boards, categories with their
 * property filters, site pages, optional threads, replies and notifications) and from what clients
 * send; the data lives in memory. The request signature (token=...) is not checked.
 *
 * Start:      java stubs/server/ForumServer.java [port, default 8123] [seed file, default stubs/server/seed.txt]
 * In-process: ForumServer s = ForumServer.start(port, seedPathOrNull); s.port(); s.lastSms(mobile);
 *             s.captchaCode("seccode=<token>" or "<token>"); s.settings(uid); s.stop();
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ForumServer {
    static final int PER_PAGE = 10;
    static final List<String> DOTS = List.of("feed", "notify", "at", "reply");

    static class User {
        long uid; String name, pw, mobile, email;
        final Map<String, Long> seen = new HashMap<>();       // dot kind -> ids up to this are read
        final Map<String, String> settings = new LinkedHashMap<>();
        final Set<Long> favs = new LinkedHashSet<>();         // favourite tids, oldest first
    }
    static class Board { long fid, group; String name; }      // group 0: a board group
    static class Filter { String id, name; final Map<String, String> kids = new LinkedHashMap<>(); }
    static class Cat { String cid, name; final Map<String, Filter> filters = new LinkedHashMap<>(); }
    static class Topic {
        long tid, fid, uid; String subject, cid = ""; int views, highlight, digest, product;
        final Map<String, String> props = new LinkedHashMap<>();
        final List<Post> posts = new ArrayList<>();           // posts.get(0) is the thread's own text
    }
    /** A post of a thread, or a message of a conversation (then tid holds the session id). */
    static class Post { long pid, tid, uid, time, quote; String text; List<String> images = new ArrayList<>(); }
    static class Note { long id, uid, actor, tid, time; String type, text; }
    static class Session {
        long sid, a, b;
        final List<Post> msgs = new ArrayList<>();
        final Set<Long> unread = new HashSet<>();
        final Map<Long, Long> cut = new HashMap<>();          // uid -> messages up to this id deleted for him
    }
    /** One request: query and form parameters, raw body, and the base URL that its links use. */
    static class Req {
        final HttpExchange ex; final Map<String, String> p; final byte[] body; final String base;
        Req(HttpExchange ex, Map<String, String> p, byte[] body, String base) { this.ex = ex; this.p = p; this.body = body; this.base = base; }
        String s(String k) { String v = p.get(k); return v == null ? "" : v; }
        long l(String k) { try { return Long.parseLong(s(k).trim()); } catch (NumberFormatException e) { return 0; } }
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Board> boards = new LinkedHashMap<>();
    final Map<String, Cat> cats = new LinkedHashMap<>();
    final Map<Long, Topic> topics = new LinkedHashMap<>();
    final TreeMap<Long, Post> posts = new TreeMap<>();
    final List<Note> notes = new ArrayList<>();
    final Map<Long, Session> sessions = new LinkedHashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final Map<String, String[]> sitePages = new HashMap<>();   // path -> title, text
    final Map<String, String> codes = new HashMap<>(), smsLog = new HashMap<>(), captchas = new HashMap<>();
    final Map<String, Long> logins = new HashMap<>();
    final Random rnd = new Random();
    long seq = 1000;
    HttpServer http;

    // ---------------------------------------------------------------- start, stop, in-process access

    public static void main(String[] a) throws IOException {
        ForumServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8123, a.length > 1 ? a[1] : null);
        System.out.println("forum server stand-in at http://127.0.0.1:" + s.port() + "/bbs-app/");
    }

    public static ForumServer start(int port, String seedPath) throws IOException {
        ForumServer s = new ForumServer();
        Path seed = Paths.get(seedPath != null ? seedPath : "stubs/server/seed.txt");
        if (seedPath != null || Files.exists(seed)) s.seed(Files.readAllLines(seed, StandardCharsets.UTF_8));
        else System.out.println("no seed file " + seed.toAbsolutePath() + ", starting empty");
        s.http = HttpServer.create(new InetSocketAddress(port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public void stop() { http.stop(0); }

    public int port() { return http.getAddress().getPort(); }

    /** The last code the SMS stand-in sent to this mobile, or null. */
    public synchronized String lastSms(String mobile) { return smsLog.get(mobile); }

    /** The code drawn for a captcha cookie ("seccode=<token>" or the bare token), or null. */
    public synchronized String captchaCode(String cookie) {
        return captchas.get(cookie.startsWith("seccode=") ? cookie.substring(8) : cookie);
    }

    /** What save-settings stored for this user (null for an unknown user). */
    public synchronized Map<String, String> settings(long uid) {
        User u = users.get(uid);
        return u == null ? null : new LinkedHashMap<>(u.settings);
    }

    void seed(List<String> lines) {
        long time = now() - 86400;
        Topic last = null;
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "user" -> {
                    User u = new User();
                    u.uid = Long.parseLong(f[1]); u.name = f[2]; u.pw = f[3]; u.mobile = f[4]; u.email = f[5];
                    users.put(u.uid, u); seq = Math.max(seq, u.uid + 1);
                }
                case "group", "board" -> {
                    Board b = new Board();
                    b.fid = Long.parseLong(f[1]); b.group = f[0].equals("group") ? 0 : Long.parseLong(f[2]); b.name = f[f.length - 1];
                    boards.put(b.fid, b); seq = Math.max(seq, b.fid + 1);
                }
                case "category" -> { Cat c = new Cat(); c.cid = f[1]; c.name = f[2]; cats.put(c.cid, c); }
                case "filter" -> {
                    Filter x = new Filter(); x.id = f[2]; x.name = f[3];
                    for (String kid : f[4].split(",")) { String[] kv = kid.split(":", 2); x.kids.put(kv[0], kv[1]); }
                    cats.get(f[1]).filters.put(x.id, x);
                }
                case "thread" -> {
                    last = topic(Long.parseLong(f[1]), Long.parseLong(f[2]), f[4], f[5].replace("\\n", "\n"), List.of(), time += 600);
                    last.highlight = f[3].contains("h") ? 1 : 0; last.digest = f[3].contains("d") ? 1 : 0; last.product = f[3].contains("p") ? 1 : 0;
                }
                case "reply" -> addPost(last, Long.parseLong(f[1]), f[2].replace("\\n", "\n"), 0, List.of(), time += 600);
                case "page" -> sitePages.put(f[1], new String[]{f[2], f[3].replace("\\n", "\n")});
                case "notify" -> note(Long.parseLong(f[1]), 0, 0, f[2], f[3]).time = time += 60;
                default -> throw new IllegalArgumentException("seed line: " + line);
            }
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("x-www-form-urlencoded")) p.putAll(form(new String(body, StandardCharsets.UTF_8)));
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "127.0.0.1:" + port() : host.replaceAll("[^A-Za-z0-9.:\\[\\]-]", "");
            Req r = new Req(ex, p, body, "http://" + host);
            synchronized (this) { route(r, ex.getRequestURI().getPath()); }
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", "server error: " + e); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    void route(Req r, String path) throws IOException {
        if (path.equals("/seccode/login")) { captcha(r); return; }
        if (path.startsWith("/bbs-app/avatar/")) { avatar(r, path); return; }
        if (path.equals("/bbs-app/image")) { image(r); return; }
        String[] site = sitePages.get(path);
        if (site != null) { send(r.ex, 200, "text/html; charset=utf-8", doc("", "<div class=c><b>" + esc(site[0]) + "</b><p>" + text(site[1]) + "</div>")); return; }
        String op = path.startsWith("/bbs-app/") ? path.substring(9) : "";
        String out = op.startsWith("notification-detail/") ? noteDetail(r, op.substring(20)) : switch (op) {
            case "login" -> login(r);
            case "register" -> register(r);
            case "mobile-verify" -> mobileVerify(r);
            case "find-password" -> findPassword(r);
            case "forums" -> forums();
            case "categories" -> js(cats.values().stream().map(c -> m("cid", c.cid, "name", c.name)).toList());
            case "threads" -> threads(r);
            case "set-favorite" -> setFavorite(r);
            case "quick-post" -> quickPost(r);
            case "messages" -> messages(r);
            case "clear-msg-notify" -> clearMsgNotify(r);
            case "delete-message" -> deleteMessage(r);
            case "send-message" -> sendMessage(r);
            case "upload-image" -> upload(r);
            case "my-notify" -> myNotify(r);
            case "clear-notify" -> clearNotify(r);
            case "save-settings" -> saveSettings(r);
            case "my-threads", "my-favor-threads" -> myThreads(r, op.equals("my-favor-threads"));
            case "my-replies", "atmes", "replyme-list" -> replyList(r, op);
            case "notifications" -> notifications(r);
            case "view-thread" -> viewThread(r);
            case "user-info" -> userInfo(r);
            case "message-detail" -> messageDetail(r);
            case "post" -> r.ex.getRequestMethod().equals("POST") ? doPost(r) : composer(r);
            case "statuses" -> statuses(r);
            default -> null;
        };
        if (out == null) send(r.ex, 404, "text/plain; charset=utf-8", "not found: " + path);
        else send(r.ex, 200, (out.startsWith("<") ? "text/html" : "application/json") + "; charset=utf-8", out);
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    static Map<String, String> form(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q != null) for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(dec(i < 0 ? kv : kv.substring(0, i)), dec(i < 0 ? "" : kv.substring(i + 1)));
        }
        return m;
    }

    static String dec(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static String cookie(Req r, String name) {
        for (String h : r.ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        return null;
    }

    // ---------------------------------------------------------------- JSON, HTML and data helpers

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String js(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map<?, ?> mp) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            mp.forEach((k, x) -> j.add(q(k.toString()) + ":" + js(x)));
            return j.toString();
        }
        if (v instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object x : c) j.add(js(x));
            return j.toString();
        }
        return q(v.toString());
    }

    /** A JSON string, safe inside a script element too. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String ok(String msg) { return js(m("is_succeed", 1, "message", msg)); }

    static String fail(String error) { return js(m("is_succeed", 0, "error", error)); }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String text(String s) { return esc(s).replace("\n", "<br>"); }

    static String cut(String s, int n) { return s.length() <= n ? s : s.substring(0, n) + "…"; }

    /** Real time in seconds (Instant, not System.currentTimeMillis, which Robolectric fakes in code it instruments). */
    static long now() { return java.time.Instant.now().getEpochSecond(); }

    static String fmt(long sec, String pattern) { return new SimpleDateFormat(pattern).format(new Date(sec * 1000)); }

    static int pages(int n) { return Math.max(1, (n + PER_PAGE - 1) / PER_PAGE); }

    static <T> List<T> slice(List<T> l, long page) {
        int from = (int) Math.min((Math.max(page, 1) - 1) * PER_PAGE, l.size());
        return l.subList(from, Math.min(from + PER_PAGE, l.size()));
    }

    static <T> List<T> slice(List<T> l, Req r) { return slice(l, r.l("page")); }

    String name(long uid) { User u = users.get(uid); return u == null ? "用户" + uid : u.name; }

    String boardName(long fid) { Board b = boards.get(fid); return b == null ? "" : b.name; }

    String avatar(Req r, long uid) { return r.base + "/bbs-app/avatar/" + uid + ".png"; }

    String img(Req r, String id) { return r.base + "/bbs-app/image?id=" + enc(id); }

    User byName(String name) {
        for (User u : users.values()) if (u.name.equalsIgnoreCase(name)) return u;
        return null;
    }

    User byMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    Topic topic(long fid, long uid, String subject, String text, List<String> imgs, long time) {
        Topic t = new Topic();
        t.tid = seq++; t.fid = fid; t.uid = uid; t.subject = subject;
        topics.put(t.tid, t);
        addPost(t, uid, text, 0, imgs, time);
        return t;
    }

    Post addPost(Topic t, long uid, String text, long quote, List<String> imgs, long time) {
        Post p = new Post();
        p.pid = seq++; p.tid = t.tid; p.uid = uid; p.text = text; p.quote = quote; p.images = imgs; p.time = time;
        posts.put(p.pid, p);
        t.posts.add(p);
        return p;
    }

    Note note(long uid, long actor, long tid, String type, String text) {
        Note n = new Note();
        n.id = seq++; n.uid = uid; n.actor = actor; n.tid = tid; n.type = type; n.text = text; n.time = now();
        notes.add(n);
        return n;
    }

    boolean isFirst(Post p) { return topics.get(p.tid).posts.get(0) == p; }

    /** All thread posts, newest first. */
    List<Post> desc() { return new ArrayList<>(posts.descendingMap().values()); }

    static boolean mentions(String text, String name) {
        String at = "@" + name;
        for (int i = text.indexOf(at); i >= 0; i = text.indexOf(at, i + 1)) {
            int e = i + at.length();
            if (e >= text.length() || !Character.isLetterOrDigit(text.charAt(e)) && text.charAt(e) != '_') return true;
        }
        return false;
    }

    List<Post> ats(User u) {
        return desc().stream().filter(p -> p.uid != u.uid && mentions(p.text, u.name)).toList();
    }

    /** Replies by others in u's threads, and posts quoting u's posts. */
    List<Post> replyMe(User u) {
        return desc().stream().filter(p -> p.uid != u.uid && (!isFirst(p) && topics.get(p.tid).uid == u.uid
                || posts.containsKey(p.quote) && posts.get(p.quote).uid == u.uid)).toList();
    }

    long unread(User u, String kind) {
        long seen = u.seen.getOrDefault(kind, 0L);
        return switch (kind) {
            case "feed" -> posts.values().stream().filter(p -> p.uid != u.uid && p.pid > seen).count();
            case "notify" -> notes.stream().filter(n -> n.uid == u.uid && n.id > seen).count();
            case "at" -> ats(u).stream().filter(p -> p.pid > seen).count();
            default -> replyMe(u).stream().filter(p -> p.pid > seen).count();
        };
    }

    Map<String, Object> topicJson(Topic t, boolean collect) {
        Post first = t.posts.get(0), last = t.posts.get(t.posts.size() - 1);
        Map<String, Object> m = collect ? m("forum_id", "" + t.fid, "forum_name", boardName(t.fid)) : new LinkedHashMap<>();
        m.putAll(m("tid", t.tid, "typeid", t.cid.matches("\\d{1,9}") ? Integer.parseInt(t.cid) : 0, "authorid", t.uid,
                "author", name(t.uid), "subject", t.subject, "dateline", first.time, "lastpost", last.time,
                "lastpoter", name(last.uid), "views", t.views, "replies", t.posts.size() - 1, "displayorder", 0,
                "heighlight", t.highlight, "digest", t.digest, "sc_isproduct", t.product, "cover", first.images.isEmpty() ? 0 : 1));
        return m;
    }

    Map<String, Object> replyJson(Post p) {
        Topic t = topics.get(p.tid);
        return m("forum_id", "" + t.fid, "forum_name", boardName(t.fid), "subject", t.subject, "author", name(p.uid),
                "message", p.text, "summary", cut(p.text, 50), "tid", "" + t.tid, "replies", "" + (t.posts.size() - 1),
                "cover", t.posts.get(0).images.isEmpty() ? "0" : "1", "pid", "" + p.pid,
                "page", "" + (t.posts.indexOf(p) / PER_PAGE + 1), "dateline", p.time);
    }

    // ---------------------------------------------------------------- account calls

    String login(Req r) {
        String token = cookie(r, "seccode"), code = token == null ? null : captchas.get(token);
        if (code == null || !code.equalsIgnoreCase(r.s("seccode").trim())) return fail("seccode error");
        User u = byName(r.s("username").trim());
        if (u == null || !u.pw.equals(r.s("password").trim())) return fail("username or password error");
        captchas.remove(token);
        return loggedIn(r, u, "登录成功");
    }

    String loggedIn(Req r, User u, String msg) {
        String token = Long.toHexString(rnd.nextLong()) + Long.toHexString(rnd.nextLong());
        logins.put(token, u.uid);
        return js(m("is_succeed", 1, "message", msg, "cookie", "auth=" + token, "avatar", avatar(r, u.uid),
                "user", m("uid", u.uid, "username", u.name)));
    }

    /**
     * No text message is sent: the code is only kept for checking, logged for lastSms and printed.
     */
    void sms(String mobile) {
        String code = String.format("%06d", rnd.nextInt(1000000));
        codes.put(mobile, code);
        smsLog.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
    }

    String mobileVerify(Req r) {
        String name = r.s("username").trim(), mobile = r.s("mobile").trim();
        if (name.isEmpty() || mobile.isEmpty()) return fail("请填写用户名和手机号");
        if (byName(name) != null) return fail("用户名已存在");
        if (byMobile(mobile) != null) return fail("该手机号已注册");
        sms(mobile);
        return ok("验证码已发送");
    }

    String register(Req r) {
        String name = r.s("username").trim(), pw = r.s("password").trim(), mobile = r.s("mobile").trim();
        if (name.isEmpty() || pw.isEmpty()) return fail("请填写用户名和密码");
        if (byName(name) != null) return fail("用户名已存在");
        if (byMobile(mobile) != null) return fail("该手机号已注册");
        if (!r.s("regcode").trim().equals(codes.get(mobile))) return fail("验证码错误");
        codes.remove(mobile);
        User u = new User();
        u.uid = seq++; u.name = name; u.pw = pw; u.mobile = mobile; u.email = r.s("email").trim();
        users.put(u.uid, u);
        note(u.uid, 0, 0, "-1", "欢迎加入论坛，" + name + "！");
        return loggedIn(r, u, "注册成功");
    }

    String findPassword(Req r) {
        User u = byName(r.s("username").trim());
        String mobile = r.s("mobile").trim(), step = r.s("step");
        if (u == null || !u.mobile.equals(mobile)) return fail("用户名与手机号不匹配");
        if (step.equals("1")) { sms(mobile); return ok("验证码已发送"); }
        if (!r.s("code").trim().equals(codes.get(mobile))) return fail("验证码错误");
        if (step.equals("2")) return ok("验证码正确");
        if (!step.equals("3")) return fail("参数错误");
        if (r.s("password").trim().isEmpty()) return fail("请填写新密码");
        u.pw = r.s("password").trim();
        codes.remove(mobile);
        note(u.uid, 0, 0, "-3", "你的密码已通过手机验证修改");
        return ok("密码修改成功");
    }

    // ---------------------------------------------------------------- boards, threads, favourites

    String forums() {
        List<Object> out = new ArrayList<>();
        for (Board g : boards.values()) if (g.group == 0) {
            List<Object> kids = new ArrayList<>();
            for (Board b : boards.values()) if (b.group == g.fid) kids.add(m("fid", b.fid, "name", b.name, "forums", List.of()));
            out.add(m("fid", g.fid, "name", g.name, "forums", kids));
        }
        return js(out);
    }

    /** fid (a board, or a group: all its boards), type 0 all / 1 highlighted / 2 product, newest activity first. */
    String threads(Req r) {
        long fid = r.l("fid"), type = r.l("type");
        List<Topic> l = new ArrayList<>();
        for (Topic t : topics.values()) {
            Board b = boards.get(t.fid);
            if (fid != 0 && (t.fid == fid || b != null && b.group == fid) && (type != 1 || t.highlight + t.digest > 0) && (type != 2 || t.product > 0)) l.add(t);
        }
        l.sort(Comparator.comparingLong((Topic t) -> -t.posts.get(t.posts.size() - 1).pid));
        return js(slice(l, r).stream().map(t -> topicJson(t, false)).toList());
    }

    String setFavorite(Req r) {
        User u = users.get(r.l("logined_uid"));
        Topic t = topics.get(r.l("tid"));
        if (u == null) return fail("请先登录");
        if (t == null) return fail("帖子不存在");
        if (r.s("act").equals("del")) return u.favs.remove(t.tid) ? ok("已取消收藏") : fail("尚未收藏该帖子");
        if (!u.favs.add(t.tid)) return fail("已经收藏过该帖子");
        if (t.uid != u.uid) note(t.uid, u.uid, t.tid, "-2", u.name + " 收藏了你的帖子《" + t.subject + "》");
        return ok("收藏成功");
    }

    String quickPost(Req r) {
        User u = users.get(r.l("logined_uid"));
        Topic t = topics.get(r.l("tid"));
        if (u == null) return fail("请先登录");
        if (t == null) return fail("帖子不存在");
        if (r.s("message").isBlank()) return fail("回复内容不能为空");
        addPost(t, u.uid, r.s("message").strip(), 0, List.of(), now());
        return ok("回复成功");
    }

    /** The composer's form (POST /bbs-app/post): a new thread, or a reply when is_reply=1. */
    String doPost(Req r) {
        User u = users.get(r.l("logined_uid"));
        if (u == null) return fail("请先登录");
        List<String> imgs = new ArrayList<>();
        for (String id : r.s("images").split(",")) if (images.containsKey(id.trim())) imgs.add(id.trim());
        String text = r.s("message").strip();
        if (text.isEmpty() && imgs.isEmpty()) return fail("请填写内容");
        Topic t;
        if (r.s("is_reply").equals("1")) {
            t = topics.get(r.l("tid"));
            if (t == null) return fail("帖子不存在");
            Post q = posts.get(r.l("pid"));
            addPost(t, u.uid, text, q != null && q.tid == t.tid ? q.pid : 0, imgs, now());
        } else {
            Board b = boards.get(r.l("fid"));
            Cat c = cats.get(r.s("cid"));
            if (b == null) return fail("请选择版块");
            if (r.s("subject").isBlank()) return fail("请填写标题");
            t = topic(b.fid, u.uid, r.s("subject").strip(), text, imgs, now());
            if (c != null) {
                t.cid = c.cid;
                t.product = 1;
                for (Filter f : c.filters.values()) {
                    List<String> names = new ArrayList<>();
                    for (String k : r.s("prop_" + f.id).split(",")) if (f.kids.containsKey(k)) names.add(f.kids.get(k));
                    if (!names.isEmpty()) t.props.put(f.name, String.join(",", names));
                }
            }
        }
        return js(m("is_succeed", 1, "message", "发布成功", "tid", t.tid, "fid", t.fid, "name", boardName(t.fid)));
    }

    String myThreads(Req r, boolean favs) {
        User u = users.get(r.l("logined_uid"));
        if (u == null) return "[]";
        List<Topic> l = new ArrayList<>();
        if (favs) for (long tid : u.favs) { if (topics.containsKey(tid)) l.add(topics.get(tid)); }
        else for (Topic t : topics.values()) if (t.uid == u.uid) l.add(t);
        Collections.reverse(l);
        return js(slice(l, r).stream().map(t -> topicJson(t, true)).toList());
    }

    String replyList(Req r, String kind) {
        User u = users.get(r.l("logined_uid"));
        if (u == null) return "[]";
        List<Post> l = kind.equals("atmes") ? ats(u) : kind.equals("replyme-list") ? replyMe(u)
                : desc().stream().filter(p -> p.uid == u.uid && !isFirst(p)).toList();
        return js(slice(l, r).stream().map(this::replyJson).toList());
    }

    // ---------------------------------------------------------------- messages, uploads, dots, settings

    Session session(long a, long b, boolean create) {
        for (Session s : sessions.values()) if (s.a == a && s.b == b || s.a == b && s.b == a) return s;
        if (!create) return null;
        Session s = new Session();
        s.sid = seq++; s.a = a; s.b = b;
        sessions.put(s.sid, s);
        return s;
    }

    List<Post> visible(Session s, long uid) {
        long cut = s.cut.getOrDefault(uid, 0L);
        return s.msgs.stream().filter(p -> p.pid > cut).toList();
    }

    String messages(Req r) {
        long me = r.l("logined_uid");
        List<Session> l = new ArrayList<>();
        for (Session s : sessions.values()) if ((s.a == me || s.b == me) && !visible(s, me).isEmpty()) l.add(s);
        l.sort(Comparator.comparingLong((Session s) -> -s.msgs.get(s.msgs.size() - 1).pid));
        return js(slice(l, r).stream().map(s -> {
            Post p = s.msgs.get(s.msgs.size() - 1);
            long o = s.a == me ? s.b : s.a;
            return m("sid", "" + s.sid, "uid", "" + o, "username", name(o), "avatar", avatar(r, o),
                    "last_message", p.text.isEmpty() ? "[图片]" : p.text, "status", s.unread.contains(me) ? "1" : "0",
                    "last_sent_time", fmt(p.time, "yyyy-MM-dd HH:mm:ss"));
        }).toList());
    }

    /** uid, and sid: that conversation; without sid: all of the user's conversations. */
    String clearMsgNotify(Req r) {
        long me = r.l("uid");
        for (Session s : sessions.values()) if (!r.p.containsKey("sid") || r.s("sid").equals("" + s.sid)) s.unread.remove(me);
        return ok("已读");
    }

    String deleteMessage(Req r) {
        Session s = sessions.get(r.l("sid"));
        long me = r.l("logined_uid");
        if (s == null || s.a != me && s.b != me) return fail("会话不存在");
        s.cut.put(me, s.msgs.get(s.msgs.size() - 1).pid);
        s.unread.remove(me);
        return ok("已删除");
    }

    /** POST form: logined_uid, target_uid, session_id (the pair decides the conversation), message, image[i]. */
    String sendMessage(Req r) {
        long me = r.l("logined_uid"), to = r.l("target_uid");
        String error = !users.containsKey(me) ? "请先登录" : !users.containsKey(to) ? "对方用户不存在" : me == to ? "不能给自己发消息" : null;
        List<String> imgs = new ArrayList<>();
        for (int i = 0; error == null && r.p.containsKey("image[" + i + "]"); i++) {
            if (images.containsKey(r.s("image[" + i + "]"))) imgs.add(r.s("image[" + i + "]"));
            else error = "图片不存在";
        }
        String text = r.s("message").strip();
        if (error == null && text.isEmpty() && imgs.isEmpty()) error = "消息内容不能为空";
        if (error != null) return js(m("is_succeed", "0", "error", error));
        Session s = session(me, to, true);
        Post p = new Post();
        p.pid = seq++; p.tid = s.sid; p.uid = me; p.text = text; p.images = imgs; p.time = now();
        s.msgs.add(p);
        s.unread.add(to);
        return js(m("is_succeed", "1", "message", "发送成功", "sid", "" + s.sid));
    }

    String upload(Req r) {
        if (!users.containsKey(r.l("logined_uid"))) return fail("请先登录");
        if (r.body.length == 0) return fail("没有图片数据");
        String id = "" + seq++;
        images.put(id, r.body);
        return js(m("is_succeed", 1, "id", id));
    }

    void image(Req r) throws IOException {
        byte[] b = images.get(r.s("id"));
        if (b == null) { send(r.ex, 404, "text/plain", "no image"); return; }
        String type = b.length > 3 && b[0] == (byte) 0x89 && b[1] == 'P' ? "image/png" : b.length > 2 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8 ? "image/jpeg"
                : b.length > 3 && b[0] == 'G' && b[1] == 'I' ? "image/gif" : "application/octet-stream";
        send(r.ex, 200, type, b);
    }

    String myNotify(Req r) {
        User u = users.get(r.l("uid"));
        Map<String, Object> dot = new LinkedHashMap<>();
        for (String k : DOTS) dot.put(k, u == null ? 0 : unread(u, k));
        return js(m("mydot", dot));
    }

    String clearNotify(Req r) {
        User u = users.get(r.l("uid"));
        if (u == null) return fail("请先登录");
        if (!DOTS.contains(r.s("index"))) return fail("参数错误");
        u.seen.put(r.s("index"), seq);
        return ok("已清除");
    }

    String saveSettings(Req r) {
        User u = users.get(r.l("logined_uid"));
        if (u == null) return fail("请先登录");
        r.p.forEach((k, v) -> { if (!k.equals("logined_uid") && !k.equals("token")) u.settings.put(k, v); });
        return ok("设置已保存");
    }

    String notifications(Req r) {
        long me = r.l("logined_uid");
        List<Note> l = new ArrayList<>();
        for (int i = notes.size() - 1; i >= 0; i--) if (notes.get(i).uid == me) l.add(notes.get(i));
        return js(slice(l, r).stream().map(n -> m("message", n.text, "created_time", fmt(n.time, "yyyy-MM-dd HH:mm"),
                "type", n.type, "img_url", n.actor == 0 ? "" : avatar(r, n.actor), "url", r.base + "/bbs-app/notification-detail/" + n.id)).toList());
    }

    // ---------------------------------------------------------------- pages for the WebViews

    static final String HEAD = """
            <!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
            <style>body{font:15px sans-serif;margin:0;background:#f2f2f2;color:#222}.c{background:#fff;margin:6px;padding:8px;border-radius:4px;overflow:hidden}
            .a{width:32px;height:32px;vertical-align:middle;margin:0 6px}.g{color:#888;font-size:12px;margin-left:6px}a{color:#1a6fc9;margin-right:10px;cursor:pointer}
            img.p{max-width:100%;display:block;margin:4px 0}img.t{width:60px;height:60px;margin:2px}.q{border-left:3px solid #ccc;padding-left:6px;color:#666}
            .m{margin:8px 4px}.me{text-align:right}.b{display:inline-block;background:#fff;padding:6px 10px;border-radius:6px;max-width:70%;text-align:left}
            .me .b{background:#cfe8ff}input,textarea{width:100%;box-sizing:border-box;margin:4px 0;font-size:15px}</style>
            <script>function go(u){location.href=u}function el(i){return document.getElementById(i)}
            function get(u,f,e){var x=new XMLHttpRequest();x.open('GET',u);x.onload=function(){if(x.status==200)f(JSON.parse(x.responseText));else if(e)e()};x.onerror=function(){if(e)e()};x.send()}
            function loadPage(n){go('showloading:1');get(base+'&part=1&page='+n,function(r){page=r.page;count=r.count;el('list').innerHTML=r.html;el('pg').innerHTML=page+'/'+count;if(r.fav!=null)fav=r.fav;window.scrollTo(0,0);go('hideloading:1')},function(){go('hideloading:1')})}
            """;

    static String doc(String script, String body) { return HEAD + script + "</script></head><body>" + body + "</body></html>"; }

    static String pager(int page, int count) {
        return "<div class=c style='text-align:center'><a onclick='if(page>1)loadPage(page-1)'>上一页</a><a id=pg onclick=\"go('selectpage:'+page+':'+count)\">"
                + page + "/" + count + "</a><a onclick='if(page<count)loadPage(page+1)'>下一页</a></div>";
    }

    String pics(Req r, List<String> ids) {
        String all = ids.stream().map(i -> img(r, i)).collect(Collectors.joining(","));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ids.size(); i++)
            b.append("<img class=p src='").append(img(r, ids.get(i))).append("' onclick=\"go('showpics:").append(i).append(':').append(all).append("')\">");
        return b.toString();
    }

    String userLink(Req r, long uid) {
        return "<img class=a src='" + avatar(r, uid) + "'><a onclick=\"go('userinfo:" + uid + "')\">" + esc(name(uid)) + "</a>";
    }

    String postHtml(Req r, Topic t, Post p, long me) {
        Post q = posts.get(p.quote);
        return "<div class=c id=p" + p.pid + ">" + userLink(r, p.uid) + "<span class=g>#" + (t.posts.indexOf(p) + 1) + " " + fmt(p.time, "yyyy-MM-dd HH:mm") + "</span>"
                + (q == null ? "" : "<div class=q>" + esc(name(q.uid)) + ": " + text(cut(q.text, 60)) + "</div>")
                + "<div>" + text(p.text) + "</div>" + pics(r, p.images) + "<div class=g><a onclick=\"go('quote:" + p.pid + "')\">引用</a>"
                + (p.uid == me ? "" : "<a onclick=\"go('message:" + p.uid + ":" + enc(name(p.uid)) + "')\">私信</a>") + "</div></div>";
    }

    /** tid, page (999: the last), logined_uid, pid (opens the page holding it); part=1: {page,count,fav,html} for loadPage. */
    String viewThread(Req r) {
        Topic t = topics.get(r.l("tid"));
        long me = r.l("logined_uid");
        if (t == null) return doc("", "<div class=c>帖子不存在</div>");
        User u = users.get(me);
        List<Post> l = new ArrayList<>(t.posts.subList(1, t.posts.size()));
        if (u != null && "1".equals(u.settings.get("order_type"))) Collections.reverse(l);
        l.add(0, t.posts.get(0));
        int count = pages(l.size()), page = (int) Math.min(Math.max(r.l("page"), 1), count);
        Post at = posts.get(r.l("pid"));
        if (at != null && at.tid == t.tid) page = l.indexOf(at) / PER_PAGE + 1;
        int fav = u != null && u.favs.contains(t.tid) ? 1 : 0;
        String html = slice(l, page).stream().map(p -> postHtml(r, t, p, me)).collect(Collectors.joining());
        if (r.s("part").equals("1")) return js(m("page", page, "count", count, "fav", fav, "html", html));
        t.views++;
        String script = "var tid=" + t.tid + ",page=" + page + ",count=" + count + ",fav=" + fav + ",title=" + q(t.subject)
                + ",content=" + q(t.subject + " " + cut(t.posts.get(0).text, 100)) + ",base=" + q("/bbs-app/view-thread?tid=" + t.tid + "&logined_uid=" + me) + ";"
                + "function isThreadFavorite(){return fav}function setThreadFavorite(v){fav=v}function getThreadTitle(){return title}"
                + "function getThreadContent(){return content}window.onload=function(){var e=el('p" + r.l("pid") + "');if(e)e.scrollIntoView()}";
        StringBuilder props = new StringBuilder();
        t.props.forEach((k, v) -> props.append("<div class=g>").append(esc(k)).append(": ").append(esc(v)).append("</div>"));
        return doc(script, "<div class=c><b>" + esc(t.subject) + "</b><div class=g>" + esc(boardName(t.fid)) + " · 查看 " + t.views + " · 回复 "
                + (t.posts.size() - 1) + "</div>" + props + "</div><div id=list>" + html + "</div>" + pager(page, count));
    }

    /** target_uid, logined_uid, profile=1 (own page from the settings: adds the logout:1 link). */
    String userInfo(Req r) {
        User u = users.get(r.l("target_uid"));
        long me = r.l("logined_uid");
        String script = "var page=1;function loadPage(n){location.reload()}";
        if (u == null) return doc(script, "<div class=c>用户不存在</div>");
        List<Topic> mine = new ArrayList<>();
        for (Topic t : topics.values()) if (t.uid == u.uid) mine.add(0, t);
        long replies = posts.values().stream().filter(p -> p.uid == u.uid && !isFirst(p)).count();
        StringBuilder b = new StringBuilder("<div class=c><img class=a style='width:64px;height:64px' src='" + avatar(r, u.uid) + "'><b>" + esc(u.name)
                + "</b><div class=g>UID " + u.uid + " · 主题 " + mine.size() + " · 回复 " + replies + " · 收藏 " + u.favs.size() + "</div>");
        if (me != 0 && me != u.uid) b.append("<a onclick=\"go('message:").append(u.uid).append(':').append(enc(u.name)).append("')\">发私信</a>");
        if (r.s("profile").equals("1")) b.append("<a onclick=\"go('logout:1')\">退出登录</a>");
        b.append("</div><div class=c><b>发表的主题</b>");
        for (Topic t : mine)
            b.append("<div><a href='/bbs-app/view-thread?tid=").append(t.tid).append("&amp;page=1&amp;logined_uid=").append(me).append("'>")
                    .append(esc(t.subject)).append("</a><span class=g>").append(fmt(t.posts.get(0).time, "yyyy-MM-dd")).append("</span></div>");
        return doc(script, b + (mine.isEmpty() ? "<div class=g>还没有主题</div>" : "") + "</div>");
    }

    static final String CHAT_JS = """
            function scrollToBottom(){window.scrollTo(0,document.body.scrollHeight)}
            function newMessage(){get(base+'&part=1&after='+last,function(r){el('m').insertAdjacentHTML('beforeend',r.html);if(r.last)last=r.last;if(!first)first=r.first;if(r.sid&&r.sid!=sid){sid=r.sid;go('sid:'+sid)}scrollToBottom()})}
            function loadMore(){if(!first)return go('nomore:1');get(base+'&part=1&before='+first,function(r){if(!r.html)return go('nomore:1');el('m').insertAdjacentHTML('afterbegin',r.html);first=r.first;go('loadsuccess:1')},function(){go('requestfailed:1')})}
            window.onload=function(){scrollToBottom();if(sid)go('sid:'+sid)}
            """;

    String msgHtml(Req r, Post p, long me) {
        String img = "<img class=a src='" + avatar(r, p.uid) + "'>";
        String bubble = "<div class=b>" + text(p.text) + pics(r, p.images) + "<div class=g>" + fmt(p.time, "MM-dd HH:mm") + "</div></div>";
        return "<div class='m" + (p.uid == me ? " me'>" + bubble + img : "'>" + img + bubble) + "</div>";
    }

    /** target_uid, logined_uid; part=1 with after=<id> (newer) or before=<id> (10 older): {sid,html,first,last}. Marks the conversation read. */
    String messageDetail(Req r) {
        long me = r.l("logined_uid"), to = r.l("target_uid");
        if (!users.containsKey(me)) return doc("", "<div class=c>请先登录</div>");
        if (!users.containsKey(to)) return doc("", "<div class=c>用户不存在</div>");
        Session s = session(me, to, false);
        List<Post> l = s == null ? List.of() : visible(s, me), shown;
        long before = r.l("before"), after = r.l("after");
        if (before > 0) shown = l.stream().filter(p -> p.pid < before).toList();
        else if (r.p.containsKey("after")) shown = l.stream().filter(p -> p.pid > after).toList();
        else shown = l;
        if (!r.p.containsKey("after")) shown = shown.subList(Math.max(0, shown.size() - PER_PAGE), shown.size());
        if (s != null) s.unread.remove(me);
        String html = shown.stream().map(p -> msgHtml(r, p, me)).collect(Collectors.joining());
        long first = shown.isEmpty() ? 0 : shown.get(0).pid, last = shown.isEmpty() ? 0 : shown.get(shown.size() - 1).pid;
        String sid = s == null ? "" : "" + s.sid;
        if (r.s("part").equals("1")) return js(m("sid", sid, "html", html, "first", first, "last", last));
        return doc("var sid=" + q(sid) + ",first=" + first + ",last=" + last + ",base=" + q("/bbs-app/message-detail?target_uid=" + to + "&logined_uid=" + me) + ";" + CHAT_JS,
                "<div id=m>" + html + "</div>");
    }

    static final String POST_JS = """
            function esc(s){var d=document.createElement('div');d.innerText=s;return d.innerHTML}
            function msg(s){go('showmessage:'+encodeURIComponent(s))}
            function setSelectedForum(f,n){fid=f;el('fn').innerText=n}
            function setSelectedCategory(c,n){cid=c==null?'':String(c);props={};el('cn').innerText=cid?n:'请选择';var h='',fs=filters[cid]||{};
            for(var k in fs)h+='<a onclick="go(&quot;selectfilter:'+k+'&quot;)">'+esc(fs[k].name)+'：<span id="f'+k+'">请选择</span></a>';el('fl').innerHTML=h}
            function setSelectedFilter(p,ids,names){props[p]=ids.join(',');el('f'+p).innerText=names.join(',')||'请选择'}
            function addSmily(s){el('message').value+=s}
            function draw(){el('imgs').innerHTML=imgs.map(function(i){return '<img class=t src="/bbs-app/image?id='+encodeURIComponent(i)+'">'}).join('')}
            function setUploadedImage(id){imgs.push(String(id));draw()}
            function deleteUploadedImage(id){imgs=imgs.filter(function(x){return x!=String(id)});draw()}
            function sendRequest(){var m=el('message').value,s=reply?'':el('subject').value;
            if(!reply&&!fid)return msg('请选择版块');if(!reply&&!s.trim())return msg('请填写标题');if(!m.trim()&&!imgs.length)return msg('请填写内容');
            var f='logined_uid='+uid+'&fid='+fid+'&tid='+tid+'&pid='+pid+'&is_reply='+reply+'&cid='+encodeURIComponent(cid)+'&images='+imgs.join(',')
            +'&subject='+encodeURIComponent(s)+'&message='+encodeURIComponent(m);
            for(var k in props)f+='&prop_'+encodeURIComponent(k)+'='+encodeURIComponent(props[k]);
            go('showloading:1');var x=new XMLHttpRequest();x.open('POST','/bbs-app/post');x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');
            x.onload=function(){var r=JSON.parse(x.responseText);if(r.is_succeed!=1)return msg(r.error);
            go(reply?'reply:succeed:'+r.tid:'post:succeed:'+r.tid+'_'+r.fid+'_'+encodeURIComponent(r.name))};
            x.onerror=function(){msg('网络错误')};x.send(f)}
            """;

    /** The composer (GET /bbs-app/post): fid, tid, logined_uid, is_reply=1, pid (the quoted post). */
    String composer(Req r) {
        User u = users.get(r.l("logined_uid"));
        if (u == null) return doc("", "<div class=c>请先登录</div>");
        boolean reply = r.s("is_reply").equals("1");
        Topic t = topics.get(r.l("tid"));
        if (reply && t == null) return doc("", "<div class=c>帖子不存在</div>");
        Post q = posts.get(r.l("pid"));
        if (q != null && (t == null || q.tid != t.tid)) q = null;
        Board b = boards.get(r.l("fid"));
        if (b != null && b.group == 0) b = null;
        Map<String, Object> filters = new LinkedHashMap<>();
        for (Cat c : cats.values()) {
            Map<String, Object> fs = new LinkedHashMap<>();
            for (Filter f : c.filters.values()) fs.put(f.id, m("filter_id", f.id, "name", f.name, "children",
                    f.kids.entrySet().stream().map(e -> m("filter_id", e.getKey(), "name", e.getValue())).toList()));
            filters.put(c.cid, fs);
        }
        String script = "var filters=" + js(filters) + ",uid=" + u.uid + ",reply=" + (reply ? 1 : 0) + ",tid=" + (t == null ? 0 : t.tid)
                + ",pid=" + (q == null ? 0 : q.pid) + ",fid=" + (b == null ? 0 : b.fid) + ",cid='',props={},imgs=[];" + POST_JS;
        String head = reply ? "<div class=g>回复：" + esc(t.subject) + "</div>" + (q == null ? "" : "<div class=q>" + esc(name(q.uid)) + ": " + text(cut(q.text, 80)) + "</div>")
                : "<a onclick=\"go('selectforum:1')\">版块：<span id=fn>" + (b == null ? "请选择" : esc(b.name)) + "</span></a>"
                + "<a onclick=\"go('selectcatgory:1')\">分类：<span id=cn>请选择</span></a><div id=fl></div><input id=subject placeholder='标题'>";
        return doc(script, "<div class=c>" + head + "<textarea id=message rows=8 placeholder='内容'></textarea>"
                + "<a onclick=\"go('selectsmily:1')\">表情</a><a onclick=\"go('uploadimage:1')\">图片</a><div id=imgs></div></div>");
    }

    /** The feed: every thread and reply, newest first; logined_uid, page; part=1: {page,count,html}. */
    String statuses(Req r) {
        long me = r.l("logined_uid");
        List<Post> l = desc();
        int count = pages(l.size()), page = (int) Math.min(Math.max(r.l("page"), 1), count);
        StringBuilder h = new StringBuilder();
        for (Post p : slice(l, page)) {
            Topic t = topics.get(p.tid);
            h.append("<div class=c>").append(userLink(r, p.uid)).append("<span class=g>").append(isFirst(p) ? "发表了主题" : "回复了主题")
                    .append("</span><div><a onclick=\"go('viewthead:").append(t.tid).append('_').append(t.fid).append("')\">").append(esc(t.subject))
                    .append("</a></div><div>").append(text(cut(p.text, 120))).append("</div>").append(pics(r, p.images)).append("<div class=g>")
                    .append(fmt(p.time, "yyyy-MM-dd HH:mm")).append(" · ").append(esc(boardName(t.fid))).append("</div></div>");
        }
        if (r.s("part").equals("1")) return js(m("page", page, "count", count, "html", h.toString()));
        return doc("var page=" + page + ",count=" + count + ",base=" + q("/bbs-app/statuses?logined_uid=" + me) + ";",
                "<div id=list>" + (l.isEmpty() ? "<div class=c>还没有动态</div>" : h) + "</div>" + pager(page, count));
    }

    /** /bbs-app/notification-detail/<id>: shown to its owner, known by the login cookie (auth=...). */
    String noteDetail(Req r, String id) {
        Long uid = logins.get(cookie(r, "auth"));
        Note n = notes.stream().filter(x -> ("" + x.id).equals(id)).findFirst().orElse(null);
        if (n == null) return doc("", "<div class=c>通知不存在</div>");
        if (uid == null || uid != n.uid) return doc("", "<div class=c>请先登录</div>");
        Topic t = topics.get(n.tid);
        return doc("", "<div class=c><div class=g>" + fmt(n.time, "yyyy-MM-dd HH:mm") + "</div><p>" + text(n.text) + "</p>"
                + (t == null ? "" : "<a href='/bbs-app/view-thread?tid=" + t.tid + "&amp;page=1&amp;logined_uid=" + uid + "'>查看帖子《" + esc(t.subject) + "》</a>")
                + (n.actor == 0 ? "" : "<a onclick=\"go('message:" + n.actor + ":" + enc(name(n.actor)) + "')\">私信 " + esc(name(n.actor)) + "</a>") + "</div>");
    }

    // ---------------------------------------------------------------- images: captcha, avatars, PNG encoder

    static final String GLYPHS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /** 5x7 dots per glyph of GLYPHS: one base-32 digit per row, bit 4 the leftmost dot. */
    static final String[] FONT = {"EHHVHHH", "UHHUHHU", "EHGGGHE", "UHHHHHU", "VGGUGGV", "VGGUGGG", "EHGNHHF", "HHHVHHH",
            "72222IC", "HIKOKIH", "GGGGGGV", "HRLLHHH", "HHPLJHH", "UHHUGGG", "EHHHLID", "UHHUKIH", "FGGE11U", "V444444",
            "HHHHHHE", "HHHHHA4", "HHHLLLA", "HHA4AHH", "HHA4444", "V1248GV", "EH1248V", "V2421HE", "26AIV22", "VGU11HE",
            "68GUHHE", "V124888", "EHHEHHE", "EHHF12C"};

    void captcha(Req r) throws IOException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) code.append(GLYPHS.charAt(rnd.nextInt(GLYPHS.length())));
        String token = Long.toHexString(rnd.nextLong() >>> 1);
        captchas.put(token, code.toString());
        int w = 120, h = 44, s = 4;
        int[] px = new int[w * h];
        Arrays.fill(px, 0xF0F0E8);
        for (int i = 0; i < 300; i++) px[rnd.nextInt(px.length)] = rnd.nextInt(0xFFFFFF);
        for (int i = 0; i < 4; i++) {
            String g = FONT[GLYPHS.indexOf(code.charAt(i))];
            int col = rnd.nextInt(0x808080), x0 = 8 + i * 27 + rnd.nextInt(4), y0 = 4 + rnd.nextInt(9);
            for (int y = 0; y < 7; y++)
                for (int x = 0; x < 5; x++)
                    if ((Character.digit(g.charAt(y), 32) >> (4 - x) & 1) != 0)
                        for (int d = 0; d < s * s; d++) px[(y0 + y * s + d / s) * w + x0 + x * s + d % s] = col;
        }
        for (int k = 0; k < 2; k++) {
            int y1 = rnd.nextInt(h), y2 = rnd.nextInt(h), col = rnd.nextInt(0x808080);
            for (int x = 0; x < w; x++) px[(y1 + (y2 - y1) * x / w) * w + x] = col;
        }
        r.ex.getResponseHeaders().add("Set-Cookie", "seccode=" + token + "; Path=/");
        r.ex.getResponseHeaders().add("Cache-Control", "no-store");
        send(r.ex, 200, "image/png", png(w, h, px));
    }

    /** /bbs-app/avatar/<uid>.png: a square in a colour made from the uid. */
    void avatar(Req r, String path) throws IOException {
        long uid;
        try { uid = Long.parseLong(path.substring(16).replace(".png", "")); } catch (NumberFormatException e) { send(r.ex, 404, "text/plain", "no avatar"); return; }
        long hash = (uid + 1) * 2654435761L;
        int[] px = new int[64 * 64];
        Arrays.fill(px, (int) (hash ^ hash >>> 24) & 0x7F7F7F | 0x303030);
        send(r.ex, 200, "image/png", png(64, 64, px));
    }

    static byte[] png(int w, int h, int[] rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) { int c = rgb[y * w + x]; raw.write(c >> 16 & 255); raw.write(c >> 8 & 255); raw.write(c & 255); }
        }
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(raw.toByteArray()); }
        out.writeBytes(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
