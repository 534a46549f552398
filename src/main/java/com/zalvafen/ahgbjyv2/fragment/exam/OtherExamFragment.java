/*
 * Hosts two answer pages under a tab segment in a FixedViewPager, plus a statistics block with
 * three counters. The "pi" argument sets the page order: 0 puts the weekly page first, any other
 * value puts the activity page first. getPageTitle and the tab listener follow the same order, so
 * titles and the block's visibility track the right page. The anonymous pager adapter attaches and
 * detaches child fragments through one queued transaction per update pass. loadstatistics fills
 * the counters from a single request.
 */
package com.zalvafen.ahgbjyv2.fragment.exam;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.QMUIPagerAdapter;
import com.qmuiteam.qmui.widget.QMUITabSegment;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.widget.FixedViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class OtherExamFragment extends BaseFragment {

    QMUITopBar mTopBar;

    QMUITabSegment mTabSegment;
    FixedViewPager mContentViewPager;
    LinearLayout mzydtj;

    /**
     * Page-order switch read from the "pi" argument. It must be set before loadPage runs, because
     * loadPage, getPageTitle and the tab listener all branch on it.
     */
    int pi = 0;
    TextView cjcs, tgcs, hqxs;

    private List<BaseFragment> mPageList = new ArrayList<>();
    /**
     * Keeps the pages in the child fragment manager. hydrate returns the Fragment from mPageList,
     * populate adds it or re-attaches it by tag, and destroy detaches rather than removes it, so a
     * page's state survives swiping away. All operations go into mCurrentTransaction and are
     * committed together in finishUpdate.
     */
    QMUIPagerAdapter pagerAdapter = new QMUIPagerAdapter() {
        private FragmentTransaction mCurrentTransaction;
        private Fragment mCurrentPrimaryItem = null;

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // hydrate returns the Fragment itself, so a page view matches it when it is that
            // fragment's root view.
            return view == ((Fragment) object).getView();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles mirror the order loadPage used. With pi 0, position 0 is "每周一答" and 1 is
            // "活动答题"; otherwise the two are swapped.
            if (pi == 0) {
                if (position != 1) {
                    return "每周一答";
                }
                return "活动答题";
            } else {
                if (position != 1) {
                    return "活动答题";
                }
                return "每周一答";
            }
        }

        @Override
        protected Object hydrate(final ViewGroup container, final int position) {
            return mPageList.get(position);
        }

        @Override
        protected void populate(ViewGroup container, Object item, int position) {
            // The tag "lcf:<containerId>:<position>" lets a fragment already known to the child
            // manager be re-attached instead of being added a second time.
            String name = makeFragmentName(container.getId(), position);
            if (mCurrentTransaction == null) {
                mCurrentTransaction = getChildFragmentManager().beginTransaction();
            }
            Fragment fragment = getChildFragmentManager().findFragmentByTag(name);
            if (fragment != null) {
                mCurrentTransaction.attach(fragment);
            } else {
                fragment = (Fragment) item;
                mCurrentTransaction.add(container.getId(), fragment, name);
            }
            // Pages that are not the primary item are added with menu and user-visible hint off.
            // setPrimaryItem switches them on for the page being shown.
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
            mCurrentTransaction.detach((Fragment) item);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            // The container id is part of each fragment tag and is the add target, so a container
            // without an id is rejected up front.
            if (container.getId() == View.NO_ID) {
                throw new IllegalStateException("ViewPager with adapter " + this
                        + " requires a view id");
            }
        }

        @Override
        public int getCount() {
            // Fixed at two, matching the two fragments loadPage adds to mPageList.
            return 2;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (mCurrentTransaction != null) {
                // commitNowAllowingStateLoss runs the queued attach, add and detach operations
                // immediately and does not throw if state was already saved. Nulling the field
                // makes the next pass open a fresh transaction.
                mCurrentTransaction.commitNowAllowingStateLoss();
                mCurrentTransaction = null;
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object item) {
            Fragment fragment = (Fragment) item;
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

        /**
         * 根据view的id（container.getId()）和postion生成fragment的name。
         */
        private String makeFragmentName(int viewId, long id) {
            return "lcf:" + viewId + ":" + id;
        }
    };

    @Override
    protected View onCreateView() {
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.activity_other_exam, null);
        mTopBar = (QMUITopBar) inflate.findViewById(R.id.topbar);
        initTopBar();

        // pi stays 0 when there are no arguments or no "pi" key.
        Bundle data = getArguments();
        if (data != null) {
            pi = data.getInt("pi", 0);
        }
        mzydtj = (LinearLayout) inflate.findViewById(R.id.mzydtj);
        cjcs = (TextView) inflate.findViewById(R.id.cjcs);
        tgcs = (TextView) inflate.findViewById(R.id.tgcs);
        hqxs = (TextView) inflate.findViewById(R.id.hqxs);
        mTabSegment = (QMUITabSegment) inflate.findViewById(R.id.tabSegment);
        mContentViewPager = (FixedViewPager) inflate.findViewById(R.id.contentViewPager);
        // loadPage runs after pi is read because it decides the page order from it.
        loadPage();
        loadstatistics();
        return inflate;
    }

    public void loadPage() {
        if (pi == 0) {
            mPageList.add(WeeklyAnserrFragment.newInstance());
            mPageList.add(ActivityAnserFragment.newInstance());
        } else {
            mPageList.add(ActivityAnserFragment.newInstance());
            mPageList.add(WeeklyAnserrFragment.newInstance());
        }

        // mPageList must be filled before the adapter is set, since hydrate reads pages from it by
        // position.
        mContentViewPager.setAdapter(pagerAdapter);

        mTabSegment.setHasIndicator(true);

        mTabSegment.setupWithViewPager(mContentViewPager);
        mTabSegment.setMode(QMUITabSegment.MODE_FIXED);

        mTabSegment.addOnTabSelectedListener(new QMUITabSegment.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int index) {
                // The statistics block is visible only on the weekly tab, whose index is 0 when pi
                // is 0 and 1 otherwise.
                if (pi == 0) {
                    if (index == 0) {
                        mzydtj.setVisibility(View.VISIBLE);
                    } else {
                        mzydtj.setVisibility(View.GONE);
                    }
                } else {
                    if (index == 1) {
                        mzydtj.setVisibility(View.VISIBLE);
                    } else {
                        mzydtj.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onTabUnselected(int index) {

            }

            @Override
            public void onTabReselected(int index) {

            }

            @Override
            public void onDoubleTap(int index) {

            }
        });
    }

    QMUITipDialog loading = null;
    /**
     * Sent as "pagenum" in loadstatistics, and stays 1 in this class.
     */
    int page = 1;
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    /**
     * Sends one request with type 4. The reply's count.count goes to cjcs, xzyd.number to tgcs,
     * and xzyd.credithour to hqxs. Any missing key shows "0": a reply of {"count":{"count":"3"}}
     * with no xzyd shows 3, 0 and 0.
     */
    public void loadstatistics() {
        Map<String, String> map = new HashMap<>();
        JSONObject data = new JSONObject();
        data.put("pagenum", page);
        data.put("a_t", 1);
        data.put("appcustomeruuid", AppClient.APPUUID);
        data.put("type", 4);
        map.put("requestvalue", JWTUtil.createJWT(AppClient.UID, data.toJSONString(), 600000L, null));
        mCompositeSubscription.add(AppClient.getApiService()
                .getotherExamstatistics(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {
                    @Override
                    protected void onSuccess(final JSONObject response) {
                        if (response.containsKey("count")) {
                            cjcs.setText(response.getJSONObject("count").getString("count"));
                        } else {
                            cjcs.setText("0");
                        }
                        if (response.containsKey("xzyd")) {
                            if (response.getJSONObject("xzyd").containsKey("number")) {
                                tgcs.setText(response.getJSONObject("xzyd").getString("number"));
                            } else {
                                tgcs.setText("0");
                            }
                            if (response.getJSONObject("xzyd").containsKey("credithour")) {
                                hqxs.setText(response.getJSONObject("xzyd").getString("credithour"));
                            } else {
                                hqxs.setText("0");
                            }
                        } else {
                            tgcs.setText("0");
                            hqxs.setText("0");
                        }
                    }
                }));
    }

    private void initTopBar() {
        mTopBar.setTitle(R.string.app_name);
    }

    /**
     * i becomes the "pi" argument: 0 puts the weekly page first, and any other value puts the
     * activity page first.
     */
    public static OtherExamFragment newInstance(Integer i) {
        OtherExamFragment fragment = new OtherExamFragment();
        Bundle p = new Bundle();
        p.putInt("pi", i);
        fragment.setArguments(p);
        return fragment;
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }

}
