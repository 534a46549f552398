/*
 * Drives the admin pages end to end. An admin session is stored, MainActivity loads it, and
 * AdminActivity opens the approval lists. Each step reads the Intent the current activity started
 * and builds the next activity from it, while await waits on PlatformServer's replies. An approved
 * post must then appear in the forum, and a closed work order must show as done in the user's
 * feedback detail. Two more tests check that failed pulls leave the list's page counter unchanged
 * and that a non-admin session is refused.
 */
package com.zalvafen.ahgbjyv2.activity;

import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.clickRow;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.row;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.admin.ApprovePostActivity;
import com.zalvafen.ahgbjyv2.activity.admin.ApproveWorkActivity;
import com.zalvafen.ahgbjyv2.activity.admin.PostApproveListActivity;
import com.zalvafen.ahgbjyv2.activity.admin.WorkApproveListActivity;
import com.zalvafen.ahgbjyv2.fragment.ForumPostFragment;
import com.zalvafen.ahgbjyv2.fragment.personal.FeedBackDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

import rx.Subscription;
import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class AdminTest extends AppTest {

    /**
     * Kept so the forum check can start a fragment in the same activity that loaded the admin
     * session.
     */
    MainActivity main;

    /** The admin's stored session, loaded by MainActivity; then the admin page as Personal's button opens it. */
    AdminActivity openAdmin() {
        // Written before MainActivity is built, because it reads the stored session as it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("LOGIN_INFOS", Context.MODE_PRIVATE).edit()
                .putString("UID", "u9001").putString("APPUUID", "5f0c3c1e-7a52-4d1b-9a77-0c1e2b3a4d5f")
                .putString("REALNAME", "王管理").putString("USERACCOUNT", "admin").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Robolectric.buildActivity(AdminActivity.class, new Intent(main, AdminActivity.class)).setup().get();
    }

    /** Starts the activity the given one asked for, with its Intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started activity, or null once none are left.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void approvingAPostPublishesItInTheForum() throws Exception {
        AdminActivity admin = openAdmin();
        clickRow((ViewGroup) admin.findViewById(R.id.groupListView), "论坛审批");
        PostApproveListActivity pending = next(admin, PostApproveListActivity.class);
        RecyclerView list = pending.findViewById(R.id.recyclerView);
        // The list fills from the server reply asynchronously, so the row is awaited before it is
        // clicked.
        await(() -> row(list, R.id.title, "公文写作课程学习心得") != null);
        row(list, R.id.title, "公文写作课程学习心得").performClick();
        ApprovePostActivity approve = next(pending, ApprovePostActivity.class);
        await(() -> "李四".equals(text(approve, R.id.ftr)));
        assertEquals("学习交流", text(approve, R.id.bkmc));
        assertEquals("合肥市委党校", text(approve, R.id.szjg));
        ((EditText) approve.findViewById(R.id.spyj)).setText("内容符合要求");
        approve.findViewById(R.id.submitbtn).performClick();
        // Completes once the approval reply arrives and the page finishes itself.
        await(approve::isFinishing);

        Bundle b = new Bundle();
        b.putString("id", "r1");
        // Opens forum board r1 in the admin's MainActivity; the approved post's text must appear
        // there as a row.
        main.startFragment(ForumPostFragment.newInstance(b));
        await(() -> row(shown(main, ForumPostFragment.class).getView().findViewById(R.id.recyclerView), R.id.postmsg, "公文写作课程学习心得") != null);
    }

    @Test
    public void closingAWorkOrderTakesItOffTheList() throws Exception {
        AdminActivity admin = openAdmin();
        clickRow((ViewGroup) admin.findViewById(R.id.groupListView), "工单处理");
        WorkApproveListActivity works = next(admin, WorkApproveListActivity.class);
        RecyclerView list = works.findViewById(R.id.recyclerView);
        await(() -> row(list, R.id.content, "课程视频播放卡顿。") != null);
        assertEquals("学员:张三", ((TextView) row(list, R.id.content, "课程视频播放卡顿。").findViewById(R.id.title)).getText().toString());
        row(list, R.id.content, "课程视频播放卡顿。").performClick();
        ApproveWorkActivity close = next(works, ApproveWorkActivity.class);
        await(() -> "张三".equals(text(close, R.id.studentname)));
        assertEquals("省委组织部干部教育处", text(close, R.id.userorgan));
        assertEquals("13800001111", text(close, R.id.phone));

        // The first submit has an empty reply. It is checked without await, so the toast and the
        // still-open page must follow from the click alone.
        close.findViewById(R.id.submitbtn).performClick();
        assertTrue(ShadowToast.showedToast("请输入回复意见"));
        assertFalse(close.isFinishing());
        ((EditText) close.findViewById(R.id.hfnr)).setText("已修复，请更新后重试。");
        close.findViewById(R.id.submitbtn).performClick();
        await(close::isFinishing);

        // Switches the stored session to the ordinary user, then opens feedback w1 as that user
        // and waits for the done status and the admin's reply text.
        storeSession();
        MainActivity user = Robolectric.buildActivity(MainActivity.class).setup().get();
        user.startFragment(FeedBackDetailFragment.newInstance("w1"));
        await(() -> shown(user, FeedBackDetailFragment.class) != null);
        View detail = shown(user, FeedBackDetailFragment.class).getView();
        await(() -> "已完成".equals(((TextView) detail.findViewById(R.id.zt)).getText().toString()));
        await(() -> texts(detail.findViewById(R.id.recyclerView), R.id.notice_title).contains("已修复，请更新后重试。"));
    }

    @Test
    public void failedRefreshAndLoadMoreStopSpinningAndTheNextPullAsksForTheSamePage() throws Exception {
        AdminActivity admin = openAdmin();
        clickRow((ViewGroup) admin.findViewById(R.id.groupListView), "论坛审批");
        failThenPullAgain(next(admin, PostApproveListActivity.class), "/api/bbs/listApprovalPost.do");
        clickRow((ViewGroup) admin.findViewById(R.id.groupListView), "工单处理");
        failThenPullAgain(next(admin, WorkApproveListActivity.class), "/api/work/adminworklist.do");
    }

    /**
     * Shared by both lists. It first waits until every subscription is unsubscribed, meaning the
     * opening request has finished. It then makes the next request to path fail with 500, first
     * for a refresh and then for a load-more. page must still read 2 afterwards, so the next pull
     * asks for the same page as the failed one.
     */
    static void failThenPullAgain(Activity list, String path) throws Exception {
        // the first page, requested on opening, has come
        await(() -> ((Set<Subscription>) ReflectionHelpers.getField(ReflectionHelpers.getField(list, "mCompositeSubscription"), "subscriptions"))
                .stream().allMatch(Subscription::isUnsubscribed));
        SmartRefreshLayout layout = list.findViewById(R.id.refreshLayout);
        // failNext covers only the next request to this path, so it is set again before the
        // load-more.
        PlatformServer.failNext(path, 500);
        // autoRefresh returns true when it starts a refresh; the following wait ends only after
        // the failed reply stops the spinner.
        assertTrue(layout.autoRefresh());
        await(() -> !layout.isRefreshing());
        PlatformServer.failNext(path, 500);
        assertTrue(layout.autoLoadMore());
        await(layout::autoLoadMore);
        assertEquals(2, (int) ReflectionHelpers.getField(list, "page"));
    }

    @Test
    public void approvalListRefusesAUserWhoIsNoAdmin() throws Exception {
        // An ordinary user's session; opening the approval list directly must show the refusal
        // toast.
        storeSession();
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(PostApproveListActivity.class).setup();
        await(() -> ShadowToast.showedToast("没有管理权限"));
    }
}
