// Replaces the OkGo 3 HTTP library (com.lzy.okgo) for this project: how a request uses the cache
// kept by com.lzy.okgo.db.CacheManager.
package com.lzy.okgo.cache;

/**
 * The library's DEFAULT and FIRST_CACHE_THEN_REQUEST modes are absent here.
 */
public enum CacheMode {
    /** Network only; nothing is stored. */
    NO_CACHE,
    /** Network first; when the call fails, the stored answer if there is a fresh one. */
    REQUEST_FAILED_READ_CACHE,
    /** The stored answer while there is a fresh one, else the network. */
    IF_NONE_CACHE_REQUEST
}
