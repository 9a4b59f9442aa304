/*
 * Builds the app's HTTP calls on OkGo and returns each one as an RxJava Observable of JSONObject.
 * Each endpoint method takes a fresh JSONObject that already holds shop_id and sys_info_id, adds
 * its own fields, and calls requestWithTicket. That helper first resolves a ticket through
 * ticketId, then flatMaps into request, which sends the ticket in the X-AUTH-HEADER header.
 * request sends GET fields as query parameters with cache settings, and sends POST fields as a
 * JSON body. The upload and download helpers skip the ticket step, and the lazily created
 * singleton instance is the entry point.
 */
package com.velvorio.commercialunion.api

import android.annotation.SuppressLint
import android.text.TextUtils
import com.lzy.okgo.OkGo
import com.lzy.okgo.cache.CacheMode
import com.lzy.okgo.callback.FileCallback
import com.lzy.okgo.convert.StringConvert
import com.lzy.okgo.db.CacheManager
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.HttpMethod
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import com.lzy.okrx2.adapter.ObservableResponse
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.extension.optString2
import com.velvorio.commercialunion.extension.optString3
import com.velvorio.commercialunion.utils.MyAppUtils
import com.velvorio.commercialunion.utils.RxUtils
import com.velvorio.commercialunion.utils.TimeUtils
import io.reactivex.Observable
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

@SuppressLint("CheckResult")
class Api private constructor() {

    /**
     * One day in milliseconds (24*60*60*1000 = 86,400,000). It is the default cacheTime for both
     * request and requestWithTicket.
     */
    val DEFAULT_CACHE_TIME = 24 * 60 * 60 * 1000L

    // 每次读取都返回一个新的带公共参数的对象
    var commonJSONObject = JSONObject()
        get() {
            // A new object is built on every read, so each endpoint's apply block adds its fields
            // to its own copy and they do not leak into other calls.
            val result = JSONObject()
            result.put("shop_id", ConstantValues.shop_id)
            result.put("sys_info_id", ConstantValues.sys_info_id)
            return result
        }

    val ticketId: Observable<String>
        get() = if (!TextUtils.isEmpty(MyApplication.TICKET_ID))
            Observable.just(MyApplication.TICKET_ID)
        else
            request(ConstantApiValues.getDEFUALT_TICKET_ID_URL(), commonJSONObject.apply {
                this.put("appKey", ConstantValues.appKey)
                this.put("appSecret", ConstantValues.appSecret)
            }).map {
                // The value returned by makeTicket is stored in MyApplication.TICKET_ID. Later
                // reads of ticketId then emit it without a network call.
                MyApplication.makeTicket(it.optString3("TicketID")).also {
                    ticketId ->
                    MyApplication.TICKET_ID = ticketId
                }
            }

    /**
     * 请求验证码
     */
    fun getMobileCode(phone: String) = commonJSONObject.apply {
        // Sent as POST, so mobile goes in the JSON body together with the two common fields.
        this.put("mobile", phone)
    }.requestWithTicket(ConstantApiValues.getMOBILE_CODE_URL(), method = HttpMethod.POST)

    /**
     * app登录
     * @param phone 手机号
     * @param code 验证码
     * @return
     */
    fun login(phone: String, code: String) = commonJSONObject.apply {
        this.put("mobile_phone", phone)
        this.put("mobile_code", code)
    }.requestWithTicket(ConstantApiValues.getLOGIN_FROM_APP_URL(), method = HttpMethod.POST)

    /**
     * 是否需要更新app
     */
    fun checkVersion() = commonJSONObject.apply {
        // Sent as GET, so version_type=1 is appended to the query string next to shop_id and
        // sys_info_id.
        this.put("version_type", 1)
    }.requestWithTicket(ConstantApiValues.getCHECK_VERSION_URL())

    /**
     * 退出登录
     */
    fun loginOut(memberId: Int) = commonJSONObject.apply {
        this.put("member_id", memberId)
    }.requestWithTicket(ConstantApiValues.getLOGIN_OUT_URL(), method = HttpMethod.POST)

    /**
     * app微信登录
     * @param code 微信login code
     */
    fun loginFromWx(code: String) = commonJSONObject.apply {
        this.put("code", code)
        // Sends autoReg=true along with the login code.
        this.put("autoReg", true)
    }.requestWithTicket(ConstantApiValues.getLOGIN_FROM_WX_URL())

    /**
     * 完善信息
     * @param json 数据
     */
    fun updateUser(json: JSONObject) = commonJSONObject.apply {
        // Copies every key of the caller's object onto the common object. Because put replaces
        // values, a shop_id or sys_info_id key in json overrides the common value.
        json.keys().forEach {
            this.put(it, json.get(it))
        }
    }.requestWithTicket(ConstantApiValues.getUPDATE_USER_INFO_URL(), method = HttpMethod.POST)

    /**
     * 获取行业列表
     */
    fun getIndustryTagList() = commonJSONObject.requestWithTicket(ConstantApiValues.getINDUSTRY_TAG_URL())

    /**
     * 获取标签列表
     */
    fun getMemberLevelList() = commonJSONObject.requestWithTicket(ConstantApiValues.getLEVEL_TAG_URL())

    /**
     * 获取新闻板块列表
     */
    fun getNewsTypeList() = commonJSONObject.apply {
        // Always asks for the first page of 4 entries.
        this.put("PageSize", 4)
        this.put("PageIndex", 1)
    }.requestWithTicket(ConstantApiValues.getNEWS_TYPE_LIST_URL())

    /**
     * 获取热搜新闻列表
     */
    @SuppressLint("SimpleDateFormat")
    fun getHotSearchNewsList() = commonJSONObject.apply {
        // Uses the same endpoint as getBanner and getTodayNewsListByCategory. Only the is_hot flag
        // and page size of 5 select this list.
        this.put("is_hot", 1)
        this.put("PageSize", 5)
        this.put("PageIndex", 1)
    }.requestWithTicket(ConstantApiValues.getNEWS_CATEGORY_URL())

    /**
     * 获取侧边栏
     */
    fun getBanner() = commonJSONObject.apply {
        // Uses the same endpoint as getHotSearchNewsList and is distinguished by is_overhead=1.
        this.put("is_overhead", 1)
        this.put("PageSize", 5)
        this.put("PageIndex", 1)
    }.requestWithTicket(ConstantApiValues.getNEWS_CATEGORY_URL())

    /**
     * 获取今日新闻列表
     */
    @SuppressLint("SimpleDateFormat")
    fun getTodayNewsListByCategory() =
        TimeUtils.date2String(Date(), SimpleDateFormat("yyyy-MM-dd")).let {
            commonJSONObject.apply {
                this.put("beginCreateTime", "$it 00:00:00")
                this.put("endCreateTime", "$it 23:59:59")
                this.put("PageSize", 5)
                this.put("PageIndex", 1)
            }.requestWithTicket(ConstantApiValues.getNEWS_CATEGORY_URL())
        }

    /**
     * 获取新闻列表数据
     * @param pageIndex 页码
     * @param newsType 新闻板块类型
     * @param pageSize 页容量
     */
    fun getNewsListByCategory(newsType: Int, pageIndex: Int, pageSize: Int = ConstantValues.pageSize) =
            commonJSONObject.apply {
                // pageIndex and pageSize are passed through unchanged, and pageSize falls back to
                // ConstantValues.pageSize.
                this.put("news_type", newsType)
                this.put("PageSize", pageSize)
                this.put("PageIndex", pageIndex)
            }.requestWithTicket(ConstantApiValues.getNEWS_CATEGORY_URL())

    /**
     * 获取新闻浏览历史
     * @param memberId 会员id
     */
    fun getNewsBrowserList(memberId: Int, pageIndex: Int, pageSize: Int = ConstantValues.pageSize) =
            commonJSONObject.apply {
                // Paged by member, following the same PageSize/PageIndex pattern as the category
                // list.
                this.put("member_id", memberId)
                this.put("PageSize", pageSize)
                this.put("PageIndex", pageIndex)
            }.requestWithTicket(ConstantApiValues.getNEWS_BROWSER_LIST_URL())

    /**
     * 清空全部浏览新闻
     * @param memberId 用户id
     */
    fun clearAllBrowser(memberId: Int) =
            commonJSONObject.apply { this.put("member_id", memberId) }
                    .requestWithTicket(ConstantApiValues.getDELETE_NEWS_BROWSE_URL(), method = HttpMethod.POST)




    /**
     * 获取新闻收藏列表
     * @param pageIndex 页码
     * @param pageSize 页容量
     */
    fun getNewsCollectList(memberId: Int, pageIndex: Int, pageSize: Int = ConstantValues.pageSize) =
            commonJSONObject.apply {
                // Paged by member, following the same PageSize/PageIndex pattern as the browse
                // history.
                this.put("member_id", memberId)
                this.put("PageSize", pageSize)
                this.put("PageIndex", pageIndex)
            }.requestWithTicket(ConstantApiValues.getNEWS_COLLECT_LIST_URL())


    /**
     * 根据关键字查询新闻列表
     * @param key 关键词
     * @param pageIndex 页码
     * @param pageSize 页容量
     */
    fun getNewsListByKey(key: String, pageIndex: Int, pageSize: Int = ConstantValues.pageSize) =
            commonJSONObject.apply {
                // The title keyword is a query parameter. The explicit GET, NO_CACHE and cacheKey
                // arguments equal requestWithTicket's defaults.
                this.put("news_title", key)
                this.put("PageSize", pageSize)
                this.put("PageIndex", pageIndex)
            }.requestWithTicket(ConstantApiValues.getNEWS_CATEGORY_URL(),
                    HttpMethod.GET, CacheMode.NO_CACHE, ConstantApiValues.getNEWS_CATEGORY_URL())

    /**
     * 根据新闻id获取新闻详情
     *
     */
    fun getNewsDetail(memberId: Int, newsId: Int, isRefreshing: Boolean = false) =
            (ConstantValues.OK_GO_NEWS_DETAIL + newsId.toString()).let {
                // The cache key is OK_GO_NEWS_DETAIL followed by the id, so newsId 42 gives the
                // prefix plus "42". Removing that entry first makes IF_NONE_CACHE_REQUEST go to
                // the network. Without the removal, a stored detail is returned without a request.
                if (isRefreshing)
                    CacheManager.getInstance().remove(it)
                commonJSONObject.apply {
                    this.put("member_id", memberId)
                    this.put("news_id", newsId)
                }.requestWithTicket(ConstantApiValues.getNEWS_DETAIL_URL(), cacheMode = CacheMode.IF_NONE_CACHE_REQUEST, cacheKey = it)
            }

    /**
     * 游客新闻详情
     * @param newsId 新闻id
     */
    fun getNewsDetailNoLogin(newsId: Int) =
            commonJSONObject.apply { this.put("news_id", newsId) }
                    .requestWithTicket(ConstantApiValues.getNEWS_DETAIL_NO_LOGIN_URL())

    /**
     * 收藏新闻
     * @param memberId 用户id
     * @param newsId 新闻id
     */
    fun collectNews(memberId: Int, newsId: Int) =
            commonJSONObject.apply {
                // Sends a POST carrying member and news ids.
                this.put("member_id", memberId)
                this.put("news_id", newsId)
            }.requestWithTicket(ConstantApiValues.getCOLLECT_NEWS_URL(), method = HttpMethod.POST)

    /**
     * 删除收藏新闻
     * @param collectionId 收藏id
     */
    fun delCollectNews(collectionId: Int) =
            commonJSONObject.apply {
                // Takes the collection record id, not the news id.
                this.put("news_collection_id", collectionId)
            }.requestWithTicket(ConstantApiValues.getDEL_COLLECT_NEWS_URL(), method = HttpMethod.POST)

    /**
     * 请求查看新闻，存入浏览历史
     * @param memberId 会员id
     * @param newsId 新闻id
     */
    fun browserNews(memberId: Int, newsId: Int) =
            commonJSONObject.apply {
                this.put("member_id", memberId)
                this.put("news_id", newsId)
            }.requestWithTicket(ConstantApiValues.getBROWSER_NEWS_URL(), method = HttpMethod.POST)

    /**
     * 获取会员提醒列表
     * @param memberId 登录人id
     * @param notifyType 提醒板块类型
     * @param pageIndex 页码
     * @param pageSize 页容量
     */
    @SuppressLint("SimpleDateFormat")
    fun getNotifyList(memberId: Int, notifyType: Int, pageIndex: Int, pageSize: Int = ConstantValues.pageSize) =
            commonJSONObject.apply {
                // notify_type_code selects the reminder section, and the list is paged like the
                // news lists.
                this.put("member_id", memberId)
                this.put("notify_type_code", notifyType)
                this.put("PageSize", pageSize)
                this.put("PageIndex", pageIndex)
            }.requestWithTicket(ConstantApiValues.getNOTIFY_LIST_URL())

    /**
     * 获取重点关注提醒列表
     * @param memberId 登录人id
     * @param pageIndex 页码
     * @param pageSize 页容量
     */
    fun getImportantNotifyList(memberId: Int, pageIndex: Int, pageSize: Int= ConstantValues.pageSize) =
            commonJSONObject.apply {
                this.put("member_id", memberId)
                // is_import=1 limits the list to reminders marked important.
                this.put("is_import", 1)
                this.put("PageSize", pageSize)
                this.put("PageIndex", pageIndex)
            }.requestWithTicket(ConstantApiValues.getNOTIFY_IMPORTANT_LIST_URL())

    /**
     * 提醒详情
     * @param memberId 登录人id
     * @param notifyId 提醒id
     */
    fun getNotifyDetail(memberId: Int, notifyId: Int, isRefreshing: Boolean = false) =
            (ConstantValues.OK_GO_NOTIFY_DETAIL + notifyId.toString()).let {
                // Uses the same cache-key and refresh pattern as getNewsDetail, keyed by
                // OK_GO_NOTIFY_DETAIL plus notifyId.
                if (isRefreshing)
                    CacheManager.getInstance().remove(it)
                commonJSONObject.apply {
                    this.put("member_id", memberId)
                    this.put("notify_id", notifyId)
                }.requestWithTicket(ConstantApiValues.getNOTIFY_DETAIL_URL(), cacheMode = CacheMode.IF_NONE_CACHE_REQUEST, cacheKey = it)
            }

    /**
     * 该提醒已读
     */
    fun readNotify(memberId: Int, notifyId: Int) = commonJSONObject.apply {
        // Sends a POST carrying member and notify ids.
        this.put("member_id", memberId)
        this.put("notify_id", notifyId)
    }.requestWithTicket(ConstantApiValues.getNOTIFY_MARK_READ_URL(), method = HttpMethod.POST)

    /**
     * 是否标记重要
     */
    fun markAsImportantNotify(readId: Int, isImport: Int) = commonJSONObject.apply {
        // Uses the read record id. isImport is forwarded as given, so the caller chooses between
        // setting and clearing the mark.
        this.put("read_id", readId)
        //是否标记为重要
        this.put("is_import", isImport)
    }.requestWithTicket(ConstantApiValues.getNOTIFY_MARK_IMPORTANT_URL(), method = HttpMethod.POST)

    /**
     * 未读提醒数量
     */
    fun getUnreadNumber(memberId: Int) = commonJSONObject.apply {
        // Sends a GET with member_id as its only added query field.
        this.put("member_id",memberId)
    }.requestWithTicket(ConstantApiValues.getNOTIFY_UNREAD_COUNT_URL())

    /**
     * Posts to uploadUrl as given, without the API_URL prefix or a ticket header. The response
     * then passes through the same success check that request uses.
     */
    fun uploadFile(uploadUrl: String, headers: HttpHeaders, params: HttpParams) =
             OkGo.post<String>(uploadUrl)
                        .headers(headers)
                        .params(params)
                        .converter(StringConvert())
                        .adapt(ObservableResponse())
                        .flatMap(RxUtils.CheckSuccessFunction())

    /**
     * Returns the configured but unsent request, so the caller must execute it and handle the
     * response.
     */
    fun uploadFileWithoutRx(uploadUrl: String, headers: HttpHeaders, params: HttpParams) =
            OkGo.post<String>(uploadUrl)
            .headers(headers)
            .params(params)

    /**
     * Tagged with the Api singleton so OkGo can look the request up by that tag.
     */
    fun downFile(url: String) = OkGo.get<File>(url).tag(this)


    /**
     * 下载文件保存在外部缓存目录下以应用名命名的子目录中
     */
    fun downloadFile(url: String, fileName: String, listener: DownloadListener?) {
        // With a null listener the method returns without creating directories or downloading.
        listener?:return
        // The target directory is the app's external cache directory plus a subdirectory named
        // after the app.
        val fileCacheDirPath = "${MyApplication.instance!!.externalCacheDir.absolutePath}/${MyAppUtils.getAppName()}"
        File(fileCacheDirPath).run {
            if (!exists()) mkdir()
        }
        // mkdir creates only the last path level, so this depends on the external cache directory
        // itself existing.
        val fileCacheDir = File(fileCacheDirPath).apply {
            if (!exists()) mkdir()
        }
        val file = File(fileCacheDir, fileName)
        //检查文件是否已经存在，如存在，在是否继续执行下载操作
        if (!file.exists() || listener.isDownloadWhenExists())
             OkGo.get<File>(url)
                    .execute(object : FileCallback(fileCacheDir.absolutePath, fileName) {
                        override fun onSuccess(response: Response<File>) {
                            listener.onSuccess(response.body())
                        }

                        override fun onError(response: Response<File>) {
                            // Wraps the response's exception in a new Exception before passing it
                            // to the listener.
                            listener.onFailed(Exception(response.getException()))
                        }
                        override fun downloadProgress(progress: Progress?) {
                            listener.downloadProgress(progress)
                        }
                    })
        else listener.onSuccess(file)
    }

    /**
     * Callbacks for downloadFile. Because of short-circuit evaluation, isDownloadWhenExists is
     * asked only when the target file already exists.
     */
    interface DownloadListener{
        fun downloadProgress(progress: Progress?)
        fun onSuccess(file: File)
        fun onFailed(e: Exception)
        //返回true 如果存在文件也进行下载,false 相反
        fun isDownloadWhenExists():Boolean
    }

    /**
     * 获取分享背景图
     *
     */
    fun getSharedImgUrl() = commonJSONObject.requestWithTicket(ConstantApiValues.getSHARE_NEWS_IMG_URL())

    /**
     * 获取微信小程序链接
     * @param newsId 新闻id
     */
    fun getSharedMiniImg(newsId: Int) = commonJSONObject.apply {
                // The news id is embedded in the mini-program path, so 42 gives
                // "/pages/index/index?details_id=42", and it is also sent as news_id.
                this.put("jump_url", "/pages/index/index?details_id=$newsId")
                this.put("news_id", newsId)
            }.requestWithTicket(ConstantApiValues.getMINI_APP_LINK_URL())


    /**
     * ticketId is read when this method is called, so the stored-ticket check happens then. Any
     * ticket fetch runs only on subscription. Its default cache mode is NO_CACHE, unlike request's
     * REQUEST_FAILED_READ_CACHE.
     */
    private fun JSONObject.requestWithTicket(url: String,
                                  method: HttpMethod = HttpMethod.GET,
                                  cacheMode: CacheMode = CacheMode.NO_CACHE,
                                  cacheKey: String = url,
                                  cacheTime: Long = DEFAULT_CACHE_TIME) = instance.ticketId
            .flatMap {
                // this@requestWithTicket is the receiver JSONObject that carries the endpoint's
                // fields.
                request(url, this@requestWithTicket, it, method, cacheMode, cacheKey, cacheTime)
            }

    fun request(url: String,
                jsonObject: JSONObject?,
                ticket: String = "",
                method: HttpMethod = HttpMethod.GET,
                cacheMode: CacheMode = CacheMode.REQUEST_FAILED_READ_CACHE,
                cacheKey: String = url,
                cacheTime: Long = DEFAULT_CACHE_TIME): Observable<JSONObject> = if (method == HttpMethod.GET) {
        // For GET, each key becomes a string query parameter through optString2, and a null
        // jsonObject simply adds no parameters.
        val params = HttpParams()
        jsonObject?.keys()?.forEach {
            params.put(it, jsonObject.optString2(it))
        }
        // Only this GET branch applies cacheKey, cacheMode and cacheTime. The POST branch ignores
        // all three.
        OkGo.get<String>(url.buildUrl())
                .params(params)
                .headers("X-AUTH-HEADER", ticket)
                .cacheKey(cacheKey)
                .cacheMode(cacheMode)
                .cacheTime(cacheTime)
                .converter(StringConvert())
                .adapt(ObservableResponse())
                .flatMap(RxUtils.CheckSuccessFunction())
    } else {
        // For POST, the whole object is sent as a JSON body, and a null object becomes an empty
        // "{}" body.
        OkGo.post<String>(url.buildUrl())
                .headers("X-AUTH-HEADER", ticket)
                .upJson(jsonObject ?: JSONObject())
                .converter(StringConvert())
                .adapt(ObservableResponse())
                .flatMap(RxUtils.CheckSuccessFunction())
    }

    /**
     * Plain concatenation with no separator added, so callers pass paths that join directly onto
     * API_URL.
     */
    private fun String.buildUrl() = ConstantApiValues.getAPI_URL() + this

    companion object {
        /**
         * Volatile makes the assignment to singleton visible to threads that read it outside the
         * lock.
         */
        @Volatile
        private var singleton: Api? = null

        val instance: Api
            get() {
                // The first check skips locking once the instance exists.
                if (singleton == null) {
                    synchronized(Api::class.java) {
                        // The second check inside the lock means two threads that both passed the
                        // first check still create only one Api.
                        if (singleton == null) {
                            singleton = Api()
                        }
                    }
                }
                // singleton is non-null here because one of the branches above assigned it.
                return singleton!!
            }
    }
}
