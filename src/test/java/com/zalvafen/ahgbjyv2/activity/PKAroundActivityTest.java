/*
 * Plays a PK duel against the practice opponent with the frame clock paused, so the 10-second
 * answer timer moves only as the test advances the main looper's clock. The test starts from the
 * exam page and answers the first question correctly, reading the answer from the seed file. It
 * checks both scores and the option's mark. It then lets the second question time out and checks
 * that the user's score stays the same through the third.
 */
package com.zalvafen.ahgbjyv2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.exam.ExamTestBase;
import com.zalvafen.ahgbjyv2.fragment.exam.PKExamFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PKAroundActivityTest extends AppTest {

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The seed's right option of the question now shown. */
    static int rightOption(PKAroundActivity pk) throws Exception {
        // Reads the seed file PlatformServer serves and matches the question by its exact subject
        // text; the answer field is the option index used in the tags.
        String seed = new String(Files.readAllBytes(Paths.get("stubs/standin/seed.json")), StandardCharsets.UTF_8);
        for (Object o : JSON.parseObject(seed).getJSONArray("pkQuestions"))
            if (((JSONObject) o).getString("subject").equals(text(pk.findViewById(R.id.subject)))) return ((JSONObject) o).getIntValue("answer");
        throw new AssertionError("question not in the seed");
    }

    static int mark(PKAroundActivity pk, String tag) {
        // Marks are tagged "l" plus the option index inside opsll; the colour compared is the fill
        // of the mark's GradientDrawable.
        return ((GradientDrawable) ((ImageView) pk.findViewById(R.id.opsll).findViewWithTag(tag)).getDrawable()).getColor().getDefaultColor();
    }

    @Test
    public void duelScoresARightAnswerAndAQuestionLeftToTimeOut() throws Exception {
        storeSession();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.startFragment(PKExamFragment.newInstance());
        await(() -> shown(main, PKExamFragment.class) != null);
        ExamTestBase.tap(shown(main, PKExamFragment.class).getView(), "开始答题");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PKAroundActivity.class.getName(), intent.getComponent().getClassName());

        // The host's part: on a device frames, and so the 10 s answer clock, follow real time; here they
        // run only as the test moves the clock (live).
        ShadowChoreographer.setPaused(true);
        final PKAroundActivity pk = Robolectric.buildActivity(PKAroundActivity.class, intent).setup().get();
        live(() -> ShadowToast.showedToast("连接正常!"));
        pk.findViewById(R.id.pkbtn).performClick();
        live(() -> "第1题".equals(text(pk.findViewById(R.id.qt))));
        assertEquals("张三", text(pk.findViewById(R.id.leftname)));
        assertEquals("陪练选手", text(pk.findViewById(R.id.rightname)));

        int right = rightOption(pk);
        ((ViewGroup) pk.findViewById(R.id.opsll).findViewWithTag("l" + right).getParent()).getChildAt(1).performClick();
        // Waits for the opponent's score and the right-answer mark together, so both have been
        // applied before the user's score is read.
        live(() -> "15".equals(text(pk.findViewById(R.id.rscore))) && mark(pk, "l" + right) == 0xFF43A047);
        int score = Integer.parseInt(text(pk.findViewById(R.id.lscore)));
        // Only a range is checked, because the points for a right answer are not a fixed number.
        assertTrue(score >= 10 && score <= 20);

        live(() -> "第2题".equals(text(pk.findViewById(R.id.qt))));
        // Jumps 11 s in one step, past the 10 s answer clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Time is up: the options take no late answer.
        View late = ((ViewGroup) pk.findViewById(R.id.opsll).findViewWithTag("l" + rightOption(pk)).getParent()).getChildAt(1);
        // Clicked only if the option is still enabled; either way the late click must not change
        // the score.
        if (late.isEnabled()) late.performClick();
        live(() -> mark(pk, "l0") == 0xFFE53935);
        assertEquals(String.valueOf(score), text(pk.findViewById(R.id.lscore)));
        live(() -> "第3题".equals(text(pk.findViewById(R.id.qt))));
        assertEquals(String.valueOf(score), text(pk.findViewById(R.id.lscore)));
    }

    /** Like await, with the clock moving along with real time. */
    static void live(Callable<Boolean> done) throws Exception {
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return done.call();
        });
    }
}
