// Replaces the OkGo 3 HTTP library (com.lzy.okgo) for this project: the HTTP methods.
package com.lzy.okgo.model;

public enum HttpMethod {
    GET, POST, PUT, DELETE, HEAD, PATCH, OPTIONS, TRACE
}
