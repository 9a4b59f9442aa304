package com.velvorio.commercialunion.event

import org.json.JSONObject

/**行业专栏
 */
class IndustryEvent(var jsonObject: JSONObject)
