// Stands in for the Umeng push SDK's TagManager (not served; its servers can't be had).
// Tags are kept with the device in PushAgent's SharedPreferences; callbacks answer on the main thread.
package com.umeng.message.tag;

import android.content.SharedPreferences;

import com.umeng.message.PushAgent;
import com.umeng.message.common.inter.ITagManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TagManager {
    public interface TCallBack {
        void onMessage(boolean isSuccess, ITagManager.Result result);
    }

    public interface TagListCallBack {
        void onMessage(boolean isSuccess, List<String> tags);
    }

    private final SharedPreferences prefs;

    public TagManager(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void addTags(TCallBack callback, String... tags) {
        Set<String> all = tags();
        all.addAll(Arrays.asList(tags));
        prefs.edit().putStringSet("tags", all).apply();
        answer(callback);
    }

    public void deleteTags(TCallBack callback, String... tags) {
        Set<String> all = tags();
        all.removeAll(Arrays.asList(tags));
        prefs.edit().putStringSet("tags", all).apply();
        answer(callback);
    }

    /** Weighted tags are kept apart from the plain ones (getTags lists the plain ones). */
    public void addWeightedTags(TCallBack callback, Hashtable<String, Integer> tags) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Integer> e : tags.entrySet()) editor.putInt("wtag_" + e.getKey(), e.getValue());
        editor.apply();
        answer(callback);
    }

    public void deleteWeightedTags(TCallBack callback, String... tags) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String tag : tags) editor.remove("wtag_" + tag);
        editor.apply();
        answer(callback);
    }

    public void getTags(final TagListCallBack callback) {
        final List<String> list = new ArrayList<>(tags());
        PushAgent.onMain(new Runnable() {
            public void run() {
                callback.onMessage(true, list);
            }
        });
    }

    private Set<String> tags() {
        return new HashSet<>(prefs.getStringSet("tags", new HashSet<String>()));
    }

    /**
     * In this stub every add or delete reports success with status "ok", since nothing is sent to
     * a server; the Umeng SDK reports the server's answer, which can be a failure.
     */
    private static void answer(final TCallBack callback) {
        PushAgent.onMain(new Runnable() {
            public void run() {
                callback.onMessage(true, new ITagManager.Result("ok"));
            }
        });
    }
}
