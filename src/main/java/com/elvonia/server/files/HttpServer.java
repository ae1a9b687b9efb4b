package com.elvonia.server.files;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * NanoHTTPD 2.3.1, whose IHTTPSession, Method and Response.Status this class hands on, with a
 * Response that has the constructors of older NanoHTTPD releases plus a File one.
 */
public abstract class HttpServer extends NanoHTTPD {

    public HttpServer(String hostname, int port) {
        super(hostname, port);
    }

    public static class Response extends NanoHTTPD.Response {
        private File file;

        public Response(IStatus status, String mimeType, String txt) {
            this(status, mimeType, new ByteArrayInputStream(txt.getBytes(StandardCharsets.UTF_8)));
        }

        /** The length sent is data.available(), which the decrypting streams give as the plain length. */
        public Response(IStatus status, String mimeType, InputStream data) {
            super(status, mimeType, data, available(data));
        }

        /** The body is opened by the server that sends it (it knows which files are encrypted, and the Range). */
        public Response(IStatus status, String mimeType, File file) {
            super(status, mimeType, null, 0);
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        private static long available(InputStream data) {
            try {
                return data.available();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
