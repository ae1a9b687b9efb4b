/*
 * Issues HTTP requests through HttpURLConnection and either returns the status and body text as an
 * HttpResponse or streams the response into a file. The get and post variants read the body only
 * on success statuses. downloadFile and rangeDownload write into a ".part" file beside the target
 * path, then rename, encrypt or re-encode it into place once its size checks out. Both download
 * methods first call resolveRedirect for https URLs, and use the Location target of a 301/302/303
 * as the download URL. Most methods write keep-alive and, when use_proxy_server is "true", proxy
 * host and port into JVM-wide System properties, so those values outlive the call. Requests to a
 * URL containing "login" check the server's Date header against the local clock and record an
 * error URL in the app settings when the check fails.
 */
package com.elvonia.http;

import com.elvonia.crypto.CryptoFactory;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.DownloadQueue;
import com.elvonia.download2.HttpResult;
import com.elvonia.download2.Logger;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * All call of http request post and method get is here
 */
public class HttpUtils {
	/**
	 * Fetched once when the class loads. rangeDownload polls it after every chunk to stop on
	 * cancel, pause or re-queue.
	 */
	private static DownloadQueue downloadQueue = LoggerHolder.getLogger().getDownloadQueue();
	/**
	 * Shared logger used by the later methods. get and post instead look the logger up through
	 * LoggerHolder on each call.
	 */
	private static Logger logger = LoggerHolder.getLogger().getLogger();
	/**
	 * Cached AppConfig singleton that supplies the user agent, proxy, referer, encryption list and
	 * client name.
	 */
	private static AppConfig config = AppConfig.getInstance();
	/**
	 * Prefix for some log lines.
	 */
	private static String tag = "HTTPUtils";
	/*
	 * Call http get request
	 */
	public static HttpResponse get(String url) {
		// Collects the decoded body. It stays empty unless the status is 200 or 201, so other
		// statuses return an empty body.
		StringBuilder builder = new StringBuilder();

		LoggerHolder.getLogger().getLogger().info("HttpURLConnection GET call : " + url);

		HttpURLConnection connection = null;  // reference to connection object, needed in catch block.
		InputStream inputStream = null;
		// Stays 0 until getResponseCode succeeds. The generic catch uses it to tell a failure
		// before any response from one while reading a 200 body: the first returns (0, ""), the
		// second returns (500, message).
		int statusCode = 0;
		String useragentdetail = config.getValue("useragentdetail");
		
		try {
			/* Create a URL Object */
			URL urlObject = new URL(url);
			/* Use the configured proxy if enabled */
			Properties props = System.getProperties();
			// Proxy host comes from privateip and the port is fixed at 8888. Because these are
			// System properties, later connections opened anywhere in the process see them too.
			if (config.getValue("use_proxy_server") != null && config.getValue("use_proxy_server").equalsIgnoreCase("true")) {
				props.setProperty("http.proxyHost", config.getValue("privateip"));
				props.setProperty("http.proxyPort", "8888");
			}
            props.setProperty("http.keepAlive", "false");
			connection = (HttpURLConnection) urlObject.openConnection();
			connection.setUseCaches(false);
			// Asks the server not to compress. The gzip check below still handles a server that
			// compresses anyway.
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setRequestProperty("User-Agent", useragentdetail);
			connection.addRequestProperty("Referer", AppConfig.getInstance()
					.getValue("APIDOMAIN"));
			connection.setConnectTimeout(12000);
			connection.setReadTimeout(30000);
			connection.getHeaderFields();
			connection.setInstanceFollowRedirects(true);
			// Sends the request if it is not already sent. It returns -1 when the reply is not
			// valid HTTP, and that value then flows into the returned HttpResponse.
			statusCode = connection.getResponseCode();

			String CurrentDate = null;
			// Only URLs containing "login" trigger the clock check, for example ".../user/login".
			// A missing or empty Date header skips it. On failure the error URL becomes the base
			// URL followed by the ERROR_SYSTEMDATE config value.
			if (url.contains("login")) {
				CurrentDate = connection.getHeaderField("Date");
				if (CurrentDate != null && CurrentDate.length() > 0) {
					boolean checktimevalid = CommonUtils
							.verifySystemTime(
									CommonUtils.parseGmtDate(CurrentDate),
									CommonUtils.nowMillis());
					// A valid clock leaves the app settings untouched.
					if (checktimevalid) {

					} else {
						String setdevicedate = LoggerHolder.getLogger()
								.getAppSettings().getBaseUrl()
								+ config.getValue("ERROR_SYSTEMDATE");
						LoggerHolder.getLogger().getAppSettings()
								.setErrorUrl(setdevicedate);
					}
				}
			}

			String response = "";
			if (statusCode == HttpURLConnection.HTTP_OK
					|| statusCode == HttpURLConnection.HTTP_CREATED) {
				/*
				 * Read content & Store it inside the string Builder
				 */
				if ("gzip".equals(connection.getContentEncoding())) {
					inputStream = new GZIPInputStream(
							connection.getInputStream());
				} else {
					inputStream = new BufferedInputStream(
							connection.getInputStream());
				}
				// No charset is given, so bytes are decoded with the platform default charset.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				char[] charBuffer = new char[1024];
				int reader_char_count = 0;
				// read returns -1 at end of stream, which ends the loop. A zero-length read
				// appends nothing and the loop continues.
				do {
					reader_char_count = reader.read(charBuffer, 0, 1024);
					if (reader_char_count > 0) {
						builder.append(charBuffer, 0, reader_char_count);
					}
				} while (reader_char_count >= 0);
				response = builder.toString();
				response = response.trim();
				reader.close();
				inputStream.close();
				
				inputStream.close();
			}
			connection.disconnect();

			/* Return result */
			LoggerHolder.getLogger().getLogger()
					.info("GET status: " + statusCode + " url: " + url);
			return new HttpResponse(statusCode, response.trim());

		} catch (UnknownHostException e) {
			LoggerHolder.getLogger().getLogger()
					.error(" Http Get failed url : " + url + e.getMessage());

			if (connection != null) {
				connection.disconnect();
			}
			return new HttpResponse(-1, "");
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger()
					.error(" Http Get failed url : " + url + e.getMessage());
			LoggerHolder.getLogger().getLogger().error(e.toString());
			if (connection != null) {
				connection.disconnect();
			}
			/*
			 * Return result. If the HTTP status code is 200, then return
			 *  exception message in the body
			 */
			if (statusCode != HttpURLConnection.HTTP_OK) {
				return new HttpResponse(statusCode, "");
			}
			return new HttpResponse(500, e.getMessage());
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (IOException e) {
				LoggerHolder.getLogger().getLogger()
						.error(tag + " getData Error closing input stream after. " + e.getMessage());
			}
		}
	}

	/*
	 * Method for http post method
	 */
	public static HttpResponse post(String url, String parameters) {
		// Sends parameters as a JSON body. This variant sets no proxy properties, and its
		// User-Agent is the configured detail prefixed with a fixed client string.
		LoggerHolder.getLogger().getLogger().error("Http post call : " + url);
		int statusCode = 0;
		String readfulbody = null;
		// Stays null unless a success body was read. Both the normal and the exception path turn
		// null into "", so the returned body is never null.
		StringBuffer response = null;
		BufferedReader bufferedReader = null;
		InputStream inputStream = null;
		
		HttpURLConnection connection = null;
		String useragentdetail = AppConfig.getInstance().getValue("useragentdetail");
		try {
			System.setProperty("http.keepAlive", "false");
			URL obj = new URL(url);
			connection = (HttpURLConnection) obj.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setRequestProperty("User-Agent", "acmehttpmobileclient/android/" + useragentdetail);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setConnectTimeout(12000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// Request properties must all be set before this call, because HttpURLConnection
			// rejects header changes once connected.
			connection.connect();
			OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
			// Encodes the body with the platform default charset.
			OutputStreamWriter wr = new OutputStreamWriter(outputStream);
			wr.write(parameters);
			wr.flush();
			// The body must be complete and the stream closed before getResponseCode, which reads
			// the server's reply.
			wr.close();
			outputStream.close();
            
			statusCode = connection.getResponseCode();
			LoggerHolder.getLogger().getLogger().error(" HttpURLConnection.HTTP_Ok="+statusCode);

			String CurrentDate = null;
			// Same clock check as get, except that the error URL here is the ERROR_SYSTEMDATE
			// value on its own, with no base URL in front of it.
			if (url.contains("login")) {
				CurrentDate = connection.getHeaderField("Date");
				if (CurrentDate != null && CurrentDate.length() > 0) {
					boolean checktimevalid = CommonUtils
							.verifySystemTime(
									CommonUtils.parseGmtDate(CurrentDate),
									CommonUtils.nowMillis());
					if (checktimevalid) {

					} else {
						LoggerHolder.getLogger()
								.getAppSettings()
								.setErrorUrl(
										AppConfig
												.getInstance()
												.getValue("ERROR_SYSTEMDATE"));
					}
				}
			}

			// Reads the body for 200, 201 and 202. readLine strips line terminators, so a body
			// "a\nb" comes back as "ab".
			if (statusCode == HttpURLConnection.HTTP_OK ||  statusCode == HttpURLConnection.HTTP_ACCEPTED  || statusCode ==  HttpURLConnection.HTTP_CREATED) {
				inputStream = new BufferedInputStream(connection.getInputStream());
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				response = new StringBuffer();
				String line = "";
				while ((line = bufferedReader.readLine()) != null) {
					response.append(line);
				}
				LoggerHolder.getLogger().getLogger().error(" post response data =" +response);
				bufferedReader.close();
				inputStream.close();
			}
			if (response == null) {
				readfulbody = "";
			} else {
				readfulbody = response.toString();
			}
			
			return new HttpResponse(statusCode, readfulbody);
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().error("HttpURLPOSTConnection Exception" + e.getMessage());
			if (response == null) {
				readfulbody = "";
			} else {
				readfulbody = response.toString();
			}
			return new HttpResponse(statusCode, readfulbody);
		} finally {
			// Disconnects on every path, including the returns above.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Posts a form-style body with caller-supplied headers, routed through the configured proxy
	 * when one is enabled. It returns the status, and the body only for 200, 201 or 202.
	 */
	public static HttpResponse postWithHeaders(String url, String parameters,
			Map<String, String> headers) {
		int statusCode = 0;
		String readfulbody = null;
		StringBuffer response = null;
		BufferedReader bufferedReader = null;
		InputStream inputStream = null;
		BufferedInputStream bufferedInputStream = null;
		logger.info("Http post call : " + url);
		
		HttpURLConnection connection = null;
		String useragentdetail = config.getValue("useragentdetail");
		try {
			URL obj = new URL(url);
			/* Use the configured proxy if enabled */
			Properties props = System.getProperties();
			if (config.getValue("use_proxy_server") != null && config.getValue("use_proxy_server").equalsIgnoreCase("true")) {
				props.setProperty("http.proxyHost", config.getValue("privateip"));
				props.setProperty("http.proxyPort", "8888");
			}
			
            props.setProperty("http.keepAlive", "false");
            connection = (HttpURLConnection) obj.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setRequestProperty("User-Agent", useragentdetail);
			
			/* Set request headers */
			if (headers != null) {
				for (Entry<String, String> entry : headers.entrySet()) {
					connection.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			// For any client other than brightlearn, this Content-Type is set after the caller's
			// headers and overrides any Content-Type they gave. For brightlearn only a
			// caller-supplied Content-Type is sent.
			if (!(AppConfig.getInstance().getValue("client_name")
					.equalsIgnoreCase("brightlearn")))
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; utf-8");
			connection.setConnectTimeout(12000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.connect();

			OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
			OutputStreamWriter wr = new OutputStreamWriter(outputStream);
			// For brightlearn the body is prefixed. For example, {"a":1} is sent as
			// content={"a":1}. Other clients send parameters unchanged.
			parameters = AppConfig.getInstance().getValue("client_name")
						.equalsIgnoreCase("brightlearn") ? "content=" + parameters : parameters;
			wr.write(parameters);
			wr.flush();
			wr.close();
			outputStream.close();
			statusCode = connection.getResponseCode();
			logger.error(" HttpURLConnection.HTTP_Ok="+statusCode);

			String CurrentDate = null;
			if (url.contains("login")) {
				CurrentDate = connection.getHeaderField("Date");
				if (CurrentDate != null && CurrentDate.length() > 0) {
					boolean checktimevalid = CommonUtils
							.verifySystemTime(
									CommonUtils.parseGmtDate(CurrentDate),
									CommonUtils.nowMillis());
					if (checktimevalid) {

					} else {
						String setdevicedate = LoggerHolder.getLogger()
								.getAppSettings().getBaseUrl()
								+ config.getValue("ERROR_SYSTEMDATE");
						LoggerHolder.getLogger().getAppSettings()
								.setErrorUrl(setdevicedate);
					}
				}
			}

			// The same three success statuses as post. Line terminators are dropped while reading,
			// as in post.
			if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_ACCEPTED || statusCode == HttpURLConnection.HTTP_CREATED) {
				inputStream = connection.getInputStream();
				bufferedInputStream = new BufferedInputStream(inputStream);
				bufferedReader = new BufferedReader(new InputStreamReader(
						bufferedInputStream));
				response = new StringBuffer();
				String line = "";
				while ((line = bufferedReader.readLine()) != null) {
					response.append(line);
				}
				logger.error(" post response data ="
						+ response);
				// Closing the reader also closes the buffered and underlying connection streams it
				// wraps.
				bufferedReader.close();
			}
			if (response == null) {
				readfulbody = "";
			} else {
				readfulbody = response.toString();
			}
			return new HttpResponse(statusCode, readfulbody);
		} catch (Exception e) {
			logger.error("HttpURLPOSTConnection Exception"
					+ e.getMessage());
			if (response == null) {
				readfulbody = "";
			} else {
				readfulbody = response.toString();
			}
			return new HttpResponse(statusCode, readfulbody);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/*
	 * download the content from server
	 */
	@SuppressWarnings("unused")
	public static synchronized HttpResponse downloadFile(String url,
			String path, boolean b) {

		// Static synchronized, so calls to this method run one at a time across the class.
		// rangeDownload does not take this lock. statusCode stays 0 if the failure comes before a
		// response.
		int statusCode = 0;
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		String useragentdetail = config.getValue("useragentdetail");
		String referChnages = AppConfig.getInstance().getValue("APIDOMAIN");
		String downloadUrl = url;
		// Because this is false, a plain file's .part is rewritten from its start on each call
		// rather than extended.
		boolean appendMode = false;
		// if the url starts with https get actual url and then start downloading
		if (url.startsWith("https") || url.startsWith("HTTPS")) {
			// Only a 301, 302 or 303 changes downloadUrl, to the Location value that
			// resolveRedirect put in its body. Any other status, including failures, keeps the
			// original URL.
			HttpResponse httpRequest = resolveRedirect(url);
			if (httpRequest.statusCode != HttpURLConnection.HTTP_OK) {
				if (httpRequest.statusCode == HttpURLConnection.HTTP_MOVED_TEMP 
						|| httpRequest.statusCode == HttpURLConnection.HTTP_MOVED_PERM
						|| httpRequest.statusCode == HttpURLConnection.HTTP_SEE_OTHER) {

					downloadUrl = httpRequest.body;
				}
			}
		}
		LoggerHolder.getLogger().getLogger()
		.info("HttpURLConnection downloadFile : " + downloadUrl);
		// Data lands in path + ".part" first. The target path is replaced only after the size
		// check passes.
		File remaining_file = new File(path + ".part");
		FileUtils.ensureParentDirectory(path);
		try {
			// detect encrypted images
			boolean encryptedImage = false;
			// find() with a leading (.*) matches the extension anywhere in the path,
			// case-insensitively. So "photo.JPG" matches, and so does "a.png.bak".
			Pattern imagePattern = Pattern.compile(
					"(.*)(\\.png|\\.jpeg|\\.jpg)", Pattern.CASE_INSENSITIVE);
			Matcher imageMatcher = imagePattern.matcher(path);
			if (imageMatcher.find()) {
				encryptedImage = CommonUtils.isEncryptedFile(path);
			}
			// discard a partial media file that is too small
			boolean isVideoFile = Pattern.compile("(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4)", Pattern.CASE_INSENSITIVE).matcher(path).find();
			// A leftover media .part of 64 KiB (65536 bytes) or less is removed before
			// downloading.
			if (isVideoFile && remaining_file.length() <= 65536 && remaining_file.exists()) {
				 remaining_file.delete(); 
			}
			URL obj = new URL(downloadUrl);
			/* Use the configured proxy if enabled */
			Properties props = System.getProperties();
			if (config.getValue("use_proxy_server") != null && config.getValue("use_proxy_server").equalsIgnoreCase("true")) {
				props.setProperty("http.proxyHost", config.getValue("privateip"));
				props.setProperty("http.proxyPort", "8888");
			}
			connection = (HttpURLConnection) obj.openConnection();
			connection.setConnectTimeout(12000);
			connection.setReadTimeout(30000);
			connection.addRequestProperty("Cache-Control", "no-cache");
			connection.addRequestProperty("Referer", referChnages);
			connection.setRequestProperty("User-Agent", useragentdetail);
			// Set after openConnection but before getResponseCode, which is the call that sends
			// the request.
			System.setProperty("http.keepAlive", "false");
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			statusCode = connection.getResponseCode();
			// Returns -1 when Content-Length is absent or does not fit in an int. That -1 disables
			// the size comparison further down.
			long contentFileSize = connection.getContentLength();
			// These statuses also delete any stale .part. Other statuses outside 200 and 206
			// return the same way but keep the .part.
			if (statusCode == 400 || statusCode == 404 || statusCode == 304 || statusCode == 403	|| statusCode == 416) {
				connection.disconnect();
				if (remaining_file.exists()) {
					remaining_file.delete();
				}
				logger.error(tag + " \nResponse code = " + statusCode
						+ "\n ContentFileSize =" + contentFileSize);
				return new HttpResponse(statusCode, "");
			}
			if (statusCode == HttpURLConnection.HTTP_OK ||
				statusCode == 206) {
				if ("gzip".equals(connection.getContentEncoding())) {
					inputStream = new GZIPInputStream(connection.getInputStream());
				} else {
					inputStream = connection.getInputStream();
				}
			} else {
				connection.disconnect();
				logger.info("Response code is : " + statusCode + "\n" + downloadUrl);
				return new HttpResponse(statusCode, "");
			}
			// Media and encrypted images pass through an encrypting stream keyed by
			// configureKeys("content"). Every other file is written as received.
			if (isVideoFile || encryptedImage) {
				// configure the key for encrypted content
				CryptoUtils.configureKeys("content");
				outputStream = CryptoFactory.getEncryptOutputStream(remaining_file.getAbsolutePath());
			} else {
				outputStream = new FileOutputStream(remaining_file, appendMode);
			}
			// start downloading file
			byte[] buffer = new byte[1024];
			int b1;
			// Copies 1 KiB at a time and flushes after each chunk.
			while ((b1 = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, b1);
				outputStream.flush();
			}
			outputStream.flush();
			outputStream.close();
			outputStream = null;
			// An encrypted media file over 64 KiB, or an encrypted image over 2 KiB, is counted as
			// 16 bytes longer than its content. For example, 100016 bytes on disk compares as
			// 100000 against Content-Length.
			long currentpos = remaining_file.length();
			if (isVideoFile && currentpos > 65536) {
				currentpos -= 16;
			} else if (encryptedImage && currentpos > 2048) {
				currentpos -= 16;
			}
			// report partial content if the size differs from the server's, when known
			if (contentFileSize >= 0 && contentFileSize != currentpos) {
				// On a mismatch the .part stays in place and the target path is not touched.
				return new HttpResponse(206, "");
			}
			// rename file accordingly
			File file = new File(path);
			// The old target is removed first, because File.renameTo can fail when the destination
			// already exists.
			if (file.exists()) {
				file.delete();
			}
			boolean encrypt_file = false;
			// An empty encryptedfilelist skips the per-path check, so the file is simply renamed
			// into place.
			if (config.getValue("encryptedfilelist").length() > 0) {
				encrypt_file = CommonUtils.isEncryptedFile(path);
			}
			// encrypt content if it is to be encrypted
			if (encrypt_file) {
				CryptoUtils.configureKeys("content");
				// .zip files are renamed and refreshed. .quiz and .pdf files are renamed, their
				// temp files finalized, and the parent directory moved and refreshed. Neither
				// branch applies the encoded-path rename.
				if (path.endsWith(".zip")) {
					remaining_file.renameTo(file);
					FileUtils.refreshFile(path);
				} else if (path.endsWith(".quiz") || path.endsWith(".pdf")) {
					remaining_file.renameTo(file);
					FileUtils.finalizeTempFiles(path);
					FileUtils.moveAndRefreshFile(file.getParent());
				} else {
					// Media and encrypted images were already encrypted while streaming, so they
					// are only renamed. Other files are encrypted from .part into .temp, and the
					// .temp file becomes the target.
					if (isVideoFile || encryptedImage) {
						remaining_file.renameTo(file);
					} else {
						File encryptedFile = new File(path + ".temp");
						CryptoUtils.encryptFile(remaining_file.getAbsolutePath(), encryptedFile.getAbsolutePath());
						remaining_file.delete();
						encryptedFile.renameTo(file);
					}
					// For an encoded path, the file is renamed to its encoded form and then
					// whatever remains at the plain path is deleted.
					if (CommonUtils.isEncodedPath(file.getAbsolutePath())) {
						CommonUtils.renameToEncoded(file.getAbsolutePath());
						file.delete();
					}
				}
				return (new HttpResponse(statusCode, ""));
			}
			remaining_file.renameTo(file);
			if (CommonUtils.isEncodedPath(file.getAbsolutePath())) {
				CommonUtils.renameToEncoded(file.getAbsolutePath());
				file.delete();
			}
			return (new HttpResponse(statusCode, ""));
		} catch (UnknownHostException e) {
			logger.error(" Http download failed url : " + downloadUrl + e.getMessage());
			if (connection != null) {
				connection.disconnect();
			}
			return new HttpResponse(statusCode, "");
		} catch (Exception e) {
			// Does not disconnect here. The finally block closes the streams and the connection.
			logger.error("exception in  : " + downloadUrl + "\n" + e.getMessage());
			return new HttpResponse(statusCode, "");
		} finally {
			// Because this return sits inside finally, an IOException while closing replaces
			// whatever the try or catch had returned.
			try {
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
			} catch (IOException e) {
				logger.error("exception in  : " + downloadUrl + "\n" + e.getMessage());
				return new HttpResponse(statusCode, "");
			}
		}
	}

	/*
	 * Resolve redirect for https url
	 */
	public static HttpResponse resolveRedirect(String url) {

		// Sends one request without following redirects. A 301, 302 or 303 returns its Location
		// header as the body. A 200 or any other status returns an empty body. No proxy properties
		// are written here.
		LoggerHolder.getLogger().getLogger()
				.info("HttpURLConnection getHttpsURL call : " + url);
		HttpURLConnection connection = null; // reference to connection object,
		// needed in catch block.
		String useragentdetail = config.getValue("useragentdetail");
		int statusCode = 0;
		try {
			/* Create a URL Object */
			URL urlObject = new URL(url);
			connection = (HttpURLConnection) urlObject.openConnection();
			connection.setUseCaches(false);
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setRequestProperty("User-Agent", useragentdetail);
			connection.setConnectTimeout(12000);
			connection.setReadTimeout(30000);
			// Must stay false. If redirects were followed, the 3xx status and its Location header
			// would never reach this method.
			connection.setInstanceFollowRedirects(false);

			statusCode = connection.getResponseCode();
			boolean redirect = false;
            // Statuses outside 200 and 301/302/303 leave redirect false. A 307, for example,
            // returns (307, "").
            if (statusCode == HttpURLConnection.HTTP_OK)
            {
            	redirect = false;
            } else if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
            	redirect = true;
            } 
           
            String response = "";
            if (redirect) { 
            	// get redirect url from "location" header field
            	String newUrl = connection.getHeaderField("Location");
                response = newUrl;
            } 
			connection.disconnect();

			/* Return result */
			return new HttpResponse(statusCode, response);

		} catch (UnknownHostException e) {
			LoggerHolder.getLogger().getLogger()
					.info(" Http Get failed url : " + url + e.getMessage());
			if (connection != null) {
				connection.disconnect();
			}
			return new HttpResponse(404, "");
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger()
					.info(" Http Get failed url : " + url + e.getMessage());
			if (connection != null) {
				connection.disconnect();
			}
			/*
			 * Return result. If the HTTP status code is 200, then return
			 * exception message in the body
			 */
			if (statusCode != HttpURLConnection.HTTP_OK) {
				return new HttpResponse(statusCode, "");
			}
			return new HttpResponse(500, e.getMessage());

		}
	}
	
	
	/*
	 * download the partial content from server with HTTP Range.
	 */
	public static HttpResponse rangeDownload(String url, String filePath) {	
		// Downloads into filePath + ".part" with a ".len" sidecar holding the total size, resuming
		// with a Range header when a recent part exists. Besides real statuses it can return 211
		// (cancelled), HttpResult.CODE_PAUSED, HttpResult.CODE_QUEUED (kept for a later retry),
		// 507 (space check failed), or null when the directory cannot be created.
		HttpURLConnection connection = null;
		OutputStream outputStream = null;
		InputStream inputStream = null;
		File dataFile = null;
		File lengthFile = null;
		String userAgentDetail = HttpUtils.config.getValue("useragentdetail");
	
		String downloadUrl = url;
		if (url.startsWith("https") || url.startsWith("HTTPS")) {
			HttpResponse httpRequest = resolveRedirect(url);
			if (httpRequest.statusCode != HttpURLConnection.HTTP_OK) {
				if (httpRequest.statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
						httpRequest.statusCode == HttpURLConnection.HTTP_MOVED_PERM
						|| httpRequest.statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
					downloadUrl = httpRequest.body;
				}
			}
		}
		logger.info("rangeDownload call : " + downloadUrl);
		// The .part holds the bytes received so far. The .len holds the total size recorded by the
		// first full response.
		dataFile = new File(filePath + ".part");
		lengthFile = new File(filePath + ".len");
		int statusCode = 0;
		long contentSize = 0;
		String contentType = "";
		boolean readEncryptedMedia = false;
		boolean readEncryptedImage = false;
		// Used only when writing the .len file, so that file is overwritten rather than appended
		// to.
		boolean appendMode = false;
		long existingFileSize = 0;

		try {
			// media and image handling only applies to files in a video folder
			if (filePath.contains("\\video\\") || filePath.contains("/video/")) {
				if (Pattern.compile("(.*)(\\.png|\\.jpeg|\\.jpg)", Pattern.CASE_INSENSITIVE).matcher(filePath).find()) {
					readEncryptedImage = CommonUtils.isEncryptedFile(filePath);
				}
				readEncryptedMedia = Pattern.compile("(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4)", Pattern.CASE_INSENSITIVE).matcher(filePath).find();
				// discard a partial media file that is too small
				if (readEncryptedMedia && dataFile.length() <= 65536 && dataFile.exists()) {
					dataFile.delete();
				}
			}
			// For a fresh download the parent directory must exist or be created. Callers must
			// handle the null returned when that fails.
			if (!dataFile.exists()) {
				// create file directory if it does not exist
				boolean createdDir = FileUtils.ensureParentDirectory(filePath);
				if (!createdDir) {
					return null;
				}

			} else {
				// get time duration
				Calendar calendar = Calendar.getInstance();
				long currentTime = calendar.getTimeInMillis();
				// 259200000 ms is 72 hours. For example, a part last written 80 hours ago is
				// deleted and existingFileSize stays 0, so the download restarts from byte zero.
				long timeDuration = currentTime - dataFile.lastModified();
				// if file exist and is not modified from last 72 hours remove
				// it
				if (timeDuration > 259200000L) {
					dataFile.delete();
				} else {
					existingFileSize = dataFile.length();
					// A media part reaching this point is over 64 KiB, because smaller ones were
					// deleted above. Its 16 extra bytes are left out of the resume offset, so
					// 100016 bytes on disk gives a Range of bytes=100000-.
					if (readEncryptedMedia && existingFileSize > 0) {
						existingFileSize = existingFileSize - 16;
					}
				}
			}
			URL obj = new URL(downloadUrl);
			/* Use the configured proxy if enabled */
			Properties props = System.getProperties();
			if (HttpUtils.config.getValue("use_proxy_server") != null && HttpUtils.config.getValue("use_proxy_server").equalsIgnoreCase("true")) {
				props.setProperty("http.proxyHost", HttpUtils.config.getValue("privateip"));
				props.setProperty("http.proxyPort", "8888");
			}
			System.setProperty("http.keepAlive", "false");
			connection = (HttpURLConnection) obj.openConnection();
			connection.setConnectTimeout(12000);
			connection.setReadTimeout(30000);
			connection.addRequestProperty("Referer", AppConfig.getInstance().getValue("APIDOMAIN"));
			connection.addRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("User-Agent", userAgentDetail);
			// "bytes=N-" asks for everything from offset N to the end, where N is the first
			// missing byte.
			if (existingFileSize > 0) {
				String fileSize = String.valueOf(existingFileSize) + "-";
				connection.setRequestProperty("Range", "bytes=" + fileSize);
			}
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			// Calling getInputStream first means a status of 400 or above throws here. A 404 goes
			// to the FileNotFoundException handler, and other error statuses go to the IOException
			// handler, which deletes both sidecars.
			inputStream = connection.getInputStream();
			statusCode = connection.getResponseCode();
			// For a 206 this is the length of the remaining range, not the whole file. It is -1
			// when unknown.
			contentSize = connection.getContentLength();
			contentType = connection.getContentType();
			// a 200 answer to a Range request carries the whole file, so start over
			if (statusCode == HttpURLConnection.HTTP_OK && existingFileSize > 0) {
				dataFile.delete();
				existingFileSize = 0;
			}
			if (statusCode == 206) {
				// A 206 whose content type is HTML is treated as an error page and returns (500,
				// "error").
				if (contentType.contains("text/html")) {
					logger.error("Content is not proper :  \nResponse code = "
							+ statusCode + "\n contentType =" + contentType);
					connection.disconnect();
					return new HttpResponse(
							500, "error");
				}
			}
			// A non-200 response with zero length, such as an empty 206, returns 500. A 200 with
			// zero length continues.
			if (statusCode != 200
					&& contentSize == 0) {
				logger.error("Content Size is Zero :  \nResponse code = "
						+ statusCode + "\n ContentFileSize =" + contentSize);
				connection.disconnect();
				return new HttpResponse(500, "");
			}
			// Asks CommonUtils whether the content size fits in the available space. If it does
			// not, the method returns 507 before any data is read.
			if (CommonUtils.isWithinDocumentRootSize(contentSize)) {
				if (statusCode == 400 || statusCode == 404 || statusCode == 304
						|| statusCode == 403 || statusCode == 416) {
					connection.disconnect();
					boolean createdFileExist = dataFile.exists();
					if (createdFileExist) {
						dataFile.delete();
					}
					boolean createdLenFileExist = lengthFile.exists();
					if (createdLenFileExist) {
						lengthFile.delete();
					}
					logger.error(" \nResponse code = " + statusCode
							+ "\n ContentFileSize =" + contentSize);
					return new HttpResponse(statusCode, "");
				}
			} else {
				logger.error("Insufficient memoryspace.");
				connection.disconnect();
				return new HttpResponse(507, "Insufficient memory.");
			}
			// On resume, contentSize is replaced with the total stored in .len. For example, .len
			// "500000" with a 200000-byte part requests bytes=200000-, and the later checks
			// compare the part against 500000. An empty .len deletes both files and returns 500.
			if (existingFileSize != 0) {
				// resumed download: the total size is kept in the length file
				String readLength = FileUtils
						.readFileToString(lengthFile.getAbsolutePath())
						.toString();
				logger.info(tag + " Total file size = " + readLength);
				if (readLength.trim().length() > 0) {
					contentSize = Long.parseLong(readLength.trim());
				} else {
					if (dataFile.exists()) {
						dataFile.delete();
					}
					if (lengthFile.exists()) {
						lengthFile.delete();
					}
					logger.info(tag + " Length file is not available = ");
					return new HttpResponse(500, "");
				}
			} else {
				// A fresh start records this response's length, the full size for a 200, as the
				// total. Because append is false, any old value is replaced.
				boolean createdLenFilePath = FileUtils
						.createFileIfMissing(lengthFile.getAbsolutePath());
				logger.info(tag + " Length File creation path = "
						+ lengthFile.getAbsolutePath() + "\n flag ="
						+ createdLenFilePath);
				boolean lenFilePath = FileUtils
						.writeStringToFile(lengthFile.getAbsolutePath(),
								String.valueOf(contentSize), appendMode);
				logger.info(tag + " Length File write file path = "
						+ lengthFile.getAbsolutePath() + "\n flag ="
						+ lenFilePath);
			}

			// Skips reading when the part already holds the known total. For example, 500000 of
			// 500000 bytes goes straight to finalizing. An unknown size (-1) always reads.
			if (existingFileSize < contentSize || contentSize < 0) {
				if ("gzip"
						.equals(connection.getContentEncoding())) {
					inputStream = new GZIPInputStream(inputStream);
				}
				if (!readEncryptedMedia && !readEncryptedImage) {
					// Opened in append mode so resumed bytes land after the existing ones. A 200
					// restart deleted the part earlier, so appending then begins on an empty file.
					outputStream = new FileOutputStream(dataFile, true);					
				} else {
					// create encrypted stream for device
					CryptoUtils.configureKeys("content");
					outputStream = CryptoFactory.getEncryptOutputStream(dataFile.getAbsolutePath());
				}
				byte data[] = new byte[1024];
				int count;
				// After each 1 KiB chunk the queue is checked: a cancel returns 211, and a pause
				// or re-queue returns CODE_PAUSED. The finally block closes the streams, and the
				// .part and .len stay for a resume.
				while ((count = inputStream.read(data)) != -1) {
					outputStream.write(data, 0, count);
					outputStream.flush();
					if (downloadQueue.isCancelled(filePath)) {
						logger.info(tag + " File is Cancelled ");
						return new HttpResponse(211, "");
					}
					if (downloadQueue.isPaused() || downloadQueue.isQueued(filePath)) {
						logger.info(tag + " File is paused ");
						return new HttpResponse(HttpResult.CODE_PAUSED, "");
					}
				}
				if ((outputStream != null)) {
					outputStream.flush();
					outputStream.close();
					outputStream = null;
				}
				if (inputStream != null) {
					inputStream.close();
				}
				connection.disconnect();
			} 
			// rename file accordingly
			long currentpos = dataFile.length();
			// Same 16-byte adjustment as downloadFile, for encrypted media over 64 KiB and
			// encrypted images over 2 KiB.
			if ((readEncryptedMedia && currentpos > 65536)
					|| (readEncryptedImage && currentpos > 2048)) {
				currentpos -= 16;
			}
			// A part shorter than a known recorded total is kept for a resume, as on a timeout;
			// only a larger part is reported as 206.
			if (contentSize >= 0 && currentpos < contentSize) {
				// The .part and .len are left in place, so the next call resumes from the current
				// length.
				return new HttpResponse(HttpResult.CODE_QUEUED, "");
			}
			if (contentSize >= 0 && contentSize < currentpos) {
				return new HttpResponse(206, "");
			}
			// Completion path. The old target and the .len are both removed before the part is
			// moved into place.
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
			if (lengthFile.exists()) {
				lengthFile.delete();
			}
			boolean encrypt_file = false;
			if (HttpUtils.config.getValue("encryptedfilelist").length() > 0) {
				encrypt_file = CommonUtils.isEncryptedFile(filePath);
			}
			if (!encrypt_file) {
				logger.error(" File is not encrypted and Path =  "
						+ filePath);
			}
			if (encrypt_file) {
				//config the key for content
				CryptoUtils.configureKeys("content");
				// A .zip is renamed and refreshed without the encoded-path step.
				if (filePath.endsWith(".zip")) {
					dataFile.renameTo(file);
					FileUtils.refreshFile(filePath);
				} else {
					if (readEncryptedMedia || readEncryptedImage) {
						dataFile.renameTo(file);
					} else { 
						// encrypt content if it is to be encrypted
						File encrypt = new File(filePath + ".temp");
						// A plain file is encrypted from .part into .temp and renamed to the
						// target. Any ".temp.len" sidecar is then renamed to ".len"; renameTo does
						// nothing when that source is missing.
						File partLengthFile = new File(filePath + ".len");
						File encryptLengthFile = new File(filePath + ".temp.len");
						CryptoUtils.encryptFile(dataFile.getAbsolutePath(), encrypt.getAbsolutePath());
						dataFile.delete();
						encrypt.renameTo(file);
						encryptLengthFile.renameTo(partLengthFile);
					} 
					// For an encoded path, the file and any .len next to it are renamed to encoded
					// form. Unlike the unencrypted branch below, nothing is deleted at the plain
					// path here.
					if (CommonUtils.isEncodedPath(file.getAbsolutePath())) {
						CommonUtils.renameToEncoded(file.getAbsolutePath());
						File encodedLengthFile = new File(file.getAbsolutePath() + ".len");
						if (encodedLengthFile.exists()) {
							CommonUtils.renameToEncoded(encodedLengthFile.getAbsolutePath());
						}
					}
				}
				return (new HttpResponse(statusCode, ""));
			}
			dataFile.renameTo(file);
			if (CommonUtils.isEncodedPath(file.getAbsolutePath())) {
				CommonUtils.renameToEncoded(file.getAbsolutePath());
				file.delete();
			}
			return (new HttpResponse(statusCode, ""));
		}  catch (UnknownHostException e) {
			logger.error("UnknownHostException url : " + downloadUrl
					+ e.getMessage());
			if (connection != null) {
				connection.disconnect();
			}
			return new HttpResponse(HttpResult.CODE_QUEUED, "");
		} catch (SocketTimeoutException e) {
			logger.error("SocketTimeoutException url : " + downloadUrl);
			if (connection != null) {
				connection.disconnect();
			}
			return new HttpResponse(HttpResult.CODE_QUEUED, "");
		} catch (FileNotFoundException e) {
			logger.error("FileNotFoundException url : " + downloadUrl + "\n"
					+ e.getMessage());
			if (connection != null) {
				connection.disconnect();
			}
			return new HttpResponse(404, "");
		}

		catch (IOException e) {
			// Any other IOException deletes both sidecars, so the next call starts from zero, and
			// returns -1 with the exception message.
			logger.error("Exception url : " + downloadUrl);
			logger.error("Exception url : " + e.getMessage());
			if (dataFile.exists()) {
				System.out.println("ThreadID: " + Thread.currentThread().getId() + " res: " + statusCode + " partFile exists Url: " + downloadUrl);
				dataFile.delete();
			}
			if (lengthFile.exists()) {
				System.out.println("ThreadID: " + Thread.currentThread().getId() + " res: " + statusCode + " lenFile exists Url: " + downloadUrl);
				lengthFile.delete();
			}
			return new HttpResponse(-1, e.getMessage());
		} catch (Exception e) {
			// Exceptions outside IOException keep the sidecar files and return -1.
			logger.error("Exception url : " + downloadUrl);
			logger.error("Exception url : " + e.getMessage());
			return new HttpResponse(-1, e.getMessage());
		} finally {
			// As in downloadFile, an IOException while closing makes this finally block's 500 the
			// method's result.
			try {
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
			} catch (IOException e) {
				return new HttpResponse(500, e.getMessage());
			}
		}
	}
}
