package com.elvonia.h.files;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

/**
 * Implementations turn a request URI into a path string; normalizeUri needs no session.
 */
public interface PathResolver {
    String resolve(IHTTPSession session, String uri);
    String normalizeUri(String uri);
}
