package com.elvonia.h.files;

import com.elvonia.crypto.CryptoFactory;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.AppConfig;
import com.elvonia.executor.TaskExecutor;
import com.elvonia.server.files.HttpServer;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The app's local web server. A request goes to the handlers in the order they were added and the
 * first response wins; 404 when none answers. File responses are opened here: a file whose plain
 * path matches the encrypted-file list is decrypted with the content key, and a Range header gets
 * a 206 with that part. Connections run on the TaskExecutor pool.
 */
public class EmbeddedServer extends HttpServer implements PathResolver {

    private final String documentRoot;
    private final Pattern encryptedFiles;
    private final List<RouteHandler> handlers = new ArrayList<>();
    private final HttpMessages.ManagedExecutor executor = new TaskExecutor();

    /** host null listens on all interfaces; the last argument ("" from the only caller) is not used. */
    public EmbeddedServer(String host, int port, String documentRoot, String encryptedFileList, String unused) {
        super(host, port);
        this.documentRoot = documentRoot;
        this.encryptedFiles = encryptedFileList.isEmpty() ? null : Pattern.compile(encryptedFileList, Pattern.CASE_INSENSITIVE);
        setAsyncRunner(new PoolRunner());
    }

    public void addHandler(RouteHandler handler) {
        handlers.add(handler);
    }

    public int getPort() {
        return getListeningPort();
    }

    @Override
    public void stop() {
        super.stop();
        executor.shutdown();
    }

    @Override
    public String resolve(IHTTPSession session, String uri) {
        return new File(documentRoot, uri).getPath();
    }

    /** The MIME type for the uri's extension, null when unknown. */
    @Override
    public String getMimeType(String uri) {
        int dot = uri.lastIndexOf('.');
        return dot < 0 ? null : mimeTypes().get(uri.substring(dot + 1).toLowerCase());
    }

    /**
     * NanoHTTPD 2.3.1 keeps a connection's last query string for a later request that has none,
     * so each connection serves one request.
     */
    @Override
    public NanoHTTPD.Response serve(IHTTPSession session) {
        NanoHTTPD.Response response = dispatch(session);
        response.closeConnection(true);
        return response;
    }

    private NanoHTTPD.Response dispatch(IHTTPSession session) {
        String uri = session.getUri();
        for (RouteHandler handler : handlers) {
            Response response = handler.handle(uri, session, this);
            if (response != null) {
                try {
                    return response.getFile() == null ? response : sendFile(session, response);
                } catch (IOException e) {
                    return ResponseFactory.internalError("Reading file failed");
                }
            }
        }
        return ResponseFactory.notFound();
    }

    private NanoHTTPD.Response sendFile(IHTTPSession session, Response response) throws IOException {
        File file = response.getFile();
        String plainPath = Boolean.parseBoolean(AppConfig.getInstance().getValue("PATH_ENCODE"))
                ? FileUtils.decodeDocumentPath(file.getAbsolutePath()) : file.getAbsolutePath();
        InputStream data = null;
        long length = file.length();
        if (encryptedFiles != null && CryptoFactory.hasKey() && encryptedFiles.matcher(plainPath).find()) {
            CryptoUtils.configureKeys("content");
            data = CryptoFactory.getDecryptInputStream(plainPath, file.getAbsolutePath());
            if (data != null) {
                length = data.available();
            }
        }
        if (data == null) {
            data = new FileInputStream(file);
        }
        String range = session.getHeaders().get("range");
        NanoHTTPD.Response result;
        if (range == null || !range.startsWith("bytes=")) {
            result = newFixedLengthResponse(response.getStatus(), response.getMimeType(), data, length);
        } else {
            String[] bounds = range.substring("bytes=".length()).split("-", 2);
            long start;
            long end;
            try {
                start = bounds[0].isEmpty() ? Math.max(0, length - Long.parseLong(bounds[1])) : Long.parseLong(bounds[0]);
                end = bounds[0].isEmpty() || bounds[1].isEmpty() ? length - 1 : Math.min(Long.parseLong(bounds[1]), length - 1);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                // A range that cannot be read is answered as not satisfiable below.
                start = 0;
                end = -1;
            }
            if (start > end) {
                data.close();
                result = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                result.addHeader("Content-Range", "bytes */" + length);
                return result;
            }
            for (long left = start; left > 0; ) {
                long skipped = data.skip(left);
                if (skipped <= 0) {
                    break;
                }
                left -= skipped;
            }
            result = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, response.getMimeType(), data, end - start + 1);
            result.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        result.addHeader("Accept-Ranges", "bytes");
        return result;
    }

    /** Runs each connection on the server pool instead of NanoHTTPD's thread per connection. */
    private class PoolRunner implements AsyncRunner {
        private final List<ClientHandler> running = new ArrayList<>();

        @Override
        public synchronized void exec(ClientHandler client) {
            running.add(client);
            executor.execute(client);
        }

        @Override
        public synchronized void closed(ClientHandler client) {
            running.remove(client);
        }

        @Override
        public synchronized void closeAll() {
            for (ClientHandler client : new ArrayList<>(running)) {
                client.close();
            }
        }
    }
}
