/*
 * Wraps an OkHttp request body in ProgressRequestBody so that the given listener hears how far an
 * upload has got.
 */
package com.example.ccchatlibrary.net;

import okhttp3.RequestBody;

public class BodyFactory {
    private BodyFactory() {
        throw new UnsupportedOperationException();
    }

    /**
     * 包装为带上传进度回调的请求体
     */
    public static RequestBody getBodyWithProgress(RequestBody body, ProgressListener listener) {
        return new ProgressRequestBody(body, listener);
    }
}
