/*
 * Reads an OkGo response body fully into bytes, throwing NullPointerException when there is no
 * body.
 */
package com.velvorio.commercialunion.utils

import com.lzy.okgo.convert.Converter
import okhttp3.Response

class BytesConvert : Converter<ByteArray> {
    override fun convertResponse(response: Response): ByteArray {
        return response.body()?.bytes() ?: throw NullPointerException()
    }
}
