/*
 * Tests of the settings screen's update flow and of DownloadService. A version check shows an
 * update dialog, and confirming it makes the app start DownloadService. The service posts
 * notification 999 with a progress text, writes apk/android.apk on external storage and then
 * starts the install, unless the settings screen is gone. Services are built by hand from the
 * intent the app started, because Robolectric only records service starts.
 */
package com.velvorio.commercialunion.my

import android.app.Activity
import android.app.Service
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.luck.picture.lib.rxbus2.RxBus
import com.velvorio.commercialunion.AppHost
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.activity.RoadActivity
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.event.DownloadEvent
import com.velvorio.commercialunion.service.DownloadService
import com.velvorio.commercialunion.ui.login.LoginActivity
import com.velvorio.commercialunion.ui.my.SettingFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J17 settings: version, update check, download with its notification, install, log-out; retry of a failed download. */
@RunWith(RobolectricTestRunner::class)
class SettingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val apkDir = File(Environment.getExternalStorageDirectory(), "apk")
    /**
     * Kept so tearDown can close the settings screen, which this test builds without AppHost.open.
     */
    private var screen: ActivityController<RoadActivity>? = null

    @Before
    fun setUp() {
        AppHost.start()
        // The flag is static on MyApplication and outlives a test, so it is reset here to keep one
        // test's value from carrying into the next.
        MyApplication.isDownloading = false
    }

    @After
    fun tearDown() {
        screen?.takeUnless { it.get().isDestroyed }?.pause()?.stop()?.destroy()
    }

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    /** The text the download notification shows. */
    private fun notificationText(): String? = shadowOf(notifications).getNotification(999)?.contentView
        ?.apply(app, FrameLayout(app))?.findViewById<TextView>(R.id.tv_progress)?.text?.toString()

    @Test
    fun settingsUpdateDownloadInstallAndLogOut() {
        val phone = "13900001701"
        val user = AppHost.member(phone)
        MyApplication.globalUserBean = user
        RoadActivity.startActivityNewTask(app, SettingFragment.newInstance())
        val settings = Robolectric.buildActivity(RoadActivity::class.java, shadowOf(app).nextStartedActivity).also { screen = it }.setup().get()
        assertEquals("1.0.0", settings.v<TextView>(R.id.tv_version).text.toString())

        settings.v<View>(R.id.ll_check_version).performClick()
        // The version check answers in the background, so the test waits for the dialog to show.
        assertTrue(AppHost.settle { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true })
        val update = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("版本更新提示", update.titleView.text.toString())
        assertEquals("版本号：1.1.0\n1.修复已知问题\n2.优化通知提醒", update.contentView!!.text.toString())
        // Makes canRequestPackageInstalls() return true for the app before the download is
        // confirmed.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        update.getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals("已开始下载...", ShadowToast.getTextOfLatestToast().toString())

        // Builds the service from the intent the app asked to start. create() alone posts the 0%
        // notification before any command runs.
        val service = Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create()
        assertEquals("下载更新中... 0%", notificationText())
        // The download runs after startCommand. When it finishes, the install intent is started.
        service.startCommand(0, 1)
        var install: Intent? = null
        assertTrue(AppHost.settle { shadowOf(app).nextStartedActivity?.also { install = it } != null })
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("com.velvorio.commercialunion.provider.MyFileProvider", install!!.data!!.authority)
        // The saved file has the size the server sends, and the notification is removed once the
        // download is done.
        assertEquals(22L, File(apkDir, "android.apk").length())
        assertNull(shadowOf(notifications).getNotification(999))
        service.destroy()

        settings.v<View>(R.id.b_login_out).performClick()
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals("确定要退出系统吗", confirm.findViewById<TextView>(R.id.tv_text).text.toString())
        confirm.findViewById<View>(R.id.tv_login).performClick()
        // Confirming log-out clears the stored user, closes the screen and opens LoginActivity.
        assertTrue(AppHost.settle { settings.isFinishing })
        assertNull(MyApplication.globalUserBean)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The server has ended the member's log-in: its calls are refused as "log in again".
        val refused = runCatching { Api.instance.getUnreadNumber(user.getInt("id")).blockingFirst() }.exceptionOrNull()
        assertTrue(refused?.message, refused?.message?.contains("\"errorcode\":401") == true)
    }

    @Test
    fun failedDownloadRetriesFromItsNotification() {
        val version = Api.instance.checkVersion().blockingFirst().toString()
        // The storage refuses the download folder at first.
        apkDir.deleteRecursively()
        // With a plain file at the folder's path, the folder cannot be created.
        apkDir.writeText("not a folder")
        val service = Robolectric.buildService(DownloadService::class.java, Intent().putExtra("version", version)).create().startCommand(0, 1)
        // The failure turns the notification into a retry prompt.
        assertTrue(AppHost.settle { notificationText() == "下载失败!点击重新下载" })

        // Removing the file lets the retry create the folder.
        apkDir.delete()
        // Sending the notification's PendingIntent acts as the user's tap: it shows a toast and
        // starts the service again.
        shadowOf(notifications).getNotification(999).contentIntent.send()
        assertTrue(AppHost.settle { ShadowToast.getTextOfLatestToast()?.toString() == "已开始重新下载" })
        val retry = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, retry.component!!.className)
        // The recorded retry intent is passed to the same service instance as start id 2.
        service.withIntent(retry).startCommand(0, 2)
        // isDownloading goes back to false once the download ends.
        assertTrue(AppHost.settle { File(apkDir, "android.apk").length() == 22L && !MyApplication.isDownloading })
        service.destroy()
    }

    @Test
    fun serviceRestartedWithNoIntentStops() {
        // The system starts a killed download service again with a null intent.
        val service = Robolectric.buildService(DownloadService::class.java).create().get()
        (service as Service).onStartCommand(null, 0, 1)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(shadowOf(notifications).getNotification(999))
    }

    @Test
    fun closedScreenDoesNotInstall() {
        RoadActivity.startActivityNewTask(app, SettingFragment.newInstance())
        val settings = Robolectric.buildActivity(RoadActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        settings.get().v<View>(R.id.ll_check_version).performClick()
        assertTrue(AppHost.settle { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true })
        // The screen that asked for the update is destroyed before the download ends.
        settings.pause().stop().destroy()

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val version = Api.instance.checkVersion().blockingFirst().toString()
        // DownloadEvent on RxBus marks a finished download, so one event shows the service got
        // that far.
        val downloaded = RxBus.getDefault().toObservable(DownloadEvent::class.java).test()
        val service = Robolectric.buildService(DownloadService::class.java, Intent().putExtra("version", version)).create().startCommand(0, 1)
        assertTrue(AppHost.settle { downloaded.valueCount() == 1 })
        // With the screen destroyed, the finished download starts no install.
        assertNull(shadowOf(app).nextStartedActivity)
        downloaded.dispose()
        service.destroy()
    }
}
