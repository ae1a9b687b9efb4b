package com.elvonia.http;

public class HttpResponse {

    /**
     * HTTP Response string
     */
    public String body;

    /**
     * HTTP status code
     */
    public Integer statusCode;

    /**
     * Constructor
     * @param statusCode    HTTP status code
     * @param body          HTTP Response string
     */
    public HttpResponse(Integer statusCode, String body) {
        this.body = body;
        this.statusCode = statusCode;
    }
}
