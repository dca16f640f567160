/*
 * Sends media-server HTTP requests either on the calling thread or on a worker thread, and turns
 * every outcome into a Response that holds a success flag, a code and a body. Both request and
 * syncRequest go through execute, which opens the connection, applies the timeout, copies the
 * headers, writes any non-GET body, then reads the body or the error stream. Callers reach the
 * single shared instance through getDefault. Its volatile timeout is read once per request, so a
 * change affects only requests started after it.
 */
package cn.rongcloud.rtc.media.http;

import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.FinLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP client of the media-server calls, over HttpURLConnection. A 2xx answer is a success and
 * hands over the body; a timeout fails with RongRTCCodeHttpTimeoutError (50010), any other
 * transport error or non-2xx status with RongRTCCodeHttpError (50011).
 */
public class HttpClient {
    private static final String TAG = "HttpClient";
    /**
     * UTF-8 both encodes request bodies and decodes responses, whatever the platform's default
     * charset is.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Created eagerly; the private constructor makes this the only instance.
     */
    private static final HttpClient DEFAULT = new HttpClient();

    /**
     * Connect and read timeout in milliseconds; the navigation's "timeOut" (seconds) replaces it.
     */
    public volatile int CONNECT_TIME_OUT = 10 * 1000;

    /**
     * Async requests run here. Threads are created as needed: a response callback may itself
     * block on a further request (token refresh, retry on the next server), so a bounded pool
     * could starve.
     */
    private final ExecutorService mExecutor;

    public static HttpClient getDefault() {
        return DEFAULT;
    }

    private HttpClient() {
        // Gives the threads unique names such as RCHttpClient-1 and RCHttpClient-2.
        final AtomicInteger count = new AtomicInteger();
        // With a core size of zero and a SynchronousQueue, each task goes straight to an idle
        // thread or to a new one. Threads idle for 30 seconds end, so the pool can shrink back to
        // no threads.
        mExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "RCHttpClient-" + count.incrementAndGet());
                // Daemon threads do not keep the process alive at exit.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * onFailure receives an RTCErrorCode value, not the raw HTTP status.
     */
    public interface ResultCallback {
        void onResponse(String result);

        void onFailure(int errorCode);
    }

    /**
     * Sends the request on a worker thread and calls back there, never on the caller's thread.
     */
    public void request(final Request request, final ResultCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Response response = execute(request);
                // With no callback the request is still sent, and its result is dropped.
                if (callback == null) {
                    return;
                }
                // A RuntimeException thrown by the callback is logged here instead of escaping the
                // worker thread.
                try {
                    if (response.isSuccess()) {
                        callback.onResponse(response.getData());
                    } else {
                        callback.onFailure(response.getResponseCode());
                    }
                } catch (RuntimeException e) {
                    FinLog.e(TAG, "callback of " + request.getUrl() + " failed: " + e);
                }
            }
        });
    }

    /**
     * Sends the request on the calling thread and returns when the answer is in.
     */
    public Response syncRequest(Request request) {
        return execute(request);
    }

    private Response execute(Request request) {
        long start = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(toUrl(request.getUrl())).openConnection();
            // Read once so the connect and read timeouts match even if the field changes
            // meanwhile.
            int timeout = CONNECT_TIME_OUT;
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod(request.getMethod());
            // Set when the caller supplies Content-Type in any letter case, so the JSON default
            // below is not added a second time.
            boolean hasContentType = false;
            for (Map.Entry<String, String> header : request.getHeaders().getHeaders().entrySet()) {
                // Entries with a null name or value are skipped rather than passed to
                // setRequestProperty.
                if (header.getKey() == null || header.getValue() == null) {
                    continue;
                }
                if ("Content-Type".equalsIgnoreCase(header.getKey())) {
                    hasContentType = true;
                }
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            String body = request.getBody();
            // A GET never sends a body. The exact "GET" match works because Builder.method
            // upper-cases the method name.
            if (body != null && !"GET".equals(request.getMethod())) {
                if (!hasContentType) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                }
                byte[] bytes = body.getBytes(UTF_8);
                connection.setDoOutput(true);
                // The length is in bytes, not chars, so "é" counts as 2, and Content-Length is
                // known before the write.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                    out.flush();
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                String data = readAll(connection.getInputStream());
                FinLog.d(TAG, "request " + request.getUrl() + " -> " + status + " in "
                        + (System.currentTimeMillis() - start) + " ms");
                return new Response(true, status, data);
            }
            // The error body is read only for the log. A status such as 404 reaches the caller
            // only as the generic HTTP error code.
            String error = readAll(connection.getErrorStream());
            FinLog.e(TAG, "request " + request.getUrl() + " -> HTTP " + status + " " + error);
            return new Response(false, RTCErrorCode.RongRTCCodeHttpError.getValue(), null);
        } catch (SocketTimeoutException e) {
            FinLog.e(TAG, "request " + request.getUrl() + " timed out: " + e.getMessage());
            return new Response(false, RTCErrorCode.RongRTCCodeHttpTimeoutError.getValue(), null);
        } catch (Exception e) {
            FinLog.e(TAG, "request " + request.getUrl() + " failed: " + e);
            return new Response(false, RTCErrorCode.RongRTCCodeHttpError.getValue(), null);
        } finally {
            if (connection != null) {
                // Runs on every path, including failures that happen after the connection is
                // opened.
                connection.disconnect();
            }
        }
    }

    /**
     * Leading and trailing blanks are dropped (some paths carry a trailing space) and inner spaces
     * are escaped.
     */
    private static String toUrl(String url) {
        return url.trim().replace(" ", "%20");
    }

    private static String readAll(InputStream in) throws IOException {
        // getErrorStream can return null, and that case yields an empty string.
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding only after all bytes are in keeps multibyte characters that are split
            // across 4096-byte reads intact.
            return new String(out.toByteArray(), UTF_8);
        } finally {
            // The stream is closed even when a read throws.
            in.close();
        }
    }
}
