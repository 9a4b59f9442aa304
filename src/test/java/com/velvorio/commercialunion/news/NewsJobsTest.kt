/*
 * Drives the news screens under Robolectric the way a user would, and checks what each screen
 * shows and which screen it starts next. A screen is hosted either in MainActivity or in a
 * RoadActivity launched through RoadActivity.startActivityNewTask. In the second case started()
 * builds the activity from the intent the application recorded last, so each start must be
 * consumed by exactly one started() before the next one. AppHost provides the server side. start()
 * runs before every test, settle returns whether its condition came to hold (so each use sits
 * inside assertTrue), advance moves the clock by the given milliseconds, and offline runs a block
 * with the network refused. The helpers at the end log a member in, read the server's collect list
 * and fake a pull-down gesture.
 */
package com.velvorio.commercialunion.news

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.SlidingTabLayout
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.velvorio.commercialunion.AppHost
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.activity.RoadActivity
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.ConstantApiValues
import com.velvorio.commercialunion.base.ImageScanFragment
import com.velvorio.commercialunion.base.TestFragment
import com.velvorio.commercialunion.ui.MainActivity
import com.velvorio.commercialunion.ui.login.LoginActivity
import com.velvorio.commercialunion.ui.news.NewsDetailFragment
import com.velvorio.commercialunion.ui.news.NewsListFragment
import com.velvorio.commercialunion.ui.news.TabNewsFragment
import com.velvorio.commercialunion.ui.search.GlobalSearchFragment
import com.velvorio.commercialunion.utils.LoginUtils
import com.velvorio.commercialunion.utils.ShareUtils
import com.velvorio.commercialunion.widget.TipLoadDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.net.URLEncoder

/** The news jobs J1-J7, J22 and J25, each started as the user starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class NewsJobsTest {
    /**
     * A getter rather than a stored value, so every read returns the application of the test now
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Runs before every test, so each job starts from AppHost's starting state rather than
        // from what an earlier test left behind.
        AppHost.start()
    }

    @Test
    fun j1_startTabsDotAndUpdateDialog() {
        // setup() drives the activity through create, start and resume, so its fragments and tab
        // views exist before the first assertion.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = main.findViewById<CommonTabLayout>(R.id.tab_layout)
        assertEquals(listOf("资讯", "通知", "我的"), AppHost.texts(tabs))
        // No toast may appear just from opening the main screen.
        assertNull(ShadowToast.getTextOfLatestToast())
        // post = true logs in through LoginUtils.loginIn, not just by setting globalUserBean, so
        // the parts of the app that watch the login react.
        logIn(post = true)
        tabs.getChildAt(1).performClick()
        // The dot is the second child inside the tab's view.
        val notifyDot = (tabs.getChildAt(1) as ViewGroup).getChildAt(1)
        assertTrue(AppHost.settle { notifyDot.visibility == View.VISIBLE })
        LoginUtils.loginOut()
        // Checked without settle: logging out must hide the dot at once.
        assertFalse(notifyDot.visibility == View.VISIBLE)
        tabs.getChildAt(2).performClick()
        assertEquals(2, main.findViewById<ViewPager>(R.id.view_pager).currentItem)
        // The update dialog only comes after the clock has moved two seconds.
        AppHost.advance(2000)
        assertTrue(AppHost.settle { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true })
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("版本更新提示"))
    }

    @Test
    fun j2_categoriesErrorRetryAndSearchBox() {
        // Only building the screen runs offline, so the categories request fails. The page view
        // escapes the block, which means the retry click below runs online.
        val page = AppHost.offline {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            main.supportFragmentManager.fragments.filterIsInstance<TabNewsFragment>().first().view!!
        }
        assertTrue(AppHost.settle { page.findViewById<View>(R.id.ll_error).isShown })
        assertTrue(page.findViewById<TextView>(R.id.tv_tip_error).text.isNotBlank())
        page.findViewById<View>(R.id.tv_error).performClick()
        val types = page.findViewById<SlidingTabLayout>(R.id.tab_layout)
        // A retry that succeeds replaces the error with the four type tabs, in server order.
        assertTrue(AppHost.settle { AppHost.texts(types) == listOf("联盟动态", "政策法规", "行业会议", "联盟活动") })
        assertFalse(page.findViewById<View>(R.id.ll_error).isShown)
        page.findViewById<View>(R.id.ll_search).performClick()
        // The search box does not switch tabs inside MainActivity. It starts a RoadActivity
        // holding GlobalSearchFragment.
        assertTrue(fragmentOf(started()) is GlobalSearchFragment)
    }

    @Test
    fun j3_listHeaderRefreshAndLoadMore() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tab = main.supportFragmentManager.fragments.filterIsInstance<TabNewsFragment>().first()
        // A lambda, so the child fragments are read again on each call, since the pager creates
        // them only after a while.
        val lists = { tab.childFragmentManager.fragments.filterIsInstance<NewsListFragment>() }
        assertTrue(AppHost.settle { lists().isNotEmpty() })
        // Several lists share the pager. Only the one whose mNewsType is News is checked here.
        val list = lists().first { it.mNewsType == NewsListFragment.NewsType.News }
        val rv = list.view!!.findViewById<RecyclerView>(R.id.rv_news)
        // The header takes adapter position 0. childCount > 2 means the header and at least two
        // rows are laid out, so the reads below do not hit missing views.
        assertTrue(AppHost.settle { list.mAdapter.data.size == 10 && list.mAdapter.headerLayoutCount == 1 && rv.childCount > 2 })
        val header = AppHost.texts(rv.getChildAt(0))
        assertTrue(header.toString(), header.containsAll(listOf("商会联盟年度工作会议顺利召开", "今日要闻", "联盟总结全年工作，部署明年重点任务。")))
        // The first row under the header carries the same headline as the header.
        assertEquals("商会联盟年度工作会议顺利召开", AppHost.texts(rv.getChildAt(1))[0])

        val refresh = list.view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
        // The drag covers 690 px, which is enough to pass the refresh threshold.
        pullDown(refresh)
        assertEquals(RefreshState.Refreshing, refresh.state)
        AppHost.advance(1000)
        // The refresh replaces the rows rather than adding to them, so the count stays at 10.
        assertTrue(AppHost.settle { list.mAdapter.data.size == 10 })
        // The extra 100 ms lets the finish animation end before the state returns to None.
        AppHost.advance(100)
        assertEquals(RefreshState.None, refresh.state)
        assertTrue(AppHost.texts(refresh).contains("刷新完成"))

        // Reaching the last item asks for the next page, and 10 rows plus 3 more gives 13.
        rv.scrollToPosition(list.mAdapter.itemCount - 1)
        assertTrue(AppHost.settle { list.mAdapter.data.size == 13 })
        rv.scrollToPosition(list.mAdapter.itemCount - 1)
        // A second scroll to the end finds no further page, and the footer says so.
        assertTrue(AppHost.settle { AppHost.texts(rv).contains("没有更多了") })
        // Rows follow the header, so position 13 is the thirteenth row, index 12, whose newsId is
        // 13.
        rv.findViewHolderForAdapterPosition(13)!!.itemView.performClick()
        assertEquals(13, (fragmentOf(started()) as NewsDetailFragment).arguments!!.getInt("newsId"))
    }

    @Test
    fun j4_detailTemplateLinksAndPictures() {
        val detail = host(NewsDetailFragment.newInstance(1))
        val web = detail.findViewById<WebView>(R.id.web_view)
        // Returns the HTML last handed to loadDataWithBaseURL, or an empty string before any load.
        val page = { shadowOf(web).lastLoadDataWithBaseURL?.data ?: "" }
        assertTrue(AppHost.settle { page().contains(">商会联盟年度工作会议顺利召开</div>") })
        assertTrue(page().contains("<a href=\"app://detail?id=2\">下一篇：商会新会员入会仪式举行</a>"))
        // No template placeholder may be left unfilled.
        assertTrue(page().contains("news1-a.png") && !page().contains("{{{"))

        val client = shadowOf(web).webViewClient
        client.shouldOverrideUrlLoading(web, "app://detail?id=2")
        assertTrue(AppHost.settle { page().contains(">商会新会员入会仪式举行</div>") })
        assertTrue(page().contains("上一篇：商会联盟年度工作会议顺利召开"))
        assertNull(shadowOf(app).nextStartedActivity)

        val root = ConstantApiValues.getAPI_URL()
        // Each URL is encoded on its own before joining, so the commas that separate them stay
        // distinct from the URLs' own characters.
        val urls = listOf("$root/pics/news1-a.png", "$root/pics/news1-b.png").joinToString(",") { URLEncoder.encode(it, "UTF-8") }
        // An ordinary link is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "$root/about.html"))
        assertNull(shadowOf(app).nextStartedActivity)
        // current is zero-based: index 1 of two pictures shows "2/2".
        client.shouldOverrideUrlLoading(web, "app://preview?urls=$urls&current=1")
        val viewer = started()
        assertTrue(fragmentOf(viewer) is ImageScanFragment)
        assertEquals("2/2", viewer.findViewById<TextView>(R.id.tv_menu_title).text.toString())
    }

    @Test
    fun j5_collectNeedsLogInThenServerHoldsIt() {
        val detail = host(NewsDetailFragment.newInstance(8))
        // Waits until the detail page has been handed to the WebView.
        loaded(detail)
        // While logged out, this button brings up a dialog asking the user to log in.
        detail.findViewById<View>(R.id.iv_right_1).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.customView!!.findViewById<View>(R.id.tv_login).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Logging in through LoginUtils shows the collect button on the screen already open,
        // without reopening it.
        val user = logIn(post = true)
        val collect = detail.findViewById<View>(R.id.iv_right_2)
        assertTrue(collect.isShown)
        // 下一篇, collect there, then back and forth: the news reached again is still collected.
        val web = detail.findViewById<WebView>(R.id.web_view)
        // Follows a detail link and waits until that news's title is on the page.
        fun go(id: Int, title: String) {
            shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "app://detail?id=$id")
            assertTrue(AppHost.settle { shadowOf(web).lastLoadDataWithBaseURL?.data?.contains(">$title</div>") == true })
        }
        go(9, "商会秘书处迁入新址")
        collect.performClick()
        assertTrue(AppHost.settle { tip() == "收藏成功" })
        // The collect is checked on the server, not just in the tip text.
        assertTrue(collected(user).contains(9))
        AppHost.advance(1000)
        go(8, "商会公益助学活动启动")
        go(9, "商会秘书处迁入新址")
        // On news 9, reloaded after visiting news 8, the same button now removes the collect. This
        // shows the collect state is read again for each loaded news.
        collect.performClick()
        assertTrue(AppHost.settle { tip() == "取消收藏成功" })
        assertFalse(collected(user).contains(9))
    }

    @Test
    fun j6_sharePanelWithoutWeChat() {
        // Without post only globalUserBean is set, and that is enough for the share panel.
        logIn()
        // The news could not load: sharing it shares nothing and fails nothing.
        val failed = AppHost.offline { host(NewsDetailFragment.newInstance(4)).also { assertTrue(AppHost.settle { it.findViewById<View>(R.id.ll_error).isShown }) } }
        failed.findViewById<View>(R.id.iv_right_1).performClick()
        // Choosing a target on a failed page closes the panel after 300 ms and nothing more.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.iv_wx_friend).performClick()
        AppHost.advance(300)
        assertFalse(shadowOf(app).latestPopupWindow.isShowing)

        // Opened through AppHost.open so that the controller is kept, since it is destroyed later.
        RoadActivity.startActivityNewTask(app, NewsDetailFragment.newInstance(3))
        val first = AppHost.open(RoadActivity::class.java, shadowOf(app).nextStartedActivity)
        val detail = first.get()
        loaded(detail)
        // The panel is reopened for each button. Neither target starts an activity or closes the
        // detail screen.
        for (button in listOf(R.id.iv_wx_friend, R.id.iv_wx_circle)) {
            detail.findViewById<View>(R.id.iv_right_1).performClick()
            val panel = shadowOf(app).latestPopupWindow
            assertTrue(panel.isShowing)
            assertEquals(listOf("微信好友", "朋友圈", "取消"), AppHost.texts(panel.contentView))
            panel.contentView.findViewById<View>(button).performClick()
            AppHost.advance(300)
            assertFalse(panel.isShowing)
            assertNull(shadowOf(app).nextStartedActivity)
            assertFalse(detail.isFinishing)
        }
        // Closed, then a later screen shares a picture: its loading tip shows there and closes.
        first.pause().stop().destroy()
        val next = host(NewsDetailFragment.newInstance(5))
        // The loading tip shows while the picture loads and closes by itself.
        ShareUtils.getInstance(next).initWX().shareImgTo("${ConstantApiValues.getAPI_URL()}/pics/share.png")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(AppHost.settle { !ShadowDialog.getLatestDialog().isShowing })
    }

    @Test
    fun j7_searchHotListKeyPagingBlankIgnored() {
        val screen = host(GlobalSearchFragment.newInstance())
        val hot = screen.findViewById<RecyclerView>(R.id.rv_hot_search)
        // The hot list shows five entries, and each entry's title is its last text.
        assertTrue(AppHost.settle { hot.childCount == 5 })
        assertEquals("商会联盟年度工作会议顺利召开", AppHost.texts(hot.getChildAt(0)).last())
        val field = screen.findViewById<EditText>(R.id.et_search)
        field.setText("   ")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The condition never holds, so this only lets 300 ms pass for any search to start.
        AppHost.settle(300) { false }
        // A blank key is ignored: the hot keys stay and no result list appears.
        assertTrue(screen.findViewById<View>(R.id.ll_hot_key).isShown)
        assertFalse(screen.findViewById<View>(R.id.ll_search).isShown)

        field.setText("商会")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val rv = screen.findViewById<RecyclerView>(R.id.rv_search)
        // The first page of results replaces the hot keys.
        assertTrue(AppHost.settle { rv.adapter!!.itemCount == 11 && rv.childCount > 0 })
        assertFalse(screen.findViewById<View>(R.id.ll_hot_key).isShown)
        assertTrue(AppHost.texts(rv.getChildAt(0)).contains("商会联盟年度工作会议顺利召开"))
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        // Reaching the last item loads the next page, and the count grows from 11 to 14.
        assertTrue(AppHost.settle { rv.adapter!!.itemCount == 14 })
        field.setText("   ")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // A blank key after results leaves them untouched, checked straight away.
        assertEquals(14, rv.adapter!!.itemCount)
        // A new key starts again at page 1.
        field.setText("会议")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val hits = listOf("商会联盟年度工作会议顺利召开", "商会理事会第三次会议纪要")
        // The new key replaces the old results rather than adding to them: a row that matches only
        // the earlier key is gone.
        assertTrue(AppHost.settle { AppHost.texts(rv).let { it.containsAll(hits) && "商会新会员入会仪式举行" !in it } })
    }

    @Test
    fun j22_viewerPagerTitleAndSave() {
        val root = ConstantApiValues.getAPI_URL()
        val urls = arrayListOf("$root/pics/a.png", "$root/pics/b.png", "$root/pics/c.png")
        // Index 1 of three pictures gives the title "2/3".
        val viewer = host(ImageScanFragment.newInstance(app, urls, 1))
        val title = viewer.findViewById<TextView>(R.id.tv_menu_title)
        assertEquals("2/3", title.text.toString())
        val pager = viewer.findViewById<ViewPager>(R.id.view_pager)
        // Without smooth scrolling the page change and the title update happen at once.
        pager.setCurrentItem(2, false)
        assertEquals("3/3", title.text.toString())
        // A ViewPager's children are not kept in page order, so the page on screen is the child
        // whose left edge equals scrollX.
        val photo = (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == pager.scrollX }
        assertTrue(AppHost.settle { (photo as android.widget.ImageView).drawable is BitmapDrawable })
        // Storage permissions are granted up front so saving does not stop to ask for them.
        shadowOf(viewer).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertTrue(photo.performLongClick())
        val popup = shadowOf(app).latestPopupWindow
        assertEquals(listOf("保存图片", "取消"), AppHost.texts(popup.contentView))
        popup.contentView.findViewById<View>(R.id.tv_save).performClick()
        // The toast names the saved file, which ends in c, digits and .png.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches(Regex("图片已保存至.*/c\\d+\\.png")))

        // One picture in a plain list, from a server that has not answered yet: 1/1, and saving
        // the placeholder says it failed.
        ServerSocket(0).use { silent ->
            val one = host(ImageScanFragment.newInstance(app, listOf("http://127.0.0.1:${silent.localPort}/d.png"), 0))
            assertEquals("1/1", one.findViewById<TextView>(R.id.tv_menu_title).text.toString())
            assertTrue(one.findViewById<ViewPager>(R.id.view_pager).getChildAt(0).performLongClick())
            shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.tv_save).performClick()
            // With only the placeholder shown, saving reports failure.
            assertEquals("保存失败!", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun j25_testFragmentShowsHelloAndRefreshEndsAfter2s() {
        val fragment = TestFragment.newInstance()
        RoadActivity.startActivityNewTask(app, fragment)
        // Opens the RoadActivity from the intent that startActivityNewTask recorded.
        val road = AppHost.open(RoadActivity::class.java, shadowOf(app).nextStartedActivity).get()
        val content = road.findViewById<ViewGroup>(R.id.fl_content)
        assertEquals(listOf("你好"), AppHost.texts(content))
        // A SmartRefreshLayout needs a content child before it can be pulled.
        val refresh = SmartRefreshLayout(road).apply { addView(View(road)) }
        // Sends the refresh to the fragment, which ends it.
        refresh.setOnRefreshListener { fragment.onRefresh(it) }
        content.addView(refresh)
        pullDown(refresh)
        // At 1999 ms the refresh is still running, and one more millisecond ends it, so the limit
        // is 2000 ms.
        AppHost.advance(1999)
        assertEquals(RefreshState.Refreshing, refresh.state)
        AppHost.advance(1)
        assertEquals(RefreshState.None, refresh.state)
        // Closed, then opened with no fragment and nothing saved: the screen closes quietly.
        AppHost.closeAll()
        // Opening with no intent gives no fragment and no saved state, so the activity finishes at
        // once.
        assertTrue(AppHost.open(RoadActivity::class.java).get().isFinishing)
        AppHost.closeAll()
    }

    // ---- helpers ----

    /** Logs member 1 in through the API (code from the stand-in's outbox) and stores the user. */
    private fun logIn(post: Boolean = false): JSONObject {
        // This member's record is read from AppHost using the phone number.
        val phone = "13800138000"
        val user = AppHost.member(phone)
        // post chooses between a full login through LoginUtils and only setting the global user.
        if (post) LoginUtils.loginIn(user) else MyApplication.globalUserBean = user
        return user
    }

    private fun collected(user: JSONObject): List<Int> {
        // Reads page 1 with up to 100 rows, synchronously through blockingFirst.
        val rows = Api.instance.getNewsCollectList(user.getInt("id"), 1, 100).blockingFirst().getJSONArray("DataSet")
        return (0 until rows.length()).map { rows.getJSONObject(it).getInt("news_id") }
    }

    private fun host(fragment: android.support.v4.app.Fragment): RoadActivity {
        RoadActivity.startActivityNewTask(app, fragment)
        // Each host call consumes the intent it produced.
        return started()
    }

    /** Builds the activity the app started last (a RoadActivity). */
    private fun started(): RoadActivity {
        // nextStartedActivity removes the intent it returns, so each start can be read only once.
        val intent: Intent = shadowOf(app).nextStartedActivity
        assertEquals(RoadActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(RoadActivity::class.java, intent).setup().get()
    }

    /**
     * RoadActivity is expected to add its fragment under this tag.
     */
    private fun fragmentOf(activity: RoadActivity) = activity.supportFragmentManager.findFragmentByTag("roadFragment")

    private fun loaded(activity: Activity) = assertTrue(AppHost.settle {
        shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadDataWithBaseURL != null
    })

    /**
     * Returns the first text of a TipLoadDialog that is still showing, or null when the latest
     * dialog is another kind or has closed.
     */
    private fun tip(): String? = (ShadowDialog.getLatestDialog() as? TipLoadDialog)?.takeIf { it.isShowing }
        ?.let { AppHost.texts(it.window!!.decorView).firstOrNull() }

    /** A finger dragged down from the top of [view] and let go. */
    private fun pullDown(view: View) {
        // All four events share one down time, with x fixed at 50 and y going 10, 400, 700, 700.
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 400f,
                MotionEvent.ACTION_MOVE to 700f, MotionEvent.ACTION_UP to 700f)) {
            val event = MotionEvent.obtain(t, t, action, 50f, y, 0)
            view.dispatchTouchEvent(event)
            // Each event goes back to the pool once it has been dispatched.
            event.recycle()
        }
    }
}
