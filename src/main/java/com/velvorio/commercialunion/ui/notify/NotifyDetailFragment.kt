/*
 * Shows one notice in a web view by filling an HTML template from the app's assets with the notice
 * detail fetched from the API. The load sets the shared state that the rest depends on: readId,
 * isImportant, detail and isAddCalendarEvent, which drive the important toggle, the read call and
 * the calendar reminder. newsId and cacheKey always change together, because cacheKey is the OkGo
 * cache entry that the mark and read calls evict so the next load is fresh. htmlString and
 * cacheKey are set in initData and must exist before getData runs. Most subscriptions go through
 * addDisposable; the login-event one is kept in d and disposed in onDestroyView.
 */
package com.velvorio.commercialunion.ui.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.support.v4.app.NotificationCompat
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.luck.picture.lib.rxbus2.RxBus
import com.lzy.okgo.db.CacheManager
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.ConstantValues
import com.velvorio.commercialunion.api.DefaultErrorConsumer
import com.velvorio.commercialunion.api.DefaultListErrorConsumer
import com.velvorio.commercialunion.base.BaseWebFragment
import com.velvorio.commercialunion.event.LoginEvent
import com.velvorio.commercialunion.extension.optString2
import com.velvorio.commercialunion.extension.optString3
import com.velvorio.commercialunion.ui.login.LoginActivity
import com.velvorio.commercialunion.utils.CalendarRemindUtils
import com.velvorio.commercialunion.utils.MyPermissionUtils
import com.velvorio.commercialunion.utils.RxUtils
import com.velvorio.commercialunion.utils.TimeUtils
import com.velvorio.commercialunion.widget.TipLoadDialog.DismissListener

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.fragment_article_detail.*

import org.json.JSONObject

class NotifyDetailFragment : BaseWebFragment(){

    /**
     * Every control except back needs MyApplication.globalUserBean; with no user the login prompt
     * opens and the click stops there. tv_error retries the whole load.
     */
    override fun onClick(v: View) {
        if (v.id != R.id.iv_back&&MyApplication.globalUserBean==null){
            showUnloginDlg()
            return
        }
        when (v.id) {
            R.id.iv_back -> onBackClick()
            R.id.iv_right_2 -> collect()
            // Passes the opposite of the current state; isImportant itself only changes after the
            // server call succeeds.
            R.id.iv_right_1 -> markAsImportant(!isImportant)
            R.id.ll_remind-> {
                showRemindDlg()
            }
            R.id.tv_error ->getData()
        }
    }

    /**
     * Template text read from assets; replace returns new strings, so this stays unfilled and each
     * load starts from the placeholders.
     */
    private var htmlString: String =""
    var isImportant = false
    /**
     * Server id that markAsImportant sends; while it is 0 or less, marking is ignored.
     */
    var readId=0
    /**
     * Local collected state, toggled only by collect.
     */
    var flag=false
    var newsId = 0
    /**
     * Login-event subscription; assigned in initData and disposed in onDestroyView, so initData
     * must have run before the view is destroyed or the lateinit access throws.
     */
    lateinit var d: Disposable
    /**
     * OK_GO_NOTIFY_DETAIL followed by newsId, e.g. newsId 42 gives the prefix plus "42".
     */
    var cacheKey :String = ""
    /**
     * Last loaded notice; showRemindDlg checks it is initialized, and the calendar and
     * notification methods reached from there rely on that check.
     */
    lateinit var detail:JSONObject
    var notifyData: JSONObject? = null
    /**
     * Whether a calendar event with this notice's title and time exists; recomputed on every load
     * and flipped after the user confirms in the reminder dialog.
     */
    var isAddCalendarEvent=false

    lateinit var  notificationManager: NotificationManager

    override fun getLayoutId(): Int {
        return R.layout.fragment_article_detail
    }

    companion object {
        /**
         * Stores the id under "newsId"; initData reads it with !!, so a fragment without arguments
         * throws there, while a bundle lacking the key yields 0.
         */
        fun newInstance(newsId: Int): NotifyDetailFragment {
            val fragment = NotifyDetailFragment()
            val bundle = Bundle()
            bundle.putInt("newsId", newsId)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initData() {
        newsId = arguments?.getInt("newsId")!!
        htmlString=getHtmlString()
        cacheKey = ConstantValues.OK_GO_NOTIFY_DETAIL + newsId.toString()
        // A LoginEvent reveals the collect icon, which initView hides at first.
        d = RxBus.getDefault().toObservable(LoginEvent::class.java).subscribe(
                object : Consumer<LoginEvent> {
                    override fun accept(it: LoginEvent) {
                        visible(iv_right_2)
                    }
                },
                object : DefaultErrorConsumer() {})
    }

    override fun initView() {
        super.initView()
        visible(iv_right_1)
        invisible(iv_right_2)
        iv_right_1.setImageResource(R.mipmap.icon_notify_i_unmarked)
        visible(ll_remind)
        // The reminder bar's height is only known after layout, so the listener removes itself on
        // the first pass and pads ll_web's bottom by that height to keep the bar from covering the
        // page.
        root.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        ll_web.setPadding(0, 0, 0, ll_remind.getHeight())
                    }
                }
        )
        // Pull-to-refresh reruns the same load; getNotifyData reads the refreshing state to skip
        // its dialog.
        refresh_layout.setOnRefreshListener {
            getData()
        }
        getData()
    }

    /**
     * Previous/next links inside the page land here; toInt throws NumberFormatException on a
     * non-numeric id. cacheKey is rebuilt before reloading so later evictions hit the new notice.
     */
    override fun onDetailClick(detailId: String) {
        newsId = detailId.toInt()
        cacheKey = ConstantValues.OK_GO_NOTIFY_DETAIL + newsId.toString()
        getData()
    }

    override fun initListener() {
        iv_back.setOnClickListener(this)
        iv_right_1.setOnClickListener(this)
        iv_right_2.setOnClickListener(this)
        ll_remind.setOnClickListener(this)
        tv_error.setOnClickListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        d.dispose()
    }

    fun onBackClick() {
        mActivity.onBackPressed()
    }

    /**
     * Each call both loads the detail and reports the notice as read, including on refresh and
     * retry.
     */
    private fun getData() {
        getNotifyData()
            readNotify(newsId)
    }

    //网络请求
    private fun getNotifyData() {
        val loadingDialog = getLoadingTipDialog("加载中...")
        // Read before the request: it decides whether the loading dialog appears and is also
        // handed to the API call.
        val isRefreshing = refresh_layout.getState() == RefreshState.Refreshing
        if (!isRefreshing) {
            loadingDialog.show()
        }
        addDisposable(

                Api.instance.getNotifyDetail(MyApplication.userId,newsId, isRefreshing).compose(
                        RxUtils.switchSchedulers()).subscribe(object : Consumer<JSONObject> {
                    override fun accept(news: JSONObject) {
                        loadingDialog.dismiss()
                        // Ends the refresh after 100 ms, reporting success only when the response
                        // is not marked isFromCache.
                        refresh_layout.finishRefresh(100, !news.optBoolean("isFromCache"))
                        visible(web_view)
                        gone(ll_error)
                        initNews(news)
                    }
                }, object : DefaultListErrorConsumer() {
                    // On failure the web view is hidden and the error panel shown, whose tv_error
                    // click calls getData again.
                    override fun error(throwable: Throwable) {
                        loadingDialog.dismiss()
                        refresh_layout.finishRefresh(100, false)
                        gone(web_view)
                        visible(ll_error)
                    }
                }

                )

        )
    }
    /**
     * A null result returns before touching any view or state.
     */
    private fun initNews(data: JSONObject?) {
        if (data == null) {
            return
        }
        val readId = data.optInt("read_id")
        // Only a positive value replaces readId, so a detail without one keeps the id that
        // readNotify may already have set.
        if (readId > 0) {
            this.readId = readId
        }
        this.isImportant = data.optInt("is_import") > 0
        iv_right_1.setImageResource(if (isImportant) R.mipmap.icon_notify_i_marked else R.mipmap.icon_notify_i_unmarked)
        notifyData = data
        detail=data
        // Assigns the inherited title property, which also feeds the template below.
        title=detail.optString3("title")
        // the template is kept unchanged so that later loads can fill it again
        var html=htmlString.replace("{{{title}}}",TextUtils.htmlEncode(title) )
        html=html.replace("{{{timeKey}}}","生效时间" )
        html=html.replace("{{{time}}}",TextUtils.htmlEncode(detail.optString3("active_time")) )
        // Content is inserted without htmlEncode so the notice's own markup renders; the other
        // fields are escaped.
        html=html.replace("{{{content}}}",detail.optString3("content") )

        // Maps the flag to a CSS display value; a missing key reads as false and gives "none".
        html=html.replace("{{{displayBottomNav}}}",if(detail.optBoolean("displayBottomNav")) "block" else "none")
        html=html.replace("{{{bottomNavNextId}}}",TextUtils.htmlEncode(detail.optString3("bottomNavNextId")))
        html=html.replace("{{{bottomNavNextTitle}}}",TextUtils.htmlEncode(detail.optString3("bottomNavNextTitle")))
        html=html.replace("{{{bottomNavPrevId}}}",TextUtils.htmlEncode(detail.optString3("bottomNavPrevId")))
        html=html.replace("{{{bottomNavPrevTitle}}}",TextUtils.htmlEncode(detail.optString3("bottomNavPrevTitle")))
        Log.i("web_url",html)
        web_view.loadDataWithBaseURL(null,html,"text/html","UTF-8",null)
        // Looks the event up with the same optString2 title and string2Millis time that
        // addToCalendar and delFromCalenddar use, so the three agree on which event is meant.
        isAddCalendarEvent=CalendarRemindUtils.hasCalendarEvent(mActivity,detail.optString2("title"), TimeUtils.string2Millis(detail.optString2("active_time")))

        setRemindTxt(isAddCalendarEvent)
    }

    /**
     * The argument is the desired new state; the field is updated only in the success callback.
     */
    private fun markAsImportant(isImportant: Boolean) {
        if (readId <= 0) {
            return
        }
        val loadingTipDialog = getLoadingTipDialog("加载中...")
        loadingTipDialog.show()
        addDisposable(
                Api.instance.markAsImportantNotify(readId, if (isImportant) 1 else 0)
                        .compose(RxUtils.switchSchedulers())
                        .subscribe(
                                object : Consumer<JSONObject> {
                                    override fun accept(it: JSONObject) {
                                        loadingTipDialog.dismiss()
                                        this@NotifyDetailFragment.isImportant = isImportant
                                        // Evicts the cached detail so the next load shows the new
                                        // mark instead of the cached one.
                                        CacheManager.getInstance().remove(cacheKey)
                                        if (isImportant){
                                            getSuccessTipDialog("重要通知", 1000)
                                                    .setDismissListener(DismissListener {
                                                        // The icon changes only when the success tip
                                                        // dismisses, not when the call returns.
                                                        iv_right_1.setImageResource(R.mipmap.icon_notify_i_marked)
                                                    })
                                                    .show()
                                        }else{
                                            getSuccessTipDialog("取消成功", 1000)
                                                    .setDismissListener(DismissListener {
                                                        iv_right_1.setImageResource(R.mipmap.icon_notify_i_unmarked)
                                                    })
                                                    .show()
                                        }
                                    }
                                },
                                object : DefaultListErrorConsumer() {
                                    override fun error(throwable: Throwable) {
                                        // On failure only the dialog closes; isImportant and the
                                        // icon stay as they were.
                                        loadingTipDialog.dismiss()
                                    }
                                }
                        )
        )
    }

    /**
     * A local toggle with no API call: flag flips and the icon follows once the tip dismisses.
     */
    private fun collect(){
        flag=!flag
        if (flag){
            getSuccessTipDialog("收藏成功", 1000)
                    .setDismissListener(DismissListener {
                        iv_right_2.setImageResource(R.mipmap.icon_collected)
                    })
                    .show()
        }else{
            getSuccessTipDialog("取消收藏成功", 1000)
                    .setDismissListener(DismissListener {
                        iv_right_2.setImageResource(R.mipmap.icon_uncollect)
                    })
                    .show()
        }
    }

    /**
     * Close just dismisses; the login button also opens LoginActivity, whose later LoginEvent
     * reveals the collect icon.
     */
    private fun showUnloginDlg(){
        val dlg=MaterialDialog.Builder(mActivity).customView(R.layout.item_dlg_unlogin,false).show()
        dlg.customView?.findViewById<View>(R.id.iv_close)?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                dlg.dismiss()
            }
        })
        dlg.customView?.findViewById<View>(R.id.tv_login)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dlg.dismiss()
                startAnotherActivity(LoginActivity::class.java)
            }
        })
    }

    private fun showRemindDlg(){
        // Nothing to remind of before the notice has loaded.
        if (!::detail.isInitialized) return
        // Reuses the login-prompt layout, overwriting its text, button label and image below.
        val dialog=MaterialDialog.Builder(mActivity).customView(R.layout.item_dlg_unlogin,false).show()
        val tv_text=dialog.customView?.findViewById<TextView>(R.id.tv_text)
        val iv_close=dialog.customView?.findViewById<TextView>(R.id.iv_close)
        val tv_login=dialog.customView?.findViewById<TextView>(R.id.tv_login)
        val iv_img=dialog.customView?.findViewById<ImageView>(R.id.iv_img)
        val time=detail.optString3("active_time")
        tv_text?.let {
            // The wording depends on isAddCalendarEvent, offering to add or to remove the
            // reminder, both showing the effective time.
            it.setText( if (!isAddCalendarEvent)"是否添加至手机日程提醒\n日程时间：$time" else "是否取消手机日常提醒\n日程时间：$time")

        }
        tv_login?.let {
            it.setText("确定")

        }

        iv_img?.let {
            it.setImageResource(R.mipmap.icon_notify_no_login)

        }
        iv_close?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                dialog.dismiss()
            }
        })
        tv_login?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                dialog.dismiss()
                // The calendar changes only after permissions are granted; otherwise nothing,
                // including isAddCalendarEvent, changes.
                MyPermissionUtils.requestAllAppPermission(mActivity,object :MyPermissionUtils.OnGrantedListener(){
                    override fun onGranted(permissionsGranted: MutableList<String>?) {
                        if (isAddCalendarEvent){
                           delFromCalenddar()
                        }else{
                            addToCalendar()
                        }
                        // Flipped after the add or delete, which have already set the label
                        // directly through setRemindTxt.
                        isAddCalendarEvent =!isAddCalendarEvent
                    }

                })


            }

        })


    }



    //添加到手机日程
     fun addToCalendar(){
        // The event gets the optString2 title, an empty description and the effective time in
        // milliseconds.
        CalendarRemindUtils.addCalendarEvent(mActivity,detail.optString2("title"),"",
                TimeUtils.string2Millis(detail.optString2("active_time")),2)
         getSuccessTipDialog("添加日历提醒成功", 1000)
                 .setDismissListener(DismissListener {
                     // The system notification is posted only after the success tip dismisses.
                     notifyUser()
                 })
                 .show()
        setRemindTxt(true)
    }

    /**
     * Builds a custom notification showing the title and time; tapping it opens the calendar at
     * the notice's time, and auto-cancel removes it after the tap.
     */
    private fun notifyUser(){
        val title=detail.optString3("title")
        val time=detail.optString3("active_time")
        notificationManager = mActivity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O; posting to the same "channel_id" on those versions
        // needs it created first, and creating it again on later calls leaves one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("channel_id","calendar", NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }
          var builder=  NotificationCompat.Builder(mActivity,"channel_id")
       val rv= RemoteViews(mActivity.getPackageName(), R.layout.notify_calendar_layout)
        rv.setTextViewText(R.id.tv_title, title)
        rv.setTextViewText(R.id.tv_time, time)
        builder.setSmallIcon(R.mipmap.logo)
        builder.setCustomContentView(rv).setAutoCancel(true)

        //设置单击默认intent
        builder.setContentIntent(
                PendingIntent.getActivity(
                        mActivity, // 上下文
                        141, // 请求码
                        getCalendarIntent(),
                        PendingIntent.FLAG_UPDATE_CURRENT // 有则更新intent
                )
        )

        var notification=builder.build()

        // The post-increment hands out the current value and advances the shared counter, so each
        // reminder gets its own id and does not replace an earlier one.
        var notifyId= MyApplication.NOTIFY_ID++
        notificationManager.notify(notifyId,notification)
    }
    /**
     * Builds a VIEW intent on the calendar provider's time URI with the effective time in
     * milliseconds; NEW_TASK lets it start from the notification's PendingIntent.
     */
    private    fun getCalendarIntent():Intent{
        val time=TimeUtils.string2Millis(detail.optString2("active_time"))
        val intent = Intent(Intent.ACTION_VIEW)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent
                .setData(Uri.parse("content://com.android.calendar/time/$time"))
              return intent
    }

    //移除手机日历
    fun delFromCalenddar(){
        // Deletes by the same title and time used to add, so it matches only events created from
        // this notice.
        CalendarRemindUtils.deleteCalendarEvent(mActivity,detail.optString2("title"),
                TimeUtils.string2Millis(detail.optString2("active_time")))
        getSuccessTipDialog("移除日历提醒成功", 1000)
                .show()
        setRemindTxt(false)
    }

    /**
     * true shows the cancel-reminder label, false the remind-me label.
     */
    private fun setRemindTxt(isAdd:Boolean){
        if (isAdd){
           tv_remind.setText("取消提醒")
        }else {
            tv_remind.setText("提醒我")
        }
    }
    private fun getHtmlString():String{
        // Reads the whole asset as UTF-8; use closes the stream even if reading fails.
        return String(mActivity.getAssets().open("NewsDetail.html").use { it.readBytes() }, Charsets.UTF_8)
    }

    /**
     * On success the cached detail is evicted and readId is taken from the response's "data"
     * field; optInt yields 0 when that field is missing.
     */
    private fun readNotify(notifyId:Int){
        val disposable = Api.instance.readNotify(MyApplication.userId, notifyId).compose(RxUtils.switchSchedulers()).subscribe(
                object : Consumer<JSONObject> {
                    override fun accept(json: JSONObject) {
                        CacheManager.getInstance().remove(cacheKey)
                        readId=json.optInt("data")
                    }
                },
                object : DefaultErrorConsumer() {}
        )

        addDisposable(disposable)
    }

}
