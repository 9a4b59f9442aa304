/*
 * Converts between Date, formatted strings and millis, defaulting to "yyyy-MM-dd HH:mm:ss" in the
 * device locale. Parsing failures become null in string2Date and -1 in string2Millis, and
 * getTimeSpan builds on string2Millis.
 */
package com.velvorio.commercialunion.utils

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {

    /**
     * A getter, so each read creates a new SimpleDateFormat and no instance is ever shared between
     * calls.
     */
    private val defaultFormat: DateFormat
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /**
     * 日期转字符串, 默认格式 yyyy-MM-dd HH:mm:ss; date 为 null 时返回 ""
     */
    fun date2String(date: Date?, format: DateFormat = defaultFormat): String =
            if (date == null) "" else format.format(date)

    /**
     * 字符串转日期, 解析失败返回 null
     */
    fun string2Date(time: String?, format: DateFormat = defaultFormat): Date? {
        if (time == null) return null
        return try {
            // Parses from the start of the string; text after a complete match is ignored.
            format.parse(time)
        } catch (e: ParseException) {
            null
        }
    }

    /**
     * 字符串转毫秒, 解析失败返回 -1
     */
    fun string2Millis(time: String?, format: DateFormat = defaultFormat): Long =
            string2Date(time, format)?.time ?: -1

    /**
     * 时间差 time1 - time2, unit 为单位毫秒数(1000 秒, 86400000 天)
     */
    fun getTimeSpan(time1: String?, time2: String?, unit: Int): Long =
            getTimeSpan(time1, time2, defaultFormat, unit)

    /**
     * Integer division truncates: a gap of 90,500 ms with unit 1000 gives 90. A failed parse
     * enters the subtraction as -1.
     */
    fun getTimeSpan(time1: String?, time2: String?, format: DateFormat, unit: Int): Long =
            (string2Millis(time1, format) - string2Millis(time2, format)) / unit
}
