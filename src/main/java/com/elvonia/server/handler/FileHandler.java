/*
 * Serves files from the document root when their MIME type is known, or when they exist, in which
 * case they go out as text/plain. When a file is missing and transparant_proxy_enable is true,
 * URIs matching the configured downloadfilelist and containing "sites", "modules" or "libraries"
 * are downloaded from staticserver into the resolved path and then served. While offline the
 * download is queued and the request answered as not found. URIs containing "localcast", and
 * requests with no MIME type and no file, return null.
 */
package com.elvonia.server.handler;

import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppSettings;
import com.elvonia.download2.CommonUtils;
import com.elvonia.http.HttpResponse;
import com.elvonia.http.HttpUtils;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.HttpMessages;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.h.files.PathResolver;
import com.elvonia.h.files.ResponseFactory;
import com.elvonia.h.files.RouteHandler;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileHandler implements RouteHandler {

    private static AppSettings appSettings = LoggerHolder.getLogger().getAppSettings();

    @Override
    public HttpMessages.Response handle(String uri, HttpMessages.IHTTPSession request, PathResolver resolver) {
        String path = resolver.resolve(request, uri);
        // The resolver's path is both the file to serve and, further down, the target of a proxy
        // download.
        File resolveFile = FileUtils.resolveDocumentFile(FileUtils.encodeDocumentPath(path));
        String mimeType = resolver.getMimeType(uri);

        if (mimeType == null || mimeType.length() <= 0) {
            // An unknown type with an existing file falls back to text/plain, so such files are
            // still served.
            if (resolveFile.exists()) {
                mimeType = "text/plain";
            }
        }

        String queryString = null;
        String referer = null;

        if (mimeType != null && mimeType.length() > 0) {
            if (uri.contains("localcast")) {
                return null;
            } else {

                if (!resolveFile.exists()) {

                    AppConfig config = AppConfig.getInstance();
                    // Compared with equalsIgnoreCase, so "TRUE" also enables proxy downloads.
                    if (config.getValue("transparant_proxy_enable").equalsIgnoreCase("true")) {
                        Pattern SUFFIX_PATTERN = Pattern.compile(config.getValue("downloadfilelist"),
                                Pattern.CASE_INSENSITIVE);
                        Matcher matcher = SUFFIX_PATTERN.matcher(uri);
                        if (matcher.find()) {

                            if (request.getQueryParameterString() != null) {
                                queryString = request.getQueryParameterString();
                            }

                            Map<String, String> headers = request.getHeaders();
                            if (headers.containsKey("referer")) {
                                referer = headers.get("referer");
                            }


                            if (uri.contains("sites") || uri.contains("modules") || uri.contains("libraries")) {
                                String actualsiteUrl = uri;

                                if (uri.contains("sites")) {
                                    // Only the part from "/sites" on is forwarded, so
                                    // "/cache/sites/a/b.css" becomes "/sites/a/b.css"; a URI
                                    // holding "sites" without "/sites", or only "modules" or
                                    // "libraries", is forwarded whole.
                                    int index = uri.indexOf("/sites");
                                    if (index >= 0) {
                                        actualsiteUrl = uri.substring(index, uri.length());
                                    }
                                }

                                // The query string is reattached after "?", and spaces become %20
                                // before the download.
                                String siteUrl = config.getValue("staticserver") + actualsiteUrl
                                        + (queryString == null ? "" : ("?" + queryString));
                                siteUrl = siteUrl.replace(" ", "%20");
                                URL escapedUrl = CommonUtils.toEscapedUrl(siteUrl);
                                HttpResponse response = null;

                                if (appSettings.isConnected()) {
                                    response = HttpUtils.rangeDownload(siteUrl, path);
                                } else {
                                    CommonUtils.addAsyncFileDownload(siteUrl, path);
                                    // queued for a later download, answered as not found for now
                                    response = new HttpResponse(404, "");
                                }

                                if (response != null) {
                                    // Any status other than 200 ends here, 404 as not found and
                                    // all others as 500; a 200 falls through and serves the file
                                    // just written to path.
                                    if (response.statusCode != 200) {
                                        if (response.statusCode == 404) {
                                            LoggerHolder.getLogger().getLogger()
                                                    .error("FileHandler File not found");
                                            return ResponseFactory.notFound();
                                        } else {
                                            LoggerHolder.getLogger().getLogger()
                                                    .error("FileHandler Download of resource failed");
                                            return ResponseFactory.internalError("Download of resource failed");
                                        }
                                    }
                                } else {
                                    // A null response while connected is answered as 500.
                                    if (appSettings.isConnected()) {
                                        return ResponseFactory.internalError("Download of resource failed");
                                    } else {
                                        if (siteUrl.matches("(.*)(\\.js)")) {
                                            String response1 = "document.location.href = '/app/" + config.getValue("client_name") + "/platform/html/contentIncomplete.html'";
                                            return ResponseFactory.createTextResponse(HttpMessages.Response.Status.OK, "text/html", response1);
                                        }
                                    }
                                }

                            } else {
                                return ResponseFactory.notFound();
                            }

                        } else {
                            return ResponseFactory.notFound();
                        }
                    } else {
                        
                        LoggerHolder.getLogger().getLogger().error("FileHandler File not available");                            
                        return ResponseFactory.notFound();                            
                    }
                }             
              
            }

            // Reached for files that exist and after a successful download.
            return ResponseFactory.createFileResponse(HttpMessages.Response.Status.OK, mimeType, resolveFile);
        }
        return null;
    }
}
