/*
 * Callback pair for a request's outcome: a failure code with a message, or the response body text.
 */
package com.example.ccchatlibrary.net;

/**
 * 网络请求状态监听, 在主线程回调
 */
public interface OKHttpStatusListener {
    void onFailed(int netCode, String errorMsg);

    void onSuccessed(String responseResult);
}
