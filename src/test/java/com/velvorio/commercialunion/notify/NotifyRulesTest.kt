/*
 * Tests what the notice jobs rest on. A conference list is refreshed by a synthetic finger drag
 * and reloaded by logging out and in, and each time the test checks that every section header
 * shows once. UmengUtils is fed a hand-built globalUserBean and its tags and alias are read back.
 * TimeUtils is called on fixed strings with known spans. AppHost is started before each test and
 * closed after it, as in NotifyJobsTest.
 */
package com.velvorio.commercialunion.notify

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.luck.picture.lib.rxbus2.RxBus
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.velvorio.commercialunion.AppHost
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.event.LoginEvent
import com.velvorio.commercialunion.notify.NotifyKit.logIn
import com.velvorio.commercialunion.notify.NotifyKit.road
import com.velvorio.commercialunion.notify.NotifyKit.tags
import com.velvorio.commercialunion.notify.NotifyKit.tip
import com.velvorio.commercialunion.notify.NotifyKit.titles
import com.velvorio.commercialunion.ui.notify.ConferenceNotifyListFragment
import com.velvorio.commercialunion.utils.LoginUtils
import com.velvorio.commercialunion.utils.TimeUtils
import com.velvorio.commercialunion.utils.push.UmengUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat

/** The rules under the notice jobs: 最近/以往 sections, the push tags and alias, TimeUtils' spans. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class NotifyRulesTest {
    @Before
    fun setUp() {
        AppHost.start()
    }

    @After
    fun tearDown() = AppHost.closeAll()

    /** 最近 heads the notices active from today on, 以往 the past ones, once each: also after a
     *  pull-to-refresh and after logging out and in again on the same screen. */
    @Test
    fun conferenceSectionsByActiveTime() {
        // Two section headers, each followed by its notices. A repeat of either header after a
        // reload would break the equality.
        val expected = listOf("最近", "会员代表大会筹备会通知", "理事会第四次会议通知", "以往", "季度工作例会通知", "年度工作会议通知")
        logIn()
        val a = road(ConferenceNotifyListFragment.newInstance())
        val refresh = a.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
        AppHost.settle { titles(a) == expected }
        assertEquals(expected, titles(a))

        AppHost.advance(500) // time passes: the first load ends its refresh state (finishRefresh(100))
        // The drag puts the layout into Refreshing at once, with no time passing.
        pull(refresh)
        assertEquals(RefreshState.Refreshing, refresh.state)
        AppHost.advance(1000)
        // Each poll moves time on 150 ms until the refresh has finished and returned to None. The
        // rows are then compared again, to show that refreshing did not add the headers a second
        // time.
        assertTrue(AppHost.settle { AppHost.advance(150); refresh.state == RefreshState.None })
        assertEquals(expected, titles(a))

        LoginUtils.loginOut()
        RxBus.getDefault().post(LoginEvent(null))
        // Visible immediately after the event, with no settle in between.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_un_login).visibility)
        logIn()
        // The loading tip has to be gone first, and the extra 200 ms let the reloaded rows be laid
        // out before they are compared.
        assertTrue(AppHost.settle { tip() == "" })
        AppHost.advance(200)
        assertEquals(expected, titles(a))
    }

    /** Tags y{sys_info_id}s{shop_id}o0l0 and ...l{level_code}, alias ...l0m{id} of type gsl; none
     *  without a user; log-out removes them. */
    @Test
    fun pushTagAndAliasStrings() {
        val agent = UmengUtils.mPushAgent!!
        // With no user set, addToUser adds no tags.
        UmengUtils.addToUser()
        assertEquals(emptySet<String>(), tags(agent))
        // id 15 with level_code 2 gives y1s1o0l0 plus the level tag y1s1o0l2, and the alias
        // y1s1o0l0m15.
        MyApplication.globalUserBean = JSONObject().put("id", 15).put("level_code", 2)
        UmengUtils.addToUser()
        assertEquals(setOf("y1s1o0l0", "y1s1o0l2"), tags(agent))
        assertEquals(setOf("y1s1o0l0m15"), agent.getAliases("gsl"))
        // loginOut removes tags and alias before it returns: the alias is read with no wait at
        // all.
        LoginUtils.loginOut()
        assertEquals(emptySet<String>(), tags(agent))
        assertEquals(emptySet<String>(), agent.getAliases("gsl"))
    }

    /** getTimeSpan is a - b in the unit; date2String and string2Date undo each other; bad input. */
    @Test
    fun timeSpansAndRoundTrip() {
        // The first time is one day after the second, and the unit is 86400000 ms, so the result
        // is 1. In the next line the first time is 90 s before the second and the unit is 1000 ms,
        // giving -90.
        assertEquals(1L, TimeUtils.getTimeSpan("2024-01-11 00:00:00", "2024-01-10 00:00:00", 86400000))
        assertEquals(-90L, TimeUtils.getTimeSpan("2024-01-10 08:00:00", "2024-01-10 08:01:30", 1000))
        // With a day-only pattern, a date five days before the other gives -5 days.
        assertEquals(-5L, TimeUtils.getTimeSpan("2024-01-05", "2024-01-10", SimpleDateFormat("yyyy-MM-dd"), 86400000))
        assertEquals("2024-02-29 23:59:58", TimeUtils.date2String(TimeUtils.string2Date("2024-02-29 23:59:58")))
        val day = SimpleDateFormat("yyyy-MM-dd")
        assertEquals("2024-01-10", TimeUtils.date2String(TimeUtils.string2Date("2024-01-10", day), day))
        // A null date gives an empty string. A string that does not match the default pattern
        // gives a null date. A null string gives -1 millis.
        assertEquals("", TimeUtils.date2String(null))
        assertNull(TimeUtils.string2Date("10/01/2024"))
        assertEquals(-1L, TimeUtils.string2Millis(null))
    }

    /** A finger pulling the list down past the header's height and letting go. */
    private fun pull(v: View) {
        // All four events share one down time and event time, so the drag takes no time.
        val t = SystemClock.uptimeMillis()
        // The finger goes down at y 10, moves to 40 and then to 400, and lifts at 400, always at x
        // 100. That is 390 px of pull, far past the header's height.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f,
                MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)) {
            // Each event is recycled once it has been dispatched.
            MotionEvent.obtain(t, t, action, 100f, y, 0).also { v.dispatchTouchEvent(it) }.recycle()
        }
    }
}
