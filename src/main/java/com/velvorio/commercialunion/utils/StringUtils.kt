/*
 * Null-tolerant emptiness check: null and zero-length both count as empty, whitespace does not.
 */
package com.velvorio.commercialunion.utils

object StringUtils {

    fun isEmpty(s: CharSequence?): Boolean = s == null || s.isEmpty()
}
