/*
 * Sets up process-wide state at startup and keeps the logged-in user between launches. onCreate
 * builds the shared Gson, records the instance, gives OkGo a logging OkHttp client and a JSON
 * content-type header, and then installs crash logging and push setup. The user is kept encrypted
 * in shared preferences under "user". Each read decrypts and parses it again, and each non-null
 * write posts a UserChangeEvent on RxBus. userId and userJsonObject both derive from that stored
 * record, so they always reflect the latest write.
 */
package com.velvorio.commercialunion

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.support.multidex.MultiDex
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.luck.picture.lib.rxbus2.RxBus
import com.lzy.okgo.OkGo
import com.lzy.okgo.interceptor.HttpLoggingInterceptor
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.HttpParams
import com.velvorio.commercialunion.api.ConstantValues
import com.velvorio.commercialunion.event.UserChangeEvent
import com.velvorio.commercialunion.extension.optString2
import com.velvorio.commercialunion.utils.CrashUtils
import com.velvorio.commercialunion.utils.SPUtils
import com.velvorio.commercialunion.utils.SecretUtils
import com.velvorio.commercialunion.utils.Utils
import com.velvorio.commercialunion.utils.push.UmengUtils
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.logging.Level

open class MyApplication : Application() {

    companion object {
        /**
         * Assigned in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var globalGson: Gson
            private set
        var NOTIFY_ID = 0
        var TICKET_ID: String? = ""

        var instance: MyApplication? = null
            private set

        /**
         * 登录用户信息
         *
         * @return 当前登录用户的JSON
         */
        var globalUserBean: JSONObject?
            get() {
                val userJsonStr = SPUtils.getInstance(ConstantValues.SP_FILE_NAME).getString("user")
                // An empty or never-written entry yields null; any other value is decrypted and
                // parsed into a new JSONObject on every access.
                return if (TextUtils.isEmpty(userJsonStr)) null else JSONObject(SecretUtils.decrypt(userJsonStr))
            }
            set(userBean) {
                // Logging out stores an empty string, which the getter turns back into null; no
                // change event is posted in this case.
                if (userBean == null)
                    SPUtils.getInstance(ConstantValues.SP_FILE_NAME).put("user", "")
                else {
                    //设置加密
                    SPUtils.getInstance(ConstantValues.SP_FILE_NAME).put("user", SecretUtils.encrypt(userBean.toString()))
                    RxBus.getDefault().post(UserChangeEvent(userBean))
                }
            }

        fun makeTicket(ticket: String): String {
            // Example: "abc" becomes "abc|11|11".
            return "$ticket|11|11"
        }

        var isDownloading = false

        var userId: Int = 0
            get() {
                // Re-reads preferences on each access and returns 0 when no user is stored; optInt
                // also gives 0 if "id" is absent or not a number.
                val userBean = globalUserBean
                return if (userBean!=null){
                    userBean.optInt("id")
                }else{
                    0
                }
            }

        @get:Throws(JSONException::class)
        val userJsonObject: JSONObject
            get() {
                // With no stored user the result is an empty object; member_id is copied from the
                // stored "id" field.
                val obj = JSONObject()
                val userBean = globalUserBean
                if (userBean != null) {
                    obj.put("user_name", userBean.optString2("user_name"))
                    obj.put("doc_no", userBean.optString2("doc_no"))
                    obj.put("level_code", userBean.optString2("level_code"))
                    obj.put("industry", userBean.optString2("industry"))
                    obj.put("open_id", userBean.optString2("open_id"))
                    obj.put("introduction", userBean.optString2("introduction"))
                    obj.put("head_pic", userBean.optString2("head_pic"))
                    obj.put("member_id", userBean.optString2("id"))
                }
                return obj
            }
    }

    private fun getDefaultOkHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        //log相关
        val interceptor = HttpLoggingInterceptor("OkGo")
        //log打印级别，决定了log显示的详细程度
        interceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY)
        //log颜色级别，决定了log在控制台显示的颜色
        interceptor.setColorLevel(Level.INFO)
        // BODY level writes the full request and response bodies of every OkGo call to the log.
        builder.addInterceptor(interceptor)
        // Read, write and connect each time out after 30 seconds.
        builder.readTimeout(30000L, TimeUnit.MILLISECONDS)
        builder.writeTimeout(30000L, TimeUnit.MILLISECONDS)
        builder.connectTimeout(30000L, TimeUnit.MILLISECONDS)
        return builder.build()
    }

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        globalGson = Gson()
        instance = this
        // The client and the common header are set before init, so requests made through OkGo pick
        // them up.
        OkGo.getInstance().setOkHttpClient(getDefaultOkHttpClient())
                .addCommonHeaders(getCommonHeaders()) //全局公共头
                .addCommonParams(getCommonParams())
                .init(this)
        initCrash()
        UmengUtils.init(this)
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // MultiDex is installed here, before onCreate, so that classes in secondary dex files can
        // be loaded.
        MultiDex.install(base)
    }

    @SuppressLint("MissingPermission")
    private fun initCrash() {
        CrashUtils.init(object : CrashUtils.OnCrashListener {
            override fun onCrash(crashInfo: String?, e: Throwable?) {
                // Crash details are only written to logcat under the "crash" tag.
                Log.e("crash", crashInfo)
            }
        })
    }

    private fun getCommonParams(): HttpParams {
        val httpParams = HttpParams()
        // No common parameters are added; the empty set is still handed to OkGo.
        return httpParams
    }

    private fun getCommonHeaders(): HttpHeaders {
        val headers = HttpHeaders()
        headers.put("Content-Type", "application/json;charset=utf-8")
        return headers
    }


}
