/*
 * Shows an admin tools menu with two entries, forum approval and work-order handling, each of
 * which opens its own list page. onCreate binds the top bar and the group list, builds the
 * section, and then sets up the back button. Each entry checks connectivity when it is tapped;
 * when offline, it shows a toast instead of opening anything.
 */
package com.zalvafen.ahgbjyv2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.qmuiteam.qmui.arch.QMUIActivity;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.admin.PostApproveListActivity;
import com.zalvafen.ahgbjyv2.activity.admin.WorkApproveListActivity;
import com.zalvafen.ahgbjyv2.utils.NetWork;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

public class AdminActivity extends QMUIActivity {

    /**
     * Both views are bound in onCreate and are null before setContentView and findViewById run.
     */
    QMUITopBar mTopBar;

    QMUIGroupListView mGroupListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);
        mTopBar = findViewById(R.id.topbar);
        mGroupListView = findViewById(R.id.groupListView);
        initgroupList();
        initTopBar();
    }

    /**
     * The back arrow only finishes this page; the title comes from the app name resource.
     */
    private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }

    /**
     * Builds both rows with a chevron and an icon, then adds them as one titled section. The order
     * of the addItemView calls is the order on screen.
     */
    private void initgroupList() {
        QMUICommonListItemView itemWithChevron = mGroupListView.createItemView("论坛审批");

        itemWithChevron.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        itemWithChevron.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.p_sh));
        QMUICommonListItemView itemWithChevron2 = mGroupListView.createItemView("工单处理");
        itemWithChevron2.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        itemWithChevron2.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.p_gd));
        QMUIGroupListView.newSection(this)
                .setTitle("管理员工具")
                .addItemView(itemWithChevron, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Connectivity is checked on each tap, not once when the page opens, so
                        // the list can open after the network returns without reopening this menu.
                        if (NetWork.checkNetWork(AdminActivity.this)) {
                            Intent intent = new Intent(AdminActivity.this, PostApproveListActivity.class);
                            startActivity(intent);
                        } else {
                            ToastUtils.showToast("没有联网,请使用离线课程功能");
                        }
                    }
                })
                .addItemView(
                        itemWithChevron2, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Uses the same gate as the forum entry; only the target page
                                // differs.
                                if (NetWork.checkNetWork(AdminActivity.this)) {
                                    Intent intent = new Intent(AdminActivity.this, WorkApproveListActivity.class);
                                    startActivity(intent);
                                } else {
                                    ToastUtils.showToast("没有联网,请使用离线课程功能");
                                }
                            }
                        }
                )
                .addTo(mGroupListView);
    }
}
