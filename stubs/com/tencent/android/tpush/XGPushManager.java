/*
 * Stand-in for the push service, whose servers can't be reached here: logs the call.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

public class XGPushManager {

    /**
     * Only logs the package name; unlike the real service, no push registration happens.
     */
    public static void registerPush(Context context) {
        Log.i("XGPushManager", "registerPush " + context.getPackageName());
    }
}
