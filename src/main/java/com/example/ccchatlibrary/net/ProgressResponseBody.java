/*
 * Wraps a ResponseBody so a ProgressListener hears download progress as the caller reads it.
 * source() lazily builds one buffered source over a counting ForwardingSource and caches it, so
 * every read passes through the same counter. Content type and length come from the wrapped body.
 */
package com.example.ccchatlibrary.net;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody responseBody;
    private final ProgressListener listener;
    private BufferedSource bufferedSource;

    /**
     * Package-private, so only code in this package can create it.
     */
    ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        this.responseBody = responseBody;
        this.listener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Caching keeps a single running count per body; a second wrapper would restart progress
        // from zero.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source source(Source source) {
        return new ForwardingSource(source) {
            long bytesRead = 0;
            boolean firstRead = true;

            @Override
            public long read(@NonNull Buffer sink, long byteCount) throws IOException {
                // The local bytesRead shadows the field: the local is this call's count, or -1 at
                // end of stream, and the field is the running total.
                long bytesRead = super.read(sink, byteCount);
                if (this.bytesRead == 0 && firstRead) {
                    listener.onProgressStart(contentLength() < 0 ? -1 : contentLength());
                    firstRead = false;
                }
                // Example with length 100 and reads of 60, 40, then -1: onProgressStart(100) and
                // onProgressChanged(60, 100), then onProgressChanged(100, 100), then
                // onProgressFinish at end of stream. Start fires on the first read even if that
                // read already returns -1.
                if (bytesRead == -1) {
                    listener.onProgressFinish();
                } else if (contentLength() < 0) {
                    this.bytesRead += bytesRead;
                    listener.onProgressChanged(this.bytesRead, -1);
                } else {
                    this.bytesRead += bytesRead;
                    listener.onProgressChanged(this.bytesRead, contentLength());
                }
                return bytesRead;
            }
        };
    }
}
