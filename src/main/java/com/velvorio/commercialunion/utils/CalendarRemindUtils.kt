/*
 * Writes reminders into the system calendar through CalendarContract. addCalendarEvent first finds
 * a calendar via checkAndAddCalendarAccount: it reuses the first calendar the provider lists, or
 * creates a local one. It then inserts a one-hour event and an alert reminder tied to it.
 * deleteCalendarEvent and hasCalendarEvent find events by exact title and start time with
 * EVENT_SELECTION, so callers must pass the same beginTime millis they added with. Every call
 * needs the calendar permissions, since the provider throws SecurityException without them.
 */
package com.velvorio.commercialunion.utils

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.provider.CalendarContract
import java.util.TimeZone

/**
 * 手机日历提醒: 日程写入系统日历 (CalendarContract), 没有日历账户时先建一个本地账户
 */
object CalendarRemindUtils {

    /**
     * Name, account name and type used only when a new local calendar has to be created.
     */
    private const val CALENDARS_NAME = "commercialunion"
    private const val CALENDARS_ACCOUNT_NAME = "commercialunion@local"
    private const val CALENDARS_ACCOUNT_TYPE = CalendarContract.ACCOUNT_TYPE_LOCAL

    // 日程时长 1 小时
    private const val EVENT_DURATION = 60 * 60 * 1000L

    /**
     * Matches on exact title and exact start millis. Two events that share both are found, and
     * deleted, together.
     */
    private const val EVENT_SELECTION = "${CalendarContract.Events.TITLE} = ? AND ${CalendarContract.Events.DTSTART} = ?"

    /**
     * 添加日程, 开始前 previousMinutes 分钟提醒; 成功返回 true
     */
    fun addCalendarEvent(context: Context, title: String?, description: String?, beginTime: Long, previousMinutes: Int): Boolean {
        // A negative id means no calendar could be found or created, so nothing is inserted.
        val calendarId = checkAndAddCalendarAccount(context)
        if (calendarId < 0) return false
        val event = ContentValues()
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId)
        event.put(CalendarContract.Events.TITLE, title)
        event.put(CalendarContract.Events.DESCRIPTION, description)
        event.put(CalendarContract.Events.DTSTART, beginTime)
        // The end is fixed one hour after the start. A begin of 1,000,000 ms gives an end of
        // 4,600,000 ms.
        event.put(CalendarContract.Events.DTEND, beginTime + EVENT_DURATION)
        // Marks the event as having an alarm; the reminder row inserted below supplies its timing.
        event.put(CalendarContract.Events.HAS_ALARM, 1)
        // The provider requires a time zone for a non-recurring event, so the device default is
        // used.
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        // A null URI means the event was not stored; no reminder is attempted.
        val eventUri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, event) ?: return false

        val reminder = ContentValues()
        // The new event's id is the last path segment of the returned URI, and it links the
        // reminder to the event.
        reminder.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(eventUri))
        // Minutes before DTSTART. Passing 15 for a 10:00 start alerts at 9:45.
        reminder.put(CalendarContract.Reminders.MINUTES, previousMinutes)
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
        // True only when both rows were inserted. If the reminder insert fails, the event stays in
        // the calendar without it.
        return context.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder) != null
    }

    /**
     * 删除同标题同开始时间的日程 (它的提醒随之删除)
     */
    fun deleteCalendarEvent(context: Context, title: String?, beginTime: Long) {
        // A null title is matched as an empty string. The provider deletes the event's reminders
        // with it.
        context.contentResolver.delete(CalendarContract.Events.CONTENT_URI, EVENT_SELECTION, arrayOf(title ?: "", beginTime.toString()))
    }

    /**
     * 是否已有同标题同开始时间的日程
     */
    fun hasCalendarEvent(context: Context, title: String?, beginTime: Long): Boolean {
        // The cursor is closed by use. A null cursor falls through to false.
        context.contentResolver.query(CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events._ID),
                EVENT_SELECTION, arrayOf(title ?: "", beginTime.toString()), null)?.use {
            return it.count > 0
        }
        return false
    }

    /**
     * 第一个日历账户的id, 没有则新建本地账户; 失败返回 -1
     */
    private fun checkAndAddCalendarAccount(context: Context): Long {
        val id = checkCalendarAccount(context)
        // Zero or above is a usable calendar id; only a failed lookup leads to creating an
        // account.
        return if (id >= 0) id else addCalendarAccount(context)
    }

    private fun checkCalendarAccount(context: Context): Long {
        context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID),
                null, null, null)?.use {
            // Takes whichever calendar the provider lists first, which may belong to any account
            // on the device.
            if (it.moveToFirst()) return it.getLong(0)
        }
        // Returned both when no calendar exists and when the query returns no cursor.
        return -1
    }

    private fun addCalendarAccount(context: Context): Long {
        val values = ContentValues()
        values.put(CalendarContract.Calendars.NAME, CALENDARS_NAME)
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME)
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE)
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, MyAppUtils.getAppName())
        values.put(CalendarContract.Calendars.VISIBLE, 1)
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE)
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
        // SYNC_EVENTS 1 keeps the calendar's events active.
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().id)
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, CALENDARS_ACCOUNT_NAME)
        values.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0)
        // A local calendar can only be created as a sync adapter of its account.
        val uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE)
                .build()
        // A failed insert yields -1, which addCalendarEvent treats as failure.
        val result = context.contentResolver.insert(uri, values) ?: return -1
        return ContentUris.parseId(result)
    }
}
