package com.velvorio.commercialunion.event

import org.json.JSONObject

/**用户登陆结束之后通知
 */
class LoginEvent(var user: JSONObject?)
