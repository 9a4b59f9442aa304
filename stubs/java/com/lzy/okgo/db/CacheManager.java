// Replaces the OkGo 3 HTTP library (com.lzy.okgo) for this project: the answer cache, kept in
// memory for the life of the process (one per process).
package com.lzy.okgo.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheManager {

    private static final CacheManager INSTANCE = new CacheManager();

    private static final class Entry {
        final Object data;
        final long time = System.currentTimeMillis();

        Entry(Object data) {
            this.data = data;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    /** The answer stored under key if it is younger than cacheTime ms (negative: no limit), else null. */
    public Object get(String key, long cacheTime) {
        Entry entry = entries.get(key);
        if (entry == null) return null;
        if (cacheTime >= 0 && System.currentTimeMillis() - entry.time >= cacheTime) return null;
        return entry.data;
    }

    public void put(String key, Object data) {
        if (data != null) entries.put(key, new Entry(data));
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public void clear() {
        entries.clear();
    }
}
