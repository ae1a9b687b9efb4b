package com.elvonia.http;

import com.elvonia.download2.AppConfig;
import com.elvonia.h.files.LoggerHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class MultipartConnection {
    private String charset;
    private HttpURLConnection connection;
    private String boundary;
    private PrintWriter writer;
    private OutputStream outputStream;
    private HttpMethod method;

    public MultipartConnection(String requestURL, String charset) throws IOException {
        this(requestURL, charset, HttpMethod.GET);
    }

    /**
     * This constructor initializes a new HTTP request with content type
     * set to multipart/form-data
     *
     * @param requestURL target URL
     * @param charset    charset of the form fields
     * @param method     HTTP method of the request
     * @throws IOException
     */
    public MultipartConnection(String requestURL, String charset, HttpMethod method) throws IOException {
        this.charset = charset;
        this.method = method;
        connect(requestURL);
    }

    private void connect(String requestURL) throws IOException {
        String useragentdetail = AppConfig.getInstance().getValue("useragentdetail");

        // creates a unique boundary based on time stamp
        boundary = "===" + System.currentTimeMillis() + "===";
        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod(method.name());
        connection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("User-Agent",useragentdetail);
        outputStream = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
                true);
    }

    /**
     * Completes the request and receives response from the server.
     *
     * @return the status code and the response body, which is empty unless
     * the server returned status OK
     */
    public HttpResponse send() {
        HttpResponse httpResponse;
        try {
            StringBuffer response = null;
            int status = 0;
            try {
                // addFile already ended its part with the line break before this boundary
                writer.append("--" + boundary + "--").append("\r\n");
                writer.close();
                // checks server's status code first
                status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            connection.getInputStream()));
                    response = new StringBuffer();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.trim().length() > 0) {
                            response.append(line);
                        }
                    }
                    reader.close();
                }
                httpResponse = new HttpResponse(status, response == null ? "" : response.toString());
            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error("HttpURLPOSTConnection Exception" + e.getMessage());
                httpResponse = new HttpResponse(status, response != null ? response.toString() : "");
            }
        }  finally {
            // disconnects the connection
            connection.disconnect();
        }
        return httpResponse;
    }

    /**
     * Adds a upload file section to the request
     *
     * @param fieldName  name attribute in <input type="file" name="..." />
     * @param uploadFile a File to be uploaded
     * @throws IOException
     */
    public void addFile(String fieldName, File uploadFile)
            throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append("\r\n");
        writer.append(
                "Content-Disposition: form-data; name=\"" + fieldName
                        + "\"; filename=\"" + fileName + "\"")
                .append("\r\n");
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        writer.append(
                "Content-Type: "
                        + contentType)
                .append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        writer.flush();
        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }
        writer.append("\r\n");
        writer.flush();
    }
}
