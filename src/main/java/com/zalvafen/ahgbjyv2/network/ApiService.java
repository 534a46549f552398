/*
 * Declares the app's server endpoints for Retrofit, each call returning an RxJava Observable of
 * ResultResponse, whose data field holds the typed payload that SubscriberCallBack unwraps when
 * code is 0. Paths are relative, so they resolve against whatever base URL the Retrofit instance
 * is built with. Most POST calls take no body and no query string; instead every entry of the
 * caller's map is sent as an HTTP request header. Only a few calls (article, help and dynamic
 * lists, login, note saving) use query parameters. Payloads the app does not model are left as
 * fastjson JSONObject, JSONArray, Map or String.
 */
package com.zalvafen.ahgbjyv2.network;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.ahgbjyv2.model.BannerModel;
import com.zalvafen.ahgbjyv2.model.Course;
import com.zalvafen.ahgbjyv2.model.CourseCategory;
import com.zalvafen.ahgbjyv2.model.CourseDetail;
import com.zalvafen.ahgbjyv2.model.CourseWarp;
import com.zalvafen.ahgbjyv2.model.Help;
import com.zalvafen.ahgbjyv2.model.Note;
import com.zalvafen.ahgbjyv2.model.Notice;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.model.SpecialClass;

import java.util.List;
import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface ApiService {

    /**
     * Paged GET: page and count become query parameters, and Retrofit leaves out any that are
     * null, so passing null drops that parameter from the URL rather than sending an empty value.
     */
    @GET("articlelist.do")
    Observable<ResultResponse<List<Notice>>> articlelist(@Query("page") Integer page, @Query("count") Integer count);

    /**
     * Credentials go in the query string of a POST with no body, so callers pass them as plain
     * strings and get back an untyped JSONObject to read fields from.
     */
    @POST("loginen.do")
    Observable<ResultResponse<JSONObject>> userLogin(@Query("userName") String userName, @Query("password") String password);

    /**
     * From here on, the map passed in is the only request input; each key/value pair becomes a
     * request header, so the server reads its parameters from headers and callers must build a
     * fresh map per call with the keys the endpoint expects.
     */
    @POST("courseExamInfo.do")
    Observable<ResultResponse<JSONObject>> courseExamInfo(@HeaderMap Map<String, String> map);

    @POST("changepw.do")
    Observable<ResultResponse<JSONObject>> changepw(@HeaderMap Map<String, String> map);

    @POST("verifycode.do")
    Observable<ResultResponse<JSONObject>> verifycode(@HeaderMap Map<String, String> map);

    @POST("verifyIdcard.do")
    Observable<ResultResponse<JSONObject>> verifyIdcard(@HeaderMap Map<String, String> map);

    /**
     * The only call with no input at all; the banner list needs neither headers nor query
     * parameters.
     */
    @POST("banner.do")
    Observable<ResultResponse<List<BannerModel>>> bannerlist();

    @POST("courselist2.do")
    Observable<ResultResponse<List<Course>>> getCourse(@HeaderMap Map<String, String> params);

    /**
     * mycourse.do and mycourse2.do share the same signature and the same CourseWarp list type,
     * differing only in the path they hit.
     */
    @POST("mycourse.do")
    Observable<ResultResponse<List<CourseWarp>>> getMycourse(@HeaderMap Map<String, String> params);

    @POST("mycourse2.do")
    Observable<ResultResponse<List<CourseWarp>>> getMycourse2(@HeaderMap Map<String, String> params);


    /**
     * Returns a list of untyped JSONObject items, so the caller reads certificate fields by key
     * rather than through a model class.
     */
    @POST("personal/mycertificatepage.do")
    Observable<ResultResponse<List<JSONObject>>> mycertificatepage(@HeaderMap Map<String, String> params);

    @POST("note/notelist.do")
    Observable<ResultResponse<List<Note>>> notelist(@HeaderMap Map<String, String> params);

    /**
     * Raw ResultResponse with no type argument: the payload is not typed, so callers of
     * delete-style calls can rely on code and msg but get data only as Object.
     */
    @POST("note/delnote.do")
    Observable<ResultResponse> delnote(@HeaderMap Map<String, String> params);


/**
 * Same paging scheme as articlelist: page and count as optional query parameters on a GET.
 */
@GET("help/helpList.do")
Observable<ResultResponse<List<Help>>> getHelp(@Query("page") Integer page, @Query("count") Integer count);


    @POST("courseCategory.do")
    Observable<ResultResponse<List<CourseCategory>>> getCourseCategoryList(@HeaderMap Map<String, String> params);

    /**
     * A GET that still takes its parameters as headers, unlike the other GET calls, which use
     * query parameters.
     */
    @GET("coursedetail.do")
    Observable<ResultResponse<CourseDetail>> getCourseDetail(@HeaderMap Map<String, String> params);

   @POST("noticelist.do")
    Observable<ResultResponse<List<Notice>>> getNotice(@HeaderMap Map<String, String> params);



    /**
     * Mixes both styles: identifiers travel as headers while the note text is sent as a content
     * query parameter.
     */
    @POST("note/savenote.do")
    Observable<ResultResponse> saveNote(@HeaderMap Map<String, String> params,@Query("content") String content);

    @POST("tracetime.do")
    Observable<ResultResponse<JSONObject>> tracetime(@HeaderMap Map<String, String> params);

    @POST("work/closework.do")
    Observable<ResultResponse<JSONObject>> closework(@HeaderMap Map<String, String> params);



    /**
     * Raw Map elements: each collection entry arrives as an untyped map, and its values must be
     * cast by the caller.
     */
    @POST("collection/collectionList.do")
    Observable<ResultResponse<List<Map>>> listCollection(@HeaderMap Map<String, String> params);

    /**
     * Four search variants (listsearch, listsearch0, listsearch1, listsearch2) differ only in
     * path; all return rows as String-to-Object maps, so callers pick the path that matches the
     * kind of result they want to show.
     */
    @POST("listsearch.do")
    Observable<ResultResponse<List<Map<String,Object>>>> listsearch(@HeaderMap Map<String, String> params);


    @POST("listsearch0.do")
    Observable<ResultResponse<List<Map<String,Object>>>> listsearch0(@HeaderMap Map<String, String> params);


    @POST("listsearch1.do")
    Observable<ResultResponse<List<Map<String,Object>>>> listsearch1(@HeaderMap Map<String, String> params);


    @POST("listsearch2.do")
    Observable<ResultResponse<List<Map<String,Object>>>> listsearch2(@HeaderMap Map<String, String> params);



    @POST("collection/delCollection.do")
    Observable<ResultResponse> delCollection(@HeaderMap Map<String, String> params);

    @POST("collection/addCollection.do")
    Observable<ResultResponse> addCollection(@HeaderMap Map<String, String> params);

    /**
     * Returns a list of plain strings, suitable for direct use as completion suggestions.
     */
    @POST("searchcompletion.do")
    Observable<ResultResponse<List<String>>> searchcompletion(@HeaderMap Map<String, String> params);


    /**
     * Paged GET like articlelist, and it reuses the Notice model for its items.
     */
    @GET("dynamicList.do")
    Observable<ResultResponse<List<Notice>>> dynamicList(@Query("page") Integer page, @Query("count") Integer count);

    @POST("isMySpecialClass.do")
    Observable<ResultResponse<JSONObject>> isMySpecialClass(@HeaderMap Map<String, String> params);

    @POST("exam/examdetail.do")
    Observable<ResultResponse<JSONObject>> getExamQuestion(@HeaderMap Map<String, String> params);

    @POST("exam/upload.do")
    Observable<ResultResponse<JSONObject>> submitExamAnswer(@HeaderMap Map<String, String> params);

    @POST("exam/examlistd.do")
    Observable<ResultResponse<JSONObject>> getotherExam(@HeaderMap Map<String, String> params);

    @POST("exam/mzydexamnum.do")
    Observable<ResultResponse<JSONObject>> getotherExamstatistics(@HeaderMap Map<String, String> params);

    /**
     * The payload is typed as Object, so callers receive whatever fastjson produced and must check
     * its type before use.
     */
    @POST("saveCourseScore.do")
    Observable<ResultResponse<Object>> getscore(@HeaderMap Map<String, String> params);



    @POST("exam/myexam.do")
    Observable<ResultResponse<JSONObject>> getMyExam(@HeaderMap Map<String, String> params);

    @POST("exam/myexamqt.do")
    Observable<ResultResponse<JSONObject>> myExamqt(@HeaderMap Map<String, String> params);



    @POST("exam/myexamdetail.do")
    Observable<ResultResponse<JSONObject>> myexamdetail(@HeaderMap Map<String, String> params);

    @POST("exam/examfinish.do")
    Observable<ResultResponse<JSONObject>> submitExamResult(@HeaderMap Map<String, String> params);


    @POST("exam/viewexampaper.do")
    Observable<ResultResponse<JSONObject>> courseExamResult(@HeaderMap Map<String, String> params);

    @POST("exam/quit.do")
    Observable<ResultResponse<JSONObject>> quitExam(@HeaderMap Map<String, String> params);

    /**
     * The only call whose payload is a JSONArray; chapter entries are read by index.
     */
    @POST("listcoursechaptervoice.do")
    Observable<ResultResponse<JSONArray>> coursechaptervoice(@HeaderMap Map<String, String> params);


    /**
     * Special-class calls: list endpoints return List of JSONObject, while detail and list2
     * endpoints return one JSONObject that wraps the content.
     */
    @POST("thematicclass/thematicclassuserlist.do")
    Observable<ResultResponse<List<JSONObject>>> mySpecialClass(@HeaderMap Map<String, String> params);
    @POST("thematicclass/thematicclassdetail.do")
    Observable<ResultResponse<JSONObject>> thematicClassdetail(@HeaderMap Map<String, String> params);
    @POST("thematicclass/thematicclasslist2.do")
    Observable<ResultResponse<JSONObject>> thematicClasslist(@HeaderMap Map<String, String> params);

    @POST("thematicclass/appthematicclassdetail.do")
    Observable<ResultResponse<JSONObject>> appthematicClassdetail(@HeaderMap Map<String, String> params);


    @POST("thematicclass/thematicclassarticlelist.do")
    Observable<ResultResponse<JSONObject>> thematicclassarticlelist(@HeaderMap Map<String, String> params);

    // 申请
    @POST("applySpecialClass.do")
    Observable<ResultResponse<JSONObject>> applySpecialClass(@HeaderMap Map<String, String> params);


    @POST("outLineClassTime.do")
    Observable<ResultResponse<JSONObject>> outLineClassTime(@HeaderMap Map<String, String> params);

    @POST("specialClassQuery.do")
    Observable<ResultResponse<JSONObject>> specialClassQuery(@HeaderMap Map<String, String> params);

    @POST("restartCourseExam.do")
    Observable<ResultResponse<JSONObject>> ReExam(@HeaderMap Map<String, String> params);


    @POST("saveuserpushinfo.do")
    Observable<ResultResponse<JSONObject>> saveuserpushinfo(@HeaderMap Map<String, String> params);

    @POST("sendmsg.do")
    Observable<ResultResponse<JSONObject>> sendmsg(@HeaderMap Map<String, String> params);


    @POST("specialclass/index.do")
    Observable<ResultResponse<JSONObject>> specialclassindex(@HeaderMap Map<String, String> params);

    @POST("specialclass/specialclasslist.do")
    Observable<ResultResponse<List<SpecialClass>>> getsepical(@HeaderMap Map<String, String> params);


    @POST("specialclass/thematcclasscourse.do")  // 获取以专题课程
    Observable<ResultResponse<List<JSONObject>>> thematcclasscourse(@HeaderMap Map<String, String> params);

    @POST("bbs/postdetailById.do")
    Observable<ResultResponse<JSONObject>> postdetailById(@HeaderMap Map<String, String> params);


    @POST("postList.do")
    Observable<ResultResponse<JSONObject>> postlist(@HeaderMap Map<String, String> params);


    @POST("bbs/region.do")
    Observable<ResultResponse<JSONObject>> postType(@HeaderMap Map<String, String> params);

    @POST("bbs/postInspectApi.do")
    Observable<ResultResponse<JSONObject>> postInspectApi(@HeaderMap Map<String, String> params);


    @POST("postInfo.do")
    Observable<ResultResponse<JSONObject>> postinfo(@HeaderMap Map<String, String> params);


    /**
     * The four scan-login calls share the same header-map input; each path covers a different step
     * or target of the QR login flow, and the caller chooses which one to send.
     */
    @POST("pcloginok.do")      // 扫管理端二维码
    Observable<ResultResponse<JSONObject>> scanloginok(@HeaderMap Map<String, String> params);



    @POST("pclogin.do")      // 扫管理端二维码
    Observable<ResultResponse<JSONObject>> scanloginpc(@HeaderMap Map<String, String> params);

    @POST("itvlogin.do")      // 扫管理端二维码
    Observable<ResultResponse<JSONObject>> scanloginitv(@HeaderMap Map<String, String> params);

    @POST("pclogincancel.do")      // 扫管理端二维码
    Observable<ResultResponse<JSONObject>> scanlogincancel(@HeaderMap Map<String, String> params);

    @POST("publishPost.do")  // 发表话题
    Observable<ResultResponse<JSONObject>> publishpost(@HeaderMap Map<String, String> params);


    @POST("bbs/listMsg.do")  // 消息列表
    Observable<ResultResponse<List<JSONObject>>> listMsg(@HeaderMap Map<String, String> params);


    @POST("work/worklist.do")  // 考试列表
    Observable<ResultResponse<List<JSONObject>>> worklist(@HeaderMap Map<String, String> params);



    @POST("work/workdetail.do")  // 考试详情
    Observable<ResultResponse<JSONObject>> workdetail(@HeaderMap Map<String, String> params);

    @POST("credituser.do")
    Observable<ResultResponse<JSONObject>> userArchives(@HeaderMap Map<String, String> params);


    @POST("bbs/msgDetail.do")  // 消息详情
    Observable<ResultResponse<JSONObject>> msgDetail(@HeaderMap Map<String, String> params);

    @POST("bbs/listApprovalPost.do")  // 待审帖子
    Observable<ResultResponse<JSONObject>> listApprovalPost(@HeaderMap Map<String, String> params);


    /**
     * The payload is a Boolean, so a success response answers the check directly through data.
     */
    @POST("bbs/checkApproval.do")  // 审帖检测
    Observable<ResultResponse<Boolean>> checkApproval(@HeaderMap Map<String, String> params);


    @POST("replyPost.do")
    Observable<ResultResponse<JSONObject>> replyPost(@HeaderMap Map<String, String> params);


    @POST("replyPostList.do")
    Observable<ResultResponse<JSONObject>> replyPostList(@HeaderMap Map<String, String> params);


    /**
     * getcxfx and getgjzx return their payload as a single string rather than JSON.
     */
    @POST("getcxfx.do")
    Observable<ResultResponse<String>> getcxfx(@HeaderMap Map<String, String> params);


    @POST("work/adminworklist.do")  // 考试列表
    Observable<ResultResponse<List<JSONObject>>> adminworklist(@HeaderMap Map<String, String> params);


    @POST("work/adminworkdetail.do")  // 阅卷打分
    Observable<ResultResponse<JSONObject>> adminworkdetail(@HeaderMap Map<String, String> params);


    @POST("getgjzx.do")
    Observable<ResultResponse<String>> getgjzx(@HeaderMap Map<String, String> params);



}
