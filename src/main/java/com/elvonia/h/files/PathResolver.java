package com.elvonia.h.files;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

/**
 * resolve turns a request URI into a path string; getMimeType gives its MIME type and needs no
 * session.
 */
public interface PathResolver {
    String resolve(IHTTPSession session, String uri);
    String getMimeType(String uri);
}
