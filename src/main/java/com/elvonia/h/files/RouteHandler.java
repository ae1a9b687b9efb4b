/*
 * Contract for a route: given a URI, session and PathResolver, produce a Response.
 */
package com.elvonia.h.files;

import com.elvonia.server.files.HttpServer.Response;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

public interface RouteHandler {
    Response handle(String uri, IHTTPSession session, PathResolver resolver);
}
