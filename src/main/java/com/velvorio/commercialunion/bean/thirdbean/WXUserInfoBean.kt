/*
 * Holds the WeChat nickname. It is Serializable so it can travel in a Bundle.
 */
package com.velvorio.commercialunion.bean.thirdbean

import java.io.Serializable

/**
 * 微信用户信息
 */
class WXUserInfoBean : Serializable {
    var nickname: String? = null
}
