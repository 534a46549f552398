/*
 * Lets the user rate a course with a rating bar and submit the score. Submitting shows a loading
 * dialog, sends the course id and rating as a JWT-wrapped request, and closes the dialog on
 * success, failure or error. On success the course id is recorded in the local SQLite database, a
 * success tip appears, and 1.5 seconds later the fragment leaves the back stack. The close button
 * and the top-bar back button leave without submitting, and onDestroy drops any request still
 * pending.
 */
package com.zalvafen.ahgbjyv2.fragment.course;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;

import java.util.HashMap;
import java.util.Map;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class CourseScoreFragment extends BaseFragment {

  QMUITopBar mTopBar;
  MaterialRatingBar rating;
  Button closebtn;
  Button submitbtn;

  /**
   * Collects submit requests so onDestroy can unsubscribe them all at once.
   */
  private CompositeSubscription mCompositeSubscription = new CompositeSubscription();


  @Override
  protected View onCreateView() {
    View view = LayoutInflater.from(getActivity()).inflate(R.layout.course_score, null);
    Bundle arguments = getArguments();
    rating = view.findViewById(R.id.rating);
    // Put into the arguments by newInstance; a fragment created any other way has no arguments to
    // read here.
    final String courseid = arguments.getString("courseid");
    mTopBar = view.findViewById(R.id.topbar);
    closebtn = view.findViewById(R.id.closebtn);
    submitbtn = view.findViewById(R.id.submitbtn);
    // Built once, then shown on every submit tap and dismissed when the request ends.
    final QMUITipDialog loading = new QMUITipDialog.Builder(getContext())
        .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
        .setTipWord("正在评分中,请稍等...")
        .create();
    submitbtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loading.show();
        Map<String, String> map = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userid", AppClient.UID);
        jsonObject.put("appcustomeruuid", AppClient.APPUUID);
        jsonObject.put("courseid", courseid);
        // The score is the rating bar's current float value at tap time, for example 3.5 for three
        // and a half stars.
        jsonObject.put("score", rating.getRating());
        // Same ten-minute lifetime, 600000 ms, as the category request; the payload is sent only
        // inside the token.
        String jwt = JWTUtil.createJWT(AppClient.UID, jsonObject.toJSONString(), 10 * 60 * 1000L, null);
        map.put("requestvalue", jwt);

        mCompositeSubscription.add(AppClient.getApiService()
            .getscore(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new SubscriberCallBack<Object>() {
              @Override
              protected void onSuccess(Object o) {
                loading.dismiss();
                // Remember locally that this course has been rated
                SQLiteDB db = new SQLiteDB(getContext());
                // The database is opened, written and closed inside the callback, so no connection
                // outlives it.
                db.insertCourseScore(courseid);
                db.close();
                final QMUITipDialog tipDialog = new QMUITipDialog.Builder(getContext())
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS)
                    .setTipWord("评分成功!")
                    .create();
                tipDialog.show();

                // Posting to the button's handler delays leaving by 1500 ms so the tip stays
                // visible; the fragment is popped before the tip is dismissed.
                submitbtn.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    popBackStack();
                    tipDialog.dismiss();
                  }
                }, 1500);

              }

              @Override
              protected void onFailure(ResultResponse response) {
                // The base class handles the failure response first, then the loading dialog is
                // closed so it does not stay up after a failed submit.
                super.onFailure(response);
                loading.dismiss();
              }

              @Override
              protected void onError() {
                super.onError();
                loading.dismiss();
              }
            }));
      }
    });


    closebtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        popBackStack();
      }
    });

    initTopBar();

    return view;
  }

  private void initTopBar() {

    mTopBar.addLeftBackImageButton()
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            popBackStack();
          }
        });
    mTopBar.setTitle(R.string.app_name);

  }

  public static BaseFragment newInstance(String courseid) {
    CourseScoreFragment fragment = new CourseScoreFragment();
    Bundle bundle = new Bundle();
    bundle.putString("courseid", courseid);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  protected boolean handlerBackPress() {
    return false;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unsubscribing stops the callbacks of an unfinished submit from touching the dialogs or the
    // database once the fragment is destroyed.
    mCompositeSubscription.unsubscribe();
  }
}
