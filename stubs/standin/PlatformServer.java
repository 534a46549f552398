/* Stand-in for the platform's servers (mobile API, resource hosts, PK quiz socket), written for this project from the app's callers. */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zalvafen.ahgbjyv2.network.JWTUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import io.jsonwebtoken.Claims;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class PlatformServer extends Dispatcher {
    static final String HOST = "http://mobile.portal.example";
    static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());
    static PlatformServer instance;

    final JSONObject db;
    final Site site = new Site(this);
    final Courses courses = new Courses(this);
    final Exams exams = new Exams(this);
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, byte[]> made = new HashMap<>();
    int seq = 1000;

    /** Starts the stand-in on ports 80 (HTTP and the PK socket) and 443 (HTTPS); returns once both listen. */
    public static synchronized void start() {
        if (instance != null) return;
        LOG.setLevel(Level.WARNING);
        PlatformServer s = new PlatformServer(JSON.parseObject(read(System.getProperty("standin.seed", "stubs/standin/seed.json")), Feature.OrderedField));
        try {
            s.listen(Integer.getInteger("standin.port", 80), false);
            s.listen(Integer.getInteger("standin.tlsPort", 443), true);
        } catch (BindException e) {
            System.err.println("standin: port in use, assuming a stand-in from another class loader serves it: " + e);
        } catch (Exception e) {
            throw new IllegalStateException("standin: cannot start", e);
        }
        instance = s;
    }

    /** The last SMS code "sent" to this phone by sendmsg.do. */
    public static String lastSmsCode(String phone) {
        return System.getProperty("standin.sms." + phone);
    }

    /** A new PC login code, as the PC page would show it in its QR code {"type":"1","code":...}. */
    public static String issuePcLoginCode() {
        String code = "PCLOGIN-" + Long.toString(System.nanoTime(), 36).toUpperCase();
        System.setProperty("standin.pc." + code, "pending");
        return code;
    }

    /** Tests: the next request to this path (such as "/api/courselist2.do") gets this HTTP status and an empty body.
     *  Held in a property, as the instance that serves may be another class loader's. */
    public static void failNext(String path, int status) {
        System.setProperty("standin.next." + path, "status:" + status);
    }

    /** Tests: the next request to this path is answered as usual, but its body only after this many milliseconds. */
    public static void delayNext(String path, long ms) {
        System.setProperty("standin.next." + path, "delay:" + ms);
    }

    /** Tests: the next request to this path is answered with this JSON as its data, as a server may send it. */
    public static void answerNext(String path, String data) {
        System.setProperty("standin.next." + path, "data:" + data);
    }

    /** pending, scanned:&lt;uid&gt;, ok:&lt;uid&gt; or cancel; null for an unknown code. */
    public static String pcLoginState(String code) {
        return System.getProperty("standin.pc." + code);
    }

    PlatformServer(JSONObject seed) {
        db = seed;
        for (Object c : arr("pcCodes")) System.setProperty("standin.pc." + c, "pending");
    }

    void listen(int port, boolean tls) throws Exception {
        MockWebServer w = new MockWebServer();
        w.setDispatcher(this);
        w.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        if (tls) {
            char[] pw = "standin".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin/standin.p12"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            // Robolectric puts Conscrypt first among the providers, after which the JDK's own TLS cannot
            // start; so the server speaks TLS through Conscrypt wherever it is on the class path.
            Provider conscrypt = null;
            try {
                conscrypt = (Provider) Class.forName("org.conscrypt.OpenSSLProvider").getConstructor().newInstance();
            } catch (Exception | LinkageError e) {
                // a plain JVM: the JDK's TLS serves
            }
            SSLContext ctx = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            w.useHttps(ctx.getSocketFactory(), false);
        }
        w.start(InetAddress.getByAddress("localhost", InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")).getAddress()), port);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest r) {
        StringBuilder sb = new StringBuilder();
        for (String seg : r.getRequestUrl().pathSegments()) if (!seg.isEmpty()) sb.append('/').append(seg);
        String path = sb.toString();
        String next = (String) System.getProperties().remove("standin.next." + path);
        if (next != null && next.startsWith("status:")) return new MockResponse().setResponseCode(Integer.parseInt(next.substring(7)));
        if (next != null && next.startsWith("data:")) return json(0, "成功", JSON.parse(next.substring(5)));
        try {
            if (path.startsWith("/websocket")) return new MockResponse().withWebSocketUpgrade(new PkSocket(this));
            MockResponse res = path.startsWith("/api/") ? api(r, path.substring(5)) : file(r, path);
            return next == null ? res : res.setBodyDelay(Long.parseLong(next.substring(6)), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500).setBody("standin: " + e);
        }
    }

    MockResponse api(RecordedRequest r, String path) {
        Req q = new Req(r);
        String page = site.page(path, q);
        if (page != null) return new MockResponse().setHeader("Content-Type", "text/html;charset=UTF-8").setBody(page);
        try {
            return json(0, "成功", route(path, q));
        } catch (Fail f) {
            return json(f.code, f.getMessage(), f.data);
        }
    }

    Object route(String path, Req q) {
        switch (path) {
            case "loginen.do": return site.login(q);
            case "verifyIdcard.do": return site.verifyIdcard(q);
            case "sendmsg.do": return site.sendmsg(q);
            case "verifycode.do": return site.verifycode(q);
            case "changepw.do": return site.changepw(q);
            case "uploadImages.do": return site.upload(q);
            case "saveuserpushinfo.do": return site.pushinfo(q);
            case "pclogin.do": case "itvlogin.do": return site.pcLogin(q, "pending", "scanned:");
            case "pcloginok.do": return site.pcLogin(q, "scanned:", "ok:");
            case "pclogincancel.do": return site.pcLogin(q, "scanned:", "cancel");
            case "banner.do": return site.banners();
            case "noticelist.do": return site.notices(q, q.s("type"));
            case "dynamicList.do": return site.notices(q, "2");
            case "articlelist.do": return site.notices(q, "3");
            case "help/helpList.do": return site.helps(q);
            case "bbs/listMsg.do": return site.messages(q);
            case "bbs/msgDetail.do": return site.message(q);
            case "personal/mycertificatepage.do": return site.certificates(q);
            case "work/worklist.do": return site.works(q);
            case "work/workdetail.do": return site.work(q);
            case "work/adminworklist.do": return site.adminWorks(q);
            case "work/adminworkdetail.do": return site.adminWork(q);
            case "work/closework.do": return site.closeWork(q);
            case "work/savework.do": return site.saveWork(q);
            case "bbs/region.do": return site.regions();
            case "postList.do": return site.posts(q);
            case "postInfo.do": return site.postInfo(q);
            case "replyPostList.do": return site.replies(q);
            case "replyPost.do": return site.reply(q);
            case "publishPost.do": return site.publish(q);
            case "bbs/checkApproval.do": return q.user != null && q.user.getBooleanValue("admin");
            case "bbs/listApprovalPost.do": return site.pendingPosts(q);
            case "bbs/postdetailById.do": return site.postDetail(q);
            case "bbs/postInspectApi.do": return site.inspect(q);
            case "getcxfx.do": return HOST + "/api/page/ueDetail.do?type=10&id=cxfx";
            case "getgjzx.do": return HOST + "/api/page/ueDetail.do?type=10&id=gjzx";
            case "courseCategory.do": return db.getJSONArray("categories");
            case "courselist2.do": return courses.list(q);
            case "coursedetail.do": return courses.detail(q);
            case "mycourse.do": case "mycourse2.do": return courses.mine(q);
            case "listcoursechaptervoice.do": return courses.voices(q);
            case "tracetime.do": return courses.trace(q);
            case "outLineClassTime.do": return courses.offline(q);
            case "note/notelist.do": return courses.notes(q);
            case "note/savenote.do": return courses.saveNote(q);
            case "note/delnote.do": return courses.delNote(q);
            case "collection/collectionList.do": return courses.collections(q);
            case "collection/addCollection.do": return courses.addCollection(q);
            case "collection/delCollection.do": return courses.delCollection(q);
            case "saveCourseScore.do": return courses.rate(q);
            case "searchcompletion.do": return courses.suggest(q);
            case "listsearch.do": case "listsearch0.do": case "listsearch1.do": case "listsearch2.do": return courses.search(q);
            case "credituser.do": return courses.credit(q);
            case "thematicclass/thematicclasslist2.do": return courses.classes(q);
            case "thematicclass/thematicclassuserlist.do": return courses.myClasses(q);
            case "thematicclass/appthematicclassdetail.do": return courses.classPreview(q);
            case "thematicclass/thematicclassdetail.do": case "applySpecialClass.do": return courses.classDetail(q);
            case "thematicclass/thematicclassarticlelist.do": return courses.classArticles(q);
            case "isMySpecialClass.do": case "specialClassQuery.do": return courses.classState(q);
            case "specialclass/specialclasslist.do": return courses.specials(q);
            case "specialclass/index.do": return courses.special(q);
            case "specialclass/thematcclasscourse.do": return courses.planCourses(q);
            case "courseExamInfo.do": return exams.courseExamInfo(q);
            case "restartCourseExam.do": return exams.restart(q);
            case "exam/examdetail.do": return exams.paper(q);
            case "exam/upload.do": return exams.answer(q);
            case "exam/examfinish.do": return exams.finish(q);
            case "exam/quit.do": return exams.quit(q);
            case "exam/viewexampaper.do": return exams.review(q);
            case "exam/myexamdetail.do": return exams.detail(q);
            case "exam/examlistd.do": return exams.list(q, "weekly", "courseexam");
            case "exam/myexam.do": return exams.list(q, "course", "courseexam");
            case "exam/myexamqt.do": return exams.list(q, "activity", "exam");
            case "exam/mzydexamnum.do": return exams.weeklyStats(q);
            default: throw new Fail(404, "接口不存在: " + path);
        }
    }

    // ---------- files under /resources and other hosts' pages ----------

    MockResponse file(RecordedRequest r, String path) throws Exception {
        String p = path.startsWith("/resources/") ? path.substring(11) : path.substring(1);
        String ext = p.substring(p.lastIndexOf('.') + 1).toLowerCase();
        // Any path from uploads is served back as image/jpeg, whatever its extension. Paths that
        // were never uploaded fall through to the generated bodies below.
        if (uploads.containsKey(p)) return bytes(r, uploads.get(p), "image/jpeg");
        switch (ext) {
            case "json":
                String text = jsonFile(p);
                if (text == null) return new MockResponse().setResponseCode(404).setBody("not found");
                return bytes(r, text.getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
            case "png": case "jpg": case "jpeg": case "gif":
                // Every image path gets the same body, whatever file it names: a 16-by-16
                // two-colour quadrant picture built once per format and then reused from made. A
                // real resource host would send the stored image.
                return bytes(r, image(ext.equals("png") || ext.equals("gif") ? "png" : "jpg"), ext.equals("png") ? "image/png" : "image/jpeg");
            case "mp3": case "wav":
                // Every .mp3 or .wav path gets the same one-second silent clip from wav(), not the
                // stored audio.
                return bytes(r, wav(), "audio/wav");
            case "mp4": case "flv":
                // Every .mp4 or .flv path gets the same fixed 32 bytes, not the stored video a
                // real host would send.
                return bytes(r, new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 0, 1, 'i', 's', 'o', 'm', 'a', 'v', 'c', '1', 0, 0, 0, 8, 'f', 'r', 'e', 'e'}, "video/mp4");
            default:
                // Any other file under /resources gets a short text body naming the path. Any
                // other path is answered with a small HTML page that only echoes the Host header
                // and request path, not that host's real page.
                if (path.startsWith("/resources/")) return bytes(r, ("standin file " + p).getBytes(StandardCharsets.UTF_8), "application/octet-stream");
                return new MockResponse().setHeader("Content-Type", "text/html;charset=UTF-8").setBody(Site.html(String.valueOf(r.getHeader("Host")), "<p>" + Site.esc(r.getHeader("Host") + r.getPath()) + "</p>"));
        }
    }

    String jsonFile(String p) {
        if (!p.startsWith("fileinfos/")) return null;
        String name = p.substring(10);
        if (name.equals("tc.json")) {
            JSONArray a = new JSONArray();
            for (Object c : arr("classes")) a.add(courses.classItem((JSONObject) c, null));
            return a.toJSONString();
        }
        if (name.startsWith("thematicclass/")) {
            JSONObject c = find("classes", name.substring(14, name.length() - 5));
            return c == null ? null : new JSONObject().fluentPut("coursesVal", c.get("coursesVal")).toJSONString();
        }
        Object f = db.getJSONObject("files").get(name);
        return f == null ? null : f instanceof String ? (String) f : JSON.toJSONString(f);
    }

    MockResponse bytes(RecordedRequest r, byte[] b, String type) {
        MockResponse m = new MockResponse().setHeader("Content-Type", type).setHeader("Accept-Ranges", "bytes");
        int from = 0, to = b.length - 1;
        String range = r.getHeader("Range");
        if (range != null && range.startsWith("bytes=") && b.length > 0) {
            String[] ft = range.substring(6).split("-", -1);
            from = Math.min(ft[0].isEmpty() ? 0 : Integer.parseInt(ft[0]), b.length - 1);
            to = ft.length > 1 && !ft[1].isEmpty() ? Math.min(Integer.parseInt(ft[1]), b.length - 1) : b.length - 1;
            m.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        }
        if ("HEAD".equals(r.getMethod())) return m.setHeader("Content-Length", to - from + 1);
        return m.setBody(new Buffer().write(b, from, to - from + 1));
    }

    byte[] image(String format) throws Exception {
        if (!made.containsKey(format)) {
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, x < 8 ^ y < 8 ? 0xC8102E : 0xF5E6C8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            made.put(format, out.toByteArray());
        }
        return made.get(format);
    }

    static byte[] wav() {
        int n = 8000;
        // Builds the 44-byte WAV header: PCM, mono, 8000 Hz, 8000 bytes per second, 8 bits per
        // sample, then a data size of n. So 8000 samples make exactly one second.
        Buffer b = new Buffer().writeUtf8("RIFF").writeIntLe(36 + n).writeUtf8("WAVEfmt ").writeIntLe(16)
                .writeShortLe(1).writeShortLe(1).writeIntLe(8000).writeIntLe(8000).writeShortLe(1).writeShortLe(8)
                .writeUtf8("data").writeIntLe(n);
        // In 8-bit PCM, 128 is the midpoint, so every sample is silence.
        for (int i = 0; i < n; i++) b.writeByte(128);
        return b.readByteArray();
    }

    // ---------- helpers shared by the handlers ----------

    static MockResponse json(int code, String msg, Object data) {
        JSONObject o = new JSONObject(true).fluentPut("code", code).fluentPut("msg", msg).fluentPut("data", data);
        return new MockResponse().setHeader("Content-Type", "application/json;charset=UTF-8")
                .setBody(JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect));
    }

    static String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("standin: cannot read " + path, e);
        }
    }

    JSONArray arr(String k) {
        JSONArray a = db.getJSONArray(k);
        if (a == null) db.put(k, a = new JSONArray());
        return a;
    }

    JSONObject obj(JSONObject parent, String k) {
        JSONObject o = parent.getJSONObject(k);
        if (o == null) parent.put(k, o = new JSONObject(true));
        return o;
    }

    JSONObject find(String k, String id) {
        if (id == null) return null;
        for (Object o : arr(k)) if (id.equals(((JSONObject) o).getString("id"))) return (JSONObject) o;
        return null;
    }

    JSONObject need(String k, String id) {
        JSONObject o = find(k, id);
        if (o == null) throw new Fail(1, "数据不存在");
        return o;
    }

    JSONObject user(String id) {
        return find("users", id);
    }

    String nextId(String prefix) {
        return prefix + (++seq);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static boolean within(String sdt, String edt) {
        String n = now();
        return (sdt == null || sdt.compareTo(n) <= 0) && (edt == null || edt.compareTo(n) >= 0);
    }

    /** One page of a list: page starts at 1 (0 is read as 1), count defaults to 10. */
    static <T> List<T> page(List<T> all, int page, int count) {
        int from = Math.max(page, 1) * count - count;
        return from >= all.size() ? new ArrayList<T>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + count)));
    }

    static class Fail extends RuntimeException {
        final int code;
        final Object data;

        Fail(int code, String msg, Object data) {
            super(msg, null, false, false);
            this.code = code;
            this.data = data;
        }

        Fail(int code, String msg) {
            this(code, msg, null);
        }
    }

    /** One API call: query, form and JWT-subject parameters in p; the JWT id's user, if known. */
    class Req {
        final JSONObject p = new JSONObject(true);
        final RecordedRequest r;
        JSONObject user;

        Req(RecordedRequest r) {
            this.r = r;
            HttpUrl u = r.getRequestUrl();
            for (String n : u.queryParameterNames()) p.put(n, u.queryParameter(n));
            String ct = r.getHeader("Content-Type");
            if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
                HttpUrl f = HttpUrl.parse("http://form/?" + r.getBody().clone().readUtf8());
                for (String n : f.queryParameterNames()) p.put(n, f.queryParameter(n));
            }
            String token = r.getHeader("requestvalue");
            if (token == null) token = p.getString("requestvalue");
            if (token == null) return;
            try {
                Claims c = JWTUtil.parseJWT(token, null);
                if (c.getSubject() != null && c.getSubject().startsWith("{")) p.putAll(JSON.parseObject(c.getSubject()));
                user = user(c.getId());
            } catch (Exception e) {
                System.err.println("standin: bad requestvalue: " + e);
            }
        }

        JSONObject me() {
            if (user == null) throw new Fail(4, "登录已失效,请重新登录");
            return user;
        }

        String uid() {
            return user == null ? null : user.getString("id");
        }

        String s(String k) {
            return p.getString(k);
        }

        String s(String k, String alt) {
            return p.getString(p.containsKey(k) ? k : alt);
        }

        int i(String k, int d) {
            try {
                Integer v = p.getInteger(k);
                return v == null ? d : v;
            } catch (Exception e) {
                return d;
            }
        }

        <T> List<T> page(List<T> all) {
            return PlatformServer.page(all, i(p.containsKey("pagenum") ? "pagenum" : "page", 1), i(p.containsKey("pagesize") ? "pagesize" : "count", 10));
        }
    }
}
