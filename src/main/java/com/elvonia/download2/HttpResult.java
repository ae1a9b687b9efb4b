/*
 * Immutable pair of a status code and a body, plus named codes shared by the download code.
 */
package com.elvonia.download2;

public class HttpResult {

    /**
     * Marks that no response was obtained; empty() pairs it with an empty body, and HttpHelper
     * returns it on early exits and exceptions.
     */
    public static int CODE_NONE = -1;
    public static int CODE_OK = 200;
    public static int CODE_CREATED = 201;
    public static int CODE_PARTIAL = 206;
    /**
     * downloadRange passes 103, 104 and 210 through as queued, in-progress and paused states with
     * an empty body.
     */
    public static int CODE_QUEUED = 103;
    public static int CODE_IN_PROGRESS = 104;
    public static int CODE_PAUSED = 210;

    public static int CODE_BAD_REQUEST = 400;
    public static int CODE_NOT_FOUND = 404;
    public static int CODE_SERVER_ERROR = 500;
    public static String EMPTY_BODY = "";


    private final String body;
    private final int statusCode;

    public HttpResult(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public static HttpResult empty() {
        return new HttpResult(CODE_NONE, EMPTY_BODY);
    }
}
