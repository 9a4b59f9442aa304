// Stands in for the Umeng push SDK's notification click handler (not served). PushAgent.deliver(msg, true)
// calls handleMessage, which goes by msg.after_open; an app's handler overrides the three actions.
package com.umeng.message;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;

import java.util.Map;

public class UmengNotificationClickHandler {

    public void handleMessage(Context context, UMessage msg) {
        if ("go_custom".equals(msg.after_open)) {
            dealWithCustomAction(context, msg);
        } else if ("go_activity".equals(msg.after_open)) {
            openActivity(context, msg);
        } else {
            // Here "go_url" also launches the app, whereas the SDK opens the message's URL.
            launchApp(context, msg);
        }
    }

    /** Starts the app's launcher activity, with msg.extra as intent extras. */
    public void launchApp(Context context, UMessage msg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) start(context, intent, msg);
    }

    /** Starts the activity named by msg.activity, with msg.extra as intent extras. */
    public void openActivity(Context context, UMessage msg) {
        start(context, new Intent().setClassName(context, msg.activity), msg);
    }

    private static void start(Context context, Intent intent, UMessage msg) {
        for (Map.Entry<String, String> e : msg.extra.entrySet()) intent.putExtra(e.getKey(), e.getValue());
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void dealWithCustomAction(Context context, UMessage msg) {
    }
}
