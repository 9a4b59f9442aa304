/*
 * Routes Glide's network image loads through OkHttp by swapping out the loader that turns a
 * GlideUrl into an InputStream.
 */
package com.velvorio.commercialunion

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import okhttp3.OkHttpClient
import java.io.InputStream

//设置加载网络图像为OKhttp加载。
@GlideModule
class MyAppGlideModule : AppGlideModule() {

    /**
     * A fresh default OkHttpClient is used here, so the logging and timeouts that the application
     * sets up for OkGo do not apply to image requests.
     */
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        //替换Glide的HttpGlideUrlLoader为OKHttpLoader
        registry.replace(
                GlideUrl::class.java, InputStream::class.java,
                OkHttpUrlLoader.Factory(OkHttpClient())
        )
    }

}
