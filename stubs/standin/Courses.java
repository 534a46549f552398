/* Stand-in for the platform's course, study-time, note, search, credit and thematic/special class services, written for this project from the app's callers. */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.PlatformServer.Fail;
import standin.PlatformServer.Req;

class Courses {
    final PlatformServer s;
    final Map<String, JSONObject> traces = new HashMap<>();

    Courses(PlatformServer s) {
        this.s = s;
    }

    // ---------- study progress ----------

    double studied(String uid, String ccid) {
        JSONObject p = s.db.getJSONObject("progress");
        JSONObject u = p == null || uid == null ? null : p.getJSONObject(uid);
        return u == null ? 0 : u.getDoubleValue(ccid);
    }

    void study(String uid, JSONObject ch, double seconds) {
        JSONObject u = s.obj(s.obj(s.db, "progress"), uid);
        u.put(ch.getString("id"), Math.min(ch.getDoubleValue("learntime"), u.getDoubleValue(ch.getString("id")) + Math.max(0, seconds)));
    }

    int chapterPercent(String uid, JSONObject ch) {
        int len = ch.getIntValue("learntime");
        return len <= 0 ? 0 : (int) Math.min(100, studied(uid, ch.getString("id")) * 100 / len);
    }

    int percent(String uid, JSONObject c) {
        double len = 0, done = 0;
        for (Object o : c.getJSONArray("chapters")) {
            JSONObject ch = (JSONObject) o;
            len += ch.getDoubleValue("learntime");
            done += Math.min(ch.getDoubleValue("learntime"), studied(uid, ch.getString("id")));
        }
        return len <= 0 ? 0 : (int) (done * 100 / len);
    }

    boolean done(String uid, JSONObject c) {
        return percent(uid, c) >= 100;
    }

    int length(JSONObject c) {
        int len = 0;
        for (Object o : c.getJSONArray("chapters")) len += ((JSONObject) o).getIntValue("learntime");
        return len;
    }

    double score(JSONObject c) {
        JSONObject r = s.db.getJSONObject("ratings") == null ? null : s.db.getJSONObject("ratings").getJSONObject(c.getString("id"));
        if (r == null || r.isEmpty()) return c.getDoubleValue("score");
        double sum = 0;
        for (Object v : r.values()) sum += ((Number) v).doubleValue();
        return Math.round(sum / r.size() * 10) / 10.0;
    }

    JSONObject item(JSONObject c, String uid) {
        JSONObject o = new JSONObject(true);
        for (String k : new String[]{"id", "name", "imgurl", "learncount", "popular", "newflag", "techfrom", "pubdata", "tjflag", "totalscore", "microcourse", "type"})
            o.put(k, c.get(k));
        return o.fluentPut("score", score(c)).fluentPut("courselen", String.valueOf(length(c))).fluentPut("per", percent(uid, c)).fluentPut("teacherName", c.get("teacher"));
    }

    JSONObject warp(JSONObject c, String uid) {
        return new JSONObject(true).fluentPut("course", item(c, uid)).fluentPut("precent", percent(uid, c));
    }

    JSONArray warps(JSONArray ids, String uid) {
        JSONArray a = new JSONArray();
        for (Object id : ids) {
            JSONObject c = s.find("courses", (String) id);
            if (c != null) a.add(warp(c, uid));
        }
        return a;
    }

    JSONObject chapter(String cid, String ccid, String catalogname) {
        for (Object o : s.arr("courses")) {
            JSONObject c = (JSONObject) o;
            if (cid != null && ccid == null && !cid.equals(c.getString("id"))) continue;
            for (Object x : c.getJSONArray("chapters")) {
                JSONObject ch = (JSONObject) x;
                if (ch.getString("id").equals(ccid)) return ch;
                String media = ch.getString("media").replaceAll("^/+", "");
                if (ccid == null && catalogname != null && catalogname.endsWith(media)) return ch;
            }
        }
        return null;
    }

    // ---------- catalogue and detail ----------

    Object list(Req q) {
        String type = q.s("type"), cat = q.s("categoryId");
        List<JSONObject> all = new ArrayList<>();
        for (Object o : s.arr("courses")) {
            JSONObject c = (JSONObject) o;
            if (type != null && !type.equals(c.getString("type"))) continue;
            if (q.i("microcourse", 0) == 1 && c.getIntValue("microcourse") != 1) continue;
            if (cat != null && !cat.equals(c.getString("categoryId")) && !cat.equals(parentCategory(c.getString("categoryId")))) continue;
            all.add(c);
        }
        all.sort((a, b) -> b.getString("pubdata").compareTo(a.getString("pubdata")));
        List<Object> items = new ArrayList<>();
        for (JSONObject c : q.page(all)) items.add(item(c, q.uid()));
        if (items.isEmpty() && q.i("page", 1) <= 1) throw new Fail(2, "暂无课程");
        return items;
    }

    String parentCategory(String id) {
        for (Object o : s.arr("categories"))
            for (Object sub : ((JSONObject) o).getJSONArray("categoryList"))
                if (((JSONObject) sub).getString("id").equals(id)) return ((JSONObject) o).getString("id");
        return null;
    }

    Object detail(Req q) {
        JSONObject c = s.need("courses", q.s("cid", "courseid"));
        String uid = q.uid();
        JSONArray chapters = new JSONArray();
        for (Object o : c.getJSONArray("chapters")) {
            JSONObject ch = (JSONObject) o, d = new JSONObject(true);
            String media = ch.getString("media");
            JSONArray menus = new JSONArray();
            for (Object m : ch.getJSONArray("menus"))
                menus.add(new JSONObject(true).fluentPut("medianame", media.substring(media.lastIndexOf('/') + 1)).fluentPut("pos", ((JSONObject) m).get("pos"))
                        .fluentPut("sectiontitle", ((JSONObject) m).get("sectiontitle")));
            d.fluentPut("id", ch.get("id")).fluentPut("name", ch.get("name"))
                    .fluentPut("courseMedia", new JSONArray().fluentAdd(new JSONObject(true).fluentPut("mediapath", media).fluentPut("medianame", ch.get("name"))))
                    .fluentPut("courseMenu", menus).fluentPut("courseDocuments", ch.getJSONArray("docs"))
                    .fluentPut("learntime", String.valueOf(ch.getIntValue("learntime"))).fluentPut("percent", String.valueOf(chapterPercent(uid, ch)))
                    .fluentPut("studylen", String.valueOf((int) studied(uid, ch.getString("id")))).fluentPut("credit", ch.get("credit"))
                    .fluentPut("fulltexts", ch.get("fulltexts")).fluentPut("baseurl", "course/" + c.get("id") + "/");
            chapters.add(d);
        }
        JSONObject sched = uid == null ? null : s.obj(s.obj(s.db, "schedules"), uid).getJSONObject(c.getString("id"));
        return new JSONObject(true).fluentPut("learncount", c.get("learncount")).fluentPut("name", c.get("name")).fluentPut("score", score(c))
                .fluentPut("type", c.get("type")).fluentPut("summary", c.get("summary")).fluentPut("teacher", c.get("teacher"))
                .fluentPut("learntime", String.valueOf(length(c))).fluentPut("percent", String.valueOf(percent(uid, c))).fluentPut("chaper", chapters)
                .fluentPut("courseSchedule", sched).fluentPut("pubdata", c.get("pubdata")).fluentPut("imgurl", c.get("imgurl"))
                .fluentPut("totalscore", c.get("totalscore")).fluentPut("microcourse", c.get("microcourse")).fluentPut("packurl", "course/" + c.get("id") + "/pack.zip");
    }

    Object mine(Req q) {
        String uid = q.me().getString("id"), type = q.s("type");
        List<JSONObject> all = new ArrayList<>();
        for (Object o : s.arr("courses")) {
            JSONObject c = (JSONObject) o;
            boolean started = false;
            for (Object ch : c.getJSONArray("chapters")) started |= studied(uid, ((JSONObject) ch).getString("id")) > 0;
            if ((c.getIntValue("type") == 1 || started) && (type == null || type.equals(c.getString("type")))) all.add(c);
        }
        List<Object> items = new ArrayList<>();
        for (JSONObject c : q.page(all)) items.add(warp(c, uid));
        if (items.isEmpty()) throw new Fail(2, "暂无课程");
        return items;
    }

    Object voices(Req q) {
        JSONObject c = s.need("courses", q.s("courseid", "cid"));
        JSONArray a = new JSONArray();
        for (Object o : c.getJSONArray("chapters")) {
            JSONObject ch = (JSONObject) o;
            if (ch.getString("voice") != null) a.add(new JSONObject(true).fluentPut("courseChapterId", ch.get("id")).fluentPut("url", ch.get("voice")));
        }
        return a;
    }

    // ---------- study time ----------

    Object trace(Req q) {
        String uid = q.me().getString("id");
        long now = System.currentTimeMillis();
        String id = q.s("trace_id", "traceid");
        JSONObject t;
        if ("start".equals(q.s("type"))) {
            JSONObject ch = chapter(q.s("courseid"), q.s("ccid"), q.s("catalogname"));
            if (ch == null) throw new Fail(1, "课程章节不存在");
            traces.put(id = s.nextId("tr"), t = new JSONObject().fluentPut("uid", uid).fluentPut("ch", ch).fluentPut("last", now));
        } else {
            t = traces.get(id);
            if (t == null || !uid.equals(t.getString("uid"))) throw new Fail(3, "学习记录已失效,请重新开始学习");
            study(uid, t.getJSONObject("ch"), (now - t.getLongValue("last")) / 1000.0);
            t.put("last", now);
            if ("end".equals(q.s("type"))) traces.remove(id);
        }
        String cid = q.s("courseid");
        if (cid != null && q.s("catalogname") != null)
            s.obj(s.obj(s.db, "schedules"), uid).put(cid, new JSONObject(true).fluentPut("catalogname", q.s("catalogname")).fluentPut("schedule", q.p.getLongValue("schedule")));
        JSONObject ch = t.getJSONObject("ch");
        return new JSONObject(true).fluentPut("traceid", id).fluentPut("studylen", (int) studied(uid, ch.getString("id"))).fluentPut("percent", chapterPercent(uid, ch));
    }

    Object offline(Req q) {
        String uid = q.me().getString("id");
        JSONObject ch = chapter(q.s("bCourseID", "courseid"), q.s("courseID", "ccid"), null);
        if (ch == null) throw new Fail(1, "课程章节不存在");
        study(uid, ch, q.i(q.p.containsKey("runtime") ? "runtime" : "time", 0));
        return new JSONObject(true).fluentPut("Status", 1).fluentPut("studylen", (int) studied(uid, ch.getString("id")));
    }

    // ---------- notes, collections, rating ----------

    Object notes(Req q) {
        String uid = q.me().getString("id"), cid = q.s("courseid");
        List<Object> all = new ArrayList<>();
        for (Object o : s.arr("notes")) {
            JSONObject n = (JSONObject) o;
            if (uid.equals(n.getString("userId")) && (cid == null || cid.equals(n.getString("courseid")))) all.add(0, n);
        }
        return all;
    }

    Object saveNote(Req q) {
        String content = q.s("content");
        if (content == null || content.trim().isEmpty()) throw new Fail(1, "笔记内容不能为空");
        s.need("courses", q.s("courseid"));
        JSONObject n = new JSONObject(true).fluentPut("id", s.nextId("note")).fluentPut("content", content).fluentPut("createDate", PlatformServer.now().substring(0, 16))
                .fluentPut("courseid", q.s("courseid")).fluentPut("courseChapterid", q.s("ccid")).fluentPut("userId", q.me().get("id"));
        s.arr("notes").add(n);
        return n;
    }

    Object delNote(Req q) {
        JSONObject n = s.need("notes", q.s("id"));
        if (!q.me().getString("id").equals(n.getString("userId"))) throw new Fail(1, "不能删除他人的笔记");
        s.arr("notes").remove(n);
        return null;
    }

    Object collections(Req q) {
        String uid = q.me().getString("id"), type = q.s("type");
        List<Object> all = new ArrayList<>();
        for (Object o : s.arr("collections")) {
            JSONObject c = (JSONObject) o;
            if (uid.equals(c.getString("userId")) && (type == null || type.equals(c.getString("type")))) all.add(0, c);
        }
        return q.page(all);
    }

    Object addCollection(Req q) {
        String uid = q.me().getString("id"), typeid = q.s("typeid", "id"), type = q.p.containsKey("type") ? q.s("type") : "0";
        if ("0".equals(type)) s.need("courses", typeid);
        for (Object o : s.arr("collections"))
            if (uid.equals(((JSONObject) o).getString("userId")) && typeid.equals(((JSONObject) o).getString("typeid"))) return o;
        JSONObject c = new JSONObject(true).fluentPut("id", s.nextId("col")).fluentPut("userId", uid).fluentPut("typeid", typeid).fluentPut("type", type)
                .fluentPut("createDate", PlatformServer.now());
        s.arr("collections").add(c);
        return c;
    }

    Object delCollection(Req q) {
        String uid = q.me().getString("id"), id = q.s("id");
        for (Object o : s.arr("collections")) {
            JSONObject c = (JSONObject) o;
            if (uid.equals(c.getString("userId")) && (c.getString("id").equals(id) || c.getString("typeid").equals(id))) {
                s.arr("collections").remove(c);
                return null;
            }
        }
        throw new Fail(1, "收藏不存在");
    }

    Object rate(Req q) {
        JSONObject c = s.need("courses", q.s("courseid"));
        double score = q.p.getDoubleValue("score");
        if (score <= 0 || score > 5) throw new Fail(1, "请选择评分");
        s.obj(s.obj(s.db, "ratings"), c.getString("id")).put(q.me().getString("id"), score);
        return new JSONObject().fluentPut("score", score(c));
    }

    // ---------- search ----------

    boolean match(String key, Object... texts) {
        for (String w : key.trim().split("\\s+"))
            for (Object t : texts) if (t != null && !w.isEmpty() && t.toString().contains(w)) return true;
        return false;
    }

    Object suggest(Req q) {
        String key = q.s("key");
        JSONArray a = new JSONArray();
        if (key == null || key.trim().isEmpty()) return a;
        for (Object o : s.arr("courses")) if (a.size() < 10 && match(key, ((JSONObject) o).get("name"))) a.add(((JSONObject) o).get("name"));
        for (Object o : s.arr("classes")) if (a.size() < 10 && match(key, ((JSONObject) o).get("title"))) a.add(((JSONObject) o).get("title"));
        return a;
    }

    Object search(Req q) {
        String key = q.s("key"), type = q.p.containsKey("type") ? q.s("type") : "0";
        List<Object> all = new ArrayList<>();
        if (key != null && !key.trim().isEmpty()) {
            if ("0".equals(type)) {
                for (Object o : s.arr("courses")) {
                    JSONObject c = (JSONObject) o;
                    if (match(key, c.get("name"), c.get("summary"), c.get("teacher"))) all.add(hit(c.get("id"), c.get("name"), c.get("summary"), "T0"));
                }
                for (Object o : s.arr("classes")) {
                    JSONObject c = (JSONObject) o;
                    if (match(key, c.get("title"), c.get("content"))) all.add(hit(c.get("id"), c.get("title"), c.get("content"), "T7"));
                }
            } else {
                for (Object o : s.arr("notices")) {
                    JSONObject n = (JSONObject) o;
                    if (type.equals(n.getString("type")) && match(key, n.get("title"), n.get("content"))) all.add(hit(n.get("id"), n.get("title"), n.get("content"), "T" + type));
                }
            }
        }
        List<Object> page = q.page(all);
        if (page.isEmpty()) throw new Fail(2, "没有找到相关内容");
        return page;
    }

    JSONObject hit(Object id, Object title, Object content, String type) {
        return new JSONObject(true).fluentPut("iid", id).fluentPut("title", title).fluentPut("content", content == null ? "" : content).fluentPut("datetype", type);
    }

    // ---------- credit hours ----------

    Object credit(Req q) {
        String uid = q.me().getString("id");
        JSONObject plan = s.db.getJSONObject("plan");
        double total = 0, comp = 0, tc = 0;
        for (Object o : s.arr("courses")) {
            JSONObject c = (JSONObject) o;
            if (!done(uid, c)) continue;
            total += c.getDoubleValue("totalscore");
            if (c.getIntValue("type") == 1) comp += c.getDoubleValue("totalscore");
            if (plan.getJSONArray("thematcclasscourses").contains(c.getString("id"))) tc += c.getDoubleValue("totalscore");
        }
        boolean pass = total >= plan.getDoubleValue("reachcredithour") && comp * 100 >= total * plan.getDoubleValue("compulsoryPrecent");
        return new JSONObject(true).fluentPut("type", pass ? 1 : 0).fluentPut("startdt", plan.get("startdt")).fluentPut("repairviewedt", plan.get("repairviewedt"))
                .fluentPut("techingPlanId", plan.get("id")).fluentPut("reachcredithour", plan.get("reachcredithour"))
                .fluentPut("techingplan", new JSONObject(true).fluentPut("id", plan.get("id")).fluentPut("name", plan.get("name")).fluentPut("compulsoryPrecent", plan.get("compulsoryPrecent")))
                .fluentPut("credithour", total).fluentPut("compulsorycredithour", comp).fluentPut("electivecredithour", total - comp)
                .fluentPut("thematcclasscoursehour", tc).fluentPut("reachthematcclasscoursehour", plan.getDoubleValue("reachthematcclasscoursehour"));
    }

    Object planCourses(Req q) {
        return warps(s.db.getJSONObject("plan").getJSONArray("thematcclasscourses"), q.me().getString("id"));
    }

    // ---------- thematic classes ----------

    boolean member(JSONObject c, String uid) {
        return uid != null && c.getJSONArray("members").contains(uid);
    }

    double classScore(JSONObject c, String uid) {
        double sc = 0;
        for (Object id : c.getJSONArray("courses")) {
            JSONObject course = s.find("courses", (String) id);
            if (course != null && done(uid, course)) sc += course.getDoubleValue("totalscore");
        }
        return sc;
    }

    int study(JSONObject c, String uid) {
        if (!member(c, uid)) return 3;
        String exam = c.getString("examid");
        return classScore(c, uid) >= c.getDoubleValue("reachthematicscore") && (exam == null || exam.isEmpty() || s.exams.passed(uid, exam)) ? 1 : 0;
    }

    JSONObject classItem(JSONObject c, String uid) {
        JSONObject o = new JSONObject(true);
        for (String k : new String[]{"id", "title", "content", "explain", "imagePath", "startTime", "endTime", "thematicscore", "reachthematicscore", "examid", "surveyid", "quotaum", "type", "specialtype"})
            o.put(k, c.get(k));
        return o.fluentPut("peoplenum", c.getJSONArray("members").size()).fluentPut("study", study(c, uid)).fluentPut("issq", c.getIntValue("type") == 1 ? 1 : 0)
                .fluentPut("apptemplateurl", c.getBooleanValue("template") ? PlatformServer.HOST + "/api/thematicclass/tctemplate/" + c.get("id") + ".do" : "");
    }

    Object classes(Req q) {
        String uid = q.uid();
        List<Object> open = new ArrayList<>();
        JSONArray mine = new JSONArray();
        for (Object o : s.arr("classes")) {
            JSONObject c = (JSONObject) o;
            if (c.getIntValue("type") != 1) open.add(classItem(c, uid));
            else if (member(c, uid)) mine.add(classItem(c, uid));
        }
        return new JSONObject(true).fluentPut("list", q.page(open)).fluentPut("atthematicclass", mine);
    }

    Object myClasses(Req q) {
        String uid = q.me().getString("id");
        List<Object> all = new ArrayList<>();
        for (Object o : s.arr("classes")) if (member((JSONObject) o, uid)) all.add(classItem((JSONObject) o, uid));
        return q.page(all);
    }

    Object classPreview(Req q) {
        JSONObject c = s.need("classes", q.s("tid"));
        return new JSONObject().fluentPut("thematicclasslist", new JSONObject(true).fluentPut("thematicClass", classItem(c, q.uid()))
                .fluentPut("courselist", warps(c.getJSONArray("courses"), q.uid())));
    }

    Object classDetail(Req q) {
        String uid = q.me().getString("id");
        JSONObject c = s.need("classes", q.s("tid", "id"));
        if (!member(c, uid) && c.getIntValue("type") != 1) {
            if (!PlatformServer.within(c.getString("startTime"), c.getString("endTime"))) throw new Fail(1, "专题班不在报名时间内");
            if (c.getIntValue("quotaum") >= 0 && c.getJSONArray("members").size() >= c.getIntValue("quotaum")) throw new Fail(1, "专题班名额已满");
            c.getJSONArray("members").add(uid);
        }
        JSONObject map = new JSONObject(true).fluentPut("thematicClass", classItem(c, uid)).fluentPut("courseList", warps(c.getJSONArray("courses"), uid));
        if (member(c, uid)) map.put("ThematicClassUser", new JSONObject(true).fluentPut("userId", uid).fluentPut("study", study(c, uid)).fluentPut("score", classScore(c, uid)));
        return new JSONObject().fluentPut("map", map);
    }

    Object classArticles(Req q) {
        JSONObject c = s.need("classes", q.s("tid"));
        JSONArray a = new JSONArray();
        for (Object id : c.getJSONArray("articles")) {
            JSONObject n = s.find("notices", (String) id);
            if (n != null) a.add(s.site.notice(n));
        }
        return new JSONObject().fluentPut("list", a);
    }

    Object classState(Req q) {
        String uid = q.me().getString("id");
        JSONObject c = s.need("classes", q.s("tid", "id"));
        return new JSONObject(true).fluentPut("isjoin", member(c, uid) ? 1 : 0).fluentPut("study", study(c, uid)).fluentPut("score", classScore(c, uid));
    }

    // ---------- special columns ----------

    JSONObject specialItem(JSONObject sp) {
        String url = "/api/specialclass/index.do?id=" + sp.get("id");
        return new JSONObject(true).fluentPut("id", sp.get("id")).fluentPut("name", sp.get("name")).fluentPut("imagePath", sp.get("imagePath"))
                .fluentPut("appimagePath", sp.get("appimagePath")).fluentPut("url", url).fluentPut("appurl", PlatformServer.HOST + url);
    }

    Object specials(Req q) {
        List<Object> all = new ArrayList<>();
        for (Object o : s.arr("specials")) all.add(specialItem((JSONObject) o));
        return q.page(all);
    }

    Object special(Req q) {
        return specialItem(s.need("specials", q.s("id")));
    }
}
