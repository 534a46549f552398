/* Stand-in for AgentWeb (com.just.agentweb), written for this project: a WebView put into the caller's parent with a top progress bar, middleware client chains and an error page. */
package com.just.agentweb;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

public class AgentWeb {

    public enum SecurityType { DEFAULT_CHECK, STRICT_CHECK }

    private final WebView mWebView;
    private final FrameLayout mFrame;
    private final IAgentWebSettings mSettings;
    private final int mErrorLayout;
    private final int mErrorClickId;
    private View mErrorView;

    public static AgentBuilder with(Fragment fragment) {
        return new AgentBuilder(fragment.getActivity());
    }

    private AgentWeb(final AgentBuilder b) {
        Context context = b.mActivity;
        mWebView = b.mWebView != null ? b.mWebView : new WebView(context);
        mFrame = new FrameLayout(context);
        mFrame.addView(mWebView, new FrameLayout.LayoutParams(-1, -1));
        final ProgressBar bar = b.mIndicatorHeight > 0 ? new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal) : null;
        if (bar != null) {
            bar.setMax(100);
            if (b.mIndicatorColor != -1) bar.setProgressTintList(ColorStateList.valueOf(b.mIndicatorColor));
            int h = (int) (b.mIndicatorHeight * context.getResources().getDisplayMetrics().density);
            mFrame.addView(bar, new FrameLayout.LayoutParams(-1, h, Gravity.TOP));
        }
        b.mParent.addView(mFrame, b.mIndex, b.mLayoutParams);
        mErrorLayout = b.mErrorLayout;
        mErrorClickId = b.mErrorClickId;

        WebViewClient client = new DefaultWebClient(this, b.mInterceptUnknownUrl);
        client.mDelegate = b.mWebViewClient;
        for (int i = b.mMiddleClients.size() - 1; i >= 0; i--) {
            b.mMiddleClients.get(i).mDelegate = client;
            client = b.mMiddleClients.get(i);
        }
        mWebView.setWebViewClient(client);

        WebChromeClient chrome = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (bar != null) {
                    bar.setProgress(newProgress);
                    bar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                String[] perms = {android.Manifest.permission.ACCESS_FINE_LOCATION};
                // This stub grants location only when the app already holds the permission and
                // never asks for it. AgentWeb requests the missing permission from the user.
                boolean allow = (b.mPermissionInterceptor == null || !b.mPermissionInterceptor.intercept(mWebView.getUrl(), perms, "location"))
                        && ContextCompat.checkSelfPermission(mWebView.getContext(), perms[0]) == PackageManager.PERMISSION_GRANTED;
                callback.invoke(origin, allow, false);
            }
        };
        chrome.mDelegate = b.mWebChromeClient;
        for (int i = b.mMiddleChromes.size() - 1; i >= 0; i--) {
            b.mMiddleChromes.get(i).mDelegate = chrome;
            chrome = b.mMiddleChromes.get(i);
        }
        mWebView.setWebChromeClient(chrome);

        mSettings = b.mSettings != null ? b.mSettings : new AbsAgentWebSettings() {
            @Override
            protected void bindAgentWebSupport(AgentWeb agentWeb) {
            }
        };
        if (mSettings instanceof AbsAgentWebSettings) ((AbsAgentWebSettings) mSettings).bindAgentWebSupport(this);
    }

    public AgentWeb ready() {
        mSettings.toSetting(mWebView);
        return this;
    }

    public AgentWeb go(String url) {
        mWebView.loadUrl(url);
        return this;
    }

    public WebCreator getWebCreator() {
        return new WebCreator(mWebView);
    }

    public JsInterfaceHolder getJsInterfaceHolder() {
        return new JsInterfaceHolder(mWebView);
    }

    public boolean back() {
        if (!mWebView.canGoBack()) return false;
        mWebView.goBack();
        return true;
    }

    public void destroy() {
        mFrame.removeView(mWebView);
        mWebView.destroy();
    }

    void showErrorPage() {
        if (mErrorLayout == -1) return;
        if (mErrorView == null) {
            mErrorView = LayoutInflater.from(mFrame.getContext()).inflate(mErrorLayout, mFrame, false);
            mFrame.addView(mErrorView);
            View click = mErrorClickId == -1 ? mErrorView : mErrorView.findViewById(mErrorClickId);
            click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mErrorView.setVisibility(View.GONE);
                    mWebView.reload();
                }
            });
        }
        mErrorView.setVisibility(View.VISIBLE);
    }

    public static class AgentBuilder {
        private final Activity mActivity;
        private ViewGroup mParent;
        private int mIndex;
        private ViewGroup.LayoutParams mLayoutParams;
        private int mIndicatorColor = -1;
        private int mIndicatorHeight;
        private WebView mWebView;
        private IAgentWebSettings mSettings;
        private android.webkit.WebViewClient mWebViewClient;
        private android.webkit.WebChromeClient mWebChromeClient;
        private PermissionInterceptor mPermissionInterceptor;
        private int mErrorLayout = -1;
        private int mErrorClickId = -1;
        private boolean mInterceptUnknownUrl;
        private final List<MiddlewareWebClientBase> mMiddleClients = new ArrayList<>();
        private final List<MiddlewareWebChromeBase> mMiddleChromes = new ArrayList<>();

        AgentBuilder(Activity activity) {
            mActivity = activity;
        }

        public AgentBuilder setAgentWebParent(ViewGroup parent, int index, ViewGroup.LayoutParams lp) {
            mParent = parent;
            mIndex = index;
            mLayoutParams = lp;
            return this;
        }

        public AgentBuilder useDefaultIndicator(int color, int heightDp) {
            mIndicatorColor = color;
            mIndicatorHeight = heightDp;
            return this;
        }

        public AgentBuilder setWebView(WebView webView) {
            mWebView = webView;
            return this;
        }

        public AgentBuilder setAgentWebWebSettings(IAgentWebSettings settings) {
            mSettings = settings;
            return this;
        }

        public AgentBuilder setWebViewClient(android.webkit.WebViewClient client) {
            mWebViewClient = client;
            return this;
        }

        public AgentBuilder setWebChromeClient(android.webkit.WebChromeClient client) {
            mWebChromeClient = client;
            return this;
        }

        public AgentBuilder setPermissionInterceptor(PermissionInterceptor interceptor) {
            mPermissionInterceptor = interceptor;
            return this;
        }

        /**
         * The security type is ignored in this stub, while AgentWeb keeps it to decide how
         * JavaScript interfaces are checked.
         */
        public AgentBuilder setSecurityType(SecurityType type) {
            return this;
        }

        public AgentBuilder setMainFrameErrorView(int layoutRes, int clickViewId) {
            mErrorLayout = layoutRes;
            mErrorClickId = clickViewId;
            return this;
        }

        public AgentBuilder useMiddlewareWebChrome(MiddlewareWebChromeBase chrome) {
            mMiddleChromes.add(chrome);
            return this;
        }

        public AgentBuilder useMiddlewareWebClient(MiddlewareWebClientBase client) {
            mMiddleClients.add(client);
            return this;
        }

        /**
         * The setting is ignored in this stub, while AgentWeb uses it to decide whether links may
         * open other apps.
         */
        public AgentBuilder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            return this;
        }

        public AgentBuilder interceptUnkownUrl() {
            mInterceptUnknownUrl = true;
            return this;
        }

        public AgentWeb createAgentWeb() {
            return new AgentWeb(this);
        }
    }
}
