/*
 * Installs a process-wide uncaught-exception handler. It builds a text report of the time, app,
 * device, thread and stack trace, hands it to the listener, and then passes the exception on to
 * whatever handler was installed before. The listener runs on the crashing thread.
 */
package com.velvorio.commercialunion.utils

import android.os.Build
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date

/**
 * 崩溃日志: 未捕获的异常先交给 OnCrashListener, 再交给原来的处理器
 */
object CrashUtils {

    interface OnCrashListener {
        fun onCrash(crashInfo: String?, e: Throwable?)
    }

    fun init(listener: OnCrashListener) {
        // Captured before replacing it, so the earlier handler still runs afterwards.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            listener.onCrash(getCrashInfo(thread, e), e)
            // When there was no earlier handler, nothing runs after the listener.
            previous?.uncaughtException(thread, e)
        }
    }

    private fun getCrashInfo(thread: Thread, e: Throwable): String {
        val stackTrace = StringWriter()
        e.printStackTrace(PrintWriter(stackTrace))
        // Each header line ends in a newline, followed by the full printed stack trace including
        // causes.
        return "Crash time: ${TimeUtils.date2String(Date())}\n" +
                "App: ${MyAppUtils.getAppName()} ${MyAppUtils.getAppVersionName()}\n" +
                "Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})\n" +
                "Thread: ${thread.name}\n" +
                stackTrace.toString()
    }
}
