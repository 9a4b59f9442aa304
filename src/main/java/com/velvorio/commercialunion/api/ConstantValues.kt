/*
 * Holds the app-wide request parameters, page size, news-type ids, cache-key prefixes, preference
 * names and the ID-number pattern. The news-type ids are vars rather than consts, so the values
 * read at any moment depend on whether the server's types have already been assigned. isTest
 * always returns false here.
 */
package com.velvorio.commercialunion.api

/**
 * 全局常量
 */
object ConstantValues {

    // 接口公共参数
    const val appKey = "cu-app-key"
    const val appSecret = "cu-app-secret"
    const val shop_id = 1
    const val sys_info_id = 1

    // 分页大小
    const val pageSize = 10

    // 资讯类型id, TabNewsFragment 按服务端返回的类型重新赋值
    var unionNews = 1          //联盟动态
    var policyNews = 2         //政策法规
    var conferenceNews = 3     //行业会议
    var activityNews = 4       //联盟活动

    // OkGo 缓存key前缀, 后接资讯/通知id
    const val OK_GO_NEWS_DETAIL = "ok_go_news_detail_"
    const val OK_GO_NOTIFY_DETAIL = "ok_go_notify_detail_"

    // SharedPreferences 文件名(存加密后的用户)
    const val SP_FILE_NAME = "commercial_union"
    // 上次发送验证码的时间
    const val SP_CODE_TIME_KEY = "sp_code_time"

    // 第三方平台id (占位值, 不是真实的key)
    const val WX_APP_ID = "wx0000000000000000"
    const val WX_APP_MINI = "gh_000000000000"
    const val UMNEG_APP_KEY = "000000000000000000000000"
    const val UMNEG_APP_SECRET = "00000000000000000000000000000000"

    // 身份证号: 18位, 前17位数字, 最后一位数字或X
    const val REG_ID = "^\\d{17}[\\dX]$"

    /**
     * 是否测试环境
     */
    fun isTest() = false
}
