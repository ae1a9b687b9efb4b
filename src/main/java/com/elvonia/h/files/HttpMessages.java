package com.elvonia.h.files;

import com.elvonia.server.files.HttpServer;

/**
 * The local server's message types under the handlers' holder name: IHTTPSession, Method and
 * Response are HttpServer's (NanoHTTPD's), inherited.
 */
public abstract class HttpMessages extends HttpServer {

    private HttpMessages() {
        super(null, 0);
    }

    /** The server's worker pool (TaskExecutor). */
    public interface ManagedExecutor {
        void execute(Runnable task);

        void shutdown();
    }
}
