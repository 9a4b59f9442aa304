/*
 * Serializable open base class holding shared status fields: result flag, error code and message,
 * cache marker.
 */
package com.velvorio.commercialunion.base

import java.io.Serializable

open class BaseBean:Serializable{
    var result = false
    var errorcode = 0
    var errormsg: String? = null
    var ver: String? = null
    var newticketid: String? = null
    var isFromCache = false
}
