package cn.rongcloud.rtc.media.http;

/**
 * One HTTP request to the media server: URL, method, headers and a string body. Built with
 * {@link Builder}; immutable once built.
 */
public class Request {
    private final String url;
    private final String method;
    private final Headers headers;
    private final String body;

    private Request(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.headers = builder.headers;
        this.body = builder.body;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public Headers getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "Request{" + method + " " + url + ", headers=" + headers + '}';
    }

    public static class Builder {
        private String url;
        private String method = "GET";
        private Headers headers = new Headers();
        private String body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * The method name, e.g. "POST"; it is upper-cased.
         */
        public Builder method(String method) {
            if (method != null) {
                // Locale.US keeps letters stable: in a Turkish locale "options" would become
                // "OPTİONS". A null method keeps the previous value, "GET" by default.
                this.method = method.trim().toUpperCase(java.util.Locale.US);
            }
            return this;
        }

        /**
         * Sets a header, replacing an earlier value of the same name.
         */
        public Builder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /**
         * Adds a header; a repeated name gets the values comma-joined.
         */
        public Builder addHeader(String name, String value) {
            headers.add(name, value);
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Request build() {
            // Only the url is required; the method defaults to GET and the body may stay null.
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            // The request keeps the current Headers object, and the builder moves on to a copy.
            // Later header() or addHeader() calls then change only the copy.
            Request request = new Request(this);
            // Later changes to this builder must not reach the built request.
            Headers copy = new Headers();
            copy.getHeaders().putAll(headers.getHeaders());
            headers = copy;
            return request;
        }
    }
}
