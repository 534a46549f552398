/*
 * Landing screen that, when its view is created, steps through the app's runtime permissions one
 * request at a time and starts a version check. checkUpload makes the next missing request and
 * records its code in asked. The EasyPermissions grant and deny callbacks call checkUpload again
 * only for the code that was asked last, so the chain moves on whether the user accepts or
 * refuses. On this screen the back press is consumed by an exit confirmation dialog.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.Manifest;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.listen.event.PausePlayingEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.RxBus;
import com.zalvafen.ahgbjyv2.utils.CheckVersion;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class IndexFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    @Override
    protected View onCreateView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_index, null);
        checkUpload();
        return view;
    }

    /** The code of the last request made here, -1 before the first. */
    int asked = -1;

    /**
     * Each missing permission gets its own request code: 0 write storage, 1 camera, 2 read
     * storage, 3 install packages. The callbacks below switch on these codes. The system serves one
     * request at a time, so only the next one is asked here; the answer to it asks the one after.
     */
    public void checkUpload() {
        // True only while no request has been made yet. The version check below therefore runs on
        // the first pass and not again once the chain has moved on.
        boolean first = asked < 0;
        // 检查存储写入权限
        if (asked < 0 && !EasyPermissions.hasPermissions(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            asked = 0;
            EasyPermissions.requestPermissions(
                    this.getActivity(),
                    "由于需要临时数据存储，申请使用读取存储权限，请确认",
                    0, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else if (asked < 1 && !EasyPermissions.hasPermissions(getContext(), Manifest.permission.CAMERA)) {
            // 检查摄像头权限
            asked = 1;
            EasyPermissions.requestPermissions(
                    this.getActivity(),
                    "由于需要支持APP扫码登录和上传头像功能，申请使用摄像头权限，请确认",
                    1, Manifest.permission.CAMERA);
        } else if (asked < 2 && !EasyPermissions.hasPermissions(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // 检查读取
            asked = 2;
            EasyPermissions.requestPermissions(
                    this.getActivity(),
                    "由于需要读取临时配置文件，申请使用读取存储权限，请确认",
                    2, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else if (asked < 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 检查安装APK权限
            if (!EasyPermissions.hasPermissions(getContext(), Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
                // This branch is reached only on Android 8.0 and later. If the permission is
                // already held, nothing is asked and asked stays below 3, so the chain ends here.
                asked = 3;
                EasyPermissions.requestPermissions(
                        this.getActivity(),
                        "由于APP支持自动升级功能，申请使用升级安装APP权限，请确认",
                        3, Manifest.permission.REQUEST_INSTALL_PACKAGES);
            }
        }

        // Sets the shared version-check address, then starts the update check with this context.
        if (first) {
            CheckVersion.checkUrl = "https://www.training-portal.example/resources//fileinfos/v.json";
            CheckVersion.update(getContext(),true);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 0:
                Toast.makeText(getContext(), "已获取使用存储权限", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(getContext(), "已获取使用存储权限", Toast.LENGTH_SHORT).show();
                break;
        }
        // Continues the chain only for the latest request. Trace: with write storage held and
        // camera missing, asked is 1. Granting camera calls back with code 1, and the next pass
        // skips codes 0 and 1 and checks read storage.
        if (requestCode == asked) {
            checkUpload();
        }
    }
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Joins the denied permission names one per line for the messages below, then removes the
        // trailing newline.
        StringBuffer pers = new StringBuffer();
        for (String per : perms) {
            pers.append(per);
            pers.append("\n");
        }
        // 去掉末尾的换行符
        pers.replace(pers.length()-1,pers.length(),"");

        switch (requestCode) {
            case 0:
                Toast.makeText(getContext(), "已拒绝权限" + perms.get(0), Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(getContext(), "已拒绝使用存储权限" + perms.get(0), Toast.LENGTH_SHORT).show();
                break;
        }
        // Once the user has chosen not to be asked again, a new request would not show the system
        // prompt, so a dialog offers to open the app settings instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            Toast.makeText(getContext(), "已拒绝权限" + pers + "并不再询问", Toast.LENGTH_SHORT).show();
            // User has selected to not be prompted again
            new AppSettingsDialog.Builder(this)
                    .setRationale("此功能需要" + pers+"权限，否则无法正常使用，是否打开设置")
                    .setPositiveButton("好")
                    .setNegativeButton("不行")
                    .build()
                    .show();
        }
        // A refusal also moves the chain on, so one denied permission does not stop the later
        // requests.
        if (requestCode == asked) {
            checkUpload();
        }
    }
    @Override
    protected boolean canDragBack() {
        return false;
    }

    @Override
    protected boolean handlerBackPress() {
        // Consumes the back press by asking for confirmation; cancel only closes the dialog.
        QMUIDialog dialog = new QMUIDialog.MessageDialogBuilder(getContext())
                .setTitle("是否退出")
                .setMessage("请确认是否退出?")
                .addAction("取消", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                })
                .addAction("退出", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        // Posts a PausePlayingEvent on RxBus, then ends the whole process.
                        RxBus.getInstance().post(new PausePlayingEvent());
                        dialog.dismiss();
                        System.exit(0);
                    }
                })
                .create();
        dialog.show();
        return true;
    }
}
