/*
 * Shows a fixed web page in an AgentWeb view inside this fragment, under a top bar, with a
 * back/forward/refresh bar that starts hidden. The custom ScrollAgentWebView calls show() on its
 * listener, which makes that bar visible for 1.5 seconds; the bar's buttons act on the same
 * WebView that AgentWeb holds. Both the system back press and the top bar's back button ask for
 * confirmation in a dialog before popping this fragment.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class FangzhengWebViewFragment extends BaseFragment {

    QMUITopBar mTopBar;
    LinearLayout navbar;
    private TextView btnBack;
    private TextView btnForward;
    private TextView btnRefresh;
    private TextView btnMenu;
    private AgentWeb mAgentWeb;

    /**
     * Shows a confirmation dialog that back presses and outside taps cannot dismiss; choosing exit
     * pops this fragment, while the other choice only closes the dialog.
     */
    @Override
    protected boolean handlerBackPress() {
        final AtomicBoolean exit = new AtomicBoolean(true);
        QMUIDialog quit = new QMUIDialog.MessageDialogBuilder(getContext())
                .setTitle("是否退出").setMessage("是否退出电子图书馆")
                .addAction("退出", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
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
        quit.show();
        quit.setCancelable(false);
        quit.setCanceledOnTouchOutside(false);
        return exit.get();
    }

    @Override
    protected View onCreateView() {
        // The inflated root must be a RelativeLayout, since it is cast to one when AgentWeb is
        // attached to it.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.activity_auto_hiden_toolbar, null);
        mTopBar = (QMUITopBar) view.findViewById(R.id.topbar);
        initView(view);
        // The navigation bar starts hidden and appears only through the scroll listener.
        navbar = (LinearLayout) view.findViewById(R.id.navbar);
        navbar.setVisibility(View.GONE);
        final ScrollAgentWebView scrollAgentWebView = new ScrollAgentWebView(getContext());
        Point point = DeviceUtils.getScreenSize(getContext());
        // The web view takes the screen height less 36 dp and is pushed down by a 36 dp top
        // margin; e.g. a 1920 px tall screen at 3 px per dp gives a 108 px margin and a 1812 px
        // tall view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, point.y - QMUIDisplayHelper.dp2px(getContext(), 36));
        params.setMargins(0, QMUIDisplayHelper.dp2px(getContext(), 36), 0, 0);
        scrollAgentWebView.setListener(new ScrollAgentWebView.OnShowbarListener() {
            @Override
            public void show() {
                navbar.setVisibility(View.VISIBLE);
                // Each call posts a hide 1500 ms later without removing hides posted by earlier
                // calls.
                navbar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        navbar.setVisibility(View.GONE);
                    }
                }, 1500L);
            }
        });
        // Adds the web view to the root layout at child position 1 with the size and margin above,
        // then loads the address from getvip.
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent((RelativeLayout) view, 1, params)
                .useDefaultIndicator(-1, 3)
                .setWebView(scrollAgentWebView)
                .createAgentWeb()
                .ready()
                .go(getvip());
        initTopBar();
        return view;
    }

    private void initTopBar() {
        // Same confirmation as the system back press, started here from the top bar's back button.
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QMUIDialog quit = new QMUIDialog.MessageDialogBuilder(getContext())
                        .setTitle("是否退出").setMessage("是否退出电子图书馆")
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
                quit.show();
                quit.setCancelable(false);
                quit.setCanceledOnTouchOutside(false);
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }

    private void initView(View view) {
        btnBack = (TextView) view.findViewById(R.id.btn_back);
        btnForward = (TextView) view.findViewById(R.id.btn_forward);
        btnRefresh = (TextView) view.findViewById(R.id.btn_refresh);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back and forward first check the WebView's history and show a toast instead when
                // there is nowhere to go.
                if (mAgentWeb.getWebCreator().getWebView().canGoBack()) {
                    mAgentWeb.back();
                } else {
                    Toast.makeText(getContext(), "无法后退", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAgentWeb.getWebCreator().getWebView().canGoForward()) {
                    mAgentWeb.getWebCreator().getWebView().goForward();
                } else {
                    Toast.makeText(getContext(), "无法前进", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads the current page of the same WebView that AgentWeb holds.
                mAgentWeb.getWebCreator().getWebView().reload();
            }
        });
    }

    /**
     * Returns the single fixed address loaded when the view is created.
     */
    private String getvip() {
        return "https://iyuezhi.apabi.com/nr2kserver/wx/index?orgCode=YOUR_ORG_CODE";
    }
}
