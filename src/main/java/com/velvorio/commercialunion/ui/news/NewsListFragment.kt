/*
 * Shows a paged news list for one category, chosen by the NewsType in the fragment arguments, and
 * opens a news detail screen in RoadActivity when an item is tapped. initData must read the type
 * before initView and getData use it. For the News type only, the list also gets one shared header
 * holding an image banner and a scrolling text banner. The banner and today-news requests run
 * alongside the page request, and each adds that header once it has data. Two flags decide whether
 * a failed header request may remove the header again, and every subscription is passed to
 * addDisposable.
 */
package com.velvorio.commercialunion.ui.news

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.velvorio.commercialunion.GlideApp
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.activity.RoadActivity
import com.velvorio.commercialunion.adapter.NewsAdapter
import com.velvorio.commercialunion.adapter.TextBannerAdapter
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.ConstantValues
import com.velvorio.commercialunion.api.DefaultListErrorConsumer
import com.velvorio.commercialunion.base.BaseFragment
import com.velvorio.commercialunion.base.BaseListFragment
import com.velvorio.commercialunion.base.MyBaseQuickAdapter
import com.velvorio.commercialunion.extension.optString3
import com.velvorio.commercialunion.utils.ImgUtils
import com.velvorio.commercialunion.utils.RxUtils
import com.velvorio.commercialunion.utils.SizeUtils
import com.velvorio.commercialunion.widget.textbanner.adapter.TextBanner
import com.youth.banner.Banner
import com.youth.banner.listener.OnBannerListener
import com.youth.banner.loader.ImageLoader
import io.reactivex.functions.Consumer
import org.json.JSONArray
import org.json.JSONObject

/**
 * @Description 新闻列表
 */
class NewsListFragment : BaseListFragment() {
    /**
     * Holds the last banner array so the banner click listener can read the id of the tapped entry
     * by position.
     */
    var mBannerData: JSONArray? = null
    // Banner
    var banner: Banner? = null
    // 滚动文字Banner
    var textBanner: TextBanner<*, *>? = null
    //新闻类型
    lateinit var mNewsType: NewsType

    /**
     * Rebuilt on every non-empty today-news response; it is uninitialized for any type other than
     * News.
     */
    lateinit var textBannerAdapter: TextBannerAdapter
    /**
     * Inflated only for the News type, and reached only on that path.
     */
    lateinit var headerView: ViewGroup
    lateinit var itemTip: View

    /**
     * Set to true only when a request delivered at least one item. A failed header request removes
     * the header only while both flags are still false. For example, if the banner fails before
     * today-news arrives, the header is removed; a later non-empty today-news response then adds
     * it again, because headerLayoutCount is back to 0.
     */
    var isTodayNewsComplete = false
    var isBannerNewsComplete = false


    /**
     * The cast fails if the fragment was made without a "type" argument, so create it through
     * newInstance.
     */
    override fun initData() {
        super.initData()
        mNewsType = arguments?.getSerializable("type") as NewsType
    }

    override fun initView() {
        super.initView()
        // Header and empty/error restyling apply only to the News category; the other types get a
        // plain list.
        if (mNewsType == NewsType.News) {
            initUnionNewsView()
            initHeaderView()
        }
        // The header stays visible together with the empty view, whose height initHeaderView sizes
        // to the space left below the header.
        mAdapter.setHeaderAndEmpty(true)
        mAdapter.setOnItemClickListener { adapter, view, i ->
            RoadActivity.startActivity(mActivity, NewsDetailFragment.newInstance(mAdapter.getItem(i)!!.optInt("id")))
        }
    }

    override fun onLazyLoad() {
        getData()
    }

    /**
     * Header data is fetched on every load for News, including refreshes, while the list itself
     * uses the page counter kept by the base class.
     */
    override fun getData() {
        if (mNewsType == NewsType.News) {
            getBannerList()
            getTodayNews()
        }
        getNewsList(mNewsType.value)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    private fun initUnionNewsView() {
        // Shrinks the empty and error views to wrap their content and pushes their images 40dp
        // down, so they sit under the header instead of filling the whole list.
        mRootView?.setBackgroundColor(Color.parseColor("#f2f2f2"))
        val emptyParams = empty_view.layoutParams
        emptyParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        empty_view.layoutParams = emptyParams
        val ivImg = empty_view.findViewById<View>(R.id.iv_img)
        val params = ivImg.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = SizeUtils.dp2px(40f)
        ivImg.layoutParams = params
        val errorParams = error_view.layoutParams
        errorParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        error_view.layoutParams = errorParams
        val ivImgError = error_view.findViewById<View>(R.id.iv_img)
        val errorImgParams = ivImgError.layoutParams as ViewGroup.MarginLayoutParams
        errorImgParams.topMargin = SizeUtils.dp2px(40f)
        ivImgError.layoutParams = errorImgParams
    }

    private fun getNewsList(newsType: Int) {
        val ld = getLoadingTipDialog("加载中...")
        // The dialog is shown only for the first page and only when no pull-to-refresh is running,
        // so refreshes and load-more requests show no dialog.
        if (view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout) != null) {
            if (view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).state != RefreshState.Refreshing && page == 1) {
                ld.show()
            }
        }

        val disposable = Api.instance
            .getNewsListByCategory(newsType, page)
            .compose(RxUtils.switchSchedulers())
            .subscribe(object : Consumer<JSONObject> {
                override fun accept(json: JSONObject) {
                    ld.dismiss()
                    // The refresh finishes after a 100 ms delay and counts as a success only when
                    // the response did not come from cache.
                    view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
                        .finishRefresh(100, !json.optBoolean("isFromCache"))
                    showListData(mAdapter, json)
                }
            }, object : DefaultListErrorConsumer() {
                override fun error(throwable: Throwable) {
                    ld.dismiss()
                    view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh(100, false)
                    // A null result lets showListData pick the error or empty state for the list.
                    showListData(mAdapter, null)
                }
            })
        addDisposable(disposable)
    }

    private fun getTodayNews() {
        val disposable = Api.instance
            .getTodayNewsListByCategory()
            .compose(RxUtils.switchSchedulers())
            .subscribe(object : Consumer<JSONObject> {
                override fun accept(json: JSONObject) {
                    val data = json.optJSONArray("DataSet")
                    // DataSet feeds the scrolling text banner; an empty array hides the tip row
                    // instead.
                    bindHeaderViewData(data)
                }
            }, object : DefaultListErrorConsumer() {
                override fun error(throwable: Throwable) {
                    // The header is removed only when neither header request has produced data
                    // yet.
                    if (!isTodayNewsComplete && !isBannerNewsComplete) {
                        mAdapter.removeAllHeaderView()
                    }
                }
            })
        addDisposable(disposable)
    }

    private fun getBannerList() {
        val disposable = Api.instance
            .getBanner()
            .compose(RxUtils.switchSchedulers())
            .subscribe(object : Consumer<JSONObject> {
                override fun accept(bannerListBean: JSONObject) {
                    val bannerData = bannerListBean.optJSONArray("DataSet")
                    initBannerData(bannerData)
                }
            }, object : DefaultListErrorConsumer() {
                override fun error(throwable: Throwable) {
                    if (!isTodayNewsComplete && !isBannerNewsComplete) {
                        mAdapter.removeAllHeaderView()
                    }
                }
            })
        addDisposable(disposable)
    }

    override fun getAdapter(): MyBaseQuickAdapter {
        return NewsAdapter(null)
    }

    private fun initHeaderView() {
        headerView = View.inflate(mActivity, R.layout.item_news_type_header, null) as ViewGroup
        banner = headerView.findViewById(R.id.banner);
        textBanner = headerView.findViewById(R.id.text_banner);
        itemTip = headerView.findViewById(R.id.item_tip)
        headerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Runs on every layout pass, making the empty and error views fill the recycler
                // height minus the header height. For example, with a 1600px list and a 500px
                // header, both get 1100px.
                empty_view.layoutParams.height = view!!.findViewById<RecyclerView>(R.id.rv_news).height - headerView.height
                error_view.layoutParams.height = view!!.findViewById<RecyclerView>(R.id.rv_news).height - headerView.height
            }
        })
    }

    private fun bindHeaderViewData(news: JSONArray) {
        // Adding the header is guarded by headerLayoutCount, because the banner response may
        // already have added the same view.
        if (news.length() > 0) {
            itemTip.visibility = View.VISIBLE
            isTodayNewsComplete = true
            if (mAdapter.headerLayoutCount <= 0) {
                mAdapter.addHeaderView(headerView)
            }
            textBannerAdapter = TextBannerAdapter(mActivity, news)
            textBanner!!.setAdapter(textBannerAdapter)
        } else {
            // This lookup goes through the fragment's view, so it finds the tip only when the
            // header is attached; otherwise the safe call does nothing.
            view!!.findViewById<LinearLayout>(R.id.item_tip)?.visibility = View.GONE
        }
    }

    private fun initBannerData(banners: JSONArray) {
        mBannerData = banners

        // An empty or missing array hides only the banner and leaves isBannerNewsComplete false,
        // so a later error may still remove the header.
        if (mBannerData == null || mBannerData!!.length() <= 0) {
            gone(banner!!)
            return
        }

        visible(banner!!)
        isBannerNewsComplete = true

        if (mAdapter.headerLayoutCount <= 0) {
            mAdapter.addHeaderView(headerView)
        }

        // titles and imageUrls are built in the same order as mBannerData, so a clicked position
        // maps back to the same JSON entry.
        var titles = mutableListOf<String>()
        var imageUrls = mutableListOf<String>()

        // 拿到标题和图片网址，添加到集合中
        for (i in 0 until mBannerData!!.length()) {
            var title = (mBannerData!!.get(i) as JSONObject).optString3("news_title")
            val imgUrl = (mBannerData!!.get(i) as JSONObject).optString3("news_main_pic")
            // The banner shows the 690x380 thumbnail of each main picture, not the full image.
            val imgThumbUrl = ImgUtils.getThumb(imgUrl, ImgUtils.ImgSize._690x380)

            titles.add(title)
            imageUrls.add(imgThumbUrl)
        }

        banner!!.setImageLoader(object : ImageLoader() {
            override fun displayImage(context: Context, path: Any, imageView: ImageView) {
                // Glide center-crops each image and shows the load-error icon when loading fails.
                GlideApp.with(context).load(path).centerCrop()
                    .error(R.mipmap.icon_img_load_error).into(imageView)
            }
        })
            //设置跳转监听
            .setOnBannerListener(object : OnBannerListener {
                override fun OnBannerClick(position: Int) {
                    if (mBannerData != null) {
                        // Looks up the tapped position in mBannerData, which was replaced at the
                        // start of this method, so clicks open the item from the latest response.
                        RoadActivity.startActivity(mActivity, NewsDetailFragment.newInstance((mBannerData!![position] as JSONObject).optInt("id")))
                    }
                }
            })
            //设置标题和图片轮播地址
            .setBannerTitles(titles)
            .setImages(imageUrls)
            //设置轮播图片间隔时间
            .setDelayTime(5000)
            .setIndicatorGravity(6)
            .setBannerStyle(4)
            .start()
    }


    /**
     * value is the category id passed to getNewsListByCategory, read from ConstantValues when it
     * is asked for, so that it follows the types the server gave last.
     */
    enum class NewsType(private val id: () -> Int) {
        News(ConstantValues::unionNews),                        //联盟动态
        Policy(ConstantValues::policyNews),                     //政策法规
        Conference(ConstantValues::conferenceNews),         //行业会议
        Activity(ConstantValues::activityNews);          //联盟活动

        /**
         * Reads the function on every access, so it is never cached in the enum constant.
         */
        val value: Int get() = id()
    }

    companion object {

        /**
         * Stores the type under the "type" key that initData reads back.
         */
        fun newInstance(type: NewsType): BaseFragment {
            val fragment = NewsListFragment()
            val bundle = Bundle()
            bundle.putSerializable("type", type)
            fragment.arguments = bundle
            return fragment
        }
    }
}
