/*
 * Builds sized thumbnail URLs for images on the app's server by rewriting the file name. Any path
 * without that host marker is returned unchanged.
 */
package com.velvorio.commercialunion.utils

import kotlin.text.Regex

object ImgUtils {
    // Inserts the size suffix (and "_c" unless zoomed) before the file extension of server images
    fun getThumb(path: String, size: ImgSize, isZoom: Boolean = false): String {
        if (path.isNotEmpty() && path.contains("zamo.velvorio.com/commercialunion")) {
            var addStr = ""
            if (!isZoom) {
                addStr = "_c"
            }
            // The greedy first group keeps everything up to the last dot. So "x/a.jpg" with
            // _100x100 becomes "x/a_100x100_c.jpg", or "x/a_100x100.jpg" when zoomed. A path with
            // no letter-only extension stays unchanged.
            return Regex("(.*)(\\.[a-zA-Z]+)\$").replace(path, "\$1_${size.value}${addStr}\$2")
        }
        return path
    }

    enum class ImgSize(var value: String) {
        _40x40("40x40"), _100x100("100x100"), _150x150("150x150"), _240x240("240x240"),
        _200x150("200x150"), _200x200("200x200"), _690x380("690x380"), _360x250("360x250"),
        _360x400("360x400"), _330x200("330x200"), _750x750("750x750"), _750x430("750x430")
    }

}
