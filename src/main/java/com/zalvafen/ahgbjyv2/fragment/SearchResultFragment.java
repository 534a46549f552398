/*
 * Shows search results of one kind as a list and opens the matching detail screen when a row is
 * tapped. The kind comes from the "type" argument set by newInstance. loadData(key) signs a JSON
 * query into a token and sends it to one of three endpoints chosen by that kind. Each successful
 * reply replaces the shared datas list, which the inner adapter reads on every bind and click.
 * Each row shows a colored badge and a label derived from its "datetype" value, and its title and
 * content rendered as HTML. A tap routes by that same value to a web page, a course screen or a
 * thematic class screen.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.span.QMUIAlignMiddleImageSpan;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.util.QMUIDrawableHelper;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.course.WeikeListFragment;
import com.zalvafen.ahgbjyv2.model.CourseDetail;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.model.Types;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SearchResultFragment extends BaseFragment {
    /**
     * Side length in pixels of the square badge drawn before each row's label; set to 10dp in
     * onCreateView before any row can bind, then read by getcolor.
     */
    int alignMiddleIconLength=0;
    /**
     * Width, in characters, that the badge span reserves in the label text.
     */
    final float spanWidthCharacterCount = 1f;
    RecyclerView recyclerView;
    SearchResultAdapter adapter;
    /**
     * Page number sent in each search request, alongside a fixed count of 10.
     */
    int page = 1;
    /**
     * Holds the search subscription and the course-detail subscription.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * Rows behind the adapter; each map must carry "title", "iid", "content" and "datetype"
     * values, because onBindViewHolder calls toString or casts on each of them.
     */
    List<Map<String, Object>> datas = new ArrayList<>();
    /**
     * Search kind from the arguments; it picks the endpoint in getAction and is also sent in the
     * request body.
     */
    int type = 0;

    /**
     * Requires arguments holding "type", as newInstance provides; getArguments() would otherwise
     * return null here. No request is started; the list stays empty until loadData is called with
     * a key.
     */
    protected View onCreateView() {
        type = this.getArguments().getInt("type");
        // Converts 10dp to pixels for the current screen, e.g. 30px at a density of 3.0.
        alignMiddleIconLength= QMUIDisplayHelper.dp2px(getContext(),10);
        View fragment = LayoutInflater.from(getContext()).inflate(R.layout.search_result, null);
        recyclerView = (RecyclerView) fragment.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(fragment.getContext());


        recyclerView.setLayoutManager(layoutManager);
        adapter = new SearchResultAdapter();
        recyclerView.setAdapter(adapter);
        return fragment;
    }

    /**
     * Maps the kind to an endpoint: 0, 1 and 2 go to listsearch0, listsearch1 and listsearch2. Any
     * other value returns null, so type must be 0, 1 or 2 before loadData runs.
     */
    private Observable getAction(int type, Map<String, String> params) {
        if (type == 0) {
            return AppClient.getApiService().listsearch0(params);
        } else if (type == 1) {
            return AppClient.getApiService().listsearch1(params);
        } else if (type == 2) {
            return AppClient.getApiService().listsearch2(params);
        }
        return null;

    }

    /**
     * Runs the request on the io scheduler and delivers the reply on the main thread, so datas and
     * the adapter are only touched on the UI thread.
     */
    public void loadData(String key) {
        Map<String, String> params = new HashMap<>();
        JSONObject json = new JSONObject();
        json.put("page", page);
        json.put("count", 10);
        json.put("key", key);
        json.put("oorganid", AppClient.OORGANID);
        json.put("type", type);
        json.put("appcustomeruuid", AppClient.APPUUID);
        // The whole JSON body travels as a single JWT string under the "requestvalue" form key,
        // with AppClient.UID as the first argument.
        params.put("requestvalue", JWTUtil.createJWT(AppClient.UID, json.toJSONString(), 600000L, null));
        mCompositeSubscription.add(getAction(type, params).
                subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<List<Map<String, Object>>>() {
                    @Override
                    protected void onSuccess(List<Map<String, Object>> list) {
                        // Each reply replaces the rows rather than appending to them. All four
                        // branches below do the same add and notify, so the list always shows
                        // exactly this reply, e.g. 7 rows on page 1 or 10 rows on a later page.
                        datas.clear();
                        if (page == 1) {
                            if (list.size() < 10) {
                                datas.addAll(list);
                                adapter.notifyDataSetChanged();
                            } else {
                                datas.addAll(list);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            if (list.size() < 10) {
                                datas.addAll(list);
                                adapter.notifyDataSetChanged();
                            } else {
                                datas.addAll(list);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    protected void onFailure(ResultResponse r) {
                        // Code 4 opens the login screen. Code 2 empties the list so that results
                        // for an earlier key do not stay on screen. Other codes leave the list as
                        // it was.
                        if (r.code == 4) {
                            startFragment(LoginFragment.newInstance(null));
                        }
                        if (r.code == 2) {
                            datas.clear();
                            adapter.notifyDataSetChanged();
                        }

                    }
                }));
    }

    /**
     * Stores the kind under "type" so onCreateView can read it back after the fragment is created.
     */
    public static SearchResultFragment newInstance(int type) {

        SearchResultFragment fragment = new SearchResultFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }

    public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.CourseItemViewHolder> {
        @Override
        public CourseItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            View wrap = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.searchlist_itemview, viewGroup, false);
            CourseItemViewHolder viewHolder = new CourseItemViewHolder(wrap);
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // T1, T2, T3, T5, T6, T9 and T11 open the detail page on AppClient.HOST, with
                    // the enum's number as the type and the row id as the id. T4 treats the id as
                    // a complete URL. T10 appends the id to AppClient.HOST. T0 looks up the course
                    // first. T7 opens the thematic class screen. T8 has no case, so tapping it
                    // does nothing.
                    switch (viewHolder.types){
                        case T1:
                            startFragment(WebViewFragment.newInstance(AppClient.HOST+"/api/page/ueDetail.do?type=1&id="+viewHolder.id,true));
                            break;
                        case T2:
                            startFragment(WebViewFragment.newInstance(AppClient.HOST+"/api/page/ueDetail.do?type=2&id="+viewHolder.id,true));
                            break;
                        case T4:
                            startFragment(WebViewFragment.newInstance(viewHolder.id,true));
                            break;
                        case T3:
                            startFragment(WebViewFragment.newInstance(AppClient.HOST+"/api/page/ueDetail.do?type=3&id="+viewHolder.id,true));
                            break;
                        case T0:
                            gotocourse(viewHolder.id);
                            break;
                        case T7:
                            Bundle bundle=new Bundle();
                            bundle.putString("id",viewHolder.id);
                            startFragment(ThematicClassDetailFragment.newInstance(bundle));
                            break;
                        case T6:
                            startFragment(WebViewFragment.newInstance(AppClient.HOST+"/api/page/ueDetail.do?type=6&id="+viewHolder.id,true));
                            break;
                        case T5:
                            startFragment(WebViewFragment.newInstance(AppClient.HOST+"/api/page/ueDetail.do?type=5&id="+viewHolder.id,true));
                            break;
                        case T9:
                            startFragment(WebViewFragment.newInstance(AppClient.HOST+"/api/page/ueDetail.do?type=9&id="+viewHolder.id,true));
                            break;
                        case T10:
                            startFragment(WebViewFragment.newInstance(AppClient.HOST+viewHolder.id,true));
                            break;
                        case T11:
                            startFragment(WebViewFragment.newInstance(AppClient.HOST+"/api/page/ueDetail.do?type=11&id="+viewHolder.id,true));
                            break;
                    }
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(CourseItemViewHolder viewHolder, int position) {

            // Builds text such as "[icon][label]"; the span set below replaces the first six
            // characters, which spell exactly "[icon]", with the badge.
            SpannableString allText = new SpannableString("[icon][" + gettype(position) + "]");
            Drawable badge = getcolor(position);
            if (badge != null) {
                badge.setBounds(0, 0, badge.getIntrinsicWidth(), badge.getIntrinsicHeight());
            }
            QMUIAlignMiddleImageSpan span = new QMUIAlignMiddleImageSpan(badge, QMUIAlignMiddleImageSpan.ALIGN_MIDDLE, spanWidthCharacterCount);
            // Covers indices 0 to 5; with INCLUSIVE_EXCLUSIVE, text inserted at the start would
            // join the span and text inserted at index 6 would not.
            allText.setSpan(span, 0, 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            viewHolder.resulttype.setText(allText);
            String title = datas.get(position).get("title").toString();
             viewHolder.id=datas.get(position).get("iid").toString();
            // fromHtml renders any markup in the returned title, such as highlight tags, instead
            // of showing it as literal text.
            viewHolder.title.setText(Html.fromHtml(title));
            String s = datas.get(position).get("content").toString();
            viewHolder.content.setText(Html.fromHtml(s));
            // Saves the row's kind on the holder so the click listener can route without going
            // back to datas.
            viewHolder.types= Types.valueOf((String) datas.get(position).get("datetype"));


        }

        /**
         * Turns the row's "datetype" name into its enum constant and returns that constant's
         * display message.
         */
        private String gettype(int position) {
            Types type = Types.valueOf((String) datas.get(position).get("datetype"));
            if (type == null) {
                return "未知";
            }
            return type.getMsg();
        }


        @Override
        public int getItemCount() {
            return datas.size();
        }

        /**
         * Each position gets its own view type, so a recycled holder is only reused for the same
         * position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Ids equal positions, so they change whenever rows shift.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Keeps the row's views, together with the id and kind of the row bound to it last, for
         * use by the click listener.
         */
        public class CourseItemViewHolder extends RecyclerView.ViewHolder {
            View selfview;
            TextView resulttype;
            TextView title;
            TextView content;
            String id;
            Types types;

            public CourseItemViewHolder(View itemView) {
                super(itemView);
                this.selfview = itemView;
                this.resulttype = (TextView) itemView.findViewById(R.id.resulttype);
                this.title = (TextView) itemView.findViewById(R.id.title);
                this.content=(TextView)itemView.findViewById(R.id.content);
            }

        }
        /**
         * Shows a loading dialog while the course detail for cid is fetched. A microcourse value
         * of 1 opens the micro-lecture list; any other value opens the course player with "ztb"
         * set to 0. Both screens receive cid. Failures and errors close the dialog and show a
         * toast before passing to the base callback.
         */
        private void gotocourse(String cid) {
            final QMUITipDialog loading = new QMUITipDialog.Builder(getContext())
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord("正在加载...")
                    .create();
            loading.show();
            Map<String, String> params = new HashMap<>();
            JSONObject json = new JSONObject();
            json.put("appcustomeruuid", AppClient.APPUUID);
            json.put("cid", cid);
            params.put("requestvalue", JWTUtil.createJWT(AppClient.UID, json.toJSONString(), 600000L, null));
            mCompositeSubscription.add(AppClient.getApiService().getCourseDetail(params).
                    subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SubscriberCallBack<CourseDetail>() {
                        @Override
                        protected void onSuccess(CourseDetail courseDetail) {
                            loading.dismiss();
                            if (courseDetail.getMicrocourse() == 1) {
                                Bundle bundle = new Bundle();
                                bundle.putString("cid", cid);
                                WeikeListFragment fragment = WeikeListFragment.newInstance(bundle);
                                startFragment(fragment);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("cid", cid);
                                bundle.putInt("ztb", 0);
                                BaseFragment fragment = LearnCourseFragment.newInstance(bundle);
                                startFragment(fragment);
                            }
                        }

                        @Override
                        protected void onFailure(ResultResponse resultResponse) {
                            loading.dismiss();
                            ToastUtils.showToastLong("加载失败,请稍后重试");
                            super.onFailure(resultResponse);
                        }

                        @Override
                        protected void onError() {
                            loading.dismiss();
                            ToastUtils.showToastLong("加载失败,请稍后重试");
                            super.onError();
                        }
                    }));
        }
    }
    /**
     * Picks a color for the row's kind and returns a square drawable alignMiddleIconLength pixels
     * on each side. T0 and T9 share theme_1, and T1 and T10 share theme_2. T2 has no case and so
     * falls to default, giving theme_3. Every branch overwrites the initial value.
     */
    private Drawable getcolor(int position) {
        Types tp = Types.valueOf((String) datas.get(position).get("datetype"));
        int color = R.color.app_color_theme_2;
        switch (tp) {
            case T0:
                color = R.color.app_color_theme_1;
                break;
            case T3:
                color = R.color.app_color_theme_4;
                break;
            case T4:
                color = R.color.app_color_theme_5;
                break;
            case T5:
                color = R.color.app_color_theme_6;
                break;
            case T6:
                color = R.color.app_color_theme_7;
                break;
            case T7:
                color = R.color.app_color_theme_8;
                break;
            case T8:
                color = R.color.app_color_theme_9;
                break;
            case T9:
                color = R.color.app_color_theme_1;
                break;
            case T1:
            case T10:
                color = R.color.app_color_theme_2;
                break;
            case T11:
                color = R.color.app_color_blue;
                break;
            default:
                color = R.color.app_color_theme_3;
                break;

        }

        // The 20dp value is passed as the corner radius, which is more than half of the 10dp side.
        // getResources and getContext require the fragment to be attached.
        return QMUIDrawableHelper.createDrawableWithSize(getResources(), alignMiddleIconLength, alignMiddleIconLength, QMUIDisplayHelper.dp2px(getContext(), 20), ContextCompat.getColor(getContext(), color));
    }
}
