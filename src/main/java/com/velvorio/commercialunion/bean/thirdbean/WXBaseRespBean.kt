package com.velvorio.commercialunion.bean.thirdbean

/**
 * 微信授权登录的结果, 由 WXEntryActivity 通过 RxBus 发出; code 用来换取登录
 */
class WXBaseRespBean(var code: String)
