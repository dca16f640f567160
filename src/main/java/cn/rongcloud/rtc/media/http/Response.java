package cn.rongcloud.rtc.media.http;

/**
 * Outcome of a synchronous request. On success the code is the HTTP status and the data the
 * response body; on failure the code is the library error code to report (50010 timeout, 50011
 * any other transport or HTTP error) and the data is null.
 */
public class Response {
    private final boolean success;
    private final int responseCode;
    private final String data;

    /**
     * When success is false, responseCode holds a library error code rather than an HTTP status,
     * and data is null.
     */
    public Response(boolean success, int responseCode, String data) {
        this.success = success;
        this.responseCode = responseCode;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getData() {
        return data;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        // The body is left out, so logging a response never prints its data.
        return "Response{success=" + success + ", responseCode=" + responseCode + '}';
    }
}
