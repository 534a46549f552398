/*
 * Exercises the post list of forum region r1 through three paths. The first opens a post with its
 * replies and adds a reply. The second publishes a post that must wait for approval before it is
 * listed. The third covers failures while loading more posts, loading replies and publishing.
 * openForum() builds a fresh MainActivity each time, starts ForumPostFragment with id r1 in a
 * Bundle and returns once the list has rows. Tests call storeSession() first and reopen the forum
 * to read values the server now holds. Every openForum() call replaces the activity field, so
 * later lookups go to the newest activity.
 */
package com.zalvafen.ahgbjyv2.fragment;

import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.dialogWith;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.row;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.activity.admin.PostApproveListActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ForumTest extends AppTest {

    /**
     * Set by openForum(); after a second call, shown() looks only at the newest activity.
     */
    MainActivity activity;

    /** The posts of region r1 (学习交流), as a caller would open them. */
    RecyclerView openForum() throws Exception {
        // A new activity on each call means a second openForum() loads the list from the server
        // again instead of reusing an adapter that is already filled.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle b = new Bundle();
        b.putString("id", "r1");
        activity.startFragment(ForumPostFragment.newInstance(b));
        await(() -> shown(activity, ForumPostFragment.class) != null);
        RecyclerView list = shown(activity, ForumPostFragment.class).getView().findViewById(R.id.recyclerView);
        // Returns only after the first posts have arrived, so callers can look rows up by their
        // text at once.
        await(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    @Test
    public void postOpensWithItsRepliesAndAReplyIsAdded() throws Exception {
        storeSession();
        RecyclerView posts = openForum();
        // The post is found by its text, not by its position, so its place in the list can change
        // without breaking the test.
        View post = row(posts, R.id.postmsg, "学习二十大精神的几点体会");
        assertEquals("张三", ((TextView) post.findViewById(R.id.poster)).getText().toString());
        // The reply count is kept as shown text and later reduced to its digits by count(), so the
        // wording around the number does not matter.
        String replies = ((TextView) post.findViewById(R.id.postcount)).getText().toString();
        post.performClick();
        await(() -> shown(activity, PostDetailFragment.class) != null);
        View detail = shown(activity, PostDetailFragment.class).getView();
        RecyclerView floors = detail.findViewById(R.id.recyclerView);
        // Floor 0 holds the post's body and floor 1 holds the first reply, which is labelled as
        // the second floor.
        await(() -> floors.getAdapter().getItemCount() > 1);
        assertEquals("结合工作谈谈学习体会。", texts(floors, R.id.postmsg).get(0));
        assertEquals("写得很好，受益匪浅。", texts(floors, R.id.postmsg).get(1));
        assertEquals("2楼", texts(floors, R.id.idx).get(1));

        // Sending with an empty input box must give only the toast asking for content.
        detail.findViewById(R.id.sendmsg).performClick();
        assertTrue(ShadowToast.showedToast("请输入评论内容"));
        ((EditText) detail.findViewById(R.id.contentmsg)).setText("同意楼上。");
        detail.findViewById(R.id.sendmsg).performClick();
        // The new reply must appear among the floors, and after sending the input box is left
        // empty.
        await(() -> texts(floors, R.id.postmsg).contains("同意楼上。"));
        assertEquals("", ((EditText) detail.findViewById(R.id.contentmsg)).getText().toString());

        // Reopening loads the list again, so the reply count now comes from the server and must be
        // one more than before the reply.
        RecyclerView again = openForum();
        String now = ((TextView) row(again, R.id.postmsg, "学习二十大精神的几点体会").findViewById(R.id.postcount)).getText().toString();
        assertEquals(count(replies) + 1, count(now));
    }

    /**
     * Removes every non-digit and parses what is left; for example, "12 replies" gives 12. Text
     * with no digit makes parseInt throw NumberFormatException.
     */
    static int count(String text) {
        return Integer.parseInt(text.replaceAll("\\D", ""));
    }

    @Test
    public void publishedPostWaitsInTheApprovalList() throws Exception {
        storeSession();
        openForum();
        // The first submit has a title but no content and is refused with a toast; only the second
        // submit carries both fields.
        shown(activity, ForumPostFragment.class).getView().findViewById(R.id.newtopic).performClick();
        await(() -> shown(activity, PublishPostFragment.class) != null);
        View form = shown(activity, PublishPostFragment.class).getView();
        ((EditText) form.findViewById(R.id.title)).setText("基层治理经验交流");
        form.findViewById(R.id.submitbtn).performClick();
        assertTrue(ShadowToast.showedToast("请输入帖子内容"));
        ((EditText) form.findViewById(R.id.content)).setText("分享网格化管理的做法。");
        form.findViewById(R.id.submitbtn).performClick();
        // Each check also lets half a second of main-looper time pass, so work posted with a delay
        // after the submit can run before the post list is looked for.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shown(activity, ForumPostFragment.class) != null;
        });
        RecyclerView posts = shown(activity, ForumPostFragment.class).getView().findViewById(R.id.recyclerView);
        // sx reloads the list; once the known post is back, the missing new title shows the post
        // was not listed straight away.
        shown(activity, ForumPostFragment.class).getView().findViewById(R.id.sx).performClick();
        await(() -> row(posts, R.id.postmsg, "学习二十大精神的几点体会") != null);
        assertNull(row(posts, R.id.postmsg, "基层治理经验交流"));

        // Switches the stored user to u9001, the account LearnCourseFragmentTest.main() stores as
        // the seed's admin, and builds a MainActivity again before opening the approval list.
        RuntimeEnvironment.getApplication().getSharedPreferences("LOGIN_INFOS", Context.MODE_PRIVATE).edit().putString("UID", "u9001").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        PostApproveListActivity pending = Robolectric.buildActivity(PostApproveListActivity.class).setup().get();
        RecyclerView list = pending.findViewById(R.id.recyclerView);
        await(() -> row(list, R.id.title, "基层治理经验交流") != null);
        // The senduser field of the pending row shows 学习交流, the name of region r1 where the post
        // was written.
        assertEquals("学习交流", ((TextView) row(list, R.id.title, "基层治理经验交流").findViewById(R.id.senduser)).getText().toString());
    }

    @Test
    public void failedRequestsCloseTheirDialogsAndLoadMoreAsksAgain() throws Exception {
        storeSession();
        RecyclerView posts = openForum();
        ForumPostFragment forum = shown(activity, ForumPostFragment.class);
        RefreshLayout refresh = forum.getView().findViewById(R.id.refreshLayout);
        // After the failed load-more, the fragment's page field is 1 again, so the retry asks for
        // that page once more and ends with the end-of-list toast.
        PlatformServer.failNext("/api/postList.do", 500);
        assertTrue(refresh.autoLoadMore());
        await(() -> (int) ReflectionHelpers.getField(forum, "page") == 1);
        assertTrue(refresh.autoLoadMore());
        await(() -> ShadowToast.showedToast("已显示所有内容"));

        // Only the reply-list request fails; the detail page must still open and its loading
        // dialog must be closed.
        PlatformServer.failNext("/api/replyPostList.do", 500);
        row(posts, R.id.postmsg, "学习二十大精神的几点体会").performClick();
        await(() -> shown(activity, PostDetailFragment.class) != null && dialogWith("正在加载,请稍后...") == null);

        // The form is opened directly for r1. After the failed publish, its dialog closes while
        // the form stays on screen.
        activity.startFragment(PublishPostFragment.newInstance("r1"));
        await(() -> shown(activity, PublishPostFragment.class) != null);
        View form = shown(activity, PublishPostFragment.class).getView();
        ((EditText) form.findViewById(R.id.title)).setText("基层治理经验交流");
        ((EditText) form.findViewById(R.id.content)).setText("分享网格化管理的做法。");
        PlatformServer.failNext("/api/publishPost.do", 500);
        form.findViewById(R.id.submitbtn).performClick();
        await(() -> dialogWith("正在发表帖子,请稍等...") == null);
        assertTrue(shown(activity, PublishPostFragment.class) != null);
    }
}
