/*
 * Keeps the server base addresses and the relative endpoint paths of the app's API in one
 * singleton, read through getter functions. The init block fills in all values when the object is
 * first used, so the getters never return the empty defaults from the declarations. getAPI_URL is
 * the only getter with logic: it chooses between a stored override and the two roots, while every
 * other getter returns a fixed string.
 */
package com.velvorio.commercialunion.api

object ConstantApiValues{
    private var WEB_API_ROOT: String = ""
    private var WEB_API_TEST_ROOT: String = ""
    /**
     * An empty apiUrl means no override is set; only setAPI_URL changes it.
     */
    private var apiUrl: String = ""

    private var DEFUALT_TICKET_ID_URL: String = ""
    private var MOBILE_CODE_URL: String = ""
    private var CHECK_VERSION_URL: String = ""



    private var LOGIN_FROM_APP_URL: String = ""
    private var LOGIN_FROM_WX_URL: String = ""
    private var LOGIN_OUT_URL: String = ""
    private var UPDATE_USER_INFO_URL: String = ""

    private  var INDUSTRY_TAG_URL: String = ""
    private var LEVEL_TAG_URL: String = ""

    private var NEWS_TYPE_LIST_URL: String = ""
    private var BANNER_URL: String =  ""
    private var NEWS_CATEGORY_URL: String =   ""
    private var NEWS_BROWSER_LIST_URL: String =  ""
    private var NEWS_COLLECT_LIST_URL: String = ""
    private var NEWS_DETAIL_URL: String =  ""
    private var NEWS_DETAIL_NO_LOGIN_URL: String =  ""
    private var BROWSER_NEWS_URL: String =  ""
    private var DELETE_NEWS_BROWSE_URL: String =  ""
    private var COLLECT_NEWS_URL: String = ""
    private var DEL_COLLECT_NEWS_URL: String = ""
    private var SHARE_NEWS_IMG_URL: String = ""
    private var MINI_APP_LINK_URL: String = ""

    private  var NOTIFY_LIST_URL: String = ""
    private var NOTIFY_IMPORTANT_LIST_URL: String =  ""
    private var NOTIFY_DETAIL_URL: String = ""
    private var NOTIFY_MARK_READ_URL: String =  ""
    private var NOTIFY_MARK_IMPORTANT_URL: String =  ""
    private var NOTIFY_UNREAD_COUNT_URL: String =  ""
    private var QR_IMG_URL: String =  ""

    /**
     * Every path field is assigned here, and none of them has a setter, so after first access they
     * keep these values for the life of the process.
     */
    init {

        // There are two fixed roots; which one getAPI_URL returns is decided on each call, not
        // here.
        WEB_API_ROOT = "https://api.example/commercialunion/v2/api/gslian"
        WEB_API_TEST_ROOT = "https://api-test.example/v2/gslian_dev"

        // Each path starts with a slash and has no host, so it forms a full address only after a
        // base such as the one from getAPI_URL is put in front of it.
        DEFUALT_TICKET_ID_URL = "/api/Ticket/getDefaultTicketID"
        MOBILE_CODE_URL = "/api/QRCode/SendMobileCodeEx"
        CHECK_VERSION_URL = "/api/pro/QuerySAppVersionByWhere"

        LOGIN_FROM_APP_URL = "/api/Member/loginByMobile"
        LOGIN_FROM_WX_URL = "/api/Member/loginByWeiXinCode"
        LOGIN_OUT_URL = "/api/Member/logoutEx"
        UPDATE_USER_INFO_URL = "/api/Member/updateCompletionMemberInfo"

        INDUSTRY_TAG_URL = "/api/Shop/QueryShopDicCodeByWhere"
        LEVEL_TAG_URL = "/api/Shop/GetMemberShopLevelList"

        NEWS_TYPE_LIST_URL = "/api/News/queryNewsTypeByCondition"
        BANNER_URL =  "/api/Shop/queryBannerByCondition"
        NEWS_CATEGORY_URL =   "/api/News/queryNewsByCondition"
        NEWS_BROWSER_LIST_URL =  "/api/News/QueryNewsBrowseByCondition"
        NEWS_COLLECT_LIST_URL = "/api/News/QueryNewsCollectionByCondition"
        NEWS_DETAIL_URL =  "/api/News/GetMemberNewsDetail"
        NEWS_DETAIL_NO_LOGIN_URL =  "/api/News/GetNewsDetail"
        BROWSER_NEWS_URL =  "/api/News/AddNewsBrowse"
        DELETE_NEWS_BROWSE_URL =  "/api/News/DeleteNewsBrowseListByWhere"
        COLLECT_NEWS_URL = "/api/News/AddNewsCollection"
        DEL_COLLECT_NEWS_URL = "/api/News/DeleteNewsCollection"
        SHARE_NEWS_IMG_URL = "/api/News/NewsSharePic"
        MINI_APP_LINK_URL = "/api/News/GetCodePicUrl"

        NOTIFY_LIST_URL = "/api/MNotify/QueryMemberMNotifyByCondition"
        NOTIFY_IMPORTANT_LIST_URL =  "/api/MNotify/QueryMNotifyReaderByCondition"
        NOTIFY_DETAIL_URL = "/api/MNotify/GetMNotifyByMember"
        NOTIFY_MARK_READ_URL =  "/api/MNotify/AddMNotifyReader"
        NOTIFY_MARK_IMPORTANT_URL =  "/api/MNotify/UpdateMNotifyReaderByImport"
        NOTIFY_UNREAD_COUNT_URL =  "/api/MNotify/GetMemberUnreadCount"
        QR_IMG_URL =  "/api/Shop/CreateQRCode"

    }

    /**
     * Returns the production root even when an override or the test flag is active.
     */
    fun getWEB_API_ROOT(): String {
        return WEB_API_ROOT
    }

    /**
     * Returns the test root directly, ignoring both the override and the test flag.
     */
    fun getWEB_API_TEST_ROOT(): String {
        return WEB_API_TEST_ROOT
    }

     // A value stored by setAPI_URL wins; otherwise the root is chosen by the test flag
     fun getAPI_URL(): String {
         // Because the check is isNotEmpty, calling setAPI_URL("") clears the override and brings
         // back the flag-based choice.
         if (apiUrl.isNotEmpty()) return apiUrl
         // The test flag is read on every call, so a change to it takes effect on the next call
         // unless an override is stored.
         return if (ConstantValues.isTest()) {
             WEB_API_TEST_ROOT
         } else WEB_API_ROOT
     }

     /**
      * The url is stored as given, with no check of its form or of a trailing slash.
      */
     fun setAPI_URL(url:String){
        apiUrl =  url
     }

    fun getDEFUALT_TICKET_ID_URL(): String {
         return DEFUALT_TICKET_ID_URL
    }

    fun getMOBILE_CODE_URL(): String {
        return MOBILE_CODE_URL
    }

    fun getCHECK_VERSION_URL(): String {
        return CHECK_VERSION_URL
    }

    fun getLOGIN_FROM_APP_URL(): String {
        return LOGIN_FROM_APP_URL
    }

    fun getLOGIN_FROM_WX_URL(): String {
        return LOGIN_FROM_WX_URL
    }

    fun getLOGIN_OUT_URL(): String {
        return LOGIN_OUT_URL
    }

    fun getUPDATE_USER_INFO_URL(): String {
        return UPDATE_USER_INFO_URL
    }

    fun getINDUSTRY_TAG_URL(): String {
        return INDUSTRY_TAG_URL
    }

    fun getLEVEL_TAG_URL(): String {
        return LEVEL_TAG_URL
    }

    fun getNEWS_TYPE_LIST_URL(): String {
        return NEWS_TYPE_LIST_URL
    }

    fun getBANNER_URL(): String {
        return BANNER_URL
    }

    fun getNEWS_CATEGORY_URL(): String {
        return NEWS_CATEGORY_URL
    }

    fun getNEWS_BROWSER_LIST_URL(): String {
        return NEWS_BROWSER_LIST_URL
    }

    fun getNEWS_COLLECT_LIST_URL(): String {
        return NEWS_COLLECT_LIST_URL
    }

    fun getNEWS_DETAIL_URL(): String {
        return NEWS_DETAIL_URL
    }

    fun getNEWS_DETAIL_NO_LOGIN_URL(): String {
        return NEWS_DETAIL_NO_LOGIN_URL
    }

    fun getBROWSER_NEWS_URL(): String {
        return BROWSER_NEWS_URL
    }

    fun getDELETE_NEWS_BROWSE_URL(): String {
        return DELETE_NEWS_BROWSE_URL
    }

    fun getCOLLECT_NEWS_URL(): String {
        return COLLECT_NEWS_URL
    }

    fun getDEL_COLLECT_NEWS_URL(): String {
        return DEL_COLLECT_NEWS_URL
    }

    fun getSHARE_NEWS_IMG_URL(): String {
        return SHARE_NEWS_IMG_URL
    }

    fun getMINI_APP_LINK_URL(): String {
        return MINI_APP_LINK_URL
    }

    fun getNOTIFY_LIST_URL(): String {
        return NOTIFY_LIST_URL
    }

    fun getNOTIFY_IMPORTANT_LIST_URL(): String {
        return NOTIFY_IMPORTANT_LIST_URL
    }

    fun getNOTIFY_DETAIL_URL(): String {
        return NOTIFY_DETAIL_URL
    }

    fun getNOTIFY_MARK_READ_URL(): String {
        return NOTIFY_MARK_READ_URL
    }

    fun getNOTIFY_MARK_IMPORTANT_URL(): String {
        return NOTIFY_MARK_IMPORTANT_URL
    }

    fun getNOTIFY_UNREAD_COUNT_URL(): String {
        return NOTIFY_UNREAD_COUNT_URL
    }

    /**
     * The fields are private, so a new endpoint needs its own field, an assignment in init and a
     * getter like this one.
     */
    fun getQR_IMG_URL(): String {
        return QR_IMG_URL
    }


}
