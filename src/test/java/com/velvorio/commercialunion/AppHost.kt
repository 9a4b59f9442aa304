/*
 * Shared harness for the Robolectric tests. start() launches a single local ApiServer and points
 * ConstantApiValues at it, and on every call it clears the OkGo cache and registers the calendar
 * provider. open() records each activity controller so closeAll() can tear them down in @After.
 * offline() swaps the API address for one with nothing listening. settle() and advance() drive the
 * main looper so that results posted back from background threads reach the views.
 */
package com.velvorio.commercialunion

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lzy.okgo.db.CacheManager
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.ConstantApiValues
import org.robolectric.Robolectric
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.api.ApiServer
import standin.calendar.CalendarProviderStandIn
import java.net.ServerSocket
import java.time.Duration

/**
 * The host's part for tests and the launcher: the API stand-in server on 127.0.0.1 (one per
 * Robolectric sandbox), the app pointed at it, the calendar stand-in registered, and a pump for
 * the main looper while answers come back from Schedulers.io().
 */
object AppHost {
    /**
     * Once set, this server is reused by every later start() call, so members created in one test
     * are still on the server in the next.
     */
    private var running: ApiServer? = null
    private val opened = mutableListOf<ActivityController<out Activity>>()

    /**
     * Throws until start() has run.
     */
    val server: ApiServer get() = running!!

    fun start(): ApiServer {
        if (running == null) {
            running = ApiServer().also { ConstantApiValues.setAPI_URL(it.start()) }
            MyApplication.TICKET_ID = ""
        }
        // This runs on every start(), not only the first, so cached answers from an earlier test
        // cannot hide what the server returns now.
        CacheManager.getInstance().clear()
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        return server
    }

    /** The member of [phone] as the server answers a phone log-in (code from its SMS outbox); a new number makes a new member. */
    fun member(phone: String): JSONObject {
        // Requesting a code first makes the server record one for the phone. lastCode reads that
        // code back for the login call.
        Api.instance.getMobileCode(phone).blockingFirst()
        return Api.instance.login(phone, server.lastCode(phone)).blockingFirst().getJSONObject("memberinfo")
    }

    /** Builds and sets up [cls] with [intent]; closeAll() ends it. */
    fun <A : Activity> open(cls: Class<A>, intent: Intent? = null): ActivityController<A> =
        Robolectric.buildActivity(cls, intent).also { opened += it }.setup()

    /** Ends every activity that open() set up and is not destroyed yet, the newest first. */
    fun closeAll() {
        // Reversed, so screens opened later go first. Controllers that are already destroyed are
        // skipped, so none is destroyed twice.
        opened.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        opened.clear()
    }

    /** Runs [block] with the app pointed at a closed port of this machine, so the calls it makes fail as with no network. */
    fun <T> offline(block: () -> T): T {
        val root = ConstantApiValues.getAPI_URL()
        // ServerSocket(0) takes a free port and `use` closes it at once, leaving nothing listening
        // there. Requests to that port then fail to connect.
        ConstantApiValues.setAPI_URL("http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        try {
            return block()
        } finally {
            // finally restores the address even when block throws, for example on a failed
            // assertion inside it.
            ConstantApiValues.setAPI_URL(root)
        }
    }

    /** Runs the main looper until [until] holds (true) or [ms] pass (false). */
    fun settle(ms: Long = 5000, until: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        // Each round runs the tasks already due on the main looper and then checks until(). The 10
        // ms sleep gives background threads time to post more work before the next round.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return true
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        return false
    }

    /** Lets [ms] of the app's clock pass on the main looper (postDelayed work). */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The texts of the shown TextViews under [view], in layout order. */
    fun texts(view: View?): List<String> = when {
        // A hidden view ends the walk there, so none of its children's texts are collected.
        view == null || view.visibility != View.VISIBLE -> emptyList()
        // Blank texts are dropped, so an empty label adds nothing to the list.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
