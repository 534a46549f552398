/*
 * Hosts one web page in AgentWeb below a QMUI top bar and adds back, forward and refresh buttons.
 * onCreateView inflates the layout, wires the buttons, builds a ScrollAgentWebView sized to sit
 * under the bar, and loads the URL from the arguments. The buttons reach the page only through
 * mAgentWeb, which is assigned last in that method. Both the top bar's back button and the back
 * key open a two-button confirmation dialog before the page is left.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.just.agentweb.AgentWeb;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.utils.DeviceUtils;
import com.zalvafen.ahgbjyv2.widget.ScrollAgentWebView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows the web page passed to newInstance under a top bar, with a back/forward/refresh bar that
 * appears for a short time when the page view reports a scroll.
 */
public class ControlBarWorkViewFragment extends BaseFragment {
    private AgentWeb mAgentWeb;
    private TextView btnBack;
    private TextView btnForward;
    private TextView btnRefresh;
    private TextView btnMenu;
    /**
     * After creation, only the scroll listener changes its visibility.
     */
    LinearLayout navbar;
    /**
     * The URL travels in the arguments bundle under "url", so it is still there when the fragment
     * is recreated. onCreateView reads it back with the same key.
     */
    public static ControlBarWorkViewFragment newInstance(String url) {
        ControlBarWorkViewFragment fragment = new ControlBarWorkViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected boolean handlerBackPress() {
        // Starts true. The "退出" action sets it to false only after popBackStack().
        AtomicBoolean exit = new AtomicBoolean(true);
        // A new dialog is built on every back press; no reference to it is kept.
        QMUIDialog dialog = new QMUIDialog.MessageDialogBuilder(getContext())
                .setTitle("是否退出")
                .setMessage("是否退出电子图书馆")
                .addAction("退出", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                        // Popping the back stack here is the only way the back key leaves this
                        // page.
                        popBackStack();
                        exit.set(false);
                    }
                })
                .addAction("不退出", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                        exit.set(true);
                    }
                })
                .create();
        // show() returns before any button is tapped, so the value read below is the initial true.
        dialog.show();
        // The dialog cannot be dismissed with the back key or by tapping outside, so the user has
        // to pick one of the two actions.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Returning true tells BaseFragment the key is handled, so it does not pop the page itself
        // while the dialog is open.
        return exit.get();
    }
    /**
     * Assigned in onCreateView; initTopBar relies on it being set first.
     */
    QMUITopBar mTopBar;

    @Override
    protected View onCreateView() {
        // The root of this layout must be a RelativeLayout, because it is cast to one as the
        // AgentWeb parent below.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.activity_auto_hiden_toolbar, null);
    mTopBar = view.findViewById(R.id.topbar);
    // The fragment must be created through newInstance: the bundle is dereferenced below to read
    // "url", and another constructor path leaves it null.
    Bundle bundle = getArguments();
    initView(view);
    navbar = (LinearLayout) view.findViewById(R.id.navbar);
    // The navigation bar starts hidden and is shown only by the scroll listener.
    navbar.setVisibility(View.GONE);
    // The custom web view is handed to AgentWeb below, so its scroll callback is what shows the
    // button bar.
    final ScrollAgentWebView webView = new ScrollAgentWebView(getContext());
    // The web view is 36dp shorter than the screen and pushed down by a 36dp top margin, leaving
    // that band for the top bar. Example: a 1920px-high screen at density 3 gives 36dp = 108px, so
    // the height is 1812px.
    int webViewHeight = DeviceUtils.getScreenSize(getContext()).y - QMUIDisplayHelper.dp2px(getContext(), 36);
    // Full width; the height is the screen height less the band computed above.
    final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, webViewHeight);
    lp.setMargins(0,QMUIDisplayHelper.dp2px(getContext(), 36),0,0);
        // The listener is set before the view goes to AgentWeb, so scrolls reported from the first
        // load already reach it.
        webView.setListener(new ScrollAgentWebView.OnShowbarListener() {
        @Override
        public void show() {
            navbar.setVisibility(View.VISIBLE);
        // Each show() posts its own hide after 1500 ms. A hide posted earlier still fires, so the
        // bar can disappear sooner than 1.5s after the latest scroll.
        navbar.postDelayed(new Runnable() {
        @Override
        public void run() {
            // Because every show() posts its own hide, many scrolls in a row queue many hides; any
            // one of them hides the bar.
            navbar.setVisibility(View.GONE); //1.5s后隐藏
        }
    }, 1500);
        }
    });
    // The web view is inserted at child index 1 of the root layout, so children added earlier keep
    // their order.
    mAgentWeb = AgentWeb.with(this)//传入Activity# or Fragment
        .setAgentWebParent((RelativeLayout) view, 1, lp)//传入AgentWeb 的父控件
        .useDefaultIndicator(-1, 3)// 设置进度条颜色与高度，-1为默认值，高度为3，单位为dp。
            .setWebView(webView)
        .createAgentWeb()//创建AgentWeb。
        .ready()//设置 WebSettings。
        .go(bundle.getString("url"));

        // Runs after inflation, because mTopBar is assigned from the inflated view above.
        initTopBar();
        // The same root view holds the top bar, the button bar and the inserted web view.
        return view;
}

    /**
     * Adds the back button and the title. It runs after inflation because mTopBar comes from the
     * inflated view.
     */
    private void initTopBar() {

        // Tapping this button opens a dialog and does not go back at once.
        mTopBar.addLeftBackImageButton()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same confirmation as handlerBackPress, also not cancelable. Only "退出"
                        // leaves the screen.
                        QMUIDialog dialog = new QMUIDialog.MessageDialogBuilder(getContext())
                                .setTitle("是否退出")
                                .setMessage("是否退出电子图书馆")
                                .addAction("退出", new QMUIDialogAction.ActionListener() {
                                    @Override
                                    public void onClick(QMUIDialog dialog, int index) {
                                        dialog.dismiss();
                                        popBackStack();
                                    }
                                })
                                .addAction("不退出", new QMUIDialogAction.ActionListener() {
                                    @Override
                                    public void onClick(QMUIDialog dialog, int index) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        dialog.show();
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);

                    }
                });
        // The title comes from the app name string resource, not from the loaded page.
        mTopBar.setTitle(R.string.app_name);
}
    /**
     * mAgentWeb is assigned later in onCreateView. These listeners read it only when clicked, so
     * it is set by then.
     */
    private void initView(View view) {
        btnBack = view.findViewById(R.id.btn_back);
        btnForward = view.findViewById(R.id.btn_forward);
        btnRefresh = view.findViewById(R.id.btn_refresh);
        // The three listeners are set here, before the web view exists, and reach it through
        // mAgentWeb only when tapped.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking the history first turns an empty history into a "无法后退" toast instead of
                // a silent no-op.
                if (mAgentWeb.getWebCreator().getWebView().canGoBack()) {
                    // Going back uses AgentWeb's back(), while going forward below calls the
                    // WebView directly.
                    mAgentWeb.back();
                } else
                    Toast.makeText(getContext(), "无法后退", Toast.LENGTH_SHORT).show();
            }
        });

        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the back button: it checks the forward history first and shows "无法前进"
                // when there is none.
                if (mAgentWeb.getWebCreator().getWebView().canGoForward())
                    mAgentWeb.getWebCreator().getWebView().goForward();
                else
                    Toast.makeText(getContext(), "无法前进", Toast.LENGTH_SHORT).show();

            }
        });

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads the current page with no check and no feedback.
                mAgentWeb.getWebCreator().getWebView().reload();
            }
        });
    }

    /**
     * getvip() is not called anywhere in this class.
     */
    private String getvip() {
        return "https://iyuezhi.apabi.com/nr2kserver/wx/index?orgCode=ahgbwlxy";
    }



}
