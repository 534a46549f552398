/*
 * Tests for the thematic class list, its detail page, joining a class, access to exams and
 * surveys, and the static class page, all reached from the home page through NMainPageTest
 * helpers. classList opens the list from the home more link. detail waits for the detail fragment
 * and then for its score text to reach an expected value, because that text fills in only after
 * loading. The tests that log in as particular users change server-side membership and study time,
 * and later steps in the same test depend on those changes.
 */
package com.zalvafen.ahgbjyv2.fragment;

import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.home;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.pageUrl;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.row;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.tapInDialog;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.text;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.fragment.exam.ExamAnswerFragment;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

// A phone-sized screen: the 470dp default leaves the detail page no room for its course list.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ThematicClassTest extends AppTest {

    static RecyclerView classList(final MainActivity a) throws Exception {
        view(a, R.id.ztbmore).performClick();
        await(() -> shown(a, ThematicClassFragment.class) != null);
        return shown(a, ThematicClassFragment.class).getView().findViewById(R.id.recyclerView);
    }

    static View detail(final MainActivity a, final String target) throws Exception {
        await(() -> shown(a, ThematicClassDetailFragment.class) != null);
        final TextView score = shown(a, ThematicClassDetailFragment.class).getView().findViewById(R.id.tcscore);
        // The target value tells the loaded state apart. For the first class it reads 3.0 before
        // joining and 2.0 after.
        await(() -> target.equals(score.getText().toString()));
        return shown(a, ThematicClassDetailFragment.class).getView();
    }

    @Test
    public void listShowsTheClassesAndATemplateClassOpensItsWebPage() throws Exception {
        final MainActivity a = home();
        RecyclerView list = classList(a);
        assertEquals("学习贯彻党的二十大精神专题班", text(row(list, 0), R.id.tcname));
        assertEquals("[授权]处级干部任职培训班", text(row(list, 2), R.id.tcname));
        assertEquals("培训时间:2024-03-01 至 2099-12-31", text(row(list, 1), R.id.tcdate));
        // Row 1 is a template class and opens a web page. Only the URL prefix up to the t
        // parameter is checked.
        row(list, 1).itemView.performClick();
        await(() -> shown(a, WebViewFragment.class) != null);
        String url = pageUrl(shown(a, WebViewFragment.class));
        assertTrue(url, url.startsWith(AppClient.HOST + "/api/thematicclass/tctemplate/t2.do?t="));
    }

    @Test
    public void homeRowOfAnAuthorisedClassOpensItsDetail() throws Exception {
        final MainActivity a = home();
        // Row 2 of the home list is an authorised class, and its detail hides the join button.
        row((RecyclerView) view(a, R.id.ztbRecyclerView), 2).itemView.performClick();
        View page = detail(a, "1.5");
        assertEquals(View.GONE, page.findViewById(R.id.joinbtn).getVisibility());
        assertEquals("t3", shown(a, ThematicClassDetailFragment.class).getArguments().getString("id"));
    }

    @Test
    public void joiningAClassUnlocksItsCourses() throws Exception {
        final MainActivity a = home("u9001", "admin");
        final RecyclerView list = classList(a);
        // The member count is captured before joining so that the later list refresh can be
        // detected by the change in that text.
        final String members = text(row(list, 0), R.id.tcnum);
        row(list, 0).itemView.performClick();
        View page = detail(a, "3.0");
        RecyclerView courses = page.findViewById(R.id.recyclerView);
        // Before joining, tapping a course only shows a toast asking the user to join first.
        row(courses, 0).itemView.performClick();
        assertTrue(ShadowToast.showedToast("请先参加专题班，再进行学习。"));
        page.findViewById(R.id.joinbtn).performClick();
        // The confirmation dialog's "是" button is tapped. The open detail then updates its score
        // from 3.0 to 2.0 and returns to the list, whose first row must show a different member
        // count.
        tapInDialog("您是否要报名参加该专题班学习?", "是");
        assertTrue(ShadowToast.showedToast("加入专题班成功,数据更新,请重新进入"));
        final TextView oldScore = page.findViewById(R.id.tcscore);
        await(() -> "2.0".equals(oldScore.getText().toString()));
        await(() -> shown(a, ThematicClassFragment.class) != null);
        await(() -> !members.equals(text(list.findViewHolderForAdapterPosition(0), R.id.tcnum)));

        // When reopened, the detail shows 2.0 and no join button, and its first course now opens
        // LearnCourseFragment with cid c1.
        row(list, 0).itemView.performClick();
        page = detail(a, "2.0");
        assertEquals(View.GONE, page.findViewById(R.id.joinbtn).getVisibility());
        row((RecyclerView) page.findViewById(R.id.recyclerView), 0).itemView.performClick();
        await(() -> shown(a, LearnCourseFragment.class) != null);
        assertEquals("c1", shown(a, LearnCourseFragment.class).getArguments().getString("cid"));
    }

    @Test
    public void examOpensOnceTheClassHoursAreDoneAndSurveyOpensItsPage() throws Exception {
        // wangwu is a member of the first class, which has an exam and a survey; his study is read by no other test.
        final MainActivity a = home("u1003", "wangwu");
        final RecyclerView list = classList(a);
        row(list, 0).itemView.performClick();
        View page = detail(a, "2.0");
        // Before any study time exists, the exam button shows a toast naming the 2.0 hours still
        // needed. The survey button opens a web page that carries the survey id and the user id.
        page.findViewById(R.id.joinexam).performClick();
        assertTrue(ShadowToast.showedToast("您尚未完成2.0学时的课程学习"));
        page.findViewById(R.id.joinwenj).performClick();
        await(() -> shown(a, WebViewFragment.class) != null);
        assertEquals("http://mobile.portal.example/api/survey/surveyshowapp.do?surveyid=sv1&surveyuserid=u1003", pageUrl(shown(a, WebViewFragment.class)));

        // Study time of 120 is reported for chapters c1ch1 and c1ch2 of course c1 through the
        // offline class-time API, as a JWT made with the stored UID. toBlocking().first() waits
        // for each reply, so the hours are recorded before the detail is reopened.
        for (String chapter : new String[]{"c1ch1", "c1ch2"}) {
            JSONObject study = new JSONObject().fluentPut("bCourseID", "c1").fluentPut("courseID", chapter).fluentPut("runtime", 120)
                    .fluentPut("appcustomeruuid", AppClient.APPUUID);
            AppClient.getApiService().outLineClassTime(Collections.singletonMap("requestvalue",
                    JWTUtil.createJWT(AppClient.UID, study.toJSONString(), 600000L, null))).toBlocking().first();
        }
        // Pressing back twice returns to the list, so the detail is rebuilt and reloads its study
        // hours. hasscore must reach 2.0 before the exam button opens exam e6.
        a.onBackPressed();
        await(() -> shown(a, ThematicClassDetailFragment.class) != null);
        a.onBackPressed();
        await(() -> shown(a, ThematicClassFragment.class) != null);
        row(list, 0).itemView.performClick();
        page = detail(a, "2.0");
        final TextView hours = page.findViewById(R.id.hasscore);
        await(() -> "2.0".equals(hours.getText().toString()));
        page.findViewById(R.id.joinexam).performClick();
        await(() -> shown(a, ExamAnswerFragment.class) != null);
        assertEquals("e6", shown(a, ExamAnswerFragment.class).getArguments().getString("examid"));
    }

    @Test
    public void staticClassPageShowsThePlanCoursesAndOpensOne() throws Exception {
        final MainActivity a = home();
        // The static class page is started directly through startFragment. Its courses are checked
        // in order, its score is awaited at 2.0, and the first course opens c3.
        a.startFragment(ThematicClassStaticFragment.newInstance());
        await(() -> shown(a, ThematicClassStaticFragment.class) != null);
        View page = shown(a, ThematicClassStaticFragment.class).getView();
        RecyclerView courses = page.findViewById(R.id.recyclerView);
        assertEquals("基层治理微课：网格化管理", text(row(courses, 0), R.id.coursename));
        assertEquals("党史学习微课：红船精神", text(row(courses, 1), R.id.coursename));
        final TextView reach = page.findViewById(R.id.tcscore);
        await(() -> "2.0".equals(reach.getText().toString()));
        row(courses, 0).itemView.performClick();
        await(() -> shown(a, LearnCourseFragment.class) != null);
        assertEquals("c3", shown(a, LearnCourseFragment.class).getArguments().getString("cid"));
    }
}
