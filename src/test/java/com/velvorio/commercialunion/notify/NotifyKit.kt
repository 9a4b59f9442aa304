/*
 * Shared helpers for the notice tests. road opens a fragment the way the app does, through
 * RoadActivity.startActivityNewTask, and startNext then builds the recorded intent into a running
 * activity with AppHost.open. fragment finds the hosted fragment under the tag roadFragment.
 * titles and row read only the rows the RecyclerView rv_news currently has attached. unread, tags,
 * dialog and tip read back server counts, push tags and the latest dialog.
 */
package com.velvorio.commercialunion.notify

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.umeng.message.PushAgent
import com.velvorio.commercialunion.AppHost
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.activity.RoadActivity
import com.velvorio.commercialunion.event.NotifyCountEvent
import com.velvorio.commercialunion.utils.LoginUtils
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.random.Random

/** What the notice tests share: a fresh member logged in, screens opened and closed, rows read. */
internal object NotifyKit {
    val app get() = RuntimeEnvironment.getApplication()

    /** Logs a new member in as LoginFragment does (code from the SMS outbox, then LoginUtils.loginIn). */
    fun logIn(phone: String = "139" + Random.nextInt(10000000, 99999999)): JSONObject {
        val user = AppHost.member(phone)
        LoginUtils.loginIn(user)
        return user
    }

    /** Opens RoadActivity hosting [fragment], as RoadActivity.startActivity does. */
    fun road(fragment: Fragment): RoadActivity {
        RoadActivity.startActivityNewTask(app, fragment)
        return startNext() as RoadActivity
    }

    /** Starts the activity the app asked for last. */
    @Suppress("UNCHECKED_CAST")
    fun startNext(intent: Intent = shadowOf(app).nextStartedActivity): Activity {
        // The intent only names its class, so the class is loaded by name before AppHost.open
        // starts it.
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return AppHost.open(cls, intent).get()
    }

    /**
     * Throws through !! when no fragment holds the tag roadFragment.
     */
    fun fragment(a: Activity): Fragment = (a as FragmentActivity).supportFragmentManager.findFragmentByTag("roadFragment")!!

    /** The shown row titles (section headers included) of the list under [root]. */
    fun titles(root: View): List<String> = root.findViewById<RecyclerView>(R.id.rv_news).let { rv ->
        (0 until rv.childCount).mapNotNull { i ->
            val row = rv.getChildAt(i)
            // For each attached row, takes the first of these ids the row holds: a section header,
            // a notice title or a news title. Rows with none of them, such as the empty view, are
            // dropped. Rows scrolled out of the window are never counted.
            listOf(R.id.tv_notify_header, R.id.tv_notify_title, R.id.tv_news_title)
                .mapNotNull { row.findViewById<TextView>(it) }.firstOrNull()?.text?.toString()
        }
    }

    /**
     * Searches the whole window, so the RecyclerView is found wherever the fragment placed it.
     */
    fun titles(a: Activity) = titles(a.window.decorView)

    /**
     * i counts attached children, not adapter positions. In a list without a header, row 1 is the
     * second item shown.
     */
    fun row(a: Activity, i: Int): View = a.findViewById<RecyclerView>(R.id.rv_news).getChildAt(i)

    /** The server's unread counts of the member: conference to activity. */
    fun unread(memberId: Int) = NotifyCountEvent(Api.instance.getUnreadNumber(memberId).blockingFirst().getJSONArray("data"))
        .let { it.conferenceCount to it.activityNotifyCount }

    /** The push stand-in's tags of this device (read through TagManager.getTags). */
    fun tags(agent: PushAgent): Set<String> {
        var tags: List<String>? = null
        // The tags arrive through a callback. settle waits until it has been called, and !! fails
        // if it never is.
        agent.tagManager.getTags { _, list -> tags = list }
        AppHost.settle { tags != null }
        return tags!!.toSet()
    }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun dialogText(id: Int) = dialog().findViewById<TextView>(id).text.toString()

    /** The message of the latest TipLoadDialog while it shows, else "". */
    fun tip(): String = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.widget_tv_msg)?.text?.toString() ?: ""
}
