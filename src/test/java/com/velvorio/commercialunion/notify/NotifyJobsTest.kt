/*
 * Drives the notice tabs, the notice lists and detail, the 我的 lists, push delivery and Api's file
 * calls through real screens under Robolectric, and checks each step on two sides: what the views
 * show and what Api.instance then returns for the same member. Each test starts AppHost in setUp
 * and calls closeAll in tearDown. Most tests first log a new member in with NotifyKit.logIn. They
 * open a screen in RoadActivity through road and poll with AppHost.settle until the asynchronous
 * loads have landed. Unread counts, the important list and the browsing history are read back with
 * blocking Api calls, so a tap is checked against the data it changed.
 */
package com.velvorio.commercialunion.notify

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.flyco.tablayout.SlidingTabLayout
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.FileCallback
import com.lzy.okgo.convert.StringConvert
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import com.lzy.okrx2.adapter.ObservableResponse
import com.luck.picture.lib.rxbus2.RxBus
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import com.velvorio.commercialunion.AppHost
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.ConstantApiValues
import com.velvorio.commercialunion.event.LoginEvent
import com.velvorio.commercialunion.notify.NotifyKit.app
import com.velvorio.commercialunion.notify.NotifyKit.dialog
import com.velvorio.commercialunion.notify.NotifyKit.dialogText
import com.velvorio.commercialunion.notify.NotifyKit.fragment
import com.velvorio.commercialunion.notify.NotifyKit.logIn
import com.velvorio.commercialunion.notify.NotifyKit.road
import com.velvorio.commercialunion.notify.NotifyKit.row
import com.velvorio.commercialunion.notify.NotifyKit.startNext
import com.velvorio.commercialunion.notify.NotifyKit.tags
import com.velvorio.commercialunion.notify.NotifyKit.tip
import com.velvorio.commercialunion.notify.NotifyKit.titles
import com.velvorio.commercialunion.notify.NotifyKit.unread
import com.velvorio.commercialunion.ui.login.LoginActivity
import com.velvorio.commercialunion.ui.my.ImportantNotifyListFragment
import com.velvorio.commercialunion.ui.my.NewsBrowserListFragment
import com.velvorio.commercialunion.ui.my.NewsCollectionListFragment
import com.velvorio.commercialunion.ui.my.SettingFragment
import com.velvorio.commercialunion.ui.news.NewsDetailFragment
import com.velvorio.commercialunion.ui.notify.ActivityNotifyListFragment
import com.velvorio.commercialunion.ui.notify.ConferenceNotifyListFragment
import com.velvorio.commercialunion.ui.notify.NotifyDetailFragment
import com.velvorio.commercialunion.ui.notify.TabNotifyFragment
import com.velvorio.commercialunion.utils.BytesConvert
import com.velvorio.commercialunion.utils.LoginUtils
import com.velvorio.commercialunion.utils.MyAppUtils
import com.velvorio.commercialunion.utils.push.MyUmengMessageHandler
import com.velvorio.commercialunion.utils.push.MyUmengNotificationClickHandler
import com.velvorio.commercialunion.utils.push.UmengUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** J10-J16, J21, J24: the notice screens, the lists of 我的, push and Api's file calls. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class NotifyJobsTest {
    /**
     * The rows the conference list shows for a member who has read nothing, in order. The section
     * headers 最近 and 以往 are included because titles reads header rows as well as notice rows. J10
     * and J11 both compare against it.
     */
    private val conference = listOf("最近", "会员代表大会筹备会通知", "理事会第四次会议通知", "以往", "季度工作例会通知", "年度工作会议通知")

    @Before
    fun setUp() {
        AppHost.start()
    }

    @After
    fun tearDown() = AppHost.closeAll()

    /** J10 */
    @Test
    fun noticeTabsShowUnreadBadgesAndSwitch() {
        // The badges come from the member's unread counts, so a member must be logged in before
        // the tab screen opens.
        logIn()
        val a = road(TabNotifyFragment.newInstance())
        val tabs = a.findViewById<SlidingTabLayout>(R.id.tab_layout)
        // texts flattens each tab's title and badge into one list. Four entries means both badge
        // counts have arrived: 4 unread conference notices and 3 unread activity notices. Until
        // then the list has only the two titles.
        AppHost.settle { AppHost.texts(tabs).size == 4 }
        assertEquals(listOf("会务通知", "4", "活动通知", "3"), AppHost.texts(tabs))
        AppHost.settle { titles(a) == conference }
        assertEquals(conference, titles(a))

        (tabs.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        // fragments[1] is the activity list page. Its root view goes to the View overload of
        // titles, because that list lives in the same activity as the conference list.
        val activityList = (fragment(a) as TabNotifyFragment).fragments[1].view!!
        AppHost.settle { titles(activityList).size == 3 }
        assertEquals(listOf("篮球友谊赛报名通知", "读书分享会活动通知", "亲子徒步活动通知"), titles(activityList))

        // Logged out as 退出登录 does, the badges go at once.
        LoginUtils.loginOut()
        // No settle follows the post, so the badges have to be dropped while the LoginEvent is
        // being handled, before the next line runs.
        RxBus.getDefault().post(LoginEvent(null))
        assertEquals(listOf("会务通知", "活动通知"), AppHost.texts(tabs))
    }

    /** J11 */
    @Test
    fun noticeListsAskForLogInThenOpenAndMarkRead() {
        // The list is opened with nobody logged in, so it shows the ll_un_login panel instead of
        // rows.
        val a = road(ConferenceNotifyListFragment.newInstance())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_un_login).visibility)
        a.findViewById<View>(R.id.b_login).performClick()
        // nextStartedActivity only reads the intent the button asked for. LoginActivity itself is
        // never launched here.
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The same screen fills itself after the log-in, without being reopened. The member's id
        // is kept for the unread check at the end.
        val id = logIn().getInt("id")
        AppHost.settle { titles(a).size == 6 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_un_login).visibility)
        assertEquals(conference, titles(a))

        val b = road(ActivityNotifyListFragment.newInstance())
        AppHost.settle { titles(b).size == 3 }
        // Reads the unread dot of the second row each time it is called, so the check sees the
        // change the click makes.
        val dot = { row(b, 1).findViewById<View>(R.id.v_notify_unread).visibility }
        assertEquals(View.VISIBLE, dot())
        row(b, 1).performClick()
        // A read row hides its dot as INVISIBLE, not GONE, so the row keeps its layout.
        AppHost.settle { dot() == View.INVISIBLE }
        assertEquals(View.INVISIBLE, dot())
        val detail = fragment(startNext())
        assertTrue(detail is NotifyDetailFragment)
        // 6 is the notice id of that second activity row. The detail screen receives it under the
        // key newsId.
        assertEquals(6, detail.arguments!!.getInt("newsId"))
        // One activity notice has been read, so the counts go from 4 and 3 to 4 and 2. settle
        // returns whether its condition came true, which is why assertTrue can wrap it.
        assertTrue(AppHost.settle { unread(id) == 4 to 2 })
    }

    /** J12 */
    @Test
    fun noticeDetailMarksReadImportantAndCalendarReminder() {
        val id = logIn().getInt("id")
        val permissions = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        // Grants every permission the manifest requests, so the calendar insert and the
        // notification further down are not stopped by a permission check.
        shadowOf(app).grantPermissions(*permissions)
        // The notice could not load: its remind bar opens nothing.
        val failed = AppHost.offline { road(NotifyDetailFragment.newInstance(2)).also { assertTrue(AppHost.settle { it.findViewById<View>(R.id.ll_error).isShown }) } }
        failed.findViewById<View>(R.id.ll_remind).performClick()
        assertFalse(ShadowDialog.getLatestDialog() is MaterialDialog)

        val a = road(NotifyDetailFragment.newInstance(1))
        val web = a.findViewById<WebView>(R.id.web_view)
        // Waits for two things: the HTML has been loaded into the WebView, and readId is positive.
        // The positive readId means the detail got a reader record back from the server, and J14
        // shows that importance is marked through such a reader id.
        assertTrue(AppHost.settle { shadowOf(web).lastLoadDataWithBaseURL != null && (fragment(a) as NotifyDetailFragment).readId > 0 })
        // Reading notice 1 lowers only the conference count, from 4 to 3, because the member is
        // new in this test.
        assertEquals(3 to 3, unread(id))
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("理事会第四次会议通知"))

        // Counts the rows on page 1 of the member's important list, as the server reports them.
        val important = { Api.instance.getImportantNotifyList(id, 1).blockingFirst().getJSONArray("DataSet").length() }
        // iv_right_1 toggles the mark. The first tap marks the notice and shows the tip 重要通知, and
        // the list then counts 1. The second tap unmarks it, shows 取消成功, and the list drops back
        // to 0.
        a.findViewById<View>(R.id.iv_right_1).performClick()
        assertTrue(AppHost.settle { tip() == "重要通知" })
        assertEquals(1, important())
        a.findViewById<View>(R.id.iv_right_1).performClick()
        assertTrue(AppHost.settle { tip() == "取消成功" })
        assertEquals(0, important())

        val remind = a.findViewById<TextView>(R.id.tv_remind)
        a.findViewById<View>(R.id.ll_remind).performClick()
        assertTrue(dialogText(R.id.tv_text).startsWith("是否添加至手机日程提醒"))
        // tv_login is the confirm button of the app's dialog. Confirming writes exactly one
        // calendar event, titled with the notice title, and the bar's label flips to 取消提醒.
        dialog().findViewById<View>(R.id.tv_login).performClick()
        assertEquals(listOf("理事会第四次会议通知"), events())
        assertEquals("取消提醒", remind.text.toString())
        // The reminder notification is posted only after time moves on. Advancing 1000 ms makes it
        // appear, and single() then requires exactly one notification, on channel_id. Its content
        // intent opens the calendar at a time.
        AppHost.advance(1000)
        val nm = a.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(nm).allNotifications.single()
        assertEquals("channel_id", posted.channelId)
        assertTrue(shadowOf(posted.contentIntent).savedIntent.data.toString().startsWith("content://com.android.calendar/time/"))

        // The second tap asks whether to cancel. Confirming deletes the event, so events() becomes
        // empty, and the label returns to 提醒我.
        a.findViewById<View>(R.id.ll_remind).performClick()
        assertTrue(dialogText(R.id.tv_text).startsWith("是否取消手机日常提醒"))
        dialog().findViewById<View>(R.id.tv_login).performClick()
        assertEquals(emptyList<String>(), events())
        assertEquals("提醒我", remind.text.toString())
    }

    /** J14 */
    @Test
    fun importantNoticesListOpensTheNotice() {
        val id = logIn().getInt("id")
        // readNotify answers with a reader id in data. markAsImportantNotify takes that reader id,
        // not notice id 2, which is why the read comes first.
        val readId = Api.instance.readNotify(id, 2).blockingFirst().getInt("data")
        Api.instance.markAsImportantNotify(readId, 1).blockingFirst()
        val a = road(ImportantNotifyListFragment.newInstance())
        AppHost.settle { titles(a).isNotEmpty() }
        assertEquals("重要通知", a.findViewById<TextView>(R.id.tv_menu_title).text.toString())
        // Only notice 2 was marked, so the list holds its single title. Opening the row passes 2
        // back as newsId.
        assertEquals(listOf("会员代表大会筹备会通知"), titles(a))
        row(a, 0).performClick()
        val detail = fragment(startNext())
        assertTrue(detail is NotifyDetailFragment)
        assertEquals(2, detail.arguments!!.getInt("newsId"))
    }

    /** J15 */
    @Test
    fun collectionsListOpensTheNews() {
        val id = logIn().getInt("id")
        // Collects news 3 through the Api, so the collection list has exactly one row when the
        // screen opens.
        Api.instance.collectNews(id, 3).blockingFirst()
        val a = road(NewsCollectionListFragment.newInstance())
        AppHost.settle { titles(a).isNotEmpty() }
        assertEquals("我的收藏", a.findViewById<TextView>(R.id.tv_menu_title).text.toString())
        assertEquals(listOf("商会走访会员企业了解发展需求"), titles(a))
        row(a, 0).performClick()
        val detail = fragment(startNext())
        assertTrue(detail is NewsDetailFragment)
        assertEquals(3, detail.arguments!!.getInt("newsId"))
    }

    /** J16 */
    @Test
    fun browsingHistoryShowsReadNewsAndClears() {
        val id = logIn().getInt("id")
        val history = { Api.instance.getNewsBrowserList(id, 1).blockingFirst().getJSONArray("DataSet").length() }
        // Only opening the news detail is needed: the test then waits until the server's history
        // for the member counts 1.
        road(NewsDetailFragment.newInstance(2))
        assertTrue(AppHost.settle { history() == 1 })

        val a = road(NewsBrowserListFragment.newInstance())
        AppHost.settle { titles(a).isNotEmpty() }
        assertEquals(listOf("商会新会员入会仪式举行"), titles(a))
        val clear = a.findViewById<TextView>(R.id.tv_right_title)
        // The clear button shows only while there is history to clear. After clearing it ends up
        // GONE.
        assertEquals(View.VISIBLE, clear.visibility)
        clear.performClick()
        assertEquals("是否清除所有浏览记录", dialogText(R.id.tv_text))
        dialog().findViewById<View>(R.id.tv_login).performClick()
        assertTrue(AppHost.settle { tip() == "清除成功" })
        // The 1000 ms let the tip go and the list reload. The empty list then shows the 暂无数据 view
        // in place of its rows.
        AppHost.advance(1000)
        assertTrue(AppHost.texts(a.findViewById<RecyclerView>(R.id.rv_news)).contains("暂无数据"))
        assertEquals(View.GONE, clear.visibility)
        assertEquals(0, history())
    }

    /** J21 */
    @Test
    fun pushTagsFollowLogInAndMessagesReachTheApp() {
        val agent = PushAgent.getInstance(app)
        // Application start has already obtained the push agent and kept the same instance in
        // UmengUtils. The message handler and the click handler have been installed on it, and a
        // device token has been stored in preferences.
        assertSame(agent, UmengUtils.mPushAgent)
        assertTrue(agent.messageHandler is MyUmengMessageHandler)
        assertTrue(agent.notificationClickHandler is MyUmengNotificationClickHandler)
        assertNotNull(app.getSharedPreferences("umeng_push_standin", Context.MODE_PRIVATE).getString("device_token", null))

        val user = logIn()
        val id = user.getInt("id")
        // The alias of type gsl ends in m and the member id. The tags form a set of one, so the
        // member's level tag adds nothing beyond y1s1o0l0.
        assertEquals(setOf("y1s1o0l0m$id"), agent.getAliases("gsl"))
        assertEquals(setOf("y1s1o0l0"), tags(agent))

        val a = road(TabNotifyFragment.newInstance())
        val tabs = a.findViewById<SlidingTabLayout>(R.id.tab_layout)
        AppHost.settle { AppHost.texts(tabs).size == 4 }
        // The condition is never true, so settle simply runs to its limit of 300. The screen's own
        // count requests finish first, which leaves the pushed message's refresh as the only thing
        // that can later change a badge.
        AppHost.settle(300) { false } // the screen's own count requests are answered
        // Notice 5 is marked read through the Api. The message delivered next, a message rather
        // than a click, makes the screen fetch counts again, and the activity badge drops from 3
        // to 2.
        Api.instance.readNotify(id, 5).blockingFirst()
        agent.deliver(UMessage("活动通知", "篮球友谊赛报名通知", null), false)
        assertTrue(AppHost.settle { AppHost.texts(tabs) == listOf("会务通知", "4", "活动通知", "2") })

        // Delivered as a click, with after_open go_custom and the extra notify_id "1". The click
        // handler starts an activity flagged NEW_TASK, and the detail it hosts gets 1 as an int
        // newsId.
        agent.deliver(UMessage("会务通知", "理事会第四次会议通知", mutableMapOf("notify_id" to "1")).apply { after_open = "go_custom" }, true)
        val intent = shadowOf(app).nextStartedActivity
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val detail = fragment(startNext(intent))
        assertTrue(detail is NotifyDetailFragment)
        assertEquals(1, detail.arguments!!.getInt("newsId"))

        val s = road(SettingFragment.newInstance())
        s.findViewById<View>(R.id.b_login_out).performClick()
        // Logging out through the settings dialog's confirm button removes the alias and all tags.
        // The alias is polled, because removal completes after the tap.
        dialog().findViewById<View>(R.id.tv_login).performClick()
        assertTrue(AppHost.settle { agent.getAliases("gsl").isEmpty() })
        assertEquals(emptySet<String>(), tags(agent))
    }

    /** J24 */
    @Test
    fun apiDownloadsUploadsAndBytes() {
        val root = ConstantApiValues.getAPI_URL()
        val url = "$root/files/commercialunion-1.1.0.apk"
        // The exact bytes every download of url is expected to yield: 4 bytes followed by 18
        // zeros, 22 in all.
        val apk = byteArrayOf(0x50, 0x4B, 5, 6) + ByteArray(18)
        val got = mutableListOf<File>()
        // isDownloadWhenExists returns again. onFailed rethrows, so a failed download fails the
        // test instead of going unnoticed.
        fun listener(again: Boolean) = object : Api.DownloadListener {
            override fun downloadProgress(progress: Progress?) {}
            override fun onSuccess(file: File) { got += file }
            override fun onFailed(e: Exception) { throw e }
            override fun isDownloadWhenExists() = again
        }
        Api.instance.downloadFile(url, "cu.apk", listener(false))
        assertTrue(AppHost.settle { got.size == 1 })
        // The file lands under the external cache dir, in a folder named after the app.
        val file = File(app.externalCacheDir, MyAppUtils.getAppName() + "/cu.apk")
        assertEquals(file, got[0])
        assertArrayEquals(apk, file.readBytes())
        file.writeText("kept")
        // The file now exists and again is false. got[1] is read with no settle in between, so the
        // listener must be told at once about the existing file, and the file must not have been
        // fetched again.
        Api.instance.downloadFile(url, "cu.apk", listener(false))
        assertEquals("kept", got[1].readText())
        // With again true the file is fetched anew, and its bytes replace the text written above.
        Api.instance.downloadFile(url, "cu.apk", listener(true))
        assertTrue(AppHost.settle { got.size == 3 })
        assertArrayEquals(apk, file.readBytes())

        var down: File? = null
        // downFile returns an OkGo request. The FileCallback saves the body to down.apk in the
        // cache dir.
        Api.instance.downFile(url).execute(object : FileCallback(app.cacheDir.absolutePath, "down.apk") {
            override fun onSuccess(response: Response<File>) { down = response.body() }
        })
        assertTrue(AppHost.settle { down != null })
        assertArrayEquals(apk, down!!.readBytes())
        // BytesConvert turns the same response body into a byte array.
        assertArrayEquals(apk, OkGo.get<ByteArray>(url).converter(BytesConvert()).adapt(ObservableResponse()).blockingFirst().body())

        val id = logIn().getInt("id")
        // The request carries the X-AUTH-HEADER with the current ticket. read builds the member_id
        // and notify_id form fields that AddMNotifyReader takes.
        val headers = HttpHeaders().apply { put("X-AUTH-HEADER", Api.instance.ticketId.blockingFirst()) }
        fun read(notifyId: Int) = HttpParams().apply { put("member_id", "$id"); put("notify_id", "$notifyId") }
        val reader = "$root/api/MNotify/AddMNotifyReader"
        // uploadFile parses the reply as JSON, and a positive data is the new reader id.
        // uploadFileWithoutRx returns a request that the caller still has to convert and adapt.
        assertTrue(Api.instance.uploadFile(reader, headers, read(1)).blockingFirst().getInt("data") > 0)
        val body = Api.instance.uploadFileWithoutRx(reader, headers, read(2))
            .converter(StringConvert()).adapt(ObservableResponse()).blockingFirst().body()
        assertTrue(JSONObject(body).getBoolean("result"))
        // Notices 1 and 2 are both conference notices, so the conference count drops from 4 to 2
        // and the activity count stays 3.
        assertEquals(2 to 3, unread(id))
    }

    /**
     * Titles of every calendar event, in cursor order. use closes the cursor even if reading
     * fails.
     */
    private fun events(): List<String> =
        app.contentResolver.query(CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events.TITLE), null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
}
