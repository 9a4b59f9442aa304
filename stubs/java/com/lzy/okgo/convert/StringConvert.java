// Replaces the OkGo 3 HTTP library (com.lzy.okgo) for this project: the answer body as a string.
package com.lzy.okgo.convert;

import java.io.IOException;

public class StringConvert implements Converter<String> {

    @Override
    public String convertResponse(okhttp3.Response response) throws IOException {
        // A null body throws a NullPointerException here, whereas OkGo's StringConvert returns
        // null.
        return response.body().string();
    }
}
