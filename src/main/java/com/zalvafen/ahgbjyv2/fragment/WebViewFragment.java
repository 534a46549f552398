/*
 * Shows a URL in an AgentWeb view; the arguments choose the address and whether a top bar with a
 * back button appears. onCreateView substitutes the user id into the URL and builds AgentWeb with
 * custom settings, clients, middleware and a logging permission interceptor. It then disables
 * caching and registers an AndroidInterface object under the name android, handing it this
 * fragment. The public closePage posts popBackStack to the main thread, and getToken signs the app
 * customer id into a JWT. Back presses first walk the page's history.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.just.agentweb.AbsAgentWebSettings;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.IAgentWebSettings;
import com.just.agentweb.MiddlewareWebChromeBase;
import com.just.agentweb.MiddlewareWebClientBase;
import com.just.agentweb.PermissionInterceptor;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.utils.AndroidInterface;
import com.zalvafen.ahgbjyv2.utils.MiddlewareChromeClient;
import com.zalvafen.ahgbjyv2.utils.MiddlewareWebViewClient;

public class WebViewFragment extends BaseFragment {
    String url;
    AgentWeb mAgentWeb;
    QMUITopBar mTopBar;
    boolean showbar;
    /**
     * Stores url and showbar in the arguments that onCreateView reads.
     */
    public static WebViewFragment newInstance(String url,boolean showbar){
        WebViewFragment fragment=new WebViewFragment();
        Bundle args=new Bundle();
        args.putString("url",url);
        args.putBoolean("showbar",showbar);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Lets callers holding this fragment push another fragment through startFragment.
     */
    public void start(BaseFragment fragment){
        startFragment(fragment);
    }
    private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The top bar's back button destroys the web view before popping, whereas
                // handlerBackPress only steps through history.
                mAgentWeb.destroy();
                popBackStack();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }

        @Override
    protected View onCreateView() {
        Bundle bundle = getArguments();
        url = bundle.getString("url");
        // Every getuid() marker is replaced with the upper-cased UID, but only when the first
        // marker comes after index 0. For example, page?u=getuid() becomes page?u= followed by the
        // UID in upper case.
        if (url!=null&&url.indexOf("getuid()")>0)
            url=url.replace("getuid()", AppClient.UID.toUpperCase());
        showbar=bundle.getBoolean("showbar");
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_web_view , null);
        mTopBar = (QMUITopBar) view.findViewById(R.id.topbar);

        // With showbar false, the top bar is hidden and no back button is wired.
        if (showbar){
            initTopBar();
        }else {
            mTopBar.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);

        // The cast requires the inflated root to be a LinearLayout, and the web container fills it
        // with MATCH_PARENT in both directions.
        mAgentWeb= AgentWeb.with(this).setAgentWebParent((LinearLayout)view, -1 ,params)
                .useDefaultIndicator(-1,3)
                .setAgentWebWebSettings(getSettings())
                .setWebViewClient(mWebViewClient)
                .setWebChromeClient(mWebChromeClient)
                .setPermissionInterceptor(mPermissionInterceptor)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setMainFrameErrorView(R.layout.agentweb_error_page,-1)
                .useMiddlewareWebChrome(getMiddlewareWebChrome())
                .useMiddlewareWebClient(getMiddlewareWebClient())
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)//不允许打开其他应用
                .interceptUnkownUrl() //拦截找不到相关页面的Url
                .createAgentWeb()
                .ready()
                .go(url);
        // This is applied after the web view exists, so every load skips the cache whatever mode
        // was set during setup.
        mAgentWeb.getWebCreator().getWebView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        //动态注入js
        mAgentWeb.getJsInterfaceHolder().addJavaObject("android"  , new AndroidInterface(mAgentWeb,getContext(),this));

        return view;
    }
    /**
     * The handler is bound to the main looper, so closePage can be called from any thread and
     * still pop on the UI thread.
     */
    private Handler handler=new Handler(Looper.getMainLooper());
    public void closePage(){
        this.handler.post(new MyThread());

    }
    /**
     * A new JWT is built on every call. Its payload has the same shape as VideoListFragment's
     * request without the course id.
     */
    public  String getToken(){
        JSONObject data = new JSONObject();
        data.put("appcustomeruuid", AppClient.APPUUID);
        String requestvalue =
                JWTUtil.createJWT(AppClient.UID, data.toJSONString(), 600000, null);
        return requestvalue;
    }
    /**
     * The middleware is stored in a field as it is returned. URLs starting with agentweb are
     * swallowed, because returning true keeps the WebView from loading them. Everything else is
     * offered to the parent middleware, and false lets the load proceed.
     */
    protected MiddlewareWebClientBase   getMiddlewareWebClient(){
        return mMiddleWareWebClient =  new MiddlewareWebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith("agentweb")){
                    return true;
                }
                if (super.shouldOverrideUrlLoading(view, url)){
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        };
    }
    /**
     * An empty subclass of MiddlewareChromeClient, also kept in mMiddleWareWebChrome.
     */
    protected MiddlewareWebChromeBase getMiddlewareWebChrome(){
        return mMiddleWareWebChrome = new MiddlewareChromeClient(){

        } ;
    }
    private MiddlewareWebChromeBase mMiddleWareWebChrome;
    private MiddlewareWebClientBase mMiddleWareWebClient;

    /**
     * The Runnable that closePage posts; it runs popBackStack on the main thread.
     */
    class MyThread implements Runnable{
        public MyThread() {
        }

        @Override
        public void run() {
            popBackStack();
        }
    }
    /**
     * These settings only remember the AgentWeb they are bound to, so all configuration comes from
     * AbsAgentWebSettings.
     */
    public IAgentWebSettings getSettings(){
        return new AbsAgentWebSettings(){
            private AgentWeb mAgentWeb;
            @Override
            protected void bindAgentWebSupport(AgentWeb agentWeb) {
                this.mAgentWeb=agentWeb;
            }
        };
    }
    @Override
    protected boolean handlerBackPress() {
        // Returns true after stepping back while the page has history. With no history it returns
        // false and leaves back handling to the caller.
        if (mAgentWeb.getWebCreator().getWebView().canGoBack()){
            mAgentWeb.back();
            return true;
        }
        return false;
    }

    /**
     * Logs each permission request and returns false, so the request is not intercepted.
     */
    protected PermissionInterceptor mPermissionInterceptor=new PermissionInterceptor() {
        @Override
        public boolean intercept(String url, String[] permissions, String action) {

            Log.i("WEBVIEW", "mUrl:" + url + "  permission:" + permissions + " action:" + action);
            return false;
        }
    };
    /**
     * Logs page console output and load progress. Console messages still reach the default
     * handling through super.
     */
    protected WebChromeClient mWebChromeClient=new WebChromeClient(){


        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d("WEBAJAX", consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId() );
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.i("WEBVIEW", "onProgressChanged:" + newProgress + "  view:" + view);

        }

    };
    /**
     * The client passed to AgentWeb; its error callbacks only defer to super.
     */
    protected WebViewClient mWebViewClient=new WebViewClient(){


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Converting the Uri to a string sends the request-based callback through the single
            // string check below.
            String url=request.getUrl()+"";

            return shouldOverrideUrlLoading(view,url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("intent://")&&url.contains("com.youku.phone")){
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

        }


    };



}
