/*
 * Loads a local HTML page from the app assets into a WebView and exposes a JavaScript bridge named
 * callandroid that gives the page a signed token and the server host. onCreateView enables
 * JavaScript, registers the bridge, loads the page and turns on universal access from file URLs.
 * Below Jelly Bean it calls that setter through reflection and only prints any failure.
 */
package com.zalvafen.ahgbjyv2.fragment.personal;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MyStudyFragment extends BaseFragment {
    WebView mWebView;
    QMUITopBar mTopBar;
    @Override
    protected View onCreateView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_mystudy,null);
        mWebView = view.findViewById(R.id.webview);
        mTopBar = view.findViewById(R.id.topbar);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.setWebViewClient(new WebViewClient());
        // Prints the page's console messages to standard output; returning true marks them as
        // handled.
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                System.out.println(consoleMessage.message());
                return true;
            }
        });
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Registered before loadUrl so the page's scripts can find callandroid as soon as they
        // run.
        mWebView.addJavascriptInterface(new JsBridge(MyStudyFragment.this),"callandroid");
        mWebView.loadUrl("file:///android_asset/web/mstudy.html");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        else {
            // Any of the three reflection exceptions is only printed, and the fragment continues
            // with the page already loading.
            Method m = null;
            try {
                m = mWebView.getSettings().getClass().getMethod(
                        "setAllowUniversalAccessFromFileURLs", Boolean.TYPE);
                if (null != m) {
                    m.invoke(mWebView.getSettings(), true);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        initTopBar();

        return view;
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


    public static BaseFragment newInstance()
    {
        return new MyStudyFragment();
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }

    private class JsBridge{
        public JsBridge(MyStudyFragment sub) {
        }

        @JavascriptInterface
        public String getToken(){
            JSONObject requestvalue = new JSONObject();
            requestvalue.put("appcustomeruuid", AppClient.APPUUID);
            return JWTUtil.createJWT(AppClient.UID,requestvalue.toJSONString(),1000 * 60 * 10,null);
        }

        @JavascriptInterface
        public String getIP(){
            // Gives the page the AppClient.HOST value.
            return AppClient.HOST;
        }


    }
}
