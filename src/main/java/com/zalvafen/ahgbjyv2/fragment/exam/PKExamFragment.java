/*
 * Builds a menu screen for head-to-head quizzes: a back top bar and two titled QMUIGroupListView
 * sections holding five items. The items and their click listeners are created first in
 * initActions, then paired when the sections are assembled at the end. Four of the five listeners
 * first call NetWork.checkNetWork and show the same offline toast when it reports no connection.
 * When a connection is reported, one listener updates the online-count label, one opens a
 * WebViewFragment, and one launches PKAroundActivity.
 */
package com.zalvafen.ahgbjyv2.fragment.exam;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.PKAroundActivity;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.fragment.WebViewFragment;
import com.zalvafen.ahgbjyv2.utils.NetWork;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

public class PKExamFragment extends BaseFragment {
    QMUIGroupListView mGroupListView;
    QMUITopBar mTopBar;
    /**
     * Kept as a field so that onInfoListener can change the label after the item has been built.
     */
    TextView onlineCountView = null;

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
    protected View onCreateView() {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_pkexam, null);
        mTopBar = (QMUITopBar) root.findViewById(R.id.topbar);
        mGroupListView = (QMUIGroupListView) root.findViewById(R.id.groupListView);
        initTopBar();
        initActions();
        return root;
    }

    private void initActions() {
        // Items are only created here; they join the screen when the sections below add them.
        QMUICommonListItemView onlineViewItem = mGroupListView.createItemView("在线人数");
        onlineViewItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CUSTOM);
        onlineCountView = new TextView(getContext());
        onlineCountView.setText("1298人");
        onlineViewItem.addAccessoryCustomView(onlineCountView);
        onlineViewItem.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.ouc));

        QMUICommonListItemView acItem = mGroupListView.createItemView("活动说明");
        acItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        acItem.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.list));
        
        QMUICommonListItemView rankView = mGroupListView.createItemView("对战题库");
        rankView.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        rankView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.pxx));


        QMUICommonListItemView startView = mGroupListView.createItemView("开始答题");
        startView.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        startView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.vk));

        QMUICommonListItemView recordView = mGroupListView.createItemView("答题排名");
        recordView.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        recordView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.music));
        

        // When a connection is reported, the listener replaces the count label with another
        // literal string and shows a toast; otherwise it shows the offline toast.
        View.OnClickListener onInfoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetWork.checkNetWork(getContext()))
                {
                    onlineCountView.setText("5671人");
                    ToastUtils.showToast("已经刷新人数");
                }
                else{
                    ToastUtils.showToast("没有联网,请使用离线课程功能");
                }
            }
        };

        View.OnClickListener acListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment is pushed with startFragment only when a connection is reported.
                if (NetWork.checkNetWork(getContext())) {
                    WebViewFragment webview = WebViewFragment.newInstance("",true);
                    startFragment(webview);
                }
                else{
                    ToastUtils.showToast("没有联网,请使用离线课程功能");
                }
            }
        };

        View.OnClickListener selectListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };

        View.OnClickListener startListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetWork.checkNetWork(getContext())) {
                    // The battle screen is a separate activity, so it is started through the host
                    // activity instead of startFragment.
                    Intent intent = new Intent(getContext(), PKAroundActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    ToastUtils.showToast("没有联网,请使用离线课程功能");
                }
            }
        };

        View.OnClickListener rankListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetWork.checkNetWork(getContext())) {

                } else {
                    ToastUtils.showToast("没有联网,请使用离线课程功能");
                }
            }
        };




        // Items appear in the order they are added, each paired with the listener passed beside
        // it; note that rankView is paired with selectListener and recordView with rankListener.
        QMUIGroupListView.Section section = QMUIGroupListView.newSection(getContext())
                .setTitle("答题说明");
        section.addItemView(onlineViewItem, onInfoListener)
                .addItemView(acItem,acListener)
                .addItemView(rankView,selectListener)
                .addTo(mGroupListView);
        section = QMUIGroupListView.newSection(getContext())
                .setTitle("对战答题");
        section.addItemView(startView,startListener)
                .addItemView(recordView,rankListener)
                .addTo(mGroupListView);

    }

    /**
     * Takes no arguments, because onCreateView reads nothing from a Bundle.
     */
    public static PKExamFragment newInstance() {
        return new PKExamFragment();
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }
}
