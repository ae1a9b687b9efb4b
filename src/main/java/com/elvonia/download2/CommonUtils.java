/*
 * Static helpers for date and time arithmetic, an HMAC signature, JSON array set operations and
 * lookups, URL and query-string handling, and content file storage. Storage paths are rooted under
 * one of two AppConfig roots: "documentroot" for internal storage and "sdcarddocumentroot" for the
 * SD card. When path encoding is on, the name on disk is mapped through
 * FileUtils.encodeDocumentPath, and files that isEncryptedFile selects are read through
 * CryptoFactory decrypting streams. AppConfig values are fetched on every call rather than cached.
 * Most methods catch their own exceptions, log them through LoggerHolder, and return an empty,
 * null or default value instead of throwing.
 */
package com.elvonia.download2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elvonia.crypto.CryptoFactory;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.crypto.StringCodec;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;

public class CommonUtils {
	/**
	 * Prefix for log messages; nothing in this class reassigns it.
	 */
	private static String TAG = "CommonUtils";

	/**
	 * Maps 0..15 to '0'..'9' and 'A'..'F', so 11 gives 'A' + 1 = 'B'; callers pass a value divided
	 * by 16 or taken modulo 16 to stay in that range.
	 */
	private static char toHexDigit(int n) {
        char ch = 0;
        if (n < 10)
            ch = (char)(n + '0');
        else
            ch = (char)(n + 'A' - 10);
        return ch;
    }

	/**
	 * getTimeInMillis is epoch milliseconds, so the calendar's default time zone does not affect
	 * the result.
	 */
	public static long nowMillis() {
		return Calendar.getInstance().getTimeInMillis();
	}	

	/**
	 * Formats in the JVM default time zone and US locale; the pattern has two spaces between the
	 * date and the time.
	 */
	public static String formatDateTime(long timeinmilis) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(timeinmilis);
		return new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.US).format(now.getTime());
	}

	/**
	 * The formatter's zone decides the output text; TimeZone.getTimeZone falls back to GMT for an
	 * unrecognized ID.
	 */
	public static String formatDateTimeInZone(long timeinmilis, String timeZone) {
		Calendar now = new GregorianCalendar();
        now.setTimeZone(TimeZone.getTimeZone(timeZone));
		now.setTimeInMillis(timeinmilis);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone(timeZone));
		return format.format(now.getTime());
	}

	// Compute hours between two Date/Time string
	public static String hoursBetweenDateTimes(String fromDate, String toDate) {

		// Both strings are parsed in the default zone, so the zone cancels out except across a
		// daylight-saving change. Integer division truncates toward zero: 90 minutes later gives
		// "1", 90 minutes earlier gives "-1", and a later toDate gives a positive result.
		SimpleDateFormat inputParser = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date dLocalDate = null;
		Date dGmtDate = null;
		try {

			dLocalDate = inputParser.parse(fromDate);

			dGmtDate = inputParser.parse(toDate);

		} catch (final ParseException e) {
			e.printStackTrace();

		}

		long diffhours = dGmtDate.getTime() - dLocalDate.getTime();
		diffhours = diffhours / (60 * 60 * 1000);

		return String.valueOf(diffhours);
	}

	/**
	 * Builds the base string "token-contentId-userId" and signs it with a Mac. The key bytes come
	 * from "APPSECRET" in the default charset, the key algorithm name and the charset for the base
	 * string both come from "URL_ENCODING", and the Mac algorithm comes from "ENCODING_ALGORITHM".
	 * Any failure, such as an unknown algorithm, returns "".
	 */
	public static String computeSignature(String token, String contentId,
			String userId) {
		String result = "";

		try {
			SecretKeySpec signingKey;
			String baseString = "";

			baseString = token + "-" + contentId + "-" + userId;

			signingKey = new SecretKeySpec(AppConfig.getInstance()
					.getValue("APPSECRET")
					.getBytes(Charset.defaultCharset()), AppConfig.getInstance()
					.getValue("URL_ENCODING"));

			Mac mac = Mac.getInstance(AppConfig.getInstance().getValue(
					"ENCODING_ALGORITHM"));
			mac.init(signingKey);

			byte[] rawHmac = mac.doFinal(baseString.getBytes(AppConfig.getInstance()
					.getValue("URL_ENCODING")));

			// Writes the raw HMAC as lowercase hex, two characters per byte.
			StringBuilder sb = new StringBuilder();
			for (byte b : rawHmac) {
				sb.append(String.format("%02x", b & 0xff));
			}

			result = sb.toString();
			// The hex text is hex-encoded again from its default-charset bytes and cut to its
			// first 16 characters; a result shorter than 16 makes substring throw, which returns
			// "".
			result = CryptoUtils.toHex(result.getBytes()).substring(0, 16);

		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	/**
	 * Quotes and comma-joins the items, so ["a","b"] gives "a","b". The list must be non-empty:
	 * with no items, deleteCharAt(-1) throws.
	 */
	public static String joinQuoted(List<String> items) {
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			sb.append("\"").append(item).append("\"").append(",");
		}
		// Drops the comma appended after the last item.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	// Joins the items of a JSON array with commas
	public static String joinJsonArray(JSONArray jsonarray) {
		// A comma goes before every item except the first, so ["a","b"] gives "a,b". If an item
		// read fails, the text built so far is returned after logging.
		StringBuilder csb = new StringBuilder();
		try {
			for (int count = 0; count < jsonarray.length(); count++) {
				if (count > 0 && count < jsonarray.length())
					csb.append(",");

				csb.append(jsonarray.getString(count));
			}

		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().error(TAG + " getCommaSeparatedString "
					+ e.getMessage());
		}

		return csb.toString();
	}

	// Joins items with the given separator
	public static String joinWithSeparator(String[] idArray, String separator) {
		// For {"1","2","3"} and "|" this gives "1|2|3"; an empty array gives "".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < idArray.length; i++) {
			if (i > 0)
				sb.append(separator);
			sb.append(idArray[i]);
		}
		return sb.toString();
	}

	public static URL toEscapedUrl(String url) {
		URL encodedUrl = null;
		String unescapedUrl = url;

		try {
			unescapedUrl = java.net.URLDecoder.decode(url, "UTF-8");
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger()
					.error(TAG + " Exception in convertToURLEscapingIllegalCharacters "
							+ e.getMessage());
		}

		try {
			URL decodedUrl = new URL(unescapedUrl);
			// getPort returns -1 when the URL names no port, and the URI constructor treats -1 as
			// no port.
			URI uri = new URI(decodedUrl.getProtocol(), decodedUrl.getUserInfo(),
					decodedUrl.getHost(), decodedUrl.getPort(), decodedUrl.getPath(),
					decodedUrl.getQuery(), decodedUrl.getRef());
			encodedUrl = uri.toURL();

		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger()
					.error(TAG + " Exception in convertToURLEscapingIllegalCharacters "
							+ e.getMessage());
		}

		return encodedUrl;
	}

	// Merge two jsonarrays
	public static JSONArray unionJsonArrays(JSONArray jsonArray1,
			JSONArray jsonArray2) {

		// HashMap keys act as a set, so duplicates within or across the arrays collapse to one.
		// Output order follows hash iteration, not input order. Items are taken as strings through
		// getString.
		JSONArray resultArray = new JSONArray();
		String strJson = "";
		Map<String, String> idsSet = new HashMap<String, String>();
		try {
			for (int i = 0; i < jsonArray1.length(); i++) {
				strJson = jsonArray1.getString(i);
				idsSet.put(strJson, "");

			}

			for (int i = 0; i < jsonArray2.length(); i++) {
				strJson = jsonArray2.getString(i);
				idsSet.put(strJson, "");
			}

			// The result is filled only here, so a failure in either read loop returns an empty
			// array.
			for (String id : idsSet.keySet()) {
				resultArray.put(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultArray;
	}

	
	/**
	 * Flags characters above 128 and the listed URL delimiters as needing escapes; char 128 itself
	 * and ASCII control characters pass through unchanged.
	 */
	private static boolean isUnsafeUrlChar(char ch) {
        if (ch > 128 || ch < 0)
            return true;
        if (" %$&+,/:;=?@<>#%".indexOf(ch) >= 0)
            return true;
        return false;
	 }

	/**
	 * clientServerTime is formatted in the default zone and timeLimit in UTC, and the hour
	 * difference between the two texts is checked. An exception while formatting, parsing or
	 * comparing is logged and leaves status true.
	 */
	public static boolean verifySystemTime(long timeLimit, long clientServerTime) {
		boolean status = true;
		try {

			String gmtclientServerTime = formatDateTime(clientServerTime);
			String gmtTimeLimit = formatDateTimeInZone(timeLimit, "UTC");
			String timeDiff = hoursBetweenDateTimes(gmtTimeLimit,
					gmtclientServerTime);
			// With truncated hours, only 0 passes: 59 minutes apart gives 0 and true, 61 minutes
			// gives 1 and false.
			if (Integer.parseInt(timeDiff) > -1
					&& Integer.parseInt(timeDiff) < 1) {
				status = true;
			} else {
				status = false;
			}

		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger()
					.error(TAG + "verifySystemTime " + e.toString());
		}

		return status;
	}

	/**
	 * Compares each element's toString, so the number 5 matches "5". Any exception is printed and
	 * gives false.
	 */
	private static boolean containsString(String string2check, JSONArray array) {
		boolean found = false;
		try {
			for (int i = 0; i < array.length(); i++) {

				if (array.get(i).toString().equals(string2check)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return found;

	}

	/**
	 * Reads each element as an int and compares its decimal text to jsonValue ignoring case. A
	 * non-integer element throws JSONException, which ends the search with false. Each
	 * non-matching index is logged at error level.
	 */
	public static boolean containsValue(JSONArray json, String jsonKey,
			String jsonValue) {
		try {
			for (int i = 0; i < json.length(); i++) {

				String nodeItemTypeId = String.valueOf(json.getInt(i));

				if (nodeItemTypeId != null && nodeItemTypeId.length() > 0) {
					if (nodeItemTypeId.equalsIgnoreCase(jsonValue)) {
						return true;
					}

				}

				LoggerHolder.getLogger().getLogger()
						.error("json = " + i + "=" + jsonValue);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;

	}

	/**
	 * Counts a value as empty when the key is missing, the value prints as "null" (JSONObject.NULL
	 * or the string "null"), it is an empty array "[]", or it is "". An empty object "{}" is not
	 * empty.
	 */
	public static boolean isEmptyJsonValue(JSONObject obj, String jsonKey)
			throws JSONException {

		if (!obj.has(jsonKey) || obj.get(jsonKey) == null
				|| String.valueOf(obj.get(jsonKey)).equals(("null"))
				|| String.valueOf(obj.get(jsonKey)).equals(("[]"))
				|| String.valueOf(obj.get(jsonKey)).equals((""))) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * A stored empty string never matches, even when jsonValue is also "". Read failures are
	 * printed and give false.
	 */
	public static boolean hasValueIgnoreCase(JSONObject json, String jsonKey,
			String jsonValue) {
		try {
			if (json.has(jsonKey)) {
				String jsonFieldValue = json.getString(jsonKey);
				if (jsonFieldValue != null && jsonFieldValue.length() > 0) {
					if (jsonFieldValue.equalsIgnoreCase(jsonValue)) {
						return true;
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	// Returns current time in seconds
	public static long nowSeconds() {
		// Integer division truncates, so 1999 ms gives 1.
		return nowMillis() / 1000;
	}

	// Compute hours between two Date strings
	public static String hoursBetweenDays(String fromDate, String toDate) {

		// Both dates parse to midnight in the default zone, so one day apart gives "24"; a
		// daylight-saving change between them gives "23" or "25".
		SimpleDateFormat inputParser = new SimpleDateFormat("yyyy-MM-dd");
		Date dLocalDate = null;
		Date dGmtDate = null;

		try {

			dLocalDate = inputParser.parse(fromDate);

			dGmtDate = inputParser.parse(toDate);

		} catch (final ParseException e) {
			e.printStackTrace();

		}

		long diffhours = dGmtDate.getTime() - dLocalDate.getTime();
		diffhours = diffhours / (60 * 60 * 1000);

		return String.valueOf(diffhours);
	}

	// Removes duplicate items from JsonArray by their "nid" value
	public static JSONArray removeDuplicateByNid(JSONArray jsonArray) {

		// Keeps the first object for each "nid" and preserves input order. An element that is not
		// an object or lacks "nid" throws, and the list built up to that element is returned after
		// logging.
		JSONArray filteredJsonList = new JSONArray();
		try {
			String nid = "";
			Set<String> nidSet = new HashSet<String>();
			JSONObject jsonObj = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObj = jsonArray.getJSONObject(i);
				nid = jsonObj.getString("nid");
				if (!nidSet.contains(String.valueOf(nid))) {
					nidSet.add(nid);
					filteredJsonList.put(jsonArray.getJSONObject(i));
				}

			}
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger()
					.error(TAG + " Exception in removeDuplicateFromJSONArray "
							+ e.getMessage());
		}
		return filteredJsonList;
	}

	// Finds the difference between JsonArrays
	public static JSONArray differenceJsonArray(JSONArray jsonArray,
			JSONArray searchArray) throws JSONException {

		// When the lengths differ, the input array itself is returned, not a copy. Otherwise the
		// result holds jsonArray's items missing from searchArray: ["a","b"] against ["b","c"]
		// gives ["a"].
		JSONArray resultJsonArray = new JSONArray();
		if (jsonArray.length() != searchArray.length()) {
			return jsonArray;
		}

		for (int i = 0; i < jsonArray.length(); i++) {
			if (!(containsString(jsonArray.getString(i), searchArray))) {
				resultJsonArray.put(jsonArray.getString(i));
			}

		}
		return resultJsonArray;
	}

	// Reads JSON content from the specified file path
	public static JSONObject readJsonFile(String filePath) {
		// The stream is closed in finally even if a read throws. Chunks are decoded with the
		// default charset. IO and parse failures are logged and return null.
		JSONObject jsonContent = null;
		try {

			FileInputStream is = new FileInputStream(filePath);
			StringBuilder sb = new StringBuilder();
			byte[] buffer = new byte[1024];

			int count;
			try {
				while ((count = is.read(buffer)) > 0) {
					String s = new String(buffer, 0, count);
					sb.append(s);
				}
			} finally {
				is.close();
			}
			jsonContent = new JSONObject(sb.toString());

		} catch (IOException e) {
			LoggerHolder.getLogger().getLogger()
					.error(TAG + "dataclient Config File" + e.getMessage());
		} catch (JSONException e) {
			LoggerHolder.getLogger().getLogger()
					.error(TAG + "dataclient Config File" + e.getMessage());
		}
		return jsonContent;

	}

	/**
	 * "documentrootsize" may end in "MB" or "KB" or be a plain byte count: "10MB" gives 10 * 1024
	 * * 1024 = 10485760 and "512KB" gives 524288. The size must be strictly smaller. A value that
	 * doesn't parse, such as "10 MB" with a space, gives false.
	 */
	public static boolean isWithinDocumentRootSize(long size) {
		boolean isWithinSize = false;
		try {
			String strDocRootSize = "";
			long docRootSize = 0L;

			strDocRootSize = AppConfig.getInstance().getValue(
					"documentrootsize");

			if (strDocRootSize.contains("MB")) {
				docRootSize = Long.parseLong(strDocRootSize.replace("MB", "")) * 1024 * 1024;
				if (size < docRootSize) {
					isWithinSize = true;
				}
			} else if (strDocRootSize.contains("KB")) {
				docRootSize = Long.parseLong(strDocRootSize.replace("KB", "")) * 1024;
				if (size < docRootSize) {
					isWithinSize = true;
				}
			} else {
				docRootSize = Long.parseLong(strDocRootSize);
				if (size < docRootSize) {
					isWithinSize = true;

				}
			}

		} catch (Exception ex) {
		}
		return isWithinSize;

	}

	/**
	 * Expects the HTTP-date shape, for example "Tue, 05 Mar ... 10:00:00 GMT". Day and month names
	 * are parsed in English.
	 */
	public static long parseGmtDate(String date) {

		// A parse failure returns the current time rather than an error, so callers can't tell bad
		// input from a real current timestamp.
		SimpleDateFormat desiredFormat = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		try {

			Date myDate = desiredFormat.parse(date);
			return myDate.getTime();
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger()
					.error(TAG + "getDateFromGMT " + e.toString());
			return CommonUtils.nowMillis();
		}

	}

	public static String nowDateTimeString() {
		String currentTime = "";

		// Uses a single space between the date and the time, matching the parsers in
		// hoursBetweenDateTimes and addHoursToDate; formats in the default zone.
		SimpleDateFormat sdfDate = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date now = new Date();
		currentTime = sdfDate.format(now);

		return currentTime;
	}

	// Adds hours to specified date string
	public static String addHoursToDate(String fromDate, String hourToBeAdded) {

		// Parses with the same pattern it formats with, so the output can be fed back in. Adding
		// "2" to a 23:30:00 time gives 01:30:00 on the next day, and a negative count moves
		// backward. A bad date or a non-integer hour count returns "".
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		Date dFromDate = null;
		String resultDateString = "";
		try {
			dFromDate = format.parse(fromDate);
			// The product is kept in long, so large hour counts don't overflow int milliseconds;
			// the count itself is limited to the int range by Integer.parseInt.
			long millis = 1000 * 60 * 60;
			long hours = Integer.parseInt(hourToBeAdded);
			millis = millis * hours;
			dFromDate = new Date(dFromDate.getTime() + millis);
			resultDateString = format.format(dFromDate);

			return resultDateString;
		} catch (Exception ex) {
			LoggerHolder.getLogger().getLogger()
					.error(TAG + " Exception addHoursInDate " + ex.getMessage());
		}
		return resultDateString;
	}

	// Appends all items of the second JSONArray to the first one
	public static void appendJsonArray(JSONArray greaterArray,
			JSONArray smallerJsonArray) throws JSONException {

		// Changes greaterArray in place. Elements are added by reference, so nested objects are
		// shared by both arrays.
		for (int i = 0; i < smallerJsonArray.length(); i++) {

			greaterArray.put(smallerJsonArray.get(i));
		}
	}

	// Returns current unix timestamp in seconds
	public static long currentUnixTime() {
		// Truncates to whole seconds, the same as nowSeconds.
		return System.currentTimeMillis() / 1000;
	}

	// Computes number of days between two UNIX timestamps
	public static String daysBetweenTimestamps(String leftTimestamp,
			String rightTimestamp) {
		// Inputs are used as epoch milliseconds: values 86400000 apart give "1". The count
		// truncates toward zero. A parse failure gives "-1", which is also the result for a real
		// difference of minus one day.
		try {
	        Date previousDate = new Date();
	        Date currentDate = new Date();
			previousDate.setTime(Long.parseLong(leftTimestamp));
			currentDate.setTime(Long.parseLong(rightTimestamp));
	        long diff = currentDate.getTime() - previousDate.getTime();
			int days = (int) (diff / (1000 * 60 * 60 * 24));
			return String.valueOf(days);
		} catch (Exception ex) {
			LoggerHolder.getLogger().getLogger()
					.error(TAG + " Exception getNoOfDaysBetweenTwoTimestamp " + ex.getMessage());	
			return "-1";
		}
	}

	public static HashMap<String, String> parseQueryString(String queryString) {

		// Duplicate keys keep their last value, and a null input is swallowed and gives an empty
		// map.
		HashMap<String, String> queryParamMap = new HashMap<String, String>();
		try {
			if (queryString.length() == 0) {
				return queryParamMap;
			}

			// The whole string is decoded before splitting, so an encoded "&" or "=" inside a
			// value also acts as a separator.
			String query = URLDecoder.decode(queryString, "UTF-8");
			String pairs[] = query.split("&");

			for (int i = 0; i < pairs.length; i++) {
				String keyValuePair = pairs[i];
				// "a=1&b&c=x=y" gives a="1", b="" and c="x": split("=") yields three parts and
				// only the second is kept. An empty pair from "&&" maps "" to "".
				String[] assignElements = keyValuePair.split("=");
				if (assignElements.length > 0) {
					if (assignElements.length == 1) {
						queryParamMap.put(assignElements[0], "");
					} else {
						queryParamMap.put(assignElements[0], assignElements[1]);
					}

				}
			}

		} catch (Exception ex) {
		}

		return queryParamMap;
	}

	public static String getStackTraceString() {
		// The list's toString renders the frames as "[frame, frame, ...]"; the top frames are the
		// stack capture call and this method.
		List<StackTraceElement> path = Arrays.asList(Thread.currentThread()
				.getStackTrace());
		return path.toString();
	}

	public static HashMap<String, String> extractQueryParams(String urlString) {

		HashMap<String, String> queryParamMap = new HashMap<String, String>();
		try {
			if (urlString.length() == 0) {
				return queryParamMap;
			}
			String[] splitQuery = urlString.split("\\?");
			if (splitQuery.length > 1) {
				queryParamMap = parseQueryString(splitQuery[1]);
			}
		} catch (Exception ex) {
			LoggerHolder.getLogger().getLogger()
					.error("Error in extractQueryParam = " + ex.getMessage());
		}

		return queryParamMap;
	}

	// Stores data content to device file system
	public static boolean saveToFileSystem(String filePath, String data) {

		// Does nothing and returns false when "documentroot" is empty. Otherwise the path is
		// rooted under it, its parent directories are created, and true comes back only if both
		// creating and writing the file succeed.
		boolean status = false;
		try {
			if (!"".equals(AppConfig.getInstance().getValue("documentroot"))) {
				filePath = resolveInternalPath(filePath);
				FileUtils.ensureParentDirectory(filePath);

				if (FileUtils.createFileIfMissing(filePath)) {
					if (FileUtils.writeStringToFile(filePath, data, false)) {
						status = true;
					}
				}

			}
		} catch (Exception ex) {
			LoggerHolder.getLogger().getLogger()
					.error("saveDataToFileSystem =" + ex.getMessage());
		}
		return status;
	}

	public static void deleteRecursively(String strFilePath) {
		// The lock is the argument String object, so it only serializes callers that pass that
		// same instance; each recursive call locks its own new path string.
		synchronized (strFilePath) {
			File dir;
			dir = new File(stripFilePrefix(strFilePath));
			if (!dir.exists()) {
				return;
			}
			// Children are removed before their directory because File.delete fails on a non-empty
			// directory. delete results are ignored, so a failure leaves files behind without
			// notice.
			if (dir.isDirectory()) {
				File[] files = dir.listFiles();
				if (files != null && files.length > 0) {
					for (File f : files) {
						deleteRecursively(f.getAbsolutePath());
					}
				}
			}
			dir.delete();
		}
	}

	// Saves Content/list data to SD Card file system
	public static boolean saveToSdCard(String filePath, String content) {

		boolean status = false;
		try {
			if (!"".equals(AppConfig.getInstance().getValue("sdcarddocumentroot"))) {
				filePath = resolveSdCardPath(filePath);
				String strLenFilePath = filePath + ".len";
				String encodedFilePath = FileUtils.encodeDocumentPath(filePath);
				String encodedLenFilePath = FileUtils
						.encodeDocumentPath(strLenFilePath);
				File objEncodedFileIfExists = new File(encodedFilePath);
				if (objEncodedFileIfExists.exists()) {
					return true;
				} else {
					// The placeholder file at the encoded path exists only to create it and its
					// directories; it is deleted before the rename, since File.renameTo can fail
					// when the target exists.
					FileUtils.ensureParentDirectory(encodedFilePath);
					if (FileUtils.createFileIfMissing(encodedFilePath)) {
						// write encrypted content, then move the files to their encoded paths
						FileUtils.writeStringToStream(CryptoFactory.getEncryptOutputStream(filePath),content,false);
						File objEncodedFileIfExists1 = new File(encodedFilePath);
						objEncodedFileIfExists1.delete();
						// The encrypted file written at the plain path is moved to the encoded
						// path, then the ".len" file beside the plain path is moved the same way;
						// renameTo results are not checked.
						new File(filePath).renameTo(objEncodedFileIfExists1);
						File objLenFileIfExists = new File(encodedLenFilePath);
						objLenFileIfExists.delete();
						new File(strLenFilePath)
								.renameTo(objLenFileIfExists);

						status = true;
					}
				}
			}
		} catch (Exception ex) {
			LoggerHolder.getLogger().getLogger()
					.error("saveDataToSDCARD =" + ex.getMessage());
		}

		return status;
	}

	static public String stripFilePrefix(String path) {
		if (path.contains("file:")) {
			String[] split = path.split(":");

			return split[1].substring(2);
		}

		return path;
	}

	/**
	 * localfile needs at least two folders after "video/": "x/video/123/p/f.mp4" gives "123/p"
	 * between "video/" and the last slash, then "123". With only "video/123/f.mp4", indexOf("/")
	 * is -1 and substring throws, which is logged.
	 */
	public static void addAsyncFileDownload(String server, String localfile) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			String filename = server.substring(server.lastIndexOf("/") + 1);
			String objectid = localfile.substring(localfile.indexOf("video/") + 6,
					localfile.lastIndexOf("/"));
			objectid = objectid.substring(0, objectid.indexOf("/"));
			String objecttype = "content";
			String type = "poster";
			// A ".mp4" URL maps to content/content, ".zip" to book/content, ".quiz" to
			// quiz/content, and any other ending to content/poster.
			if (server.endsWith(".mp4")) {
				objecttype = "content";
				type = "content";
			} else if (server.endsWith(".zip") || server.endsWith(".quiz")) {
				if (server.endsWith(".zip")) {
					objecttype = "book";
					type = "content";
				} else if (server.endsWith(".quiz")) {
					objecttype = "quiz";
					type = "content";
				}

			}

			json.put("filename", filename);
			json.put("serverurl", server);
			json.put("localurl", localfile);
			json.put("objectid", objectid);
			json.put("objecttype", objecttype);
			json.put("type", type);
			json.put("onComplete", "");
			json.put("message", "");

			LoggerHolder.getLogger().getLogger().error(json.toString());
		} catch (Exception ex) {
			LoggerHolder.getLogger().getLogger()
					.error("Error in addAsyncFileDownload via file handler = "
							+ ex.getMessage());
		}

	}

	/**
	 * Normalizes separators, then returns the path unchanged if it already contains either root;
	 * the check is contains, unlike resolveInternalPath's startsWith. An empty "documentroot"
	 * makes contains("") true, so every path comes back unchanged.
	 */
	public static String resolveSdCardPath(String filePath) {

		String strExternalPath = "";

		if (filePath.length() <= 0) {
			return filePath;
		}
		filePath = normalizePath(filePath);

		if (filePath.contains(AppConfig.getInstance().getValue("documentroot"))) {
			return filePath;
		}

		if (!AppConfig.getInstance().getValue("sdcarddocumentroot").isEmpty()
				&& filePath.contains(AppConfig.getInstance().getValue(
						"sdcarddocumentroot"))) {
			return filePath;
		}

		strExternalPath = AppConfig.getInstance().getValue(
				"sdcarddocumentroot");
		if (!strExternalPath.endsWith("/")) {
			strExternalPath += "/";
		}

		// The leading slash is dropped so the root's trailing slash isn't doubled: root "/mnt/sd"
		// and "/video/1" give "/mnt/sd/video/1".
		if (filePath.startsWith("/")) {
			filePath = filePath.replaceFirst("/", "");
			filePath = strExternalPath + filePath;

		} else {
			filePath = strExternalPath + filePath;
		}

		return filePath;
	}

	/**
	 * Matching ignores case but keeps array1's spelling, and duplicates repeat: ["a","a"] with
	 * ["A"] gives ["a","a"]. Invalid input JSON throws, while a failure inside the loops returns
	 * the partial result.
	 */
	public static JSONArray intersectJsonArrays(String strOfflineJsonArray,
			String strOnlineJsonArray) throws JSONException {

		JSONArray intersectedArray = new JSONArray();

		JSONArray array1 = new JSONArray(strOfflineJsonArray);

		JSONArray array2 = new JSONArray(strOnlineJsonArray);
		try {

			for (int i = 0; i < array1.length(); i++) {

				for (int y = 0; y < array2.length(); y++) {

					if (array1.getString(i).equalsIgnoreCase(
							array2.getString(y))) {
						intersectedArray.put(array1.getString(i));
					}
				}
			}

		} catch (Exception e) {

		}

		return intersectedArray;
	}

	/**
	 * Works like resolveSdCardPath but roots under "documentroot" and tests the roots with
	 * startsWith: root "/docs" and "x/y.json" give "/docs/x/y.json". An empty "documentroot" makes
	 * startsWith("") true, so every path comes back unchanged.
	 */
	public static String resolveInternalPath(String filePath) {
		String strDocumentRoot = "";

		if (filePath.length() <= 0) {
			return filePath;
		}
		filePath = normalizePath(filePath);

		if (filePath.startsWith(AppConfig.getInstance().getValue("documentroot"))) {
			return filePath;
		}

		if (!AppConfig.getInstance().getValue("sdcarddocumentroot").isEmpty()
				&& filePath.startsWith(AppConfig.getInstance().getValue(
						"sdcarddocumentroot"))) {
			return filePath;
		}

		strDocumentRoot = AppConfig.getInstance().getValue(
				"documentroot");
		if (!strDocumentRoot.endsWith("/")) {
			strDocumentRoot += "/";
		}

		if (filePath.startsWith("/")) {
			filePath = filePath.replaceFirst("/", "");
			filePath = strDocumentRoot + filePath;
		} else {
			filePath = strDocumentRoot + filePath;
		}

		return filePath;
	}

	// Update content node with language specific attributes
	public static String replaceLangSpecificData(String strJson, String langId)

	{

		// The string "null" counts as no language, and non-object JSON is returned as is. title,
		// description and summary are copied from locale.<langId> over the top-level fields.
		// strJson is replaced only after all three puts, so if any field is missing, getString
		// throws and the original text is returned.
		try {
			if (langId != null && !langId.equals("null") && langId.length() > 0)

			{
				if (strJson.trim().startsWith("{")) {
					JSONObject jsonContent = new JSONObject(strJson);
					JSONObject locale = jsonContent.getJSONObject("locale")
							.getJSONObject(langId);

					jsonContent.put("title", locale.getString("title"));
					jsonContent.put("description",
							locale.getString("description"));
					jsonContent.put("summary", locale.getString("summary"));
					strJson = jsonContent.toString();
				}

			}
		} catch (Exception ex) {
			LoggerHolder.getLogger().getLogger()
					.error(TAG + " Exception in replaceLangSpecificData "
							+ ex.getMessage());
		}
		return strJson;
	}

	// Convert string containing special character to search pattern
	public static String toSearchPattern(String filePath) {
		// Doubles each apostrophe and adds "*" to every space-separated word: "it's red" gives
		// "it''s* red*". Double spaces yield empty words, so "a  b" gives "a* * b*".
		if (filePath.length() <= 0) {
			return filePath;
		}

		String lustrString = filePath;
		lustrString = lustrString.replace("\'", "\'\'");
		StringBuilder sb = new StringBuilder();
		String[] words = lustrString.split(" ");
		for (String word : words) {
			sb.append(word);
			sb.append("*");
			sb.append(" ");
		}
		return sb.toString().trim();
	}

	/**
	 * Gives 32 lowercase hex characters of the MD5 of the default-charset bytes; a null input or
	 * any failure gives "".
	 */
	public static String md5Hex(String input) {

		String output = "";
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");

			algorithm.update(input.getBytes());
			byte[] md5 = algorithm.digest();
			StringBuffer hexString = new StringBuffer();
			for (byte b : md5) {
				hexString.append(String.format("%02x", b & 0xff));
			}
			output = hexString.toString();
		} catch (Exception ex) {
			LoggerHolder.getLogger().getLogger()
					.error(TAG + "getMD5String " + ex.toString());

		}

		return output;

	}

	public static String getDataFromFileSystem(String filePath) {
		String fileData = "";
		try {

			// Tries the SD card root first and falls back to internal storage when it is unset or
			// the file is missing there. When "PATH_ENCODE" is true, the file on disk is the
			// encoded form of the resolved path.
			String dataRoot = AppConfig.getInstance().getValue("sdcarddocumentroot");
			boolean exist = false;
			String decodedfilePath = "";
			String normalPath = "";
			// Only a placeholder; it is replaced before use whenever exist becomes true.
			File file = new File("");
			if ("".equals(dataRoot)) {
				exist = false;
			} else {
				normalPath = resolveSdCardPath(filePath);
				decodedfilePath = normalPath;
				if (Boolean.parseBoolean(AppConfig.getInstance().getValue(
						"PATH_ENCODE")))
					decodedfilePath = FileUtils
							.encodeDocumentPath(normalPath);
				file = new File(decodedfilePath);
				if (file.exists()) {
					exist = true;
				} else {
					exist = false;
				}
			}

			if (!exist) {
				normalPath = resolveInternalPath(filePath);
				decodedfilePath = normalPath;
				if (Boolean.parseBoolean(AppConfig.getInstance().getValue(
						"PATH_ENCODE")))
					decodedfilePath = FileUtils
							.encodeDocumentPath(normalPath);
				file = new File(decodedfilePath);
				if (file.exists())
					exist = true;
				else
					exist = false;

			}

			if (exist) {
				InputStream fis = null;
				String line = null;
				StringBuilder sb = new StringBuilder();
				// Encryption is decided on the resolved plain path, and the decrypt stream is
				// given both the plain and the on-disk path.
				if (isEncryptedFile(normalPath)) {

					// Keys are configured for "content" before every decrypting open.
					CryptoUtils.configureKeys("content");

					fis = CryptoFactory.getDecryptInputStream(normalPath,
							decodedfilePath);
					if (fis == null) {
						return "";
					}

				} else {
					fis = new FileInputStream(file);
				}
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(fis));
				try {
					// readLine strips line breaks, so multi-line files come back joined with no
					// newline. Text is decoded with the default charset.
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
				} finally {
					reader.close();
					if (fis != null) {
						fis.close();
					}
				}
				fileData = sb.toString();
			}

		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger()
					.error(TAG + "Exception in getDataFromFileSystem ="
							+ e.getMessage());
		}

		return fileData;
	}

	/**
	 * Unlike getDataFromFileSystem, this always applies encodeDocumentPath, whatever "PATH_ENCODE"
	 * says, and never falls back to internal storage. An unset root, a missing file, a null
	 * decrypt stream or any exception gives "".
	 */
	public static String readFromSdCard(String filePath) {
		try {

			if (!"".equals(AppConfig.getInstance().getValue("sdcarddocumentroot"))) {

				String normalPath = resolveSdCardPath(filePath);

				String decodedfilePath = FileUtils
						.encodeDocumentPath(normalPath);
				File file = new File(decodedfilePath);

				if (!file.exists()) {
					LoggerHolder.getLogger().getLogger()
							.error(TAG + "File is not avail in extrenal DIR");
					return "";
				} else {
					InputStream fis = null;
					String line = null;
					StringBuilder sb = new StringBuilder();

					if (isEncryptedFile(normalPath)) {

						CryptoUtils.configureKeys("content");

						fis = CryptoFactory.getDecryptInputStream(normalPath,
								decodedfilePath);
						if (fis == null) {
							return "";
						}

					} else {
						fis = new FileInputStream(file);
					}
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(fis));
					try {
						while ((line = reader.readLine()) != null) {
							sb.append(line);
						}
					} finally {
						reader.close();
						if (fis != null) {
							fis.close();
						}
					}
					return sb.toString();

				}

			} else {
				LoggerHolder.getLogger().getLogger()
						.error(TAG + "sdcarddocumentroot is not set");
				return "";
			}

		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger()
					.error(TAG + "getDataFromExternalFileSystem ="
							+ e.getMessage());
			return "";

		}

	}

	/**
	 * Internal-storage counterpart of readFromSdCard. It also always reads the encoded path and
	 * returns "" on every failure.
	 */
	public static String readFromInternalStorage(String filePath) {
		try {

			if (!"".equals(AppConfig.getInstance().getValue("documentroot"))) {
				String lstrInternalFilePath = resolveInternalPath(filePath);
				String encodedFilePath = FileUtils
						.encodeDocumentPath(lstrInternalFilePath);
				File objEncodedFile = new File(encodedFilePath);

				if (!objEncodedFile.exists()) {
					LoggerHolder.getLogger().getLogger()
							.error(TAG + "File is not avail in Internal  DIR");
					return "";
				} else {
					InputStream fis = null;
					String line = null;
					StringBuilder sb = new StringBuilder();
					if (isEncryptedFile(lstrInternalFilePath)) {

						CryptoUtils.configureKeys("content");

						fis = CryptoFactory.getDecryptInputStream(
								lstrInternalFilePath, encodedFilePath);
						if (fis == null) {
							return "";
						}

					} else {
						fis = new FileInputStream(objEncodedFile);
					}
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(fis));
					try {
						while ((line = reader.readLine()) != null) {
							sb.append(line);
						}
					} finally {
						reader.close();
						if (fis != null) {
							fis.close();
						}
					}
					return sb.toString();

				}

			} else {
				LoggerHolder.getLogger().getLogger()
						.error(TAG + "documentroot is not set");
				return "";
			}

		} catch (Exception e) {

			LoggerHolder.getLogger().getLogger()
					.error(TAG + "getDataFromInternalFileSystem ="
							+ e.getMessage());
			return "";
		}

	}

	/**
	 * Turns null into "". Double backslashes are replaced first so that a doubled separator
	 * becomes a single "/" rather than "//": "C:\\\\dir" gives "C:/dir".
	 */
	public static String normalizePath(String filePath) {
		if (filePath == null) {
			return "";
		}
		if (filePath.contains("\\\\"))
			filePath = filePath.replace("\\\\", "/");
		if (filePath.contains("\\"))
			filePath = filePath.replace("\\", "/");

		return filePath;

	}

	public static boolean isEncodedPath(String filePath) {
		filePath = normalizePath(filePath);

		// Boolean.parseBoolean accepts only "true", ignoring case; any other value turns encoding
		// off. Only paths under "video/" and ".toc" or ".cid" files and their ".len" companions
		// are encoded.
		if (!Boolean.parseBoolean(AppConfig.getInstance().getValue("PATH_ENCODE")))
			return false;
		return filePath.contains("video/") || filePath.endsWith(".toc")
				|| filePath.endsWith(".toc.len") || filePath.endsWith(".cid")
				|| filePath.endsWith(".cid.len");
	}

	/**
	 * Needs a loaded key, a non-empty "encryptedfilelist" regex, and a candidate path (under
	 * "video/" or ending ".toc" or ".cid") that doesn't end in ".len". find matches anywhere,
	 * ignoring case, so the list "mp4" matches "video/1/a.MP4". The pattern is compiled on every
	 * call.
	 */
	public static boolean isEncryptedFile(String filePath) {

		String normalizePath = normalizePath(filePath);
		String encryptedFileNames = AppConfig.getInstance().getValue(
				"encryptedfilelist");
		if (!CryptoFactory.hasKey()) {
			LoggerHolder.getLogger().getLogger().info(TAG + " Crypto is not inizialized ");
			return false;
		} else if (encryptedFileNames.length() > 0) {
			if ((normalizePath.contains("video/")
					|| normalizePath.endsWith(".toc") || normalizePath
						.endsWith(".cid")) && !normalizePath.endsWith(".len")) {
				Pattern p = Pattern.compile(encryptedFileNames,
						Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(normalizePath);
				return m.find();
			} else
				return false;
		} else {
			LoggerHolder.getLogger().getLogger()
					.info(TAG + " Encrypt file is not added ");
			return false;
		}

	}

	// Encodes file/directory name
	public static void renameToEncoded(String filePath) {
		// Only encoded-kind paths are renamed: to the encoded parent directory plus the
		// StringCodec-encoded name. The placeholder creates the target directory and is deleted so
		// renameTo has no existing target. Any exception is ignored.
		try {
			File fileToChange = new File(filePath);
			if (CommonUtils.isEncodedPath(filePath)) {

				String newFilePath = FileUtils.encodeDocumentPath(fileToChange
						.getParent()) + "/" + StringCodec.encode(fileToChange.getName());
				FileUtils.ensureParentDirectory(newFilePath);
				if (!FileUtils.createFileIfMissing(newFilePath)) {
					LoggerHolder.getLogger().getLogger().error("DIR creation failed..");
				}
				File newFile = new File(newFilePath);
				newFile.delete();
				fileToChange.renameTo(newFile);

			}
		} catch (Exception ex) {

		}
	}

	public static boolean isEmptyValue(String str) {
		// Compares "null" and "undefined" exactly and case-sensitively, so " null" or "NULL" is
		// not empty, unlike isNullOrBlank, which trims and ignores case.
		return str == null || str.equals("null") || str.trim().length() == 0
				|| str.equals("undefined");
	}

	/**
	 * '["a","b"]' gives "a,b". Input that isn't a JSON array hits the silent JSONException branch
	 * and is returned unchanged, so "x,y" stays "x,y". Any other exception gives "".
	 */
	public static String toCommaSeparated(String jsonArrayString) {
		String strCommaSeparatedsting = jsonArrayString;
		try {
			JSONArray array = new JSONArray(jsonArrayString);

			strCommaSeparatedsting = joinJsonArray(array);
		} catch (JSONException e) {
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger()
					.error(TAG + " getCommaSeparatedString "
							+ jsonArrayString + " err: " + e.getMessage());
			strCommaSeparatedsting = "";
		}
		
		return strCommaSeparatedsting;
	}
	
    /**
     * Percent-encodes characters flagged by isUnsafeUrlChar with uppercase hex; a space gives
     * "%20". A null input throws.
     */
    public static String urlEncode(String str) {
        StringBuilder sb = new StringBuilder();
        char[] chars = str.toCharArray();
        int size = chars.length;
        for(int i = 0; i < size; i++) {
            if(isUnsafeUrlChar(chars[i])) {
                // Characters above 255 are sent as UTF-8 bytes, with a valid surrogate pair
                // handled as one code point: the euro sign U+20AC gives "%E2%82%AC".
                if (chars[i] > 255) {
                    int len = (Character.isHighSurrogate(chars[i]) && i + 1 < size
                            && Character.isLowSurrogate(chars[i + 1])) ? 2 : 1;
                    for (byte b : new String(chars, i, len).getBytes(Charset.forName("UTF-8"))) {
                        sb.append('%');
                        sb.append(toHexDigit((b & 0xff) / 16));
                        sb.append(toHexDigit((b & 0xff) % 16));
                    }
                    // Skips the low surrogate already encoded along with its high surrogate.
                    i += len - 1;
                    continue;
                }
                // ASCII delimiters and characters 129..255 use their own code as a single byte:
                // ':' is 58, giving 3 and 10, so "%3A", and 'é' is 233, giving "%E9", not its
                // UTF-8 bytes.
                sb.append('%');
                sb.append(toHexDigit(chars[i]/16));
                sb.append(toHexDigit(chars[i]%16));
            } else
                sb.append(chars[i]);
        }
        return sb.toString();
    }

	/**
	 * Trims before testing, so "  NULL " counts as blank; "undefined" does not.
	 */
	public static boolean isNullOrBlank(String s) {
	    if (s == null)
	    	return true;
		s = s.trim();
		return s.length() <= 0 || s.equalsIgnoreCase("null");
	}
	
	/**
	 * "a, b,c" gives "'a','b','c'": List.toString yields "['a', ' b', 'c']", and stripping the
	 * brackets and every space also removes spaces and brackets inside the items. An empty string
	 * gives "''".
	 */
	static public String toQuotedList(String str) {
	    List<String> quotedList = new ArrayList<String>(); 
		for (String item : str.split(",")) {
			quotedList.add("'" + item + "'");
		}
		String strQuotedItems =  quotedList.toString()
				.replace("[", "")
				.replace("]", "")
				.replace(" ", "");
		return strQuotedItems;
	}
}
