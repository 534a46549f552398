/*
 * Search screen that combines a floating search box with a tabbed pager of SearchResultFragment
 * pages. Typing sends the text to loadSuggest, whose result replaces the suggestion list.
 * Submitting text or picking a suggestion calls doquery, which passes the query to every result
 * fragment kept in mlist. The pager shows three tabs (课程, 通知公告, 新闻), or only 课程 when the arguments
 * set FROMCOURSE. Its adapter manages the pages as child fragments through one pending
 * FragmentTransaction: populate and destroy fill it and finishUpdate commits it.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.qmuiteam.qmui.arch.QMUIFragment;
import com.qmuiteam.qmui.widget.QMUIPagerAdapter;
import com.qmuiteam.qmui.widget.QMUITabSegment;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.zalvafen.ahgbjyv2.R;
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

public class SearchFragment extends BaseFragment {
    FloatingSearchView floating_search_view;
    QMUITopBar mTopBar;
    ViewPager mContentViewPager;
    QMUITabSegment mTabSegment;
    /**
     * Read from the FROMCOURSE argument; true limits the pager to a single tab.
     */
    boolean iscourse=false;
    /**
     * Text of the last query that was submitted or picked.
     */
    String tquery;
       /**
        * Every page fragment that hydrate has created, in creation order; doquery sends each query
        * to all of them.
        */
       List<SearchResultFragment> mlist=new ArrayList<>();
       QMUITipDialog loading=null;
       int page=1;
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    @Override
    protected View onCreateView() {
        Bundle bundle=getArguments();
        if(bundle!=null)
        {
            // Without arguments, iscourse stays false and all three tabs appear.
            iscourse=bundle.getBoolean("FROMCOURSE");
        }
        View root = LayoutInflater.from(getContext()).inflate(R.layout.search, null);
        this.floating_search_view =(FloatingSearchView)root.findViewById(R.id.floating_search_view);
        floating_search_view.bringToFront();
        this.mTopBar = (QMUITopBar)root.findViewById(R.id.topbar);
        this.mTabSegment=(QMUITabSegment)root.findViewById(R.id.tabSegment);
        this.mContentViewPager=(ViewPager)root.findViewById(R.id.contentViewPager);
        floating_search_view.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener(){ @Override
        public void onSearchTextChanged(String oldQuery, String newQuery) {
            // Going from non-empty to empty text clears the suggestions. Any other change,
            // including empty to empty, requests suggestions for the new text.
            if(!oldQuery.equals("")&&newQuery.equals(""))
            {
                floating_search_view.clearSuggestions();
            }else
            {
                loadSuggest(newQuery);
            }

        }

    });
        floating_search_view.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
                // Picking a suggestion runs the search with its text, then clears the list and
                // takes focus off the box.
                page=1;
                doquery(searchSuggestion.getBody());
                tquery=searchSuggestion.getBody();
                floating_search_view.clearSuggestions();
                floating_search_view.clearSearchFocus();
            }
            @Override
            public void onSearchAction(String query) {
                page=1;
                doquery(query);tquery=query;
            }
        });
        initTopBar();
        initTabAndPager();
        return root;
    }
    private void initTabAndPager() {
        QMUIPagerAdapter mpad=new QMUIPagerAdapter() {
            /**
             * 判断instantiateItem(ViewGroup, int)函数所返回来的Key与一个页面视图是否是 原先的那个
             */
            @Override
            public boolean isViewFromObject(View view, Object o) {
                // Pages are fragments, so a view matches a page object when it is that fragment's
                // root view.
                return view == ((Fragment) o).getView();
            }

            /**
             * 获取当前窗体界面数
             */
            @Override
            public int getCount() {
                if(iscourse)
                    return 1;
                else
                    return 3;
            }

            /**
             * 根据当前的adapter的界面，获取对应页面的Title
             */
            @Override
            public CharSequence getPageTitle(int position) {

                // Positions 0 to 2 have their own titles. Any other position, and every position
                // in course mode, is titled 课程.
                if(iscourse==false)
                {
                    switch (position)
                    {
                        case 0:return "课程";
                        case 1:return "通知公告";
                        case 2:return "新闻";
                        default:return "课程";
                    }

                }else {
                    return "课程";
                }
            }

            /**
             * 初始化position位置的界面
             */
            @Override
            protected Object hydrate(ViewGroup container, int position) {
                // Each page gets its position, and the new fragment is recorded in mlist so
                // doquery can reach it.
                SearchResultFragment nf=SearchResultFragment.newInstance(position);
                mlist.add(nf);
                return  nf;
            }

            /**
             * 对超出范围的资源进行销毁
             */
            @Override
            protected void destroy(ViewGroup container, int position, Object object) {
                // Detaching instead of removing keeps the fragment and its tag in the child
                // fragment manager, so populate can find it again and reattach it.
                if (mCurrentTransaction == null) {
                    mCurrentTransaction = getChildFragmentManager().beginTransaction();
                }
                mCurrentTransaction.detach((Fragment) object);
            }

            private Fragment mCurrentPrimaryItem = null;
            private FragmentTransaction mCurrentTransaction;
            /**
             * 表示对池中缓存的重新命名
             */
            private String makeFragmentName(int viewId, long id) {
                // For a container with id 100 and position 2, the tag is "newsfragment:100:2";
                // populate uses it to tell whether the page already exists.
                return "newsfragment:" + viewId + ":" + id;
            }

            /**
             * 具体View进行实例化显示
             */
            @Override
            protected void populate(ViewGroup container, Object view, int position) {
                String name = makeFragmentName(container.getId(), position);
                if (mCurrentTransaction == null) {
                    mCurrentTransaction = getChildFragmentManager().beginTransaction();
                }

                // If a fragment with this tag exists, it is reattached and the passed object is
                // ignored; otherwise the passed fragment is added under the tag.
                Fragment fragment = getChildFragmentManager().findFragmentByTag(name);
                if (fragment != null) {
                    mCurrentTransaction.attach(fragment);
                } else {
                    fragment = (Fragment) view;
                    mCurrentTransaction.add(container.getId(), fragment, name);
                }


                // A page that is not the current one starts with its menu and user-visible hint
                // turned off, until setPrimaryItem switches them on for the shown page.
                if (fragment != mCurrentPrimaryItem) {
                    fragment.setMenuVisibility(false);
                    fragment.setUserVisibleHint(false);
                }
            }

            /**
             * 检查容器是否设置了id
             */
            @Override
            public void startUpdate(ViewGroup container) {
                // Tags and add() both use the container id, so a pager without an id fails here
                // before any transaction is built.
                if (container.getId() == View.NO_ID) {
                    throw new IllegalStateException("ViewPager with adapter " + this
                            + " requires a view id");
                }
            }

            /**
             * 完成逻辑窗体显示
             */
            @Override
            public void finishUpdate(ViewGroup container) {
                if (mCurrentTransaction != null) {
                    // Runs the queued adds, attaches and detaches at once, even after state has
                    // been saved; resetting to null makes the next update start a fresh
                    // transaction.
                    mCurrentTransaction.commitNowAllowingStateLoss();
                    mCurrentTransaction = null;
                }
            }

            /**
             * 设置主页面
             */
            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                Fragment fragment = (Fragment) object;
                // Acts only on a page change: the old page loses its menu and visible hint, and
                // the new one gains them.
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
        };
        // Every tab is created up front, so each one gets the query that doquery hands out.
        mContentViewPager.setOffscreenPageLimit(2);
        mContentViewPager.setAdapter(mpad);
        // Tab titles come from getPageTitle, and the selected tab follows the pager.
        mTabSegment.setupWithViewPager(mContentViewPager);
        mTabSegment.setMode(QMUITabSegment.MODE_FIXED);
    }
    /**
     * Requests completions for key, with the app uuid and organisation id in a signed requestvalue
     * field. Each returned string becomes a suggestion whose body is that string, and the new list
     * replaces the shown one. Only the success case changes the view.
     */
    private void loadSuggest(String key)
    {
        Map<String,String> params=new HashMap<>();
        JSONObject object=new JSONObject();
        object.put("key",key);
        object.put("appcustomeruuid",AppClient.APPUUID);
        object.put("oorganid",AppClient.OORGANID);
        params.put("requestvalue",JWTUtil.createJWT(AppClient.UID,object.toJSONString(),10*60*1000,null));
        mCompositeSubscription.add(AppClient.getApiService().searchcompletion(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<List<String>>() {
                    @Override
                    protected void onSuccess(List<String> strings) {
                        List<SearchSuggestion> data=new ArrayList<>();
                        for(final String str:strings)
                        {
                            data.add(new SearchSuggestion() {
                                @Override
                                public String getBody() {
                                    return str;
                                }
                                @Override
                                public void writeToParcel(Parcel dest, int flags) {
                                    // The suggestion is parceled as its string followed by the int
                                    // 0.
                                    dest.writeString(str);
                                    dest.writeInt(0);
                                }

                                @Override
                                public int describeContents() {
                                    return 0;
                                }
                            });
                        }
                        floating_search_view.swapSuggestions(data);
                    }
                }));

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

    /**
     * The bundle may be null, or may carry FROMCOURSE to limit the pager to the course tab.
     */
    public static BaseFragment newInstance(Bundle bundle) {
        SearchFragment fragment=new SearchFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    protected boolean handlerBackPress() {
        return false;
    }
    private void doquery(String key)
    {
        // A null query is ignored. Any other query, including an empty one, goes to every result
        // fragment.
        if(key==null)
        {
            return;
        }
        // Pages that hydrate has not yet created are not in mlist and do not receive this query.
        for(SearchResultFragment srf:mlist)
        {
           srf.loadData(key);
        }

    }
}
