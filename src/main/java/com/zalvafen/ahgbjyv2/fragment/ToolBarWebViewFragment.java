/*
 * Hosts a full-screen AgentWeb page under a QMUI top bar, opened at the signed URL from getvip.
 * Navigation buttons for back, forward and refresh sit in a bar that stays hidden until the custom
 * ScrollAgentWebView fires its show callback, and then shows for 1.5 seconds. onCreateView wires
 * the buttons through initView first, builds the web view and only then assigns mAgentWeb, so the
 * button listeners read that field at click time. The top bar's back button and handlerBackPress
 * both show the same non-cancellable exit dialog, whose exit action pops this fragment.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.just.agentweb.AgentWeb;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.utils.DeviceUtils;
import com.zalvafen.ahgbjyv2.widget.ScrollAgentWebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class ToolBarWebViewFragment extends BaseFragment {

    private AgentWeb mAgentWeb;
    private TextView btnBack;
    private TextView btnForward;
    private TextView btnMenu;
    private TextView btnRefresh;
    LinearLayout navbar;
    QMUITopBar mTopBar;

    @Override
    protected boolean handlerBackPress() {
        // An AtomicBoolean lets the anonymous listeners write the flag, since a captured local
        // must be effectively final.
        AtomicBoolean exit = new AtomicBoolean(true);
        QMUIDialog.MessageDialogBuilder builder =  new  QMUIDialog.MessageDialogBuilder(getContext()).setTitle("是否退出").setMessage("是否退出电子图书馆").addAction("退出", new QMUIDialogAction.ActionListener() {
            @Override public void onClick(QMUIDialog dialog, int index) {
                dialog.dismiss();
                popBackStack();
                exit.set(false);
            }
        }).addAction("不退出", new QMUIDialogAction.ActionListener() {
            @Override public void onClick(QMUIDialog dialog, int index) {
                dialog.dismiss();
                exit.set(true);
            }
        });
        QMUIDialog dialog = builder.create();
        dialog.show();
        // Back-key cancel and outside-touch cancel are both turned off, so the dialog closes only
        // through one of its two actions.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // show() returns without waiting for a button, so the value returned here is the flag as
        // it stands now, the initial true. The listeners change it only after this method has
        // returned.
        return exit.get();
    }


    @Override protected View onCreateView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.activity_auto_hiden_toolbar , null);
        mTopBar = (QMUITopBar) view.findViewById(R.id.topbar);
        initView(view);
        navbar= (LinearLayout) view.findViewById(R.id.navbar);
        // The bar starts hidden, and only the web view's show callback reveals it.
        navbar.setVisibility(View.GONE);

        ScrollAgentWebView mWebview =  new ScrollAgentWebView(getContext());

        Point mDisplaySize = DeviceUtils.getScreenSize(getContext());
        // The height is the screen height minus 36dp, and the top margin below is the same 36dp,
        // so margin plus height equals the screen height. For example, a 1920px screen at density
        // 3 gives 1920 - 108 = 1812px.
        int h = mDisplaySize.y-QMUIDisplayHelper.dp2px(getContext(),36);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,h);
        params.setMargins(0,QMUIDisplayHelper.dp2px(getContext(),36),0,0);

        // Show the navigation bar briefly when the web view asks for it
        mWebview.setListener(new ScrollAgentWebView.OnShowbarListener() {
            @Override
            public void show() {
                navbar.setVisibility(View.VISIBLE);
                // Each show() posts its own hide. If it fires again within 1.5 s, the earlier hide
                // is still pending, so the bar disappears 1.5 s after the first trigger.
                navbar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        navbar.setVisibility(View.GONE);
                    }
                },1500);
            }
        });

        // The cast requires the inflated root to be a RelativeLayout; the web container is
        // inserted at child index 1 with the margin and height computed above.
        mAgentWeb= AgentWeb.with(this).setAgentWebParent((RelativeLayout)view, 1 , params)
                .useDefaultIndicator(-1,3)
                .setWebView(mWebview)
                .createAgentWeb()
                .ready()
                .go( getvip() );
        initTopBar();
        return view;
    }
    private void initTopBar() {
        // This repeats the dialog from handlerBackPress without the flag, so any change to the
        // exit prompt has to be made in both places.
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                QMUIDialog.MessageDialogBuilder builder =  new  QMUIDialog.MessageDialogBuilder(getContext()).setTitle("是否退出").setMessage("是否退出电子图书馆").addAction("退出", new QMUIDialogAction.ActionListener() {
                    @Override public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                        popBackStack();
                    }
                }).addAction("不退出", new QMUIDialogAction.ActionListener() {
                    @Override public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                });
                QMUIDialog dialog = builder.create();
                dialog.show();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }


    // Builds the auto-login URL: id plus an MD5 of id, today's date and the shared key
    private String getvip(){
        String cid="YOUR_CQVIP_CUSTOMER_ID";
        // The day part comes from sdf as eight digits in the device's default time zone, so the
        // digest changes at local midnight.
        String source=cid+sdf.format(new Date())+"YOUR_CQVIP_SECRET";

        // The digest covers the id, the day and the key joined with no separators. Only the id and
        // the digest are placed in the query string.
        String sub = FileDownloadUtils.md5(source);
        sub="http://qikan.cqvip.com/ext/auto.aspx?id="+cid+"&cc="+sub;
        return sub;

    }

    /**
     * Instance fields are initialised before onCreateView runs, so this formatter already exists
     * when getvip uses it, even though it is declared below that method.
     */
    SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
    /**
     * This runs before mAgentWeb is assigned, which is why each listener looks the field up when
     * clicked instead of capturing it.
     */
    private void initView(View view) {
        btnBack = (TextView) view.findViewById(R.id.btn_back);
        btnForward = (TextView) view.findViewById(R.id.btn_forward);
        btnRefresh = (TextView) view.findViewById(R.id.btn_refresh);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Back goes through AgentWeb's back() and forward goes straight to the WebView.
                // Both check the history first and show a toast when there is nowhere to go.
                if (mAgentWeb.getWebCreator().getWebView().canGoBack()) {
                    mAgentWeb.back();
                } else {
                    Toast.makeText(getContext(), "无法后退", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mAgentWeb.getWebCreator().getWebView().canGoForward()) {
                    mAgentWeb.getWebCreator().getWebView().goForward();
                } else {
                    Toast.makeText(getContext(), "无法前进", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAgentWeb.getWebCreator().getWebView().reload();
            }
        });
    }
}
