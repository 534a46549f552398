/*
 * Displays a course's summary, teachers and figures taken entirely from the fragment arguments,
 * without any network request. onCreateView reads each value from the bundle, finds the text views
 * and fills them once; back handling is passed to the parent LearnCourseFragment, so this fragment
 * has to be its child.
 */
package com.zalvafen.ahgbjyv2.fragment.course;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragment;

import rx.subscriptions.CompositeSubscription;

public class CourseSummaryFragment extends BaseFragment {

  TextView summarytext;
  TextView techertext;
  TextView xxrstext;
  TextView xftextg;
  TextView xstext;
  TextView coursetitle;

  TextView kcsc;
  TextView xxrsview;
  TextView kcpfview;
  TextView kcxsview;


  private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

  public static BaseFragment newInstance(Bundle bundle) {

    CourseSummaryFragment fragment = new CourseSummaryFragment();
    fragment.setArguments(bundle);
    return fragment;

  }

  @Override
  protected View onCreateView() {
    Bundle arguments = getArguments();
    View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_course_summary, null);
    String summarydata = arguments.getString("summary");
    String techerdata = arguments.getString("teacher");
    String xxrsdata = arguments.getString("xxrs");
    String titledata = arguments.getString("title");
    String xsdata = arguments.getString("xs");
    // getFloat and getDouble return 0 for a missing key, so absent values show as 0.0 after
    // String.valueOf.
    Float pfdata = arguments.getFloat("pf");
    Double xfdata = arguments.getDouble("xf");
    arguments.getString("id");


    summarytext = view.findViewById(R.id.summary);

    coursetitle = view.findViewById(R.id.coursetitle);
    coursetitle.setText(titledata);

    kcsc = view.findViewById(R.id.kcsc);
    xxrsview = view.findViewById(R.id.xxrs);
    kcpfview = view.findViewById(R.id.kcpf);
    kcxsview = view.findViewById(R.id.kcxs);
    // The xf double is shown in the kcxs view, and the xs string in the kcsc view.
    kcxsview.setText(String.valueOf(xfdata));
    kcsc.setText(xsdata);

    xxrsview.setText(xxrsdata);
    kcpfview.setText(String.valueOf(pfdata));

    techertext = view.findViewById(R.id.techer);

    xxrstext = view.findViewById(R.id.xxrs);
    xftextg = view.findViewById(R.id.xf);

    xstext = view.findViewById(R.id.xs);


    // Indent with full-width spaces; each teacher goes on its own line
    summarytext.setText("　　" + summarydata);
    // Teacher data "A,B" becomes two full-width spaces, A, a line break, a space, a full-width
    // space and B; plain spaces are split onto new lines the same way.
    techertext.setText("　　" + techerdata.replace(",", "\n "
        + "　").replace(" ", "\n "
        + "　"));
    return view;
  }

  @Override
  protected boolean handlerBackPress() {
    return ((LearnCourseFragment) getParentFragment()).stopall();
  }
}
