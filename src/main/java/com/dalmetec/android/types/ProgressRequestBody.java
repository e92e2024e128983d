/*
 * Wraps an OkHttp request body so that uploading it reports percent progress and checks an
 * optional stream controller after each write. writeTo places a counting stream between the
 * wrapped body and OkHttp's sink. Each write is forwarded first, then counted against
 * contentLength, reported to the listener, and followed by the controller check.
 */
package com.dalmetec.android.types;

import java.io.IOException;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

public class ProgressRequestBody extends RequestBody {
    private RequestBody _requestBody;
    private ProgressListener _progressListener;
    private StreamController _streamController;

    public ProgressRequestBody(RequestBody requestBody, ProgressListener listener) {
        _requestBody = requestBody;
        _progressListener = listener;
    }

    public void setStreamController(StreamController controller) {
        _streamController = controller;
    }

    @Override
    public MediaType contentType() {
        return _requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return _requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink bufferedSink) throws IOException {
        // The length comes from the wrapped body. An unknown length such as -1 makes
        // notifyProgress report nothing.
        ProgressOutputStream outputStream = new ProgressOutputStream(bufferedSink.outputStream(), _progressListener, contentLength());
        BufferedSink progressSink = Okio.buffer(Okio.sink(outputStream));
        _requestBody.writeTo(progressSink);
        // The re-buffered sink holds bytes until it is flushed, so without this flush the tail of
        // the body would not reach the stream or be counted. It is flushed, not closed, which
        // leaves the sink passed in open.
        progressSink.flush();
    }

    /**
     * Declared as an inner class, not static, because checkForInterrupt reads the outer
     * _streamController at each write. A controller set after writeTo has started therefore still
     * takes effect.
     */
    private class ProgressOutputStream extends OutputStream {
        private OutputStream _stream;
        private long _totalLength;
        private long _writtenLength;
        private ProgressListener _progressListener;

        ProgressOutputStream(OutputStream output, ProgressListener listener, long contentLength) {
            _stream = output;
            _progressListener = listener;
            _totalLength = contentLength;
            _writtenLength = 0;
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            _stream.write(buffer, offset, count);
            // Only the counted amount is capped at the buffer length; the write above has already
            // forwarded count bytes.
            count = (count > buffer.length ? buffer.length : count);
            _writtenLength += count;
            notifyProgress();
            checkForInterrupt();
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            _stream.write(buffer);
            _writtenLength += buffer.length;
            notifyProgress();
            checkForInterrupt();
        }

        @Override
        public void write(int oneByte) throws IOException {
            _stream.write(oneByte);
            _writtenLength++;
            notifyProgress();
            checkForInterrupt();
        }

        @Override
        public void flush() throws IOException {
            _stream.flush();
        }

        @Override
        public void close() throws IOException {
            _stream.close();
        }

        private void checkForInterrupt() {
            if (_streamController != null) {
                _streamController.checkForInterrupt();
            }
        }

        private void notifyProgress() {
            if (_totalLength > 0 && _progressListener != null) {
                // Percent is written bytes times 100 divided by the total, truncated, so 512 of
                // 2048 bytes gives 25. Multiplying first keeps small fractions from truncating to
                // 0.
                _progressListener.updateProgress((int)(_writtenLength * 100/_totalLength));
            }
        }
    }
}
