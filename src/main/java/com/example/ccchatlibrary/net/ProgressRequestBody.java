/*
 * Wraps another RequestBody so a ProgressListener hears upload progress while the wrapped body is
 * written. writeTo sends the bytes through a ForwardingSink that counts them. The sink calls
 * onProgressStart once and onProgressChanged on each write. It calls onProgressFinish instead when
 * the count reaches a known length.
 */
package com.example.ccchatlibrary.net;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * 带上传进度回调的 okhttp3.RequestBody
 */
public class ProgressRequestBody extends RequestBody {

    private final RequestBody body;
    private BufferedSink bufferedSink;
    private final ProgressListener listener;

    public ProgressRequestBody(RequestBody requestBody, ProgressListener progressListener) {
        this.body = requestBody;
        this.listener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        try {
            return body.contentLength();
        } catch (IOException e) {
            // An unknown or unreadable length becomes -1, which the sink passes to the listener as
            // the total.
            return -1;
        }
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        bufferedSink = Okio.buffer(sink(sink));
        body.writeTo(bufferedSink);
        bufferedSink.flush();
    }

    private Sink sink(Sink sink) {
        return new ForwardingSink(sink) {
            // These counters start fresh on each writeTo call, because sink() builds a new
            // ForwardingSink every time.
            long bytesWritten = 0L;
            boolean firstWrite = true;

            @Override
            public void write(@NonNull Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                bytesWritten += byteCount;
                if (firstWrite) {
                    listener.onProgressStart(contentLength() < 0 ? -1 : contentLength());
                    firstWrite = false;
                }
                // Example with length 100 and writes of 60 and 40: the first write gives
                // onProgressStart(100) then onProgressChanged(60, 100), and the second reaches 100
                // and gives onProgressFinish instead of another change. With length -1, every
                // write reports (bytesWritten, -1) and finish is never called.
                if (contentLength() > 0 && bytesWritten == contentLength()){
                    listener.onProgressFinish();
                } else if (contentLength() < 0) {
                    listener.onProgressChanged(bytesWritten, -1);
                } else {
                    listener.onProgressChanged(bytesWritten, contentLength());
                }
            }
        };
    }
}
