/*
 * Process-wide static state: the server base URL and the logged-in session fields, read and
 * written directly by other classes. getApiService builds the Retrofit service once and reuses it.
 */
package com.zalvafen.ahgbjyv2.network;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

//服务器地址与登录会话
public class AppClient {

    public static String HOST = "http://mobile.portal.example";

    /**
     * Computed once when the class loads, so assigning HOST later leaves this value unchanged.
     */
    public static String API_SERVER_URL = HOST + "/api/";

    public static String UID;

    public static String APPUUID;

    public static String OORGANID;

    public static String RealName;

    public static String USERACCOUNT;

    //头像地址
    public static String uimg;

    public static String DomainID;

    //专题班列表缓存(tc.json)
    public static String BXZTB;

    //最近一次分享口令
    public static String SHAREINFO;

    //教学计划id
    public static String UTPID;

    private static ApiService apiService;

    /**
     * Synchronized so only one instance is built; API_SERVER_URL is read on the first call only,
     * so later changes to it do not reach the cached service.
     */
    public static synchronized ApiService getApiService() {
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .baseUrl(API_SERVER_URL)
                    .client(new OkHttpClient())
                    .addConverterFactory(Retrofit2ConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return apiService;
    }
}
