/*
 * Splits an array of per-type unread counts into conference and activity counts, summed once at
 * construction.
 */
package com.velvorio.commercialunion.event

import org.json.JSONArray
import org.json.JSONObject

/**消息数量变化回调事件
 */
class NotifyCountEvent(arr: JSONArray) {

    var jsonArray: JSONArray = arr
    var conferenceCount: Int = 0
    var activityNotifyCount: Int = 0
    var sum: Int = 0

    init {
        val length = arr.length()
        for (i in 0 until length) {
            val item = arr.get(i) as JSONObject
            // Type code 1 is conference; any other code overwrites activityNotifyCount, so only
            // the last such entry counts.
            if (item.optInt("notify_type_code") == 1) {
                conferenceCount = item.optInt("unread_count")
            } else {
                activityNotifyCount = item.optInt("unread_count")
            }

        }
        sum = conferenceCount + activityNotifyCount
    }
}
