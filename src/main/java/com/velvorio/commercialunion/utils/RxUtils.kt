/*
 * Holds Rx helpers for OkGo string requests. A transformer runs the work on the IO thread and
 * delivers results on the main thread. A function checks the server's result flag, refreshes the
 * ticket and unwraps the data object.
 */
package com.velvorio.commercialunion.utils

import android.text.TextUtils
import com.lzy.okgo.model.Response
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.extension.optString3
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

object RxUtils {

    fun <T> switchSchedulers(): ObservableTransformer<T, T> {
        return ObservableTransformer { upstream ->
            upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    class CheckSuccessFunction : Function<Response<String>, Observable<JSONObject>> {
        /**
         * A body such as {"result":true,"data":{"a":1}} emits {"a":1,"isFromCache":false}. A
         * missing or false result throws an Exception holding the raw body.
         */
        override fun apply(stringResponse: Response<String>): Observable<JSONObject> {
            val resultStr = stringResponse.body()
            val jsonData = JSONObject(resultStr)
            if (!jsonData.optBoolean("result")) {
                throw  Exception(resultStr)
            }
            val newTicketId = jsonData.optString3("newticketid")
            if (!TextUtils.isEmpty(newTicketId)) {
                // Only a non-empty newticketid replaces the global ticket.
                MyApplication.TICKET_ID = MyApplication.makeTicket(newTicketId)
            }
            val data = jsonData.optJSONObject("data")
            data?.put("isFromCache", stringResponse.isFromCache)
            // Without a data object the whole reply is emitted, and it gets no isFromCache flag.
            return Observable.just(data ?: jsonData)
        }
    }
}
