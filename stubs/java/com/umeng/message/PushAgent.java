// Stands in for the Umeng push SDK's PushAgent (not served; its servers can't be had).
// The "device" is the app's SharedPreferences file "umeng_push_standin": its token, aliases and tags
// stay there. Callbacks answer on the main thread. deliver(...) plays the push server's part.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.entity.UMessage;
import com.umeng.message.tag.TagManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final TagManager tagManager;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler();

    private PushAgent(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("umeng_push_standin", Context.MODE_PRIVATE);
        tagManager = new TagManager(prefs);
    }

    /** One agent per application (a new Application, as in each Robolectric test, gets a new one). */
    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new PushAgent(app);
        return instance;
    }

    /** Answers onSuccess with this device's token, made up on first use and kept. */
    public void register(final IUmengRegisterCallback callback) {
        // This never answers onFailure, unlike the SDK, whose registration with the push server
        // can fail.
        String token = prefs.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(System.nanoTime());
            prefs.edit().putString("device_token", token).apply();
        }
        final String deviceToken = token;
        onMain(new Runnable() {
            public void run() {
                callback.onSuccess(deviceToken);
            }
        });
    }

    public UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    /** No lights here. */
    public void setNotificationPlayLights(int mode) {
    }

    public void addAlias(String alias, String type, UTrack.ICallBack callback) {
        Set<String> aliases = getAliases(type);
        boolean added = aliases.add(alias);
        prefs.edit().putStringSet("alias_" + type, aliases).apply();
        // This always answers true, even for an alias that is already bound, whereas the SDK
        // passes on the push server's answer.
        answer(callback, true, added ? "alias added" : "alias already set");
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callback) {
        Set<String> aliases = getAliases(type);
        boolean removed = aliases.remove(alias);
        prefs.edit().putStringSet("alias_" + type, aliases).apply();
        answer(callback, removed, removed ? "alias deleted" : "no such alias");
    }

    /** The aliases of the given type bound to this device (the push server's view; for tests). */
    public Set<String> getAliases(String type) {
        return new HashSet<>(prefs.getStringSet("alias_" + type, new HashSet<String>()));
    }

    public TagManager getTagManager() {
        return tagManager;
    }

    /**
     * The push server's part: hands msg to the handlers the app set, on the calling thread (call it on
     * the main thread). tapped=false: the message arrives (messageHandler.handleMessage);
     * tapped=true: the user taps its notification (notificationClickHandler.handleMessage).
     */
    public void deliver(UMessage msg, boolean tapped) {
        if (tapped) {
            notificationClickHandler.handleMessage(context, msg);
        } else {
            messageHandler.handleMessage(context, msg);
        }
    }

    private void answer(final UTrack.ICallBack callback, final boolean ok, final String message) {
        onMain(new Runnable() {
            public void run() {
                callback.onMessage(ok, message);
            }
        });
    }

    /** Runs r later on the main thread. */
    public static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
