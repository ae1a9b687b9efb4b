/*
 * Builds HttpServer responses: file, stream or text bodies, plus plain-text 404, 403 and 500
 * errors. The stream and text builders add an "Accept-Ranges: bytes" header, and so do all three
 * error helpers; the file builder adds no header.
 */
package com.elvonia.h.files;

import com.elvonia.server.files.HttpServer.Response;

import java.io.File;
import java.io.InputStream;

public class ResponseFactory {

    public static Response notFound() {
        return createTextResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
    }


    public static Response createFileResponse(Response.Status ok, String mimeType, File file) {
        return new Response(ok, mimeType, file);

    }


    public static Response createStreamResponse(Response.Status ok, String mimeType, InputStream decryptInputStream) {
//added accept ranges
        Response response= new Response(ok, mimeType, decryptInputStream);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    public static Response createTextResponse(Response.Status status, String mimeType, String second) {
        //added accept ranges

        Response response= new Response(status, mimeType, second);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    /**
     * errorMessage is appended as is after the "FORBIDDEN: " prefix in a text/plain body.
     */
    public static Response forbidden(String errorMessage) {
        return createTextResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + errorMessage);
    }

    public static Response internalError(String errorMessage) {
        return createTextResponse(Response.Status.INTERNAL_ERROR, "text/plain", "INTERNAL ERRROR: " + errorMessage);
    }
}
