package com.velvorio.commercialunion.event

import org.json.JSONObject

/**会员等级变化回调事件
 */
class MemberLevelEvent(var jsonObject: JSONObject)
