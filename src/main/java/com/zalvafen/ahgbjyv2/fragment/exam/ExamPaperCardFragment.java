/*
 * Shows an answer sheet of numbered tiles, one for each question id in the "seq" JSON array
 * argument. A tile is marked answered when its id appears as a key in the "state" JSON object.
 * Tapping a tile sends its zero-based index back as the "sel" extra with RESULT_OK and pops this
 * fragment.
 */
package com.zalvafen.ahgbjyv2.fragment.exam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIFloatLayout;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;

public class ExamPaperCardFragment extends BaseFragment {

    QMUIFloatLayout floatLayout;
    QMUITopBar mTopBar;
    /**
     * Zero-based index of the tapped tile, set just before it is returned.
     */
    int sel = 0;

    /**
     * The bundle must hold "state" as a JSON object string and "seq" as a JSON array string.
     */
    public static ExamPaperCardFragment newInstance(Bundle bundle) {
        ExamPaperCardFragment fragment = new ExamPaperCardFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Numbers tiles by the current child count, so tiles must be added in seq order; the third
     * tile added reads "3[已答]" or "3[未答]".
     */
    private void addItemToFloatLayout(QMUIFloatLayout floatLayout, boolean right) {
        final int currentChildCount = floatLayout.getChildCount();
        TextView textView = new TextView(getActivity());

        int padding = QMUIDisplayHelper.dp2px(getContext(), 4);

        textView.setPadding(padding, padding, padding, padding);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.qmui_config_color_white));
        if (right) {
            textView.setText(String.valueOf(currentChildCount + 1) + "[已答]");
        } else {
            textView.setText(String.valueOf(currentChildCount + 1) + "[未答]");
        }

        // Answered tiles use the red background and unanswered ones the blue.
        textView.setBackgroundResource(right ? R.drawable.red_round_textview : R.drawable.blue_round_textview);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index captured when the tile was added; tile "1" returns 0.
                sel = currentChildCount;
                Intent intent = new Intent();
                intent.putExtra("sel", sel);
                setFragmentResult(Activity.RESULT_OK, intent);
                popBackStack();
            }
        });

        // Each tile is a fixed 60 dp square.
        int size = QMUIDisplayHelper.dpToPx(60);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(size, size);
        floatLayout.addView(textView, lp);
    }

    @Override
    protected View onCreateView() {
        Bundle bundle = getArguments();
        String rightseq = bundle.getString("state");
        String seq = bundle.getString("seq");
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_exam_card, null);
        floatLayout = view.findViewById(R.id.floatlayout);
        mTopBar = view.findViewById(R.id.topbar);
        JSONObject jsonObject = JSONObject.parseObject(rightseq);
        JSONArray seqarray = JSONArray.parseArray(seq);
        for (int i = 0; i < seqarray.size(); i++) {
            // Only the key's presence counts, and its value is ignored. With seq ["a","b"] and
            // state {"b":1}, the tiles read "1[未答]" and "2[已答]".
            boolean rights = jsonObject.containsKey(seqarray.getString(i));
            addItemToFloatLayout(floatLayout, rights);
        }
        initTopBar();
        return view;
    }

    private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popBackStack();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }
}
