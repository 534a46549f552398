/* Stand-in for Tencent XG push's XGPushRegisterResult (com.tencent.android.tpush), written for this project: the device token read from the broadcast extras. */
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushRegisterResult {
    private final String token;

    XGPushRegisterResult(Intent intent) {
        token = intent.getStringExtra("token");
    }

    public String getToken() {
        return token;
    }
}
