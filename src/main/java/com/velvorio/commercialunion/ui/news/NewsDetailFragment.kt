/*
 * Shows one news article in a web view by fetching its detail JSON for newsId, filling an HTML
 * template from assets with the fields, and loading the result. getData is the single reload path,
 * called from initView, pull-to-refresh, the error view and onDetailClick; it runs the detail
 * request and the mini-app image request side by side. A successful detail response sets
 * collectionId and detail, which the collect toggle and the share popup then read. While
 * MyApplication.globalUserBean is null, every click except back opens a login dialog instead, and
 * a RxBus LoginEvent subscription reveals the collect icon once a login happens.
 */
package com.velvorio.commercialunion.ui.news

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.View.OnClickListener
import android.view.animation.TranslateAnimation

import com.afollestad.materialdialogs.MaterialDialog
import com.lzy.okgo.db.CacheManager
import com.luck.picture.lib.rxbus2.RxBus
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.velvorio.commercialunion.GlideApp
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
import com.velvorio.commercialunion.utils.CaptureUtils
import com.velvorio.commercialunion.utils.RxUtils
import com.velvorio.commercialunion.utils.ShareUtils

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.fragment_article_detail.*

import org.json.JSONObject

import razerdp.basepopup.QuickPopupBuilder
import razerdp.basepopup.QuickPopupConfig

/**
 * Expects its arguments bundle to carry "newsId", as newInstance provides.
 */
class NewsDetailFragment : BaseWebFragment() {

    /**
     * Assigned in initData and disposed in onDestroyView; unlike the request subscriptions it is
     * not handed to addDisposable.
     */
    lateinit var d: Disposable
    /**
     * Last successful detail response, set in initNews and read later by the share popup.
     */
    lateinit var detail: JSONObject
    /**
     * Id of the article shown; onDetailClick replaces it when a prev/next link is followed, and it
     * goes with the detail, mini-app image, browse and collect requests.
     */
    var newsId: Int = 0
    /**
     * Template text, reread from the asset in every initNews call before its placeholders are
     * filled.
     */
    private var htmlString = ""
    /**
     * Id of the user's collection record for this article: above 0 means collected, so a tap
     * deletes; 0 means not collected or no value in the response.
     */
    var collectionId = 0
    var miniAppLink = ""
    /**
     * ConstantValues.OK_GO_NEWS_DETAIL followed by newsId, e.g. newsId 15 gives the prefix plus
     * "15"; removed from CacheManager after each collect change.
     */
    var cacheKey = ""

    enum class ArticleType(var value: Int) {
        Article(77), //文章
        Notify(7) //公示，公告
    }

    companion object {
        /**
         * Puts newsId under the "newsId" key that initData reads; a fragment built without
         * arguments makes arguments!! throw there.
         */
        fun newInstance(newsId: Int): NewsDetailFragment {
            val fragment = NewsDetailFragment()
            val bundle = Bundle()
            bundle.putInt("newsId", newsId)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initData() {
        newsId = arguments!!.getInt("newsId")
        cacheKey = ConstantValues.OK_GO_NEWS_DETAIL + newsId

        // Only makes the collect icon visible; its image stays as initNews last set it.
        d = RxBus.getDefault().toObservable(LoginEvent::class.java)
            .subscribe({
                visible(iv_right_2)
            }, object : DefaultErrorConsumer() {})
    }

    override fun initView() {
        super.initView()

        // Both header icons start visible; without a user the collect icon is made invisible,
        // keeping its space, while share stays shown.
        visible(iv_right_1, iv_right_2)
        if (MyApplication.globalUserBean == null) {
            invisible(iv_right_2)
        } else {
            visible(iv_right_1)
        }
        iv_right_1.setImageResource(R.mipmap.icon_share)
        iv_right_2.setImageResource(R.mipmap.icon_uncollect)

        gone(ll_remind)

        refresh_layout.setOnRefreshListener {
            getData()
        }

        // Runs last so the refresh listener and views are ready before the first response arrives.
        getData()
    }

    /**
     * Called with the id from a prev/next link in the page; detailId must parse as an integer or
     * toInt throws. The cache key moves with newsId before reloading.
     */
    override fun onDetailClick(detailId: String) {
        newsId = detailId.toInt()
        cacheKey = ConstantValues.OK_GO_NEWS_DETAIL + newsId
        getData()
    }

    override fun initListener() {
        super.initListener()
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

    override fun onClick(v: View) {
        // Share, collect and retry all need a user; ll_remind is registered as a listener but only
        // reaches the empty else branch.
        if (v.id != R.id.iv_back && MyApplication.globalUserBean == null) {
            showUnloginDlg()
            return
        }

        when (v.id) {
            R.id.iv_back -> {
                mActivity.onBackPressed()
            }

            R.id.iv_right_1 -> {
                showShareDlg()
            }

            R.id.iv_right_2 -> {
                if (collectionId > 0) {
                    delCollection()
                } else {
                    addCollection()
                }
            }

            R.id.tv_error -> {
                getData()
            }

            else -> {

            }
        }
    }

    /**
     * Both requests start at once and finish independently, so one failing does not stop the
     * other.
     */
    private fun getData() {
        getNewsData()
        getMiniAppLink()
    }

    /**
     * Loads the URL found in "data" into iv_mini_app; a failed request or a failed image load both
     * end with the default mini-app icon.
     */
    private fun getMiniAppLink() {
        val d = Api.instance.getSharedMiniImg(newsId)
            .compose(RxUtils.switchSchedulers())
            .subscribe({
                val imgUrl = it.optString("data")
                GlideApp.with(mActivity).load(imgUrl).error(R.mipmap.icon_default_mini_app).into(iv_mini_app)
            }, object : DefaultListErrorConsumer() {
                override fun error(t: Throwable) {
                    GlideApp.with(mActivity).load(R.mipmap.icon_default_mini_app).into(iv_mini_app)
                }
            })

        addDisposable(d)
    }

    /**
     * Reports a view of newsId for the logged-in user and does nothing without one; the result is
     * ignored. It runs after every successful detail load, so a refresh reports again.
     */
    private fun scanNews() {
        val user = MyApplication.globalUserBean ?: return
        val d = Api.instance.browserNews(user.optInt("id"), newsId).compose(RxUtils.switchSchedulers()).subscribe({

        }, object : DefaultErrorConsumer() {
        })

        addDisposable(d)
    }

    private fun getNewsData() {
        val dialog = getLoadingTipDialog("加载中...")
        // During pull-to-refresh the layout shows its own indicator, so the loading dialog is
        // skipped; isRefresh is also passed to getNewsDetail. Anonymous users send user id 0.
        val isRefresh = (refresh_layout.state == RefreshState.Refreshing)
        if (!isRefresh) dialog.show()

        val userId = MyApplication.globalUserBean?.optInt("id") ?: 0

        val d = Api.instance.getNewsDetail(userId, newsId, isRefresh)
            .compose(RxUtils.switchSchedulers())
            .subscribe({
                dialog.dismiss()

                val isFromCache = it.optBoolean("isFromCache")
                // A response flagged isFromCache ends the refresh as unsuccessful, a fresh one as
                // successful, each after 100 ms.
                refresh_layout.finishRefresh(100, !isFromCache)

                visible(web_view)
                gone(ll_error)
                initNews(it)
                // Runs only once content is shown, never on failure.
                scanNews()
            }, object : DefaultListErrorConsumer() {
                // The web view is swapped for the error view, whose tv_error retries through
                // getData.
                override fun error(t: Throwable) {
                    dialog.dismiss()
                    refresh_layout.finishRefresh(100, false)
                    gone(web_view)
                    visible(ll_error)
                }
            })

        addDisposable(d)
    }

    private fun initNews(it: JSONObject?) {
        if (it == null) return

        // Rereading matters because replace leaves no placeholders in a filled string, so a second
        // article could not be filled into it.
        htmlString = getHtmlString()

        //是否收藏
        collectionId = it.optInt("news_collection_id")
        // The collected icon needs both a logged-in user and a positive collectionId.
        if (MyApplication.globalUserBean == null || collectionId <= 0) {
            iv_right_2.setImageResource(R.mipmap.icon_uncollect)
        } else {
            iv_right_2.setImageResource(R.mipmap.icon_collected)
        }

        this.detail = it
        initShareView(detail)

        // optInt yields 0 for a missing neighbour; e.g. next 12 and previous 0 shows the bar with
        // only the next link.
        val nextNewsId = detail.optInt("next_news_id")
        val prevNewsId = detail.optInt("previous_news_id")
        val bottomNextDisplay = nextNewsId > 0
        val bottomPrevDisplay = prevNewsId > 0
        val bottomNavBarDisplay = bottomNextDisplay || bottomPrevDisplay

        // Each {{{name}}} placeholder becomes text or a CSS display value, block or none; replace
        // changes every occurrence of a placeholder.
        title = detail.optString3("news_title")
        htmlString = htmlString.replace("{{{title}}}", title)
            .replace("{{{timeKey}}}", "发布时间")
            .replace("{{{time}}}", detail.optString3("update_time"))
            .replace("{{{content}}}", detail.optString3("news_content"))
            .replace("{{{displayBottomNav}}}", if (bottomNavBarDisplay) "block" else "none")
            .replace("{{{displayBottomNavPrev}}}", if (bottomPrevDisplay) "block" else "none")
            .replace("{{{displayBottomNavNext}}}", if (bottomNextDisplay) "block" else "none")
            .replace("{{{bottomNavNextId}}}", nextNewsId.toString())
            .replace("{{{bottomNavNextTitle}}}", detail.optString3("next_news_title"))
            .replace("{{{bottomNavPrevId}}}", prevNewsId.toString())
            .replace("{{{bottomNavPrevTitle}}}", detail.optString3("previous_news_title"))

        Log.i("web_url", htmlString)

        // Given as it is, not as a URL, so that "#" and "%" in the page stay text.
        web_view.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null)
    }

    /**
     * Fills the share card views that shareToWXFriend captures as an image; the text falls back to
     * the full content when news_des is empty, led by two ideographic spaces as an indent.
     */
    private fun initShareView(detail: JSONObject) {
        val imgUrl = detail.optString2("news_main_pic")
        val title = detail.optString2("news_title")
        val shareDes = detail.optString2("news_des")
        val content = detail.optString2("news_content")
        var desContent = if (!TextUtils.isEmpty(shareDes)) shareDes else content

        GlideApp.with(mActivity).load(imgUrl).error(R.mipmap.icon_logo_large).into(iv_share_img)
        tv_share_title.text = title
        tv_share_content.text = "\u3000\u3000$desContent"
    }

    private fun delCollection() {
        // Without a collection record there is nothing to delete.
        if (collectionId <= 0) return
        val dialog = getLoadingTipDialog("加载中...")
        dialog.show()
        val d = Api.instance.delCollectNews(collectionId)
            .compose(RxUtils.switchSchedulers()).subscribe({

                // Reset first, so the next tap on the icon adds the article again.
                collectionId = 0
                dialog.dismiss()
                // Drops the detail cached under cacheKey so a later load does not return the old
                // collection state. cacheKey follows the newsId shown.
                CacheManager.getInstance().remove(cacheKey)
                // The icon changes only when the success tip closes, about a second later.
                getSuccessTipDialog("取消收藏成功", 1000).setDismissListener {
                    iv_right_2.setImageResource(R.mipmap.icon_uncollect)
                }.show()

            }, object : DefaultListErrorConsumer() {
                override fun error(t: Throwable) {
                    dialog.dismiss()
                }
            })

        addDisposable(d)
    }

    /**
     * Sends MyApplication.userId rather than the id inside globalUserBean.
     */
    private fun addCollection() {
        val dialog = getLoadingTipDialog("加载中...")
        dialog.show()
        val d = Api.instance.collectNews(MyApplication.userId, newsId)
            .compose(RxUtils.switchSchedulers()).subscribe({

                // The new record id; if "data" is missing it is 0 and the article still counts as
                // not collected.
                collectionId = it.optInt("data")
                dialog.dismiss()
                CacheManager.getInstance().remove(cacheKey)
                getSuccessTipDialog("收藏成功", 1000).setDismissListener {
                    iv_right_2.setImageResource(R.mipmap.icon_collected)
                }.show()

            }, object : DefaultListErrorConsumer() {
                override fun error(t: Throwable) {
                    dialog.dismiss()
                }
            })

        addDisposable(d)
    }

    private fun showUnloginDlg() {
        val dlg = MaterialDialog.Builder(mActivity)
            .customView(R.layout.item_dlg_unlogin, false)
            .show()

        dlg.customView?.findViewById<View>(R.id.iv_close)?.setOnClickListener {
            dlg.dismiss()
        }
        // The dialog closes before LoginActivity opens; a later LoginEvent then reveals the
        // collect icon.
        dlg.customView?.findViewById<View>(R.id.tv_login)?.setOnClickListener {
            dlg.dismiss()
            startAnotherActivity(LoginActivity::class.java)
        }
    }

    private fun showShareDlg() {

        // Slides in from a full parent height below to its place in 300 ms.
        val showAnimation = TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 1f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0f
        )

        // Slides back down by the parent's height on dismiss.
        val dismissAnimation = TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 1f
        )
        showAnimation.duration = 300
        dismissAnimation.duration = 300

        QuickPopupBuilder.with(mActivity)
                .contentView(R.layout.dlg_share)
                .config(
                        QuickPopupConfig().withShowAnimation(showAnimation)
                                .withDismissAnimation(dismissAnimation)
                                .gravity(Gravity.BOTTOM)
                                .withClick(R.id.iv_close, OnClickListener { }, true)
                                .withClick(R.id.iv_wx_friend, OnClickListener {
                                    // detail is lateinit: before a completed load there is
                                    // nothing to share. It shares the id from the response, not
                                    // the newsId field.
                                    if (!::detail.isInitialized) return@OnClickListener
                                    val newsId = detail.optInt("id")
                                    val title = detail.optString3("news_title")
                                    val des = detail.optString3("news_des")
                                    // Shares a mini program card carrying the article's title and
                                    // description.
                                    ShareUtils.getInstance(mActivity).initWX()
                                            .shareMiniProgram(newsId, "http://share.example", title, des)
                                }, true)
                                .withClick(R.id.iv_wx_circle, OnClickListener {
                                    // This button shares a captured image of the share card
                                    // instead of a mini program.
                                    shareToWXFriend()
                                }, true)
                )
                .show()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_article_detail
    }

    /**
     * Reads the whole asset; use closes the stream even if reading throws, and Kotlin's
     * String(bytes) decodes it as UTF-8.
     */
    private fun getHtmlString(): String {
        val inputStream = mActivity.getAssets().open("NewsDetail.html")
        val bytes = inputStream.use { it.readBytes() }
        return String(bytes)
    }

    fun shareToWXFriend() {
        // Captures ll_share as drawn at this moment, so it only shows the article after
        // initShareView has run.
        val bitmap = CaptureUtils.convertViewToBitmap(this.ll_share)
        val mUtils = ShareUtils.getInstance(mActivity).initWX()
        mUtils.shareImgTo(bitmap, ShareUtils.WX_FRIEND)
    }
}
