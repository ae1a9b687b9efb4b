/*
 * HTTP request methods; MultipartConnection sends name() as the method.
 */
package com.elvonia.http;

public enum HttpMethod {
    DELETE,
    GET,
    HEAD,
    OPTIONS,
    PATCH,
    POST,
    PUT,
    TRACE
}
