// Stands in for the Umeng common SDK's UMConfigure (not served; its servers can't be had).
// Nothing to set up here: the push stand-in (com.umeng.message.PushAgent) works on its own.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}
