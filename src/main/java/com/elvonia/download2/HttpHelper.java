/*
 * Wraps outbound HTTP calls for the download module. Each URL gets language, device and user
 * parameters appended, is signed when it carries auth=true, and is either sent directly or relayed
 * through a smart hub address when issmarthub is set. On top of plain get and post, the class runs
 * single-file, ranged and HLS playlist downloads and maps their statuses into HttpResult. On
 * completion or hard failure it updates download records, expiry and notifications. Device id and
 * IMEI live in static fields that every constructor call overwrites, so the static
 * appendDeviceParams sends whatever the most recently built instance loaded, or empty values
 * before any instance exists.
 */
package com.elvonia.download2;

import com.elvonia.auth.AuthUrlSigner;
import com.elvonia.core.database.DatabaseManager;
import com.elvonia.crypto.CryptoFactory;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.http.HttpResponse;
import com.elvonia.http.HttpUtils;
import com.elvonia.http.MultipartConnection;
import com.elvonia.objects.NotificationMessages;
import com.elvonia.objects.ObjectHandler;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpHelper {

    /**
     * Resolved once when the class loads, so LoggerHolder must already be able to supply a logger
     * the first time HttpHelper is touched.
     */
    private static Logger logger = LoggerHolder.getLogger().getLogger();
    DatabaseManager config = DatabaseManager.getInstance();
    /**
     * Static and shared by all instances: the constructor writes these and the static
     * appendDeviceParams reads them.
     */
    private static String macAddress = "";
    private static String deviceImei = "";



    /**
     * Each construction reloads both values from the app settings, replacing whatever an earlier
     * instance stored.
     */
    public HttpHelper() {
        macAddress = LoggerHolder.getLogger().getAppSettings().getDeviceId();
        deviceImei = LoggerHolder.getLogger().getAppSettings().getImei();
    }


    /**
     * Central factory for the results that get, post, downloadM3u8 and uploadFile return.
     */
    private HttpResult buildResult(int statusCode, String body)
    {
        HttpResult result = HttpResult.empty();
        try {
            result = new HttpResult(statusCode, body);
        } catch (Exception e) {
            logger.error("HttpHeplerhandleErrorCode " + e.getMessage());
        }
        return result;
    }


    /**
     * True when the localization setting parses as true, or when client_name equals either of two
     * listed values. A true result stops appendDeviceParams from adding any lang parameter. Each
     * call logs both the raw setting and the computed flag.
     */
    private static boolean isLocalized()
    {
        String str = AppConfig.getInstance().getValue("localization");
        boolean check = !CommonUtils.isEmptyValue(str) && Boolean.parseBoolean(str)? true : false;
        LoggerHolder.getLogger().getLogger().info("localization " + String.valueOf(str).toString());
        LoggerHolder.getLogger().getLogger().info("localizationEnabled " + String.valueOf(check).toString());
        if(check || AppConfig.getInstance().getValue("client_name").equals("riverbendmills") || AppConfig.getInstance().getValue("client_name").equals("brightpathlearning")) {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * Splits playlist text on commas, so the comma after each EXTINF duration starts a new chunk
     * holding the next segment line. For an AES-128 playlist, the chunks at original indexes 0 and
     * 2 are dropped, because removing index 0 shifts the list before index 1 is removed. Any
     * exception, including an AES-128 text with fewer than three chunks or a null msg, returns
     * null.
     */
    public static String[] parseSegments(String msg) {
        try {
            String[] segments = msg.split(",");
            if(msg.contains("EXT-X-KEY:METHOD=AES-128")) {
                List<String> tempSegments = new ArrayList<String>(Arrays.asList(segments));
                tempSegments.remove(0);
                tempSegments.remove(1);
                segments = tempSegments.toArray(new String[0]);
            }
            // Shift so each entry holds the text after its comma up to the next '#'
            for(int i = 0 ; i < segments.length - 1  ; i++ )
            {
                // Example: "#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n" gives three chunks.
                // After the shift, entry 0 is "\nseg0.ts\n" and entry 1 is "\nseg1.ts\n", while
                // the last entry is never shifted, which is why callers stop at length - 1.
                String[] arr = segments[i + 1].split("#");
                segments[i] = arr[0];
            }
            return segments;
        } catch (Exception e) {
            logger.error( " getM3U8Segments " + e.getMessage());
            return null;
        }
    }


    /**
     * Clears both the transfer record and the expiry entry for a file id; downloadRange calls it
     * with "FILEDOWNLOAD" when it abandons a download.
     */
    public static void removeDownloadRecords(String id, String commandType) {
        FileManager.removeTransferRecord(id, commandType);
        FileExpiryManager.deleteFileEntryByFileId(id);
    }




    /**
     * Returns url with lang and device parameters appended. On every call it also stores the
     * user agent detail (app version, Android release, model) under "useragentdetail". The
     * useragent parameter carries only "true" or "false", depending on whether url contains
     * auth=true.
     */
    public static String appendDeviceParams(String url)  {
        String deviceDetail = LoggerHolder.getLogger().getAppSettings().getUserAgentDetail();
        AppConfig.getInstance().setValue("useragentdetail", deviceDetail);
        String auth = url.contains("auth=true") ? "true" : "false";
        String userPrivateLanguages = ObjectHandler.getUserLanguages();
        // Private languages are added first only to API-domain URLs that have no "&lang" and only
        // when localization is off. A URL without '?' gets one, giving "?&lang=...".
        if(!url.contains("&lang") && userPrivateLanguages.length() > 0 && url.startsWith(AppConfig.getInstance().getValue("APIDOMAIN")) && !isLocalized())
        {
            if (!url.contains("?")) {
                url += "?";
            }
            url += "&lang=" + userPrivateLanguages;
        }

        // The block runs when any one of the four device parameters is missing and then appends
        // the whole set plus deviceid, so parameters already present appear a second time.
        if (!url.contains("macaddress=") || !url.contains("deviceimei=") || !url.contains("useragent=") || !url.contains("api_version=")) {
                    if (url.contains("?")) {
                        url += "&";
                    } else {
                        url += "?";
                    }

                    // An empty IMEI falls back to the device id. The fallback is stored in the
                    // static field, so later calls reuse it.
                    if (deviceImei == null || deviceImei.equals("")) {
                        deviceImei = macAddress;
                    }
                    url += "macaddress=" + macAddress +
                            "&deviceid=" + macAddress +
                            "&deviceimei=" + deviceImei +
                            "&useragent=" + auth +
                            "&api_version=" + AppConfig.getInstance().getValue("API_VERSION");


            // uid is added only inside this block, that is, only when a device parameter was
            // missing.
            if(!url.contains("uid=")) {
                url += "&uid=" + LoggerHolder.getLogger().getSessionStore().getUserId();
            }

            String use_lang = AppConfig.getInstance().getValue("use_lang");
            // This check only matches "&lang", so a lang parameter that opened the query as
            // "?lang=" does not prevent a second one. With use_lang true the session's "lang"
            // value is used; otherwise the fixed value "843" is used.
            if(!url.contains("&lang") && !isLocalized()) {
                if (Boolean.parseBoolean(use_lang)) {
                    url += "&lang=" + LoggerHolder.getLogger().getSessionStore().getUserValue("lang");
                } else {
                    url = url + "&lang=" + "843";
                }
            }

        }
        return url;
    }


    /**
     * Returns the smarthubip setting when issmarthub parses as true, and "" otherwise; the url
     * argument is not read. Callers treat a non-empty result as a base address and append relay
     * paths to it.
     */
    public static String getSmartHubIp(String url) {
        String ip = "";
        try {
            if(Boolean.parseBoolean(AppConfig.getInstance().getValue("issmarthub")))
                ip = AppConfig.getInstance().getValue("smarthubip");

        } catch (Exception e) {
            logger.error( " getSmartHubIP " + e.getMessage());
        }
        return ip;
    }


    /**
     * Takes the text after the first '?' and splits it on '&' and then '='. A URL without '?', or
     * a token such as "a" or "a=" with no value, throws ArrayIndexOutOfBoundsException. Values are
     * not decoded, "a=b=c" keeps only "b", and a repeated key keeps its last value.
     */
    public static Map<String, String> parseQueryParams(String query) {
        String[] tokens = query.split("\\?")[1].split("&");
        Map<String, String> params = new HashMap<>();

        for (String token : tokens) {
            String[] pair = token.split("=");
            params.put(pair[0], pair[1]);
        }

        return params;
    }


    /**
     * Returns null for null, empty or unparseable input. Any exception while copying values also
     * returns null rather than a partial map.
     */
    public static Map<String, String> parseJsonMap(String jsonString) {
        try {
            if (jsonString == null || jsonString.length() == 0) {
                return null;
            }

            Map<String, String> map = new HashMap<>();
            JSONObject jsonObject = new JSONObject(jsonString);

            Iterator<String> keysIterator = jsonObject.keys();
            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                map.put(key, jsonObject.getString(key));
            }

            return map;
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("HttpHepler getHeaderMap " + e.getMessage());
        }

        return null;
    }


    public HttpResult get(String url) {
        HttpResponse response = null;
        try {
            // A null or empty URL returns 500 without sending a request.
            if (url == null || url.length() == 0) {
                return buildResult(500, "getUrl is empty");
            }
            String smartHubIP = getSmartHubIp(url);
            url = appendDeviceParams(url);
            // With a hub configured, HLS playlist redirects have their domains rewritten to the
            // hub and fall through to the direct GET below. Every other URL is relayed by POSTing
            // a one-element JSON array, and the status and data fields of the hub's JSON reply
            // become the result.
            if (smartHubIP.length() > 0) {
                try {
                    if(url.contains("downloadcontent") && url.contains("m3u8") && url.contains("redirect=true"))
                    {
                        url = CommonUtils.normalizePath(url);
                        url = url.replace(AppConfig.getInstance().getValue("APIDOMAIN"), smartHubIP);
                        url = url.replace(AppConfig.getInstance().getValue("PORTALDOMAIN"), smartHubIP);
                    }
                    else {
                        JSONArray payload = new JSONArray().put(url);
                        response = HttpUtils.post(smartHubIP + "/platformservice/api/platformutil/makeHttpGetCall", payload.toString());
                        JSONObject jsonResponse = new JSONObject(response.body);
                        return buildResult(jsonResponse.getInt("status"), jsonResponse.getString("data"));
                    }

                } catch (Exception e) {
                    // If the relay fails after a response arrived, that raw response is returned.
                    // If no response arrived, the URL continues to the signing and direct GET
                    // below.
                    if(response != null)
                        return buildResult(response.statusCode, response.body);
                }
            }


            if (url.contains("auth=true"))
            {
                url = AuthUrlSigner.signUrl(url, "GET");
            }
            response = HttpUtils.get(url);
            return buildResult(response.statusCode, response.body);
        } catch (Exception e) {
            logger.error("HttpHeplerfailed url : " + url + " " + e.getMessage());
            // An exception after a response exists returns that response; without one the result
            // is status 0 with body "Exception".
            if (response == null)
                return buildResult(0, "Exception");
        }
        return buildResult(response.statusCode, response.body);

    }



    /**
     * The payload is URL-encoded unless localization is on or client_name matches one listed value
     * (compared case-insensitively); no extra headers are sent.
     */
    public HttpResult post(String url, String payload) {
        if(!isLocalized() && !AppConfig.getInstance().getValue("client_name").equalsIgnoreCase("harborviewcollege"))
            return postWithHeaders(url, CommonUtils.urlEncode(payload), null);
        else
            return postWithHeaders(url, payload, null);
    }


    /**
     * Unlike get, device parameters are appended before the hub check, and every request is
     * relayed when a hub is set. The relay body is [url, payload], so the headers map is not
     * forwarded on that path.
     */
    public HttpResult postWithHeaders(String urlString, String payload, Map<String, String> headers) {
        try {
            urlString = appendDeviceParams(urlString);
            String ip = getSmartHubIp(urlString);
            if (ip.length() > 0) {
                HttpResponse resp = null;
                try {
                    resp = HttpUtils.post(ip + "/platformservice/api/platformutil/makeHttpPostCall", new JSONArray().put(urlString).put(payload).toString());
                    JSONObject json = new JSONObject(resp.body);
                    return buildResult(json.getInt("status"), json.getString("data"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when the hub reply could not be parsed. If the hub POST itself threw,
                // resp is null here, reading it throws, and the outer catch returns 0 with
                // "Exception".
                return buildResult(resp.statusCode, resp.body);
            }
            if(urlString.contains("auth=true")) {
                // Direct requests are signed with the POST method name.
                urlString = AuthUrlSigner.signUrl(urlString, "POST");
            }
            HttpResponse resp = HttpUtils.postWithHeaders(urlString, payload, headers);
            return buildResult(resp.statusCode, resp.body);
        } catch (Exception e) {
            logger.error("HttpHepler Get Post failed url : " + urlString + " " + e.getMessage());
        }
        return buildResult(0, "Exception");
    }


    /**
     * Unlike get, the URL is signed before the domains are replaced with the hub IP, so the
     * signature covers the original host. A 206 counts as success and becomes 200 with an empty
     * body. Exceptions return the CODE_NONE result.
     */
    public HttpResult downloadFile(String urlString, String filePath, boolean deleteIfExists) {
        logger.error("HttpHeplerdownloadFile : " + urlString );
        HttpResult result = HttpResult.empty();
        try {
            HttpResponse resp;
            urlString = appendDeviceParams(urlString);
            if(urlString.contains("auth=true")) {
                urlString = AuthUrlSigner.signUrl(urlString, "GET");
            }
            filePath = CommonUtils.resolveInternalPath(filePath);
            String ip = getSmartHubIp(urlString);
            if(ip.length() > 0)
            {
                urlString = CommonUtils.normalizePath(urlString);
                urlString = urlString.replace(AppConfig.getInstance().getValue("APIDOMAIN"),ip);
                urlString = urlString.replace(AppConfig.getInstance().getValue("PORTALDOMAIN"),ip);
            }
            resp = HttpUtils.downloadFile(urlString, filePath, false);
            if(resp.statusCode == HttpResult.CODE_OK || resp.statusCode == HttpResult.CODE_PARTIAL)
                return  new HttpResult(HttpResult.CODE_OK, HttpResult.EMPTY_BODY);
            else
                return resp != null ? new HttpResult(resp.statusCode, resp.body) : result;
        }catch (Exception e)
        {
            logger.error( "HttpHeplerfailed url : " + urlString + e.getMessage());
        }
        return result;
    }



    /**
     * Downloads each playlist entry except the last one (see parseSegments) into the folder of
     * m3u8FilePath, skipping files that already exist. In the playlist text, each segment's full
     * URL is replaced with its bare file name. Returns {count, rewritten text, status} as strings;
     * an exception stops the loop but still returns what was gathered so far. The status reflects
     * the last segment handled, not the worst one, so a 404 followed by a 200 reports 200.
     */
    public String[] downloadSegments(String m3u8Url,String[] segments, String m3u8FilePath, String m3u8JsonContent)
    {
        String statusCode = "0";
        int totalDownlaodedSegments = 0;
        try {
            DownloadQueue downloadQueue = LoggerHolder.getLogger().getDownloadQueue();
            for (int i = 0; i < segments.length - 1; i++) {
                // Cancel and pause are checked before each segment, so a segment already in flight
                // finishes first. 211 and 210 stop the loop and become the returned status.
                if(downloadQueue.isCancelled(m3u8FilePath))
                {
                    statusCode = "211";
                    logger.error("HttpHepler File is Cancelled ");
                    break;
                }
                // Being back in the queue counts as paused, as does the global pause.
                if(downloadQueue.isPaused() || downloadQueue.isQueued(m3u8FilePath))
                {
                    statusCode = "210";
                    logger.error("HttpHepler File is paused ");
                    break;
                }

                // Removes the line breaks that parseSegments leaves around each name.
                String segment = segments[i].replaceAll("(\\r|\\n)", "");

                String url = "";
                String fileName = "";

                if(segment.toLowerCase().startsWith("http"))
                {
                    url = segment;
                    Map<String, String> linkParams = CommonUtils.extractQueryParams(segment);
                    fileName = linkParams.get("fname");
                }
                else
                {
                    url = m3u8Url.substring(0, m3u8Url.lastIndexOf("/")) + "/" + segment;
                    fileName = segment;
                }

                // The extension is added only when ".ts" appears nowhere in the name, so "seg1"
                // becomes "seg1.ts".
                if(!fileName.contains(".ts"))
                {
                    fileName = fileName + ".ts";
                }

                // Segment files are stored next to the playlist file.
                String segmentDir = m3u8FilePath.substring(0, m3u8FilePath.lastIndexOf("/"));
                String filePath =  segmentDir+"/"+fileName;
                // A name such as "../x.ts" that resolves outside the playlist folder is skipped
                // without changing the count or the status, so downloadM3u8 then treats the
                // playlist as incomplete.
                if(!isWithinFolder(segmentDir, filePath))
                {
                    logger.error("HttpHepler Segment file path outside download folder : " + fileName);
                    continue;
                }
                String unique = CommonUtils.isEncodedPath(filePath) ? FileUtils.encodeDocumentPath(filePath) : filePath;
                // A segment already on disk (checked under its encoded name when isEncodedPath
                // holds) counts as downloaded without a request, so a resumed download skips
                // finished segments.
                if(!new File(unique).exists()) {
                    HttpResult httpResult = downloadFile(url,filePath, false);
                    statusCode = String.valueOf(httpResult.getStatusCode());
                    if (httpResult.getStatusCode() == HttpResult.CODE_OK) {
                        logger.info("HttpHepler Segment file downloaded successfully = " + url);
                        totalDownlaodedSegments = totalDownlaodedSegments + 1;
                        m3u8JsonContent = m3u8JsonContent.replace(url, fileName);
                    }
                }
                else{
                    statusCode = "200";
                    totalDownlaodedSegments = totalDownlaodedSegments + 1;
                    m3u8JsonContent = m3u8JsonContent.replace(url, fileName);
                    statusCode = "200";
                }
            }
        }catch (Exception e)
        {
            logger.error(" Error in downloadAllSegments " + e.getMessage());
        }

        String[] returnValue = new String[] { String.valueOf(totalDownlaodedSegments), m3u8JsonContent, statusCode };
        return returnValue;
    }


    /**
     * Compares canonical paths, so ".." is resolved before the prefix test. The added separator
     * stops "/a/bc" from matching the folder "/a/b". An empty folder means the filesystem root,
     * and an IOException counts as outside.
     */
    private static boolean isWithinFolder(String folder, String path) {
        try {
            String base = new File(folder.isEmpty() ? "/" : folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Returns the CODE_NONE result without a request when localPath is paused or all downloads
     * are paused (isPaused reads the all-paused flag). The file record is looked up by the original urlString, not the signed
     * or hub URL.
     */
    public HttpResult downloadRange(String urlString,    String localPath) {
        logger.error("HttpHeplerrangeDownload : " + urlString );
        HttpResult result = HttpResult.empty();
        // requestUrl is what gets sent, while urlString stays untouched because the record lookup,
        // expiry, notifications and download count are all keyed by it.
        String requestUrl = urlString;

        try {
            requestUrl = appendDeviceParams(urlString);

            if(requestUrl.contains("auth=true")) {
                requestUrl = AuthUrlSigner.signUrl(requestUrl, "GET");
            }

            if(LoggerHolder.getLogger().getDownloadQueue().isPaused(localPath))
            {
                return result;
            }

            if(LoggerHolder.getLogger().getDownloadQueue().isPaused())
            {
                return result;
            }


            // A null record throws on has and ends in the CODE_NONE result. An id of "" disables
            // both the error cleanup and the completion notification below.
            JSONObject file = FileManager.getDownloadedFileDetails(urlString);
            String id = file.has("id") ? file.getString("id") : "";


            String ip = getSmartHubIp(requestUrl);
            if(ip.length() > 0)
            {
                requestUrl = CommonUtils.normalizePath(requestUrl);
                requestUrl = requestUrl.replace(AppConfig.getInstance().getValue("APIDOMAIN"),ip);
                requestUrl = requestUrl.replace(AppConfig.getInstance().getValue("PORTALDOMAIN"),ip);
            }


            LoggerHolder.getLogger().getAppSettings().updateDocumentRootSize();
            HttpResponse httpResponse = HttpUtils.rangeDownload(requestUrl, localPath);

            // usermeta downloads return their raw status, whatever it is, with no bookkeeping.
            if(requestUrl.contains("/api/download/usermeta") )
            {
                return new HttpResult(httpResponse.statusCode, HttpResult.EMPTY_BODY);
            }

            // Queued, paused and in-progress states pass through with an empty body; CODE_NONE
            // keeps its body.
            if ( httpResponse.statusCode == HttpResult.CODE_QUEUED ||  httpResponse.statusCode == HttpResult.CODE_PAUSED || httpResponse.statusCode == HttpResult.CODE_IN_PROGRESS)
            {
                return new HttpResult(httpResponse.statusCode, HttpResult.EMPTY_BODY);
            }
            else if ( httpResponse.statusCode == HttpResult.CODE_NONE )
            {
                return new HttpResult(httpResponse.statusCode, httpResponse.body);
            }

            else if(httpResponse.statusCode == 304 || httpResponse.statusCode == 416 || httpResponse.statusCode == 403 ||  httpResponse.statusCode == 400 ||  httpResponse.statusCode == 404 || httpResponse.statusCode == 507)
            {
                // These statuses abandon the download: a notification with the content title is
                // shown, the download is deleted (with its folder, except for a poster, whose
                // folder holds its content), and its records are removed. Without a record id
                // nothing is done, and CODE_NONE is returned.
                logger.error(urlString + " is not downlonloaded \n Error code "+httpResponse.statusCode);

                if(id != null && id.length() > 0) {

                    String infoMessage = "";
                    // getString throws when the record lacks objectid or type, which skips the
                    // deletion and record removal below and returns CODE_NONE through the outer
                    // catch.
                    String objectid = file.getString("objectid");
                    if (objectid.length() > 0) {
                        String type = file.getString("type");
                        if (type.equals("content")) {
                            String objectType = ObjectHandler.getObjectType(objectid);
                            String contentResponse = ObjectHandler.getObjectProperty(objectType, objectid, "content");
                            if (contentResponse.length() > 0) {
                                JSONObject contentObject = new JSONObject(contentResponse);
                                infoMessage = contentObject.getString("title");
                                showNotification( infoMessage +"File is not downloaded \n Error code is "+httpResponse.statusCode, urlString);

                            }
                        }
                    }


                    if (!urlString.contains("downloadposter"))
                        LoggerHolder.getLogger().getDownloadQueue().deleteDownload(localPath);
                    removeDownloadRecords(id, "FILEDOWNLOAD");
                    logger.error("HttpHepler Removed file from download error code : " + httpResponse.statusCode );
                    result = new HttpResult(httpResponse.statusCode, httpResponse.body);
                }
                return result;
            }
            else if (httpResponse.statusCode == HttpResult.CODE_OK ||  httpResponse.statusCode == HttpResult.CODE_PARTIAL)
            {

                // On success, the notification and the update_oncomplete call both happen only
                // when a message is stored for the record id.
                if(id != null && id.length() > 0)
                {
                    String msg = NotificationMessages.getNotificationMessage(id);
                    msg = msg != null && msg.length() > 0 ? msg : "";
                    if(msg.length() > 0)
                    {
                        showNotification( msg, urlString);
                        updateDownloadCount(urlString);
                    }

                }

                // Expiry is set, and related objects are fetched when an objectid exists, even
                // without a record id.
                FileExpiryManager.setExpiry(urlString);

                if(file.has("objectid")) {
                    String objectid =  file.getString("objectid");
                    ObjectHandler.getObjectsWithRelationOfType(objectid);
                }
                result = new HttpResult(HttpResult.CODE_OK, HttpResult.EMPTY_BODY);
            }
            else {
                // Any other status, such as 500, returns CODE_NONE, so the caller does not see the
                // server's code.
                return result;
            }

            return new HttpResult(HttpResult.CODE_OK, HttpResult.EMPTY_BODY);

        } catch (Exception e) {
            logger.error("HttpHeplerfailed url : " + requestUrl +e.getMessage());
        }
        return result;
    }

    /**
     * Looks up the record by URL, and if it has a non-empty update_oncomplete URL, fetches it
     * through get, so device parameters, signing and hub relay all apply. The response is
     * discarded, and failures are only logged.
     */
    public void updateDownloadCount(String url)
    {
        HttpResult httpResponse = HttpResult.empty();
        JSONObject responseObj = new JSONObject();
        try
        {
            JSONObject fileObj = FileManager.getDownloadedFileDetails(url);
            if(fileObj == null)
                return ;
            if(fileObj != null && fileObj.has("update_oncomplete"))
            {
                String urlObj = fileObj.getString("update_oncomplete");
                if(urlObj.length() > 0)
                {
                    httpResponse =  get(urlObj);
                }
            }

        }catch (Exception e)
        {
            logger.error( "HttpHepler updateDownloadCount " + e.getMessage());
        }
    }



    /**
     * Fetches the playlist and downloads its segments. The rewritten playlist is written through
     * the encrypting stream only when every segment is present. Returns 206 if segments are
     * missing, and otherwise the segment status (e.g. 210 paused, 211 cancelled). A playlist fetch
     * that isn't 200 is returned unchanged; a playlist with no segments gives 500.
     */
    public HttpResult downloadM3u8(String urlString, String localPath) {
        HttpResult result = HttpResult.empty();
        try {
            logger.info("m3u8 file downlaod call  :" + urlString);
            String m3u8Url = urlString;
            // Side file at localPath + ".len" that stores the chunk count, which is one more than
            // the number of segments downloadSegments attempts.
            File localPathlenFile = new File(localPath+".len");
            // get adds the parameters and handles hub relay or signing for the playlist fetch,
            // while m3u8Url keeps the bare URL so relative segment names resolve against it.
            result = get(m3u8Url);
            if (result.getStatusCode() == HttpResult.CODE_OK)
            {
                String m3u8JsonContent = result.getBody();
                String[] segments = parseSegments(m3u8JsonContent);

                // A null from parseSegments, meaning it hit an exception, also lands here.
                if (segments == null || segments.length == 0) {
                    logger.error("HttpHepler No segment files available to download ");
                    return buildResult(HttpResult.CODE_SERVER_ERROR, "");
                }
                FileUtils.ensureParentDirectory(localPath);
                boolean isLenFileCreated = FileUtils.createFileIfMissing(localPathlenFile.getAbsolutePath());
                logger.info("HttpHepler Length File path = " + localPathlenFile.getAbsolutePath() + "\n flag =" + isLenFileCreated);
                boolean isLenFileWrittenSuccess = FileUtils.writeStringToFile(localPathlenFile.getAbsolutePath(), String.valueOf(segments.length), false);
                logger.info("HttpHepler Size of the length File = " + segments.length + "\n Is file written =" + isLenFileWrittenSuccess);
                // The playlist path itself is the queue id used for the cancel and pause checks.
                String[] m3u8ContentResult = downloadSegments(m3u8Url,segments, localPath, m3u8JsonContent);
               int totalSegmentDownloded = Integer.parseInt(m3u8ContentResult[0]);
                m3u8JsonContent = m3u8ContentResult[1];
                String statusCode = m3u8ContentResult[2];

                // A status of "0" means no segment was attempted: a text without commas yields one
                // chunk, the loop runs zero times, and this method returns status 0.
                if(statusCode.equalsIgnoreCase("206") || statusCode.equalsIgnoreCase("200")) {
                    // Complete means every attempted entry succeeded; for example, 4 chunks need 3
                    // downloaded segments.
                    if (segments.length - 1 == totalSegmentDownloded) {

                        if(m3u8JsonContent.contains("EXT-X-KEY:METHOD=AES-128"))
                        {
                            try {
                                // On failure, the text is written with its key line unchanged.
                                m3u8JsonContent = FileManager.rewriteEncryptionKeyUrl(m3u8JsonContent);
                            }catch (Exception e)
                            {
                                LoggerHolder.getLogger().getLogger().error("Exception in spliting server side encrypted m3u8 file");
                            }
                        }

                        //Write m3u8 file content
                        FileUtils.writeStringToStream(CryptoFactory.getEncryptOutputStream(localPath),
                                m3u8JsonContent, false );


                        File localPathFile = new File(localPath);

                        // For encoded paths, both the playlist and the .len file go through
                        // renameToEncoded, and then the plain playlist path is deleted.
                        if (CommonUtils.isEncodedPath(localPath)) {
                            CommonUtils.renameToEncoded(localPath);
                            CommonUtils.renameToEncoded(localPathlenFile.getAbsolutePath());
                            localPathFile.delete();
                        }
                        // Here the notification id comes from NotificationMessages, whereas
                        // downloadRange takes it from the FileManager record.
                        String id = NotificationMessages.getDownloadedFileId(urlString);
                        if(id != null && id.length() > 0)
                        {
                            String msg = NotificationMessages.getNotificationMessage(id);
                            msg = msg != null && msg.length() > 0 ? msg : "";
                            if(msg.length() > 0)
                            {
                                showNotification( msg, urlString);
                                updateDownloadCount(urlString);
                            }

                        }

                        FileExpiryManager.setExpiry(urlString);
                        // getString throws when the record has no objectid. The catch below then
                        // still returns result, which is the 200 playlist fetch, just as this
                        // success path returns it with the playlist body included.
                        ObjectHandler.getObjectsWithRelationOfType(FileManager.getDownloadedFileDetails(urlString).getString("objectid"));
                        return result;

                    } else {
                        logger.error("HttpHepler Total downloaded segment files = " + totalSegmentDownloded + " \n Total segment files = " + segments.length);
                        return buildResult(206, " Segment Files are not downloaded completly");
                    }
                }
                else {

                    logger.error("HttpHepler M3u8 file is not downloaded " + statusCode);
                    return buildResult(Integer.parseInt(statusCode), "");
                }
            }
        } catch (Exception e) {
            logger.error("HttpHepler Downloadm3u8 failed " + urlString + " \n Error msg = " + e.getMessage());
        }
        // Returns the playlist fetch result for a non-200 fetch or an exception, or the CODE_NONE
        // default if an exception came before the fetch result was assigned.
        return result;

    }


    /**
     * Sends the file at fileUrl as a multipart part named "file" straight to urlString, with
     * "UTF-8" passed to MultipartConnection. No device parameters, signing or hub relay are
     * applied, and failures return CODE_NONE.
     */
    public HttpResult uploadFile(String urlString,String fileUrl) {
        HttpResult result = HttpResult.empty();
        logger.info("upload file call:" + urlString);
        try {

            File uploadFile = new File(fileUrl);
                MultipartConnection multipartUpload = new MultipartConnection(urlString, "UTF-8");
                multipartUpload.addFile("file", uploadFile);
                HttpResponse httpResponse = multipartUpload.send();

                result = buildResult(httpResponse.statusCode, httpResponse.body);

        } catch (Exception e) {
            logger.error("HttpHepler uploadFile " + urlString  + e.getMessage());
        }
        return result;
    }


    /**
     * An empty message shows nothing. If the URL's query has both courseid and cat_id, the URL is
     * replaced by a JSON object: "...?courseid=7&cat_id=3" gives action_type "course" and
     * action_data with tid "3", courseid "7" and download "true". Otherwise, or when parsing
     * fails, the URL is passed on unchanged.
     */
    public void showNotification(String msg, String url)
    {
        if(msg.length() > 0) {
            try {

                Map<String, String> urlParams = parseQueryParams(url);
                if(urlParams.containsKey("courseid") && urlParams.containsKey("cat_id")) {
                    JSONObject obj = new JSONObject();
                    obj.put("action_type", "course");
                    JSONObject obj2 = new JSONObject();
                    if (urlParams.containsKey("cat_id"))
                        obj2.put("tid", urlParams.get("cat_id"));

                    if (urlParams.containsKey("courseid"))
                        obj2.put("courseid", urlParams.get("courseid"));

                    obj2.put("download", "true");

                    obj.put("action_data", obj2);
                    url = obj.toString();
                    }

            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error("HttpHepler showNotification " + e.getMessage());
            }

            LoggerHolder.getLogger().getAppSettings().showNotification(msg, url, "");
        }
    }



}
