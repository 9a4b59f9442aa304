// Stands in for the Umeng push SDK's UMessage (not served; its servers can't be had).
// A message as the push server would send it; see PushAgent.deliver.
package com.umeng.message.entity;

import java.util.HashMap;
import java.util.Map;

public class UMessage {
    /** "notification" (shown by the message handler) or "custom" (handed to dealWithCustomMessage). */
    public String display_type = "notification";
    public String title;
    public String text;
    /** The payload of a custom message or of a "go_custom" tap. */
    public String custom;
    /** What a tap does: "go_app" (launchApp), "go_activity" (openActivity) or "go_custom" (dealWithCustomAction). */
    public String after_open = "go_app";
    /** Class name for "go_activity". */
    public String activity;
    public Map<String, String> extra = new HashMap<>();

    public UMessage(String title, String text, Map<String, String> extra) {
        this.title = title;
        this.text = text;
        if (extra != null) this.extra = extra;
    }
}
