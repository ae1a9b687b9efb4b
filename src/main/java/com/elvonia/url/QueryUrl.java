package com.elvonia.url;

import com.elvonia.h.files.LoggerHolder;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the query as an ordered key/value map and rewrites the URL after each change.
 */
public class QueryUrl {

    private URL url;
    private Map<String, String> queryParams;
    private static final String TAG = "a";

    /**
     * Initialises url parser with url string
     *
     * @param urlString url string
     */
    public QueryUrl(String urlString) throws MalformedURLException {
        this(new URL(urlString));
    }

    /**
     * Run init methods
     *
     * @param url which needs to be processed
     */
    public QueryUrl(URL url) {
        this.url = url;
        init();
    }

    private void init() {
        parseQuery();
    }

    /**
     * Decode parameters in query string and store them in queryParams map
     */
    private void parseQuery() {
        // Insertion order keeps the original parameter order in rebuilt URLs. New keys go to the
        // end.
        queryParams = new LinkedHashMap<String, String>();
        try {
            // A URL without a query makes getQuery() null. The exception is logged and the map
            // stays empty, so setQueryField still works.
            String query = url.getQuery();
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                // A pair without "=" is kept with an empty value. For a duplicate key the last
                // value wins.
                int idx = pair.indexOf("=");
                if (idx < 0) {
                    queryParams.put(URLDecoder.decode(pair, "UTF-8"), "");
                    continue;
                }
                queryParams.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(TAG + " parseParameters " + ex.getMessage());
        }
    }

    /**
     * Reconstruct the url once query string changes
     */
    private void rebuildUrl() {
        try {
            StringBuilder queryParamstring = new StringBuilder();
            Iterator<String> iter = queryParams.keySet().iterator();
            boolean hasNext = iter.hasNext();
            while (hasNext) {
                String key = iter.next();
                // Keys and values are stored decoded and encoded again when written, e.g.
                // "a=b%26c" parses to "b&c" and rebuilds as "a=b%26c".
                queryParamstring.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(queryParams.get(key)), "UTF-8"));
                if ((hasNext = iter.hasNext())) {
                    queryParamstring.append("&");
                }
            }
            // getFile() includes the query, so only the part before "?" is kept. The fragment is
            // appended again below.
            String path = url.getFile();
            // With an empty map the path ends in a bare "?".
            path = path.split("\\?")[0] + "?" + queryParamstring.toString();
            // Resolving against the current URL keeps its protocol, user info, host and port.
            String ref = url.getRef();
            url = new URL(url, path + (ref != null ? "#" + ref : ""));
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(TAG + " buildUrl " + ex.getMessage());
        }
    }

    /**
     * Getter for url in string
     *
     * @return url
     */
    public String getUrl() {
        return url.toString();
    }

    /**
     * Sets the field in query string
     *
     * @param key key
     * @param val value
     */
    public void setQueryField(String key, String val) {
        queryParams.put(key, val);
        rebuildUrl();
    }

    /**
     * Checks if the field exists in query string
     *
     * @param key key
     * @return true if field exists
     */
    public boolean hasQueryField(String key) {
        // Guards the case where the map was never created.
        return queryParams != null && queryParams.containsKey(key);
    }

    /**
     * Returns value for a field in query string
     *
     * @param key key
     * @return value
     */
    public String getQueryField(String key) {
        if (!hasQueryField(key)) return null;
        return queryParams.get(key);
    }

    /**
     * Removes the field from query string
     *
     * @param key key
     * @return true if successfully removed
     */
    public boolean removeQueryField(String key) {
        try {
            if (queryParams.containsKey(key)) {
                queryParams.remove(key);
                rebuildUrl();
                return true;
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(TAG + " deleteQueryField " + ex.getMessage());
        }
        return false;
    }
}
