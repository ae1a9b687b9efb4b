/*
 * Serves MP4 media: a URI ending in .mp4 is resolved through the PathResolver, passed through
 * FileUtils.encodeDocumentPath and turned into a File. An existing regular file is streamed with
 * status OK and a missing one gets not-found. Other URIs return null, and any exception is logged
 * and answered with an internal error.
 */
package com.elvonia.handler;

import com.elvonia.download2.Logger;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.HttpMessages;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.h.files.PathResolver;
import com.elvonia.h.files.ResponseFactory;
import com.elvonia.h.files.RouteHandler;

import java.io.File;

public class MediaFileHandler implements RouteHandler {
    /**
     * A single logger shared by all instances.
     */
    private static Logger logger = LoggerHolder.getLogger().getLogger();

    @Override
    public HttpMessages.Response handle(String uri, HttpMessages.IHTTPSession session, PathResolver pathResolver) {
        try {
            // matches() must cover the whole URI, so only names ending in lowercase .mp4 are
            // handled; ".MP4" returns null.
            if (uri.matches("(.*)(\\.mp4)")) {
                String decodedFolderPath = FileUtils.encodeDocumentPath(pathResolver.resolve(session, uri));
                String mimeType = pathResolver.getMimeType(uri);
                File targetedFile = FileUtils.resolveDocumentFile(decodedFolderPath);
                if (targetedFile.isFile()) {
                    logger.info("Media File serving path = " + decodedFolderPath);
                    return ResponseFactory.createFileResponse(HttpMessages.Response.Status.OK, mimeType, targetedFile);
                }
                return ResponseFactory.notFound();
            } else {
                return null;
            }
        } catch (Exception ex) {
            logger.error(" MediaFileHandler Exception " + ex.getMessage());
            return ResponseFactory.internalError("Failed to get media file");
        }
    }
}
