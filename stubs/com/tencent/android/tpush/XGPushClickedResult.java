/* Stand-in for Tencent XG push's XGPushClickedResult (com.tencent.android.tpush), written for this project: a clicked or cleared notification read from the broadcast extras. */
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushClickedResult {
    public static final int NOTIFACTION_CLICKED_TYPE = 0;
    public static final int NOTIFACTION_DELETED_TYPE = 2;
    private final int actionType;
    private final String customContent;

    XGPushClickedResult(Intent intent) {
        actionType = intent.getIntExtra("actionType", NOTIFACTION_CLICKED_TYPE);
        customContent = intent.getStringExtra("customContent");
    }

    public int getActionType() {
        return actionType;
    }

    public String getCustomContent() {
        return customContent;
    }
}
