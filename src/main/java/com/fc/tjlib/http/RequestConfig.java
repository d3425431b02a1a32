/*
 * Holds the settings for one HTTP request: URL, timeout, charset, byte range and method. Setters
 * return the same instance so calls can be chained. Charset and method have only getters, so they
 * keep their defaults of UTF-8 and GET.
 */
package com.fc.tjlib.http;

public class RequestConfig {
    private int timeout = 10000;
    private String charset = "UTF-8";
    /**
     * Both range bounds default to -1, which is below any byte offset.
     */
    private long rangeStart = -1;
    private long rangeEnd = -1;
    private String method = "GET";
    private String url;

    public RequestConfig(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public RequestConfig setUrl(String url) {
        this.url = url;
        return this;
    }

    public int getTimeout() {
        return timeout;
    }

    public RequestConfig setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public String getCharset() {
        return charset;
    }

    public long getRangeStart() {
        return rangeStart;
    }

    public RequestConfig setRangeStart(long rangeStart) {
        this.rangeStart = rangeStart;
        return this;
    }

    public long getRangeEnd() {
        return rangeEnd;
    }

    public RequestConfig setRangeEnd(long rangeEnd) {
        this.rangeEnd = rangeEnd;
        return this;
    }

    public String getMethod() {
        return method;
    }
}
