/*
 * Progress callback in three steps: the total at start, bytes so far with the total, then finish.
 */
package com.example.ccchatlibrary.net;

/**
 * 上传/下载进度监听
 */
public interface ProgressListener {
    void onProgressStart(long totalBytes);

    void onProgressChanged(long numBytes, long totalBytes);

    void onProgressFinish();
}
