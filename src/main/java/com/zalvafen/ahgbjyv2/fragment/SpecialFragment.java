/*
 * Shows thematic classes as an auto-playing image banner under a top bar with a back button.
 * onCreateView sets up the bar and immediately calls loadData. loadData requests the first 10
 * classes with a signed token and turns each class into a banner model holding its image path,
 * name and link. initBanner prefixes each image path with a fixed resource base, sets the banner's
 * style, animation and timing, and opens the tapped model's link in a web view.
 * SpecialclassAdapter binds classes to list items: it loads each image with Picasso and opens the
 * class's link on AppClient.HOST when the image is tapped.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.squareup.picasso.Picasso;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.adapter.BaseRecyclerAdapter;
import com.zalvafen.ahgbjyv2.adapter.RecyclerViewHolder;
import com.zalvafen.ahgbjyv2.model.BannerModel;
import com.zalvafen.ahgbjyv2.model.SpecialClass;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.GlideImageLoader;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * 专题班列表
 */

public class SpecialFragment extends BaseFragment {
    /**
     * Bound in onCreateView before initTopBar configures it.
     */
    QMUITopBar mTopBar;
    Banner banner;
    /**
     * Page number sent with the class request, paired with a fixed count of 10.
     */
    int page = 1;
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    SpecialclassAdapter adapter;
    List<SpecialClass> sclist = new ArrayList<>();
    /**
     * Banner models from the latest initBanner call, in the same order as the banner's images.
     */
    List<BannerModel> bm=null;

    @Override
    protected View onCreateView() {
        View fragment = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_spclass, null);
        mTopBar = (QMUITopBar) fragment.findViewById(R.id.topbar);
        banner = (Banner) fragment.findViewById(R.id.banner);
        initTopBar();
        loadData();
        return fragment;
    }

    private void loadData() {
        Map<String, String> params = new HashMap<>();
        JSONObject json = new JSONObject();
        json.put("page", page);
        json.put("count", 10);
        json.put("appcustomeruuid", AppClient.APPUUID);
        json.put("oorganid", AppClient.OORGANID);
        params.put("requestvalue", JWTUtil.createJWT(AppClient.UID, json.toJSONString(), 600000L, null));
        mCompositeSubscription.add(AppClient.getApiService().getsepical(params).
                subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<List<SpecialClass>>() {
                    @Override
                    protected void onSuccess(List<SpecialClass> list) {
                       // Builds one model per class in reply order, so banner position i maps to
                       // class i.
                       List<BannerModel> bm=new ArrayList<>();
                        for (SpecialClass s : list) {
                           BannerModel m=new BannerModel();
                           m.setImagePath(s.getAppimagePath());
                           m.setName(s.getName());
                           m.setValue(s.getAppurl());
                           bm.add(m);
                        }
                        initBanner(bm);
                    }
                }));
    }

    /**
     * Fills list_path and list_title in parallel from bm. The click listener indexes bm by the
     * banner position and opens the model's value as a full URL, with no host prefix.
     */
    private void initBanner(List<BannerModel> bm) {
        List<String> list_path = new ArrayList<>();
        this.bm=bm;
        List<String> list_title=new ArrayList<>();
        for (BannerModel m : bm) {
            // Image paths arrive relative to the site's resource folder, so a fixed base is
            // prepended.
            list_path.add("http://www.training.example/resources/"+m.getImagePath());
            list_title.add(m.getName());
        }
        banner.setImageLoader(new GlideImageLoader());
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                BannerModel s=bm.get(position);
                startFragment(WebViewFragment.newInstance(s.getValue(), true));
            }
        });
        //设置banner样式
        banner.setBannerStyle(1);
        //设置图片加载器
        banner.setImageLoader(new GlideImageLoader());
        //设置图片集合
        banner.setImages(list_path);
        //设置banner动画效果
        banner.setBannerAnimation(Transformer.DepthPage);
        //设置自动轮播
        banner.isAutoPlay(true);
        //设置轮播时间
        banner.setDelayTime(3000);
        //设置指示器位置（当banner模式中有指示器时）
        banner.setIndicatorGravity(6);
        //banner设置方法全部调用完毕时最后调用
        banner.start();
    }

    /**
     * The back button pops this fragment off the stack; the title is the app name.
     */
    private void initTopBar() {
        mTopBar.addLeftBackImageButton()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popBackStack();
                    }
                });
        mTopBar.setTitle(R.string.app_name);
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }

    /**
     * Binds each class to an sc_item view; the image is cropped to fill the view, and a tap opens
     * AppClient.HOST joined with the class's url.
     */
    class SpecialclassAdapter extends BaseRecyclerAdapter<SpecialClass> {
        public SpecialclassAdapter(Context context, List<SpecialClass> datas) {
            super(context, datas);
        }

        @Override
        public void bindData(RecyclerViewHolder holder, int position, SpecialClass item) {
            // Picasso loads the image asynchronously; calling into on the same ImageView replaces
            // any earlier request for that view when it is recycled.
            Picasso.get()
                    .load("http://www.training.example/resources/" + item.getImagePath())
                    .into(holder.getImageView(R.id.imgs));
            holder.getImageView(R.id.imgs).setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.getImageView(R.id.imgs).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFragment(WebViewFragment.newInstance(AppClient.HOST + item.getUrl(), true));
                }
            });

        }

        @Override
        public int getItemLayoutId(int viewType) {
            return R.layout.sc_item;
        }
    }
}
