/*
 * Fills a read-only summary page for an offline course from its fragment arguments. It shows the
 * summary, teacher, learner count, hours, duration and a rating bar. The float xf appears both in
 * the hours label and as the rating value. Back presses go to the parent's stopall.
 */
package com.zalvafen.ahgbjyv2.fragment.offline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class OfflineCourseSummaryFragment extends BaseFragment {
     TextView summarytext;
     TextView techertext;
     TextView xxrstext;
     TextView xftextg;
     TextView xstext;
     MaterialRatingBar rating;
    public static BaseFragment newInstance(Bundle args) {
        BaseFragment fragment = new OfflineCourseSummaryFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    protected View onCreateView() {
        // Arguments must have been set, as newInstance does; with no arguments, bundle is null and
        // the next line throws.
        Bundle bundle = getArguments();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_course_summary_offline, null);
        String summary = bundle.getString("summary");
        String teacher = bundle.getString("teacher");
        String xxrs = bundle.getString("xxrs");
        String xs = bundle.getString("xs");
        // getFloat gives 0 when xf is absent, so the label reads 学时:0.0 and the bar shows zero.
        // The boxed Float is unboxed again for setRating.
        Float xf = bundle.getFloat("xf");
        bundle.getString("id");
        summarytext= view.findViewById(R.id.summary);
        techertext= view.findViewById(R.id.techer);
        xxrstext= view.findViewById(R.id.xxrs);
        xftextg= view.findViewById(R.id.xf);
        xstext= view.findViewById(R.id.xs);
        summarytext.setText(summary);
        rating = view.findViewById(R.id.rating);
        rating.setClickable(false);
        techertext.setText(teacher);
        // A missing xxrs string is concatenated as null, giving 已学人数:null人.
        xxrstext.setText("已学人数:"+xxrs+"人");
        xftextg.setText("学时:"+xf);
        xstext.setText("课程时长:"+xs);
        rating.setRating(xf);
        return view;
    }

    @Override
    protected boolean handlerBackPress() {
        // The cast requires the parent to be an OfflinePlayCourseFragment; whatever its stopall
        // returns is passed back.
        return ((OfflinePlayCourseFragment)this.getParentFragment()).stopall();
    }

}
