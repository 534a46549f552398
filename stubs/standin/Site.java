/* Stand-in for the platform's account, notice, forum, work-order and web-page services, written for this project from the app's callers. */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.ahgbjyv2.utils.Aes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import standin.PlatformServer.Fail;
import standin.PlatformServer.Req;

/**
 * Serves the app's account, notice, help, message, certificate, work-order and forum requests, and
 * builds small HTML pages for the WebViews, all by reading and changing the JSON records that the
 * PlatformServer passed in exposes through arr, find, need and user. Records are changed in place,
 * so a new password, work order, post, reply or review result shows up in later calls. sendmsg
 * keeps each random six-digit SMS code in a JVM system property keyed by phone number, and the
 * PC-login QR state is likewise a system property keyed by code. Errors are thrown as Fail with a
 * code, a message and an optional JSON payload. List results are paged through Req.page, newest
 * first where the list is reversed.
 */
class Site {
    final PlatformServer s;
    final Random random = new Random();

    Site(PlatformServer s) {
        this.s = s;
    }

    // ---------- account ----------

    Object login(Req q) {
        String name, pw;
        try {
            name = Aes.aesDecrypt(q.s("userName"));
            pw = Aes.aesDecrypt(q.s("password"));
        } catch (Exception e) {
            return new JSONObject().fluentPut("state", "0");
        }
        for (Object o : s.arr("users")) {
            JSONObject u = (JSONObject) o;
            if (u.getString("loginName").equals(name) && u.getString("password").equals(pw)) {
                JSONObject info = new JSONObject(true);
                for (String k : new String[]{"loginName", "userName", "imagePath", "oorganid"}) info.put(k, u.get(k));
                return new JSONObject(true).fluentPut("state", "1").fluentPut("userID", u.get("id"))
                        .fluentPut("appcustomeruuid", s.db.get("customeruuid")).fluentPut("userinfo", info);
            }
        }
        return new JSONObject().fluentPut("state", "0");
    }

    Object verifyIdcard(Req q) {
        for (Object o : s.arr("users")) {
            JSONObject u = (JSONObject) o;
            if (u.getString("idcard").equalsIgnoreCase(String.valueOf(q.s("idcard")))) {
                String phone = u.getString("phone");
                return new JSONObject(true).fluentPut("result", true).fluentPut("id", u.get("id"))
                        .fluentPut("iphone", phone.substring(0, 3) + "****" + phone.substring(7));
            }
        }
        throw new Fail(1, "身份证号码不存在", new JSONObject(true).fluentPut("result", false).fluentPut("msg", "未找到该身份证号码对应的用户"));
    }

    Object sendmsg(Req q) {
        JSONObject u = s.user(q.s("id"));
        if (u == null || !u.getString("phone").equals(q.s("phone")))
            throw new Fail(1, "手机号码不匹配", new JSONObject(true).fluentPut("result", false).fluentPut("msg", "手机号码与账号登记的不一致"));
        System.setProperty("standin.sms." + u.getString("phone"), String.format("%06d", random.nextInt(1000000)));
        return new JSONObject().fluentPut("result", true);
    }

    JSONObject checkCode(Req q) {
        JSONObject u = s.user(q.s("id"));
        String code = u == null ? null : PlatformServer.lastSmsCode(u.getString("phone"));
        if (code == null || !code.equals(q.s("code")))
            throw new Fail(1, "验证码错误", new JSONObject().fluentPut("msg", "验证码错误或已失效"));
        return u;
    }

    Object verifycode(Req q) {
        checkCode(q);
        return null;
    }

    Object changepw(Req q) {
        JSONObject u = checkCode(q);
        String p1 = q.s("p1");
        if (p1 == null || !p1.equals(q.s("p2")) || p1.length() < 8 || p1.length() > 16)
            throw new Fail(1, "密码不符合要求", new JSONObject().fluentPut("msg", "两次输入的密码不一致或长度不是8-16位"));
        u.put("password", p1);
        System.clearProperty("standin.sms." + u.getString("phone"));
        return null;
    }

    Object upload(Req q) {
        JSONObject u = q.me();
        String ct = q.r.getHeader("Content-Type");
        String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9);
        byte[] body = q.r.getBody().clone().readByteArray();
        String text = new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"imageInput\"");
        if (part < 0) throw new Fail(1, "没有上传文件");
        int from = text.indexOf("\r\n\r\n", part) + 4, to = text.indexOf("\r\n" + boundary, from);
        String path = "/userimg/" + u.getString("id") + "-" + System.currentTimeMillis() + ".jpg";
        s.uploads.put(path.substring(1), java.util.Arrays.copyOfRange(body, from, to));
        u.put("imagePath", path);
        return path;
    }

    Object pushinfo(Req q) {
        q.me().put("pushinfo", q.p.clone());
        return new JSONObject();
    }

    Object pcLogin(Req q, String from, String to) {
        String uid = q.me().getString("id");
        String key = "standin.pc." + q.s("code"), state = System.getProperty(key);
        boolean ok = state != null && (from.equals("pending") ? state.equals(from) : state.equals(from + uid));
        if (ok) System.setProperty(key, to.endsWith(":") ? to + uid : to);
        if (!ok && !from.equals("pending")) throw new Fail(1, "二维码已失效,请重新扫描");
        return new JSONObject().fluentPut("status", ok ? 1 : 0);
    }

    // ---------- notices, banners, help, messages, certificates ----------

    Object banners() {
        return s.arr("banners");
    }

    JSONObject notice(JSONObject n) {
        return new JSONObject(true).fluentPut("id", n.get("id")).fluentPut("title", n.get("title")).fluentPut("date", n.get("date"))
                .fluentPut("type", n.get("type")).fluentPut("detailurl", "/api/noticedetail.do?id=" + n.get("id"));
    }

    Object notices(Req q, String type) {
        List<Object> all = new ArrayList<>();
        for (Object o : s.arr("notices")) {
            JSONObject n = (JSONObject) o;
            if (type == null || type.equals(n.getString("type"))) all.add(notice(n));
        }
        Collections.reverse(all);
        return q.page(all);
    }

    Object helps(Req q) {
        List<Object> all = new ArrayList<>();
        for (Object o : s.arr("helps")) {
            JSONObject h = (JSONObject) o;
            all.add(new JSONObject(true).fluentPut("id", h.get("id")).fluentPut("title", h.get("title")).fluentPut("date", h.get("date"))
                    .fluentPut("detailurl", "/api/help/helpDetail.do?id=" + h.get("id")));
        }
        return q.page(all);
    }

    Object messages(Req q) {
        String uid = q.me().getString("id");
        List<Object> all = new ArrayList<>();
        for (Object o : s.arr("messages")) {
            JSONObject m = (JSONObject) o;
            if ("all".equals(m.getString("to")) || uid.equals(m.getString("to"))) all.add(m);
        }
        Collections.reverse(all);
        return q.page(all);
    }

    Object message(Req q) {
        q.me();
        return s.need("messages", q.s("id"));
    }

    Object certificates(Req q) {
        String uid = q.me().getString("id");
        List<Object> all = new ArrayList<>();
        for (Object o : s.arr("certificates")) if (uid.equals(((JSONObject) o).getString("userId"))) all.add(o);
        return q.page(all);
    }

    // ---------- work orders ----------

    Object works(Req q) {
        String uid = q.me().getString("id");
        List<Object> all = new ArrayList<>();
        for (Object o : s.arr("works")) {
            JSONObject w = (JSONObject) o;
            if (uid.equals(w.getString("userId"))) all.add(workItem(w));
        }
        Collections.reverse(all);
        return q.page(all);
    }

    JSONObject workItem(JSONObject w) {
        JSONObject u = s.user(w.getString("userId"));
        JSONObject o = new JSONObject(true);
        for (String k : new String[]{"id", "identifier", "content", "parameter", "createdt", "workstatus", "handleUserName"}) o.put(k, w.get(k));
        return o.fluentPut("workUserName", u == null ? null : u.get("userName"));
    }

    JSONObject myWork(Req q) {
        JSONObject w = s.need("works", q.s("workid"));
        if (!q.me().getBooleanValue("admin") && !q.uid().equals(w.getString("userId"))) throw new Fail(1, "无权查看该工单");
        return w;
    }

    Object work(Req q) {
        JSONObject w = myWork(q);
        return new JSONObject().fluentPut("data", new JSONObject(true).fluentPut("workOrder", workItem(w)).fluentPut("workOrderDetail", w.getJSONArray("details")));
    }

    JSONObject admin(Req q) {
        JSONObject u = q.me();
        if (!u.getBooleanValue("admin")) throw new Fail(1, "没有管理权限");
        return u;
    }

    Object adminWorks(Req q) {
        admin(q);
        List<Object> all = new ArrayList<>();
        for (Object o : s.arr("works")) if (((JSONObject) o).getIntValue("workstatus") != 3) all.add(workItem((JSONObject) o));
        return q.page(all);
    }

    Object adminWork(Req q) {
        admin(q);
        JSONObject w = s.need("works", q.s("workid"));
        JSONObject u = s.user(w.getString("userId")), item = workItem(w);
        item.put("briday", u.get("birthday"));
        item.put("phone", u.get("phone"));
        item.put("zhzt", "正常");
        return new JSONObject(true).fluentPut("work", item).fluentPut("pobj1", u.get("organ"));
    }

    Object saveWork(Req q) {
        String id = s.nextId("w");
        JSONObject w = new JSONObject(true).fluentPut("id", id).fluentPut("identifier", "GD" + id).fluentPut("userId", q.me().get("id"))
                .fluentPut("content", q.s("content")).fluentPut("parameter", q.s("parameter")).fluentPut("createdt", PlatformServer.now())
                .fluentPut("workstatus", 1).fluentPut("details", new JSONArray());
        s.arr("works").add(w);
        return workItem(w);
    }

    Object closeWork(Req q) {
        JSONObject a = admin(q), w = s.need("works", q.s("workid"));
        JSONArray d = w.getJSONArray("details");
        if (d == null) w.put("details", d = new JSONArray());
        d.add(new JSONObject(true).fluentPut("value", q.s("msg")).fluentPut("createdt", PlatformServer.now()));
        w.put("workstatus", 3);
        w.put("handleUserName", a.get("userName"));
        return new JSONObject().fluentPut("workstatus", 3);
    }

    // ---------- forum ----------

    Object regions() {
        return new JSONObject().fluentPut("content", s.arr("regions"));
    }

    String name(String uid) {
        JSONObject u = s.user(uid);
        return u == null ? uid : u.getString("userName");
    }

    static String isoTime(String t) {
        return t.replace(' ', 'T') + ".000";
    }

    Object posts(Req q) {
        String fid = q.s("formid", "forumID");
        List<Object> all = new ArrayList<>();
        for (Object o : s.arr("posts")) {
            JSONObject p = (JSONObject) o;
            if (p.getIntValue("status") == 1 && (fid == null || fid.equals(p.getString("regionId")))) all.add(topic(p));
        }
        Collections.reverse(all);
        return new JSONObject().fluentPut("table", q.page(all));
    }

    JSONObject topic(JSONObject p) {
        return new JSONObject(true).fluentPut("TopicID", p.get("id")).fluentPut("TopicTitle", p.get("title"))
                .fluentPut("Poster", name(p.getString("userId"))).fluentPut("Replies", p.getJSONArray("replies").size())
                .fluentPut("Views", p.get("views")).fluentPut("PostDatetime", isoTime(p.getString("createDate")))
                .fluentPut("PostMessage", p.get("content"));
    }

    JSONObject approved(String id) {
        JSONObject p = s.need("posts", id);
        if (p.getIntValue("status") != 1) throw new Fail(1, "帖子不存在或尚未审核");
        return p;
    }

    Object postInfo(Req q) {
        JSONObject p = approved(q.s("topicID", "postid"));
        p.put("views", p.getIntValue("views") + 1);
        return topic(p);
    }

    Object replies(Req q) {
        JSONObject p = approved(q.s("topicID", "postid"));
        if (q.i("page", 1) <= 1) p.put("views", p.getIntValue("views") + 1);
        List<Object> all = new ArrayList<>(), posts = new ArrayList<>(p.getJSONArray("replies"));
        posts.add(0, p);
        for (Object o : posts) {
            JSONObject r = (JSONObject) o;
            all.add(new JSONObject(true).fluentPut("Poster", name(r.getString("userId"))).fluentPut("PostDatetime", isoTime(r.getString("createDate")))
                    .fluentPut("PostMessage", r.get("content")));
        }
        return new JSONObject().fluentPut("table", q.page(all));
    }

    Object reply(Req q) {
        JSONObject u = q.me(), p = approved(q.s("postid", "topicID"));
        if (q.s("content") == null || q.s("content").trim().isEmpty()) throw new Fail(1, "回复内容不能为空");
        p.getJSONArray("replies").add(new JSONObject(true).fluentPut("userId", u.get("id")).fluentPut("content", q.s("content")).fluentPut("createDate", PlatformServer.now()));
        return new JSONObject().fluentPut("replies", p.getJSONArray("replies").size());
    }

    Object publish(Req q) {
        JSONObject u = q.me();
        s.need("regions", q.s("forumID", "formid"));
        if (q.s("title") == null || q.s("title").trim().isEmpty()) throw new Fail(1, "请输入帖子标题");
        JSONObject p = new JSONObject(true).fluentPut("id", s.nextId("p")).fluentPut("regionId", q.s("forumID", "formid")).fluentPut("title", q.s("title"))
                .fluentPut("content", q.s("content")).fluentPut("userId", u.get("id")).fluentPut("createDate", PlatformServer.now())
                .fluentPut("status", 0).fluentPut("views", 0).fluentPut("replies", new JSONArray());
        s.arr("posts").add(p);
        return new JSONObject(true).fluentPut("id", p.get("id")).fluentPut("status", 0);
    }

    JSONObject postItem(JSONObject p) {
        JSONObject u = s.user(p.getString("userId")), r = s.find("regions", p.getString("regionId"));
        return new JSONObject(true).fluentPut("id", p.get("id")).fluentPut("name", p.get("title")).fluentPut("content", p.get("content"))
                .fluentPut("createDate", p.get("createDate")).fluentPut("regionname", r == null ? "" : r.get("name"))
                .fluentPut("createUserName", u == null ? "" : u.get("userName")).fluentPut("pobj1", u == null ? "" : u.get("organ"))
                .fluentPut("pobj2", u == null ? "" : u.get("phone")).fluentPut("pobj3", u == null ? "" : u.get("officephone"))
                .fluentPut("status", p.get("status"));
    }

    Object pendingPosts(Req q) {
        admin(q);
        List<Object> all = new ArrayList<>();
        for (Object o : s.arr("posts")) if (((JSONObject) o).getIntValue("status") == 0) all.add(postItem((JSONObject) o));
        return new JSONObject().fluentPut("list", q.page(all));
    }

    Object postDetail(Req q) {
        admin(q);
        return postItem(s.need("posts", q.s("postid")));
    }

    Object inspect(Req q) {
        JSONObject a = admin(q), p = s.need("posts", q.s("postid"));
        int flag = q.i("flag", 0);
        if (flag != 1 && flag != 2) throw new Fail(1, "请选择审批结果");
        p.put("status", flag == 1 ? 1 : 2);
        p.put("inspect", new JSONObject(true).fluentPut("userId", a.get("id")).fluentPut("msg", q.s("msg")).fluentPut("content", q.s("content")).fluentPut("date", PlatformServer.now()));
        return new JSONObject().fluentPut("status", p.get("status"));
    }

    // ---------- web pages opened by the WebViews ----------

    static String esc(Object o) {
        return String.valueOf(o == null ? "" : o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>"
                + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }

    String courseLinks(JSONArray ids) {
        StringBuilder b = new StringBuilder("<ul>");
        for (Object id : ids) {
            JSONObject c = s.find("courses", (String) id);
            if (c != null) b.append("<li><a href=\"javascript:android.playcourse('").append(esc(id)).append("','").append(c.getIntValue("microcourse"))
                    .append("')\">").append(esc(c.get("name"))).append("</a> ").append(c.get("totalscore")).append("学时</li>");
        }
        return b.append("</ul>").toString();
    }

    /** The HTML page for a page path, or null when the path is an API call. */
    String page(String path, Req q) {
        String id = q.s("id");
        switch (path) {
            case "techingplan.do": {
                JSONObject p = s.db.getJSONObject("plan");
                JSONArray compulsory = new JSONArray();
                for (Object o : s.arr("courses")) if (((JSONObject) o).getIntValue("type") == 1) compulsory.add(((JSONObject) o).get("id"));
                return html(p.getString("name"), "<p>培训时间：" + esc(p.get("startdt")) + " 至 " + esc(p.get("repairviewedt")) + "</p><p>" + esc(p.get("content"))
                        + "</p><p>学时要求：" + p.get("reachcredithour") + "学时</p><h4>必修课程</h4>" + courseLinks(compulsory));
            }
            case "noticedetail.do":
            case "page/ueDetail.do": {
                JSONObject n = s.find("notices", id);
                if (n == null) n = s.find("helps", id);
                if (n == null) {
                    JSONObject c = s.find("courses", id);
                    return c == null ? html("页面", "<p>" + esc(id) + "</p>") : html(c.getString("name"), "<p>" + esc(c.get("summary")) + "</p>");
                }
                return html(n.getString("title"), "<p>" + esc(n.get("date")) + "</p><div>" + esc(n.get("content")) + "</div>");
            }
            case "help/helpDetail.do": {
                JSONObject h = s.find("helps", id);
                return h == null ? html("帮助", "<p>未找到该帮助</p>") : html(h.getString("title"), "<div>" + esc(h.get("content")) + "</div>");
            }
            case "bbs/listpostbyregionid.do": {
                JSONObject r = s.find("regions", q.s("regionid"));
                StringBuilder b = new StringBuilder("<ul>");
                JSONObject table = (JSONObject) posts(withForum(q));
                for (Object o : table.getJSONArray("table")) {
                    JSONObject t = (JSONObject) o;
                    b.append("<li><b>").append(esc(t.get("TopicTitle"))).append("</b> ").append(esc(t.get("Poster"))).append(" 回复:").append(t.get("Replies"))
                            .append("<p>").append(esc(t.get("PostMessage"))).append("</p></li>");
                }
                return html(r == null ? "论坛" : r.getString("name"), b.append("</ul>").toString());
            }
            case "survey/surveyshowapp.do": {
                JSONObject sv = s.find("surveys", q.s("surveyid"));
                if (sv == null) return html("问卷", "<p>问卷不存在</p>");
                StringBuilder b = new StringBuilder("<form>");
                int i = 0;
                for (Object o : sv.getJSONArray("questions")) b.append("<p>").append(++i).append(". ").append(esc(o)).append("</p><textarea name=\"q").append(i).append("\"></textarea>");
                return html(sv.getString("title"), b.append("</form>").toString());
            }
            case "specialclass/index.do": {
                if (q.r.getHeader("requestvalue") != null || !"GET".equals(q.r.getMethod())) return null;
                JSONObject sp = s.find("specials", id);
                return sp == null ? html("专栏", "<p>专栏不存在</p>") : html(sp.getString("name"), "<p>" + esc(sp.get("content")) + "</p>" + courseLinks(sp.getJSONArray("courses")));
            }
            default:
                if (!path.startsWith("thematicclass/tctemplate/")) return null;
                JSONObject c = s.find("classes", path.substring(25, path.length() - 3));
                if (c == null) return html("专题班", "<p>专题班不存在</p>");
                return html(c.getString("title"), "<p>" + esc(c.get("startTime")) + " 至 " + esc(c.get("endTime")) + "</p><p>" + esc(c.get("content"))
                        + "</p><p><a href=\"javascript:android.jointc('" + esc(c.get("id")) + "')\">报名参加</a></p>" + courseLinks(c.getJSONArray("courses")));
        }
    }

    Req withForum(Req q) {
        q.p.put("formid", q.s("regionid"));
        return q;
    }
}
