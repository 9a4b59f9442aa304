// Replaces the OkGo 3 HTTP library (com.lzy.okgo) for this project: request parameters (query
// string on GET, form fields on POST).
package com.lzy.okgo.model;

import java.util.LinkedHashMap;

public class HttpParams {

    /**
     * One String per key here; OkGo's urlParamsMap holds a List of values for each key.
     */
    public final LinkedHashMap<String, String> urlParamsMap = new LinkedHashMap<>();

    public void put(String key, String value) {
        urlParamsMap.put(key, value);
    }
}
