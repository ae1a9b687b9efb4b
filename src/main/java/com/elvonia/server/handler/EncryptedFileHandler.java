/*
 * Acts as a gate before encrypted files are served: for URIs containing neither "localcast" nor
 * "/app/", and only when local_auth parses as true, it verifies the request's signed URL with
 * AuthUrlSigner and answers 403 Forbidden when verification fails. It returns null in every other
 * case, including a successful check.
 */
package com.elvonia.server.handler;

import com.elvonia.auth.AuthUrlSigner;
import com.elvonia.download2.AppConfig;
import com.elvonia.h.files.HttpMessages;
import com.elvonia.h.files.PathResolver;
import com.elvonia.h.files.ResponseFactory;
import com.elvonia.h.files.RouteHandler;

public class EncryptedFileHandler implements RouteHandler {

    private static AppConfig config = AppConfig.getInstance();

    @Override
    public HttpMessages.Response handle(String uri, HttpMessages.IHTTPSession request, PathResolver resolver) {
        if (!uri.contains("localcast") && !uri.contains("/app/")) {

            String localauth = config.getValue("local_auth");
            String queryString = "";
            if (localauth != "") {
                if (Boolean.parseBoolean(config.getValue("local_auth"))) {                    
                    queryString = (request.getQueryParameterString() != null) ? ("?" + request.getQueryParameterString()) : "";
                    // The URI with its original query string, e.g. "/x/a.mp4?sig=1", is checked
                    // against the request's full URI.
                    String osmServerUrl = uri + queryString;
                    if (!AuthUrlSigner.verify(request.getUri().toString(), osmServerUrl)) {
                        return ResponseFactory.forbidden("Reading encrypted file failed.");
                    }                   
                }
            }
        }
        return null;
    }
}
