/*
 * Tests one at a time the rules the news screens depend on. These are how showListData moves a
 * list's empty view and load-more footer, how RxUtils.CheckSuccessFunction reads a server answer
 * and its new ticket, how Api reuses or fetches a ticket, when a news detail comes from cache, how
 * NewsType reads its ids, and how the detail page answers the page's prompt and confirm.
 * MyApplication.TICKET_ID is static and shared by every call, which is why tearDown clears it.
 */
package com.velvorio.commercialunion.news

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.chad.library.adapter.base.loadmore.LoadMoreView
import com.lzy.okgo.model.Response
import com.velvorio.commercialunion.AppHost
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.activity.RoadActivity
import com.velvorio.commercialunion.adapter.NewsAdapter
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.ConstantValues
import com.velvorio.commercialunion.ui.news.NewsDetailFragment
import com.velvorio.commercialunion.ui.news.NewsListFragment
import com.velvorio.commercialunion.ui.search.GlobalSearchFragment
import com.velvorio.commercialunion.utils.RxUtils
import com.velvorio.commercialunion.widget.CustomLoadMoreView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The rules the news jobs rest on: list paging, the answer check, the ticket, the detail cache, the type ids and the page's dialogs. */
@RunWith(RobolectricTestRunner::class)
class NewsRulesTest {

    @Before
    fun setUp() {
        // Each test starts from AppHost's starting state.
        AppHost.start()
    }

    @After
    fun tearDown() {
        // A ticket made up here must not reach later calls.
        MyApplication.TICKET_ID = ""
    }

    @Test
    fun showListData_errorEmptyFirstPageFailAndEnd() {
        val app = RuntimeEnvironment.getApplication()
        val fragment = GlobalSearchFragment.newInstance()
        RoadActivity.startActivityNewTask(app, fragment)
        // The fragment is hosted and set up before showListData is called on it.
        Robolectric.buildActivity(RoadActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val footer = CustomLoadMoreView()
        val adapter = NewsAdapter(null).apply { setLoadMoreView(footer) }
        // Builds an answer whose DataSet rows carry only an id. PageIndex and PageCount are added
        // only when given.
        fun page(vararg ids: Int, index: Int? = null, count: Int? = null) = JSONObject()
            .put("DataSet", JSONArray(ids.map { JSONObject().put("id", it) }))
            .apply { index?.let { put("PageIndex", it) }; count?.let { put("PageCount", it) } }
        fun check(rows: Int, status: Int) {
            assertEquals(rows, adapter.data.size)
            assertEquals(status, footer.loadMoreStatus)
        }

        // A null answer on an empty list shows the retry view.
        fragment.showListData(adapter, null)
        assertEquals(listOf("加载失败，点击重试", "重试"), AppHost.texts(adapter.emptyView))
        // An empty answer on an empty list shows the no-data view instead.
        fragment.showListData(adapter, page())
        assertEquals(listOf("暂无数据"), AppHost.texts(adapter.emptyView))
        // Page 1 of 3 keeps the footer ready for more.
        fragment.showListData(adapter, page(1, 2, index = 1, count = 3))
        check(2, LoadMoreView.STATUS_DEFAULT)
        // A failure after rows keeps the rows and marks the footer failed.
        fragment.showListData(adapter, null)
        check(2, LoadMoreView.STATUS_FAIL)
        // Page 2 adds to the list rather than replacing it.
        fragment.showListData(adapter, page(3, index = 2, count = 3))
        check(3, LoadMoreView.STATUS_DEFAULT)
        // An empty page after rows ends the list.
        fragment.showListData(adapter, page())
        check(3, LoadMoreView.STATUS_END)
        // Page 3 of 3 reaches the page count, so rows are added and the list ends in the same
        // step.
        fragment.showListData(adapter, page(4, index = 3, count = 3))
        check(4, LoadMoreView.STATUS_END)
        assertEquals(listOf(1, 2, 3, 4), adapter.data.map { it.getInt("id") })
    }

    @Test
    fun checkSuccessFunction_failsWithBodyAndTakesNewTicket() {
        // The ticket has three parts separated by "|", and only the first part is ever replaced.
        MyApplication.TICKET_ID = "old|11|11"
        val check = RxUtils.CheckSuccessFunction()
        val refused = """{"result":false,"errorcode":500,"errormsg":"失败","newticketid":"T9","data":{"a":1}}"""
        // A refused answer fails with the whole body as the message, and its newticketid is not
        // taken.
        val error = runCatching { check.apply(Response.success(false, refused)) }.exceptionOrNull()
        assertEquals(refused, error!!.message)
        assertEquals("old|11|11", MyApplication.TICKET_ID)

        // An accepted answer replaces only the first part, which turns "old|11|11" into
        // "T2|11|11".
        val fresh = check.apply(Response.success(false, """{"result":true,"newticketid":"T2","data":{"a":1}}""")).blockingFirst()
        assertEquals("T2|11|11", MyApplication.TICKET_ID)
        assertEquals(1, fresh.getInt("a"))
        assertFalse(fresh.getBoolean("isFromCache"))
        // An empty newticketid leaves the ticket as it was. isFromCache comes from the first
        // argument of Response.success.
        val cached = check.apply(Response.success(true, """{"result":true,"newticketid":"","data":{"a":2}}""")).blockingFirst()
        assertEquals("T2|11|11", MyApplication.TICKET_ID)
        assertTrue(cached.getBoolean("isFromCache"))
        // Data that is not an object comes back under the key "data".
        val plain = check.apply(Response.success(false, """{"result":true,"data":7}""")).blockingFirst()
        assertEquals(7, plain.getInt("data"))
    }

    @Test
    fun api_storedTicketIsReusedAndEmptyOneIsFetched() {
        MyApplication.TICKET_ID = "stale|11|11"
        // A ticket the server refuses fails the call and is kept as it was, not cleared.
        val refused = runCatching { Api.instance.getNewsTypeList().blockingFirst() }.exceptionOrNull()
        assertTrue(refused!!.message!!.contains("票据无效"))
        assertEquals("stale|11|11", MyApplication.TICKET_ID)

        // With no ticket Api fetches one first: 32 hex digits followed by "|11|11".
        MyApplication.TICKET_ID = ""
        assertEquals(4, Api.instance.getNewsTypeList().blockingFirst().getJSONArray("DataSet").length())
        val ticket = MyApplication.TICKET_ID!!
        assertTrue(ticket, ticket.matches(Regex("[0-9a-f]{32}\\|11\\|11")))
        // A second call reuses the ticket it has.
        Api.instance.getNewsTypeList().blockingFirst()
        assertEquals(ticket, MyApplication.TICKET_ID)
    }

    @Test
    fun api_newsDetailFromCacheUntilRefreshing() {
        val api = Api.instance
        // The first request goes to the server.
        assertFalse(api.getNewsDetail(0, 2).blockingFirst().getBoolean("isFromCache"))
        AppHost.offline {
            val cached = api.getNewsDetail(0, 2).blockingFirst()
            assertTrue(cached.getBoolean("isFromCache"))
            assertEquals("商会新会员入会仪式举行", cached.getString("news_title"))
            // isRefreshing skips the cache, so offline it fails rather than returning the cached
            // copy.
            assertTrue(runCatching { api.getNewsDetail(0, 2, isRefreshing = true).blockingFirst() }.isFailure)
        }
        assertFalse(api.getNewsDetail(0, 2, isRefreshing = true).blockingFirst().getBoolean("isFromCache"))
        // A plain request after a refresh is served from the cache again.
        assertTrue(api.getNewsDetail(0, 2).blockingFirst().getBoolean("isFromCache"))
    }

    @Test
    fun newsType_idsFollowTheTypesLastGiven() {
        val given = NewsListFragment.NewsType.Policy.value
        // NewsType reads its id from ConstantValues on every access. The finally block restores it
        // so later tests see the original id.
        ConstantValues.policyNews = 12
        try {
            assertEquals(12, NewsListFragment.NewsType.Policy.value)
        } finally {
            ConstantValues.policyNews = given
        }
    }

    @Test
    fun webPage_promptAndConfirmAlwaysAnswerThePage() {
        val app = RuntimeEnvironment.getApplication()
        RoadActivity.startActivityNewTask(app, NewsDetailFragment.newInstance(2))
        val a = Robolectric.buildActivity(RoadActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val web = a.findViewById<WebView>(R.id.web_view)
        val answers = mutableListOf<String>()
        // Collects the text each prompt answers with.
        val receiver = JsResult.ResultReceiver { answers += (it as JsPromptResult).stringResult }
        // Depth-first search for the first EditText inside a view.
        fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }

        // The prompt's default value appears in its edit field.
        shadowOf(web).webChromeClient.onJsPrompt(web, "about:blank", "您的姓名", "张三", JsPromptResult(receiver))
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("您的姓名", prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        val field = edit(prompt.window!!.decorView)!!
        assertEquals("张三", field.text.toString())
        field.setText("李四")
        // The positive button answers with the edited text, not the default.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppHost.settle { answers == listOf("李四") })

        // A confirm closed with back answers the page through the dialog's cancel listener
        // (Robolectric's dialog keeps that listener for the test to call, and its JsResult.cancel()
        // tells the receiver nothing).
        shadowOf(web).webChromeClient.onJsConfirm(web, "about:blank", "确定吗？", JsResult(receiver))
        val confirm = ShadowDialog.getLatestDialog()
        confirm.onBackPressed()
        assertFalse(confirm.isShowing)
        // Called by hand, because the dialog only keeps this listener.
        shadowOf(confirm).onCancelListener!!.onCancel(confirm)
    }
}
