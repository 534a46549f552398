/*
 * Shared helpers for the exam tests. They open the app on the exam tab, find views by their exact
 * text, click through to the nearest clickable parent and bind list rows outside layout. They also
 * prepare exam state on the server by calling the API directly over OkHttp. reset and finish are
 * built on api, and finish reuses the markid from exam/examdetail.do for every upload and for the
 * closing examfinish call.
 */
package com.zalvafen.ahgbjyv2.fragment.exam;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.roughike.bottombar.BottomBar;
import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Helpers of the exam tests: the exam tab, views found by their text, and exam records set up on the stand-in. */
public abstract class ExamTestBase extends AppTest {

    /**
     * Stores a session before the activity is built, so MainActivity starts logged in. Returns
     * only once OtherExamFragment is shown on the exam tab.
     */
    static MainActivity examTab() throws Exception {
        storeSession();
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomBar) a.findViewById(R.id.bottomBar)).selectTabWithId(R.id.tab_exam);
        await(() -> shown(a, OtherExamFragment.class) != null);
        return a;
    }

    /** The first view under root whose text is exactly text, or null. */
    public static TextView find(View root, String text) {
        // Searches depth-first in child order and checks a view before its children, so the first
        // match in layout order wins. The comparison is exact, with no trimming.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** All texts under root. */
    static List<String> texts(View root) {
        List<String> l = new ArrayList<>();
        if (root instanceof TextView) l.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) l.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return l;
    }

    /** Clicks the view with this text, or the nearest of its parents that listens to clicks. */
    public static void tap(View root, String text) {
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** The nearest parent of the view with this text that listens to clicks: a list row. */
    static View row(View root, String text) {
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    /** Row i of a list, bound by its adapter. */
    static View item(RecyclerView list, int i) {
        RecyclerView.Adapter ad = list.getAdapter();
        // Creates and binds a fresh holder on each call without attaching it to the list. Any row
        // index works, even one off screen, but changes to the returned view never reach the
        // displayed list.
        RecyclerView.ViewHolder vh = ad.createViewHolder(list, ad.getItemViewType(i));
        ad.bindViewHolder(vh, i);
        return vh.itemView;
    }

    /** Whether an answer's mark is drawable/right (green) rather than drawable/wrong. */
    static boolean markedRight(ImageView mark) {
        // The mark's drawable must be a GradientDrawable, or the cast throws; any colour other
        // than the one compared here counts as wrong.
        return ((GradientDrawable) mark.getDrawable()).getColor().getDefaultColor() == 0xFF43A047;
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void tapDialog(String action) {
        tap(dialog(), action);
        // Idling the main looper runs the work the dialog button posted before the caller goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** One call to the stand-in's API as this user. */
    static JSONObject api(String uid, String path, Object... kv) throws Exception {
        JSONObject p = new JSONObject();
        // Arguments are read as key, value pairs: api(uid, "exam/myexamdetail.do", "examid", "e5")
        // gives the parameters {"examid":"e5"}. An odd count throws on kv[i + 1], and a key that
        // is not a String fails the cast.
        for (int i = 0; i < kv.length; i += 2) p.put((String) kv[i], kv[i + 1]);
        // The parameters travel only inside the JWT created for uid in the requestvalue header;
        // the POST body is empty.
        Request r = new Request.Builder().url(AppClient.API_SERVER_URL + path)
                .header("requestvalue", JWTUtil.createJWT(uid, p.toJSONString(), 600000L, null))
                .post(RequestBody.create(null, new byte[0])).build();
        // try-with-resources closes the response once its body has been read and parsed as one
        // JSON object.
        try (Response res = new OkHttpClient().newCall(r).execute()) {
            return JSON.parseObject(res.body().string());
        }
    }

    /** Drops the user's attempts at these exams. */
    static void reset(String uid, String... exams) throws Exception {
        for (String e : exams) api(uid, "restartCourseExam.do", "examid", e);
    }

    /** A finished attempt with these answers (question id, option ids, ...); its markid. */
    static String finish(String uid, String exam, String... answers) throws Exception {
        // With answers {"e5q1", "e5q1a", "e5q2", "e5q2a"} the loop makes two upload calls. Several
        // options go in one comma-joined id string, as in "e2q2a,e2q2b".
        String markid = api(uid, "exam/examdetail.do", "examid", exam).getJSONObject("data").getString("markid");
        for (int i = 0; i < answers.length; i += 2)
            api(uid, "exam/upload.do", "examid", exam, "markid", markid, "questionId", answers[i], "answerId", answers[i + 1]);
        api(uid, "exam/examfinish.do", "examid", exam, "markid", markid);
        return markid;
    }
}
