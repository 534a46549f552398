/* Stand-in for the platform's exam service (course exams, weekly quiz, activity quiz, class exams), written for this project from the app's callers. */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.PlatformServer.Fail;
import standin.PlatformServer.Req;

class Exams {
    final PlatformServer s;

    Exams(PlatformServer s) {
        this.s = s;
    }

    /** The user's record for an exam: iid and the attempts (iid = markid, start, done, answers, score). */
    JSONObject record(String uid, JSONObject exam, boolean create) {
        JSONObject all = s.obj(s.db, "examUsers");
        String key = uid + "|" + exam.getString("id");
        if (all.getJSONObject(key) == null && create)
            all.put(key, new JSONObject(true).fluentPut("iid", s.nextId("eu")).fluentPut("attempts", new JSONArray()));
        return all.getJSONObject(key);
    }

    static JSONArray attempts(JSONObject rec) {
        return rec == null ? new JSONArray() : rec.getJSONArray("attempts");
    }

    static JSONObject open(JSONObject rec) {
        for (Object o : attempts(rec)) if (!((JSONObject) o).getBooleanValue("done")) return (JSONObject) o;
        return null;
    }

    static List<JSONObject> finished(JSONObject rec) {
        List<JSONObject> l = new ArrayList<>();
        for (Object o : attempts(rec)) if (((JSONObject) o).getBooleanValue("done")) l.add(0, (JSONObject) o);
        return l;
    }

    static int best(JSONObject rec) {
        int b = 0;
        for (JSONObject a : finished(rec)) b = Math.max(b, a.getIntValue("score"));
        return b;
    }

    static int remaining(JSONObject exam, JSONObject attempt) {
        return (int) Math.max(0, exam.getIntValue("timelen") - (System.currentTimeMillis() - attempt.getLongValue("start")) / 1000);
    }

    /** 0 not taken, 1 in progress, 2 not passed, 3 passed. */
    static int state(JSONObject exam, JSONObject rec) {
        if (open(rec) != null) return 1;
        if (finished(rec).isEmpty()) return 0;
        return best(rec) >= exam.getIntValue("passscore") ? 3 : 2;
    }

    boolean passed(String uid, String examId) {
        JSONObject exam = s.find("exams", examId);
        return exam != null && state(exam, record(uid, exam, false)) == 3;
    }

    JSONObject examuser(JSONObject exam, JSONObject rec) {
        JSONObject a = open(rec);
        return new JSONObject(true).fluentPut("iid", rec.get("iid")).fluentPut("examId", exam.get("id")).fluentPut("reexamcount", finished(rec).size())
                .fluentPut("scores", best(rec)).fluentPut("sumscore", exam.get("sumscore")).fluentPut("passscore", exam.get("passscore"))
                .fluentPut("type", state(exam, rec)).fluentPut("timelen", String.valueOf(a == null ? exam.getIntValue("timelen") : remaining(exam, a)))
                .fluentPut("examCreateId", "ec-" + exam.get("id")).fluentPut("paperid", "paper-" + exam.get("id"));
    }

    JSONObject row(JSONObject exam, String uid) {
        JSONObject rec = record(uid, exam, true), eu = examuser(exam, rec), c = s.find("courses", exam.getString("cid"));
        return new JSONObject(true).fluentPut("examId", exam.get("id")).fluentPut("examname", exam.get("name")).fluentPut("iid", eu.get("iid"))
                .fluentPut("type", eu.get("type")).fluentPut("scores", eu.get("scores")).fluentPut("sumscore", exam.get("sumscore"))
                .fluentPut("passscore", exam.get("passscore")).fluentPut("timelen", exam.get("timelen")).fluentPut("surplustime", eu.get("timelen"))
                .fluentPut("examCreateId", eu.get("examCreateId")).fluentPut("paperid", eu.get("paperid")).fluentPut("sdt", exam.get("sdt"))
                .fluentPut("edt", exam.get("edt")).fluentPut("mzyddate", exam.get("mzyddate")).fluentPut("cid", exam.get("cid"))
                .fluentPut("precent", c == null ? 100 : s.courses.percent(uid, c));
    }

    JSONArray questions(JSONObject exam, boolean withAnswers) {
        JSONArray a = new JSONArray();
        int i = 0;
        for (Object o : exam.getJSONArray("questions")) {
            JSONObject qn = (JSONObject) o;
            JSONObject q = new JSONObject(true).fluentPut("id", qn.get("id")).fluentPut("questionid", "uq-" + qn.get("id")).fluentPut("name", qn.get("name"))
                    .fluentPut("score", qn.get("score")).fluentPut("type", qn.get("type")).fluentPut("sorts", i++);
            if (withAnswers) q.put("correctanswer", qn.get("correct"));
            a.add(new JSONObject(true).fluentPut("question", q).fluentPut("answer", qn.getJSONArray("options")));
        }
        return a;
    }

    JSONObject attempt(Req q, JSONObject exam, boolean openOnly) {
        JSONObject rec = record(q.me().getString("id"), exam, false);
        String markid = q.s("markid");
        for (Object o : attempts(rec)) if (((JSONObject) o).getString("iid").equals(markid)) return (JSONObject) o;
        if (openOnly) return open(rec);
        List<JSONObject> done = finished(rec);
        return done.isEmpty() ? null : done.get(0);
    }

    JSONObject exam(Req q) {
        return s.need("exams", q.s("examid", "examId"));
    }

    // ---------- taking an exam ----------

    Object paper(Req q) {
        JSONObject exam = exam(q), rec = record(q.me().getString("id"), exam, true), a = open(rec);
        JSONObject out = new JSONObject(true).fluentPut("examCreateId", "ec-" + exam.get("id"));
        if (a != null && remaining(exam, a) <= 0) return out.fluentPut("result", 3).fluentPut("markid", a.get("iid")).fluentPut("msg", "考试时间已到,请交卷");
        if (a == null) {
            int max = exam.getIntValue("reexamcount"), done = finished(rec).size();
            String why = !PlatformServer.within(exam.getString("sdt"), exam.getString("edt")) ? "不在考试时间内"
                    : (max >= 0 && done >= Math.max(max, 1)) || (done > 0 && best(rec) >= exam.getDoubleValue("reexamlimit")) ? "考试次数已用完" : null;
            if (why != null) return out.fluentPut("result", 2).fluentPut("msg", why).fluentPut("second", 0).fluentPut("question", new JSONArray());
            attempts(rec).add(a = new JSONObject(true).fluentPut("iid", s.nextId("mk")).fluentPut("start", System.currentTimeMillis())
                    .fluentPut("createDate", PlatformServer.now()).fluentPut("done", false).fluentPut("answers", new JSONObject(true)));
        }
        return out.fluentPut("markid", a.get("iid")).fluentPut("second", remaining(exam, a)).fluentPut("useranswer", a.getJSONObject("answers"))
                .fluentPut("question", questions(exam, false));
    }

    Object answer(Req q) {
        JSONObject exam = exam(q), a = attempt(q, exam, true);
        if (a == null || a.getBooleanValue("done")) throw new Fail(1, "试卷已提交");
        if (remaining(exam, a) <= 0) throw new Fail(1, "考试时间已到,请交卷");
        String qid = q.s("questionId");
        boolean known = false;
        for (Object o : exam.getJSONArray("questions")) known |= ((JSONObject) o).getString("id").equals(qid);
        if (!known || q.s("answerId") == null) throw new Fail(1, "试题不存在");
        a.getJSONObject("answers").put(qid, q.s("answerId"));
        return new JSONObject().fluentPut("second", remaining(exam, a));
    }

    Object finish(Req q) {
        JSONObject exam = exam(q), a = attempt(q, exam, true);
        if (a == null) throw new Fail(1, "没有进行中的考试");
        if (!a.getBooleanValue("done")) {
            int score = 0;
            for (Object o : exam.getJSONArray("questions")) {
                JSONObject qn = (JSONObject) o;
                String given = a.getJSONObject("answers").getString(qn.getString("id"));
                if (given != null && sorted(given).equals(sorted(qn.getString("correct")))) score += qn.getIntValue("score");
            }
            a.fluentPut("done", true).fluentPut("score", score).fluentPut("endDate", PlatformServer.now());
        }
        int score = a.getIntValue("score");
        return new JSONObject(true).fluentPut("examUserMarkScore", score).fluentPut("markid", a.get("iid"))
                .fluentPut("ispass", score >= exam.getIntValue("passscore") ? 1 : 0);
    }

    static List<String> sorted(String ids) {
        List<String> l = new ArrayList<>(Arrays.asList(ids.split(",")));
        l.sort(null);
        return l;
    }

    Object quit(Req q) {
        JSONObject exam = exam(q), a = attempt(q, exam, true);
        return new JSONObject().fluentPut("second", a == null ? 0 : remaining(exam, a));
    }

    Object review(Req q) {
        JSONObject exam = exam(q), a = attempt(q, exam, false);
        if (a == null || !a.getBooleanValue("done")) throw new Fail(1, "暂无答卷");
        return new JSONObject(true).fluentPut("score", a.get("score")).fluentPut("useranswer", a.getJSONObject("answers")).fluentPut("question", questions(exam, true));
    }

    Object detail(Req q) {
        JSONObject exam = exam(q), rec = record(q.me().getString("id"), exam, true);
        JSONArray marks = new JSONArray();
        for (JSONObject a : finished(rec))
            marks.add(new JSONObject(true).fluentPut("iid", a.get("iid")).fluentPut("score", a.get("score")).fluentPut("createDate", a.get("createDate")));
        return new JSONObject(true).fluentPut("exam", new JSONObject(true).fluentPut("id", exam.get("id")).fluentPut("name", exam.get("name"))
                .fluentPut("reexamcount", exam.get("reexamcount")).fluentPut("reexamlimit", exam.get("reexamlimit")).fluentPut("sumscore", exam.get("sumscore"))
                .fluentPut("passscore", exam.get("passscore")).fluentPut("timelen", exam.get("timelen")))
                .fluentPut("examuser", examuser(exam, rec)).fluentPut("examUserMarkScoreList", marks);
    }

    // ---------- lists ----------

    Object list(Req q, String kind, String key) {
        String uid = q.me().getString("id");
        List<Object> rows = new ArrayList<>();
        for (Object o : s.arr("exams")) if (kind.equals(((JSONObject) o).getString("kind"))) rows.add(0, row((JSONObject) o, uid));
        return new JSONObject().fluentPut(key, q.page(rows));
    }

    Object weeklyStats(Req q) {
        String uid = q.me().getString("id");
        int count = 0, passed = 0;
        double hours = 0;
        for (Object o : s.arr("exams")) {
            JSONObject exam = (JSONObject) o, rec = record(uid, exam, false);
            if (!"weekly".equals(exam.getString("kind")) || finished(rec).isEmpty()) continue;
            count++;
            if (state(exam, rec) == 3) {
                passed++;
                hours += exam.getDoubleValue("credithour");
            }
        }
        return new JSONObject(true).fluentPut("count", new JSONObject().fluentPut("count", count))
                .fluentPut("xzyd", new JSONObject(true).fluentPut("number", passed).fluentPut("credithour", hours));
    }

    JSONObject courseExam(String cid) {
        for (Object o : s.arr("exams")) if ("course".equals(((JSONObject) o).getString("kind")) && cid != null && cid.equals(((JSONObject) o).getString("cid"))) return (JSONObject) o;
        return null;
    }

    Object courseExamInfo(Req q) {
        q.me();
        JSONObject exam = courseExam(q.s("courseID", "courseid"));
        if (exam == null) return new JSONObject();
        return new JSONObject().fluentPut("table", new JSONObject(true).fluentPut("examId", exam.get("id")).fluentPut("TestName", exam.get("name"))
                .fluentPut("TimeLimit", String.valueOf(exam.getIntValue("timelen"))));
    }

    Object restart(Req q) {
        String uid = q.me().getString("id");
        JSONObject exam = q.s("examid") != null ? exam(q) : courseExam(q.s("courseID", "courseid"));
        if (exam == null) throw new Fail(1, "该课程没有考试");
        s.obj(s.db, "examUsers").remove(uid + "|" + exam.getString("id"));
        return new JSONObject();
    }
}
