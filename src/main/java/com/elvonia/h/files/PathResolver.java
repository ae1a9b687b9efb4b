package com.elvonia.h.files;

import com.elvonia.server.files.HttpServer.IHTTPSession;

/**
 * Implementations turn a request URI into a path string; normalizeUri needs no session.
 */
public interface PathResolver {
    String resolve(IHTTPSession session, String uri);
    String normalizeUri(String uri);
}
