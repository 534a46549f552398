/*
 * Builds a tabbed screen with one tab per forum region fetched from the server. On view creation
 * it shows a loading dialog and posts a JWT-wrapped request. On success, each entry in the
 * response's "content" array becomes a WebViewFragment page pointed at that region's post-list
 * URL, with a cleaned title. The anonymous QMUIPagerAdapter then hosts those pages as child
 * fragments and batches their add, attach and detach steps into one transaction per pager update.
 * Subscriptions are collected so that onDestroy can cancel a request still in flight.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIPagerAdapter;
import com.qmuiteam.qmui.widget.QMUITabSegment;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ForumFragment extends BaseFragment {
    QMUITopBar mTopBar;
    QMUITabSegment mTabSegment;
    ViewPager mContentViewPager;

    @Override
    protected boolean handlerBackPress() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps a late response from reaching callbacks that dismiss the dialog
        // and touch views of a destroyed fragment.
        mCompositeSubscription.unsubscribe();
    }

    @Override
    protected View onCreateView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.fragment_forum, null);
        mTopBar = (QMUITopBar) v.findViewById(R.id.topbar);
        mTabSegment = (QMUITabSegment) v.findViewById(R.id.tabSegment);
        mContentViewPager = (ViewPager) v.findViewById(R.id.contentViewPager);

        initTopBar();
        // The dialog is created only once per instance, so a repeated view creation shows the same
        // dialog again.
        if (loading == null) {
            loading = new QMUITipDialog.Builder(getContext())
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord("正在加载...")
                    .create();
        }
        // It is shown before loadData, and each callback path (success, error and failure)
        // dismisses it.
        loading.show();


        loadData();
        return v;
    }

    private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }


    QMUITipDialog loading = null;
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * These are parallel lists: entry i of pages and entry i of titles both describe tab i, and
     * the adapter reads them by position, so they must always be appended together.
     */
    private List<WebViewFragment> pages = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    private void loadData() {

        Map<String, String> params = new HashMap<>();
        JSONObject object = new JSONObject();
        // The payload asks for page 1 with 20 entries and is sent as a JWT in the single form
        // field "requestvalue".
        object.put("appcustomeruuid", AppClient.APPUUID);
        object.put("a_t", 1);
        object.put("page", 1);
        object.put("count", 20);
        params.put("requestvalue", JWTUtil.createJWT(AppClient.UID, object.toJSONString(), 600000, null));
        // The request runs on the IO scheduler and its results are delivered on the main thread,
        // so onSuccess can safely touch the pager and tab views.
        mCompositeSubscription.add(AppClient.getApiService().postType(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {
                    @Override
                    protected void onSuccess(JSONObject result) {
                        loading.dismiss();
                        JSONArray content = result.getJSONArray("content");

                        for (int i = 0; i < content.size(); i++) {
                            JSONObject typeobj = content.getJSONObject(i);

                            Bundle b = new Bundle();

                            b.putString("id", typeobj.getString("id"));
                            String title = typeobj.getString("name");
                            // Strips a blue span wrapper from region names; for example, "<span
                            // style='color:blue;'>News</span>" becomes "News".
                            title = title.replace("<span style='color:blue;'>", "").replace("</span>", "");
                            // Each page loads the region's first 15 posts, using the user id and
                            // app uuid in the query string.
                            pages.add(WebViewFragment.newInstance(AppClient.HOST + "/api/bbs/listpostbyregionid.do?userid=" + AppClient.UID + "&appcustomeruuid=" + AppClient.APPUUID + "&regionid=" + typeobj.getString("id") + "&page=1&count=15", false));
                            titles.add(title);
                        }
                        // The adapter is attached only after both lists are filled, because
                        // getCount reads pages.size() when the pager first asks for it.
                        mContentViewPager.setAdapter(pagerAdapter);
                        mTabSegment.setupWithViewPager(mContentViewPager);

                        // 16dp is converted to pixels for the current screen and used both as the
                        // gap between tabs and as the segment's side padding.
                        int space = QMUIDisplayHelper.dp2px(getContext(), 16);
                        mTabSegment.setHasIndicator(true);
                        mTabSegment.setMode(QMUITabSegment.MODE_SCROLLABLE);
                        mTabSegment.setItemSpaceInScrollMode(space);
                        mTabSegment.setupWithViewPager(mContentViewPager, false);
                        mTabSegment.setPadding(space, 0, space, 0);


                    }

                    @Override
                    protected void onError() {
                        super.onError();
                        loading.dismiss();
                    }

                    @Override
                    protected void onFailure(ResultResponse errorResponse) {
                        loading.dismiss();
                        super.onFailure(errorResponse);
                    }
                })
        );


    }


    /**
     * Keeps page fragments inside the child fragment manager. populate and destroy queue work on
     * one shared transaction, and finishUpdate commits it.
     */
    QMUIPagerAdapter pagerAdapter = new QMUIPagerAdapter() {


        @Override
        public boolean isViewFromObject(View view, Object object) {
            // hydrate returns the fragment itself as the page object, so a view belongs to a page
            // exactly when it is that fragment's root view.
            return view == ((Fragment) object).getView();
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        protected Object hydrate(ViewGroup container, int position) {
            return pages.get(position);
        }

        @Override
        protected void populate(ViewGroup container, Object item, int position) {
            // The tag is derived from the container id and position; for example, container id 5
            // and position 2 give "ForumFragment:5:2". This lets a detached page be found again
            // instead of being added twice.
            final String name = makeFragmentName(container.getId(), position);

            // The transaction opens lazily and is shared with destroy until finishUpdate commits
            // it.
            if (mCurrentTransaction == null) {
                mCurrentTransaction = getChildFragmentManager().beginTransaction();
            }

            // Reattach a fragment already added under this tag, otherwise add the new one
            Fragment fragment = getChildFragmentManager().findFragmentByTag(name);
            if (fragment != null) {
                mCurrentTransaction.attach(fragment);
            } else {
                fragment = (Fragment) item;
                mCurrentTransaction.add(container.getId(), fragment, name);
            }

            // New or reattached pages stay hidden from menus and user visibility until
            // setPrimaryItem selects them.
            if (fragment != mCurrentPrimaryItem) {
                fragment.setMenuVisibility(false);
                fragment.setUserVisibleHint(false);
            }
        }

        @Override
        protected void destroy(ViewGroup container, int position, Object item) {
            if (mCurrentTransaction == null) {
                mCurrentTransaction = getChildFragmentManager().beginTransaction();
            }
            // Detaching tears down the page's view but keeps the fragment in the manager under its
            // tag, so populate can reattach it later.
            mCurrentTransaction.detach((Fragment) item);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            // Fragment tags and add() both rely on the container's id, so a pager without one is
            // rejected before any transaction starts.
            if (container.getId() == View.NO_ID) {
                throw new IllegalStateException("ViewPager with adapter " + this
                        + " requires a view id");
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (mCurrentTransaction != null) {
                // The commit runs synchronously so page views exist before the pager continues.
                // Allowing state loss avoids an exception if the host state was already saved.
                mCurrentTransaction.commitNowAllowingStateLoss();
                mCurrentTransaction = null;
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object item) {
            Fragment fragment = (Fragment) item;
            // Visibility flags change only when the primary page actually changes: the old page is
            // hidden and the new one is shown.
            if (fragment != mCurrentPrimaryItem) {
                if (mCurrentPrimaryItem != null) {
                    mCurrentPrimaryItem.setMenuVisibility(false);
                    mCurrentPrimaryItem.setUserVisibleHint(false);
                }
                if (fragment != null) {
                    fragment.setMenuVisibility(true);
                    fragment.setUserVisibleHint(true);
                }
                mCurrentPrimaryItem = fragment;
            }
        }

        private String makeFragmentName(int viewId, long id) {
            return "ForumFragment:" + viewId + ":" + id;
        }

        private Fragment mCurrentPrimaryItem = null;
        private FragmentTransaction mCurrentTransaction;

    };
}
