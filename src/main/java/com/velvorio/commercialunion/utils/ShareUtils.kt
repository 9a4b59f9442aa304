/*
 * Shares text, web pages, mini-program cards and images to WeChat through the Tencent open SDK. A
 * caller gets an instance with getInstance for the current Activity and calls initWX to create and
 * register the IWXAPI. It then calls a share method, which builds a WXMediaMessage, wraps it in a
 * SendMessageToWX.Req with a scene and a transaction tag, and sends it. The overloads that take a
 * URL show a loading dialog and load the bitmap with Glide, using the logo resource if the load
 * fails, then pass the bitmap to the Bitmap overload. Thumbnails are scaled to 150x150 and turned
 * into JPEG bytes by bmpToByteArray.
 */
package com.velvorio.commercialunion.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.velvorio.commercialunion.GlideApp
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.ConstantValues
import com.velvorio.commercialunion.api.DefaultListErrorConsumer
import com.velvorio.commercialunion.widget.TipLoadDialog
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.ByteArrayOutputStream
import org.json.JSONObject

/**
 * Singleton bound to the Activity last given to getInstance; a call with another Activity makes a
 * new instance for it, so dialogs and image loads never run on a screen that is gone.
 */
class ShareUtils private constructor(context: Activity) {
    /**
     * Stays null until initWX runs. Before that, the share methods that call wxApi?.sendReq send
     * nothing, while shareImgTo(Bitmap) uses !! and throws.
     */
    private var wxApi: IWXAPI? = null
    val mContext = context

    companion object {

        /**
         * Holds a reference to an Activity, so the lint warning about a static field leak is
         * suppressed. Volatile lets the unlocked first check in getInstance see writes made inside
         * the lock.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var singleton: ShareUtils? = null

        @JvmStatic
        private val requestCode = 100

        /**
         * These are the scene values passed as the type argument: WX_SESSION sends to a chat,
         * WX_FRIEND to the timeline, and WX_COLLECT to favorites.
         */
        var WX_SESSION = SendMessageToWX.Req.WXSceneSession
        var WX_FRIEND = SendMessageToWX.Req.WXSceneTimeline
        var WX_COLLECT = SendMessageToWX.Req.WXSceneFavorite

        /**
         * Lives in the companion, so it is shared by every instance. Each call to
         * shareImgToWXFriend overwrites it without disposing the earlier subscription.
         */
        var dImg : Disposable? = null

        /**
         * Double-checked creation keyed on Activity identity (!==). A repeat call with the same
         * Activity skips the lock. The second check inside the lock stops two threads from both
         * building an instance for a new Activity.
         */
        fun getInstance(context: Activity): ShareUtils {
            if (singleton?.mContext !== context) {
                synchronized(ShareUtils::class.java) {
                    if (singleton?.mContext !== context) {
                        singleton = ShareUtils(context)
                    }
                }
            }
            // The value is non-null here, because it either matched context or was just assigned
            // inside the lock.
            return singleton!!
        }

        /**
         * Disposes only the pending shared-image URL request. Glide loads and open dialogs are
         * left running.
         */
        fun destory(){
            dImg?.dispose()
        }



        /**
         * bitmap→byte[]
         *
         * @param bmp           要转换的bitmap
         * @param needRecycle   是否需要回收
         * @return byte数组
         */
        fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
            // The side of the square output is the shorter side of bmp. For example, a 200x150
            // bitmap gives 150, and its top-left 150x150 region is copied. Callers pass 150x150
            // thumbnails, so the whole image is copied.
            var heightWidth = 0
            if (bmp.height > bmp.width) {
                heightWidth = bmp.width
            } else {
                heightWidth = bmp.height
            }

            // RGB_565 has no alpha channel, which matches the JPEG encoding below.
            val outBitmap = Bitmap.createBitmap(heightWidth, heightWidth, Bitmap.Config.RGB_565)
            val canvas = Canvas(outBitmap)
            while (true) {
                canvas.drawBitmap(bmp, Rect(0, 0, heightWidth, heightWidth), Rect(0, 0, heightWidth, heightWidth),null)
                // Recycles after drawing, so a caller passing true must not use bmp afterwards.
                // Every caller in this class passes the thumbnail it has just scaled.
                if (needRecycle) {
                    bmp.recycle()
                }
                val output = ByteArrayOutputStream()
                outBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
                // The output is square, so this recycles it only when its side is not 150. A
                // 150x150 output is kept, while a 120x120 output is recycled.
                if (outBitmap.height != 150 && outBitmap.width != 150) {
                    outBitmap.recycle()
                }
                val result = output.toByteArray()
                try {
                    output.close()
                    return result
                } catch (e: Exception) {
                    heightWidth = bmp.height
                }
            }
        }
    }

    /**
     * Creates and registers the API only on the first call, so repeat calls do nothing. It returns
     * this for chaining, as in getInstance(activity).initWX().shareTxtToWX(text).
     */
    fun initWX():ShareUtils{
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(mContext, ConstantValues.WX_APP_ID, true)
            wxApi!!.registerApp(ConstantValues.WX_APP_ID)
        }
        return this
    }

    /**
     * 分享文本
     */
    fun shareTxtToWX(text: String, type: Int = WX_SESSION) {
        //初始化一个WXTextObject对象，填写分享的文本内容
        val textObj = WXTextObject()
        textObj.text = text

        //用WXTextObject对象初始化一个WXMediaMessage对象
        val msg = WXMediaMessage()
        msg.mediaObject = textObj
        // The same text fills both the text object and the message description.
        msg.description = text
        msg.mediaTagName = "我是mediaTagName啊"

        //构造一个Req
        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("text") //transaction字段用于唯一标识一个请求
        req.message = msg
        //发送到好友或朋友圈
        req.scene = type

        //调用api接口发送数据到微信
        wxApi?.sendReq(req)
    }

     /**
      * Always sends to a chat (session scene), whatever scene constant a caller prefers. The
      * newsId goes into the page path as details_id. The cover image is the logo resource scaled
      * to 150x150.
      */
     fun shareMiniProgram(newsId: Int, url: String, title: String, description: String) {

        val miniProgramObj = WXMiniProgramObject()
        miniProgramObj.webpageUrl = url
        miniProgramObj.miniprogramType = 2
        //设置小程序原始ID
        miniProgramObj.userName = ConstantValues.WX_APP_MINI

        //设置小程序页面路径
        miniProgramObj.path = "/pages/index/index?details_id=$newsId"

        //用WXMiniProgramObject对象初始化一个WXMediaMessage对象
        val msg = WXMediaMessage(miniProgramObj)

        //小程序消息title
        msg.title = title
        //小程序消息desc
        msg.description = description

        /** 小程序消息封面图片 */
        val bmp = BitmapFactory.decodeResource(mContext.resources, R.mipmap.logo)
        val thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true)
        // The full-size logo is released once the thumbnail is made. The thumbnail itself is
        // recycled inside bmpToByteArray.
        bmp.recycle()
        msg.thumbData = ShareUtils.bmpToByteArray(thumbBmp, true)

        //构造一个Req
        val req = SendMessageToWX.Req()
        req.transaction = ""
        //发送到会话
        req.scene = SendMessageToWX.Req.WXSceneSession
        req.message = msg

        //调用api接口发送数据到微信
        wxApi?.sendReq(req)

    }

    /**
     * 分享网页
     */
    fun shareWebPageToWX(url: String, title: String, description: String, thumbImgUrl: String, type: Int = WX_SESSION) {
        // Shows the loading dialog, then loads the URL with Glide bound to mContext. Either
        // callback dismisses the dialog and calls the Bitmap overload with the same arguments. On
        // failure the overload receives the logo resource, so a message is sent either way.
        val dlg = TipLoadDialog(mContext)
            .setMsgAndType("资源下载中...", TipLoadDialog.ICON_TYPE_LOADING)
        dlg.show()
        GlideApp.with(mContext).asBitmap()
            .load(thumbImgUrl)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(bmp: Bitmap, transition: Transition<in Bitmap>?) {
                    dlg.dismiss()
                    shareWebPageToWX(url, title, description,bmp, type)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    dlg.dismiss()
                    shareWebPageToWX(url, title, description,
                        BitmapFactory.decodeResource(mContext.resources, R.mipmap.logo), type)
                }
            })
    }

    /**
     * 分享网页
     */
    fun shareWebPageToWX(url: String, title: String, description: String, bmp: Bitmap?, type: Int = WX_SESSION) {
        //初始化一个WXWebpageObject对象
        val webpage = WXWebpageObject()
        webpage.webpageUrl = url

        //用WXWebpageObject对象初始化一个WXMediaMessage对象
        val msg = WXMediaMessage(webpage)

        msg.title = title
        //分享描述
        msg.description = description

        //设置分享消息封面大小
        if (bmp != null) {
            val thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true)

            if (thumbBmp.height != 150 && thumbBmp.width != 150) {
                bmp.recycle()
            }

            // Passing true lets bmpToByteArray recycle the scaled thumbnail after encoding it.
            msg.thumbData = bmpToByteArray(thumbBmp, true)
        }

        //构造一个Req
        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("webpage")//transaction字段用于唯一标识一个请求
        req.message = msg
        req.scene = type

        wxApi?.sendReq(req)
    }

    /**
     * 分享图片
     * @param imgPath       图片url
     */
    fun shareImgTo(imgPath: String, type: Int = WX_SESSION) {
        // Works the same way as the URL overload of shareWebPageToWX. It loads imgPath, then
        // shares either the loaded image or the logo through shareImgTo(Bitmap).
        val dlg = TipLoadDialog(mContext)
            .setMsgAndType("资源下载中...", TipLoadDialog.ICON_TYPE_LOADING)
        dlg.show()
        GlideApp.with(mContext).asBitmap()
            .load(imgPath)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(bmp: Bitmap, transition: Transition<in Bitmap>?) {
                    dlg.dismiss()
                    shareImgTo(bmp,type)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    dlg.dismiss()
                    shareImgTo(BitmapFactory.decodeResource(mContext.resources,  R.mipmap.logo), type)
                }
            })
    }

    /**
     * 获取分享图片地址并分享到朋友圈
     */
    fun shareImgToWXFriend() {
        // Asks the API for an image URL and reads it from the "data" field of the JSON reply. It
        // loads that image and shares it to the timeline, using the logo if the load fails. If the
        // request errors, the dialog is only dismissed and nothing is shared.
        val dialog = TipLoadDialog(mContext)
            .setMsgAndType("资源下载中...", TipLoadDialog.ICON_TYPE_LOADING)
        dialog.show()
        dImg = Api.instance.getSharedImgUrl()
            .compose(RxUtils.switchSchedulers())
            .subscribe(Consumer<JSONObject> {
                var url = it.optString("data")
                GlideApp.with(mContext).asBitmap()
                    .load(url)
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(bmp: Bitmap, transition: Transition<in Bitmap>?) {
                            dialog.dismiss()
                            shareImgTo(bmp,WX_FRIEND)
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)
                            dialog.dismiss()
                            shareImgTo(BitmapFactory.decodeResource(mContext.resources,  R.mipmap.logo), WX_FRIEND)
                        }
                    })
            },object : DefaultListErrorConsumer(){
                override fun error(throwable: Throwable) {
                    dialog.dismiss()
                }
            })

    }

    /**
     * 分享图片
     * @param bitmap        图片
     */
     fun shareImgTo(bitmap: Bitmap, type: Int = WX_SESSION) {
        // The full bitmap travels as the image object, while the 150x150 thumbnail built below is
        // sent separately as thumbData.
        val imgObj = WXImageObject(bitmap)
        val msg = WXMediaMessage()
        msg.mediaObject = imgObj
        //设置图片封面大小
        val thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
        if (thumbBmp.height != 150 && thumbBmp.width != 150) {
            bitmap.recycle()
        }
        msg.thumbData = ShareUtils.bmpToByteArray(thumbBmp, true)

        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("img")//transaction字段用于唯一标识一个请求
        req.message = msg
        req.scene = type
        // Unlike the other send calls, this one uses !!, so calling it before initWX throws
        // instead of skipping the send.
        wxApi!!.sendReq(req)
    }

     /**
      * Appends the current time in milliseconds to the type tag, so "img" becomes something like
      * "img12345". With a null type, only the milliseconds are returned.
      */
     private fun buildTransaction(type: String?): String {
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }

}
