/*
 * Wraps an OkHttp response body so that reading it reports percent progress to a listener and
 * checks an optional stream controller after each read. The first call to source() wraps the
 * underlying source and caches the result. Every caller then reads through the same buffer and a
 * single running byte count.
 */
package com.dalmetec.android.types;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody _responseBody;
    private final ProgressListener _progressListener;
    private BufferedSource _bufferedSource;
    private StreamController _streamController;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener listener, StreamController controller) {
        _responseBody = responseBody;
        _progressListener = listener;
        _streamController = controller;
    }

    public void setStreamController(StreamController controller) {
        _streamController = controller;
    }

    @Override public MediaType contentType() {
        return _responseBody.contentType();
    }

    @Override public long contentLength() {
        return _responseBody.contentLength();
    }

    @Override public BufferedSource source() {
        if (_bufferedSource == null) {
            _bufferedSource = Okio.buffer(source(_responseBody.source()));
        }

        return _bufferedSource;
    }

    private Source source(Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead = 0L;

            @Override public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;

                // write to the progress listener
                if (_progressListener != null && _responseBody.contentLength() > 0) {
                    // Progress is the running total times 100 divided by the content length,
                    // truncated, so 3000 of 12000 bytes gives 25. A length of zero or an unknown
                    // -1 skips the report.
                    _progressListener.updateProgress((int)(totalBytesRead * 100 / _responseBody.contentLength()));
                }

                // check for cancellation
                if (_streamController != null) {
                    // Runs after the progress report and before the byte count is returned, on
                    // every read, including the final one that returns -1.
                    _streamController.checkForInterrupt();
                }

                return bytesRead;
            }
        };
    }
}
