package com.velvorio.commercialunion.event

import org.json.JSONObject

/**个人资料更新
 */
class UserChangeEvent(var jsonObject: JSONObject)
