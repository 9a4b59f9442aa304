/*
 * Downloads an update APK and shows its progress in an ongoing custom notification. onCreate
 * builds the channel and notification once. On the first start, onStartCommand takes the version
 * JSON from the intent; on later starts it reuses the stored downUrl. downloadApk writes the
 * progress into the RemoteViews, keeps a failure flag in SPUtils and MyApplication.isDownloading
 * up to date, and on success posts a DownloadEvent through RxBus. Tapping the notification after a
 * failure makes DownloadBroadcastReceiver restart the service, which then retries the remembered
 * URL.
 */
package com.velvorio.commercialunion.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.text.TextUtils
import android.widget.RemoteViews

import com.luck.picture.lib.rxbus2.RxBus
import com.lzy.okgo.callback.FileCallback
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.event.DownloadEvent
import com.velvorio.commercialunion.extension.optString3
import com.velvorio.commercialunion.utils.SPUtils
import com.velvorio.commercialunion.utils.ToastUtils

import java.io.File

import org.json.JSONObject

class DownloadService : Service() {

    //通知的id
    val notifyDownloadId = 999
    /**
     * Built once in onCreate and reused: every progress or error update rewrites these views and
     * re-posts the same notification.
     */
    lateinit var remoteViews: RemoteViews
    lateinit var notification: Notification
    lateinit var notificationManager: NotificationManager
    /**
     * Set from the first start's version JSON and kept while the service lives, so a restart
     * without extras retries the same URL.
     */
    var downUrl: String? = null


    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel("channel_id", "download", NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(notificationChannel)
        }
        val builder = NotificationCompat.Builder(this@DownloadService, "channel_id")

        remoteViews = RemoteViews(packageName, R.layout.notify_download_layout)
        val intent = Intent(this@DownloadService, DownloadBroadcastReceiver::class.java)
        intent.action = "notification_click"
        // A tap broadcasts to DownloadBroadcastReceiver, which acts only once a failure has been
        // recorded.
        val pendingIntent = PendingIntent.getBroadcast(this@DownloadService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        //禁止侧滑删除
        notification = builder.setCustomContentView(remoteViews)
                .setSmallIcon(R.mipmap.logo)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(pendingIntent).build()
        notificationManager.notify(notifyDownloadId, notification)
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An empty downUrl means this instance has not downloaded yet and needs the version extra.
        if (TextUtils.isEmpty(downUrl)) {
            // A restart by the system after the process died brings a null intent, and a retry then
            // no version: there is nothing to download, so the service and its notification end.
            val version = intent?.getStringExtra("version")
            if (version == null) {
                notificationManager.cancel(notifyDownloadId)
                stopSelf()
                return START_NOT_STICKY
            }
            // JSONObject throws JSONException if the extra is not valid JSON.
            downloadApk(JSONObject(version))
        } else {
            downloadApk(null)
        }
        // The base implementation normally returns START_STICKY, which is why a null intent can
        // arrive after the process is killed.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    private fun downloadApk(json: JSONObject?) {

        if (json != null)
            downUrl = json.optString3("version_url")
        // Clearing the flag first keeps taps during a running download from starting a second one.
        SPUtils.getInstance().put(SP_KEY_DOWNLOAD_FAIL, false)
        MyApplication.isDownloading = true
        // optString3 turns a missing version_url into an empty string, so a later start treats the
        // URL as absent.
        Api.instance.downFile(downUrl!!)
                .execute(object : FileCallback("${Environment.getExternalStorageDirectory().absolutePath}/apk", "android.apk") {
                    override fun onSuccess(r: Response<File>) {
                        MyApplication.isDownloading = false
                        RxBus.getDefault().post(DownloadEvent(r))
                    }

                    override fun onError(response: Response<File>?) {
                        super.onError(response)
                        MyApplication.isDownloading = false
                        // This flag is what lets a tap on the notification restart the download.
                        SPUtils.getInstance().put(SP_KEY_DOWNLOAD_FAIL, true)
                        if (remoteViews != null) {
                            remoteViews.setTextViewText(R.id.tv_progress,
                                    "下载失败!点击重新下载")
                            notification.contentView = remoteViews
                            notificationManager.notify(notifyDownloadId, notification)
                        }
                    }

                    override fun downloadProgress(progress: Progress?) {
                        // fraction runs from 0 to 1; for example, 0.537 gives (53.7).toInt() = 53,
                        // shown as 53%.
                        val pross=(100 * progress!!.fraction).toInt()
                        if (remoteViews != null) {
                            remoteViews.setProgressBar(R.id.progress, 100, pross, false)
                            remoteViews.setTextViewText(R.id.tv_progress,
                                    String.format("下载更新中... %d%%", pross))

                            notification.contentView = remoteViews
                            notificationManager.notify(notifyDownloadId, notification)
                        }
                        //下载完毕后，移除通知
                        if (progress.fraction == 1f && notification != null) {
                            notificationManager.cancel(notifyDownloadId)
                        }
                    }
                })
    }

    class DownloadBroadcastReceiver : BroadcastReceiver() {

        /**
         * Taps while a download runs or after it succeeds do nothing, because the flag is false
         * then.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (SPUtils.getInstance().getBoolean(SP_KEY_DOWNLOAD_FAIL, false)) {
                if (intent.action == "notification_click") {
                    //下载失败后点击通知，重新启动服务下载
                    context.startService(Intent(context, DownloadService::class.java))
                    ToastUtils.showShort("已开始重新下载")
                }
            }
        }
    }

    companion object {
        /**
         * Preference key that the service writes and the static receiver reads.
         */
        val SP_KEY_DOWNLOAD_FAIL = "SP_KEY_DOWNLOAD_FAIL"
    }
}
