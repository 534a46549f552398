/* Stand-in for the PK quiz game server (WebSocket), written for this project from PKAroundActivity: 110 -> 11 then 22, 111 -> 44. */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** One connection is one player; the opponent is the server's own practice player on the right. */
class PkSocket extends WebSocketListener {
    static final int ROUNDS = 5;
    final PlatformServer s;
    JSONObject room;
    JSONArray questions;
    int ls, rs;

    PkSocket(PlatformServer s) {
        this.s = s;
    }

    @Override
    public void onOpen(WebSocket ws, Response response) {
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        JSONObject m = JSON.parseObject(text);
        synchronized (s) {
            if (m.getIntValue("cmd") == 110) join(ws, m.getString("uid"));
            else if (m.getIntValue("cmd") == 111 && room != null) answer(ws, m);
        }
    }

    void join(WebSocket ws, String uid) {
        JSONObject u = s.user(uid);
        JSONObject left = new JSONObject(true).fluentPut("uid", uid).fluentPut("uname", u == null ? "游客" : u.getString("userName"));
        JSONObject right = new JSONObject(true).fluentPut("uid", "pk-robot").fluentPut("uname", "陪练选手");
        ws.send(new JSONObject(true).fluentPut("code", 11).fluentPut("left", left).toJSONString());
        JSONArray bank = s.arr("pkQuestions");
        int start = (int) (System.currentTimeMillis() / 1000 % bank.size());
        questions = new JSONArray();
        for (int i = 0; i < Math.min(ROUNDS, bank.size()); i++) questions.add(bank.get((start + i) % bank.size()));
        room = new JSONObject(true).fluentPut("id", s.nextId("room")).fluentPut("l", uid).fluentPut("r", "pk-robot");
        ls = rs = 0;
        ws.send(new JSONObject(true).fluentPut("code", 22).fluentPut("left", left).fluentPut("right", right).fluentPut("room", room)
                .fluentPut("questions", questions).toJSONString());
    }

    void answer(WebSocket ws, JSONObject m) {
        int index = -1;
        for (int i = 0; i < questions.size(); i++) if (questions.getJSONObject(i).getString("id").equals(m.getString("qid"))) index = i;
        if (index < 0) return;
        JSONObject q = questions.getJSONObject(index);
        int answer = q.getIntValue("answer"), sel = m.getIntValue("sel"), ut = Math.min(10, Math.max(0, m.getIntValue("ut")));
        boolean right = sel == answer && "0".equals(m.getString("result"));
        ls += right ? 20 - ut : 0;
        ws.send(new JSONObject(true).fluentPut("code", 44).fluentPut("pos", "l").fluentPut("ls", ls).fluentPut("lsa", String.valueOf(sel))
                .fluentPut("la", right ? "0" : "1").toJSONString());
        // The practice opponent does not really play. It is right on every even question position
        // (0, 2, 4) for a flat 15 points. Otherwise it picks the option after the right one,
        // wrapping around, so three options with answer 2 gives 0.
        boolean robotRight = index % 2 == 0;
        int robotSel = robotRight ? answer : (answer + 1) % q.getJSONArray("ops").size();
        rs += robotRight ? 15 : 0;
        ws.send(new JSONObject(true).fluentPut("code", 44).fluentPut("pos", "r").fluentPut("rs", rs).fluentPut("rsa", String.valueOf(robotSel))
                .fluentPut("ra", robotRight ? "0" : "1").toJSONString());
    }
}
