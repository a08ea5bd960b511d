/*
 * Performs blocking HTTP GET requests with 10-second connect and read timeouts. Each call returns
 * the status code and puts the body text into a holder supplied by the caller.
 */
package com.kk.formula.util;

import com.kk.formula.common.AppLog;
import com.kk.formula.common.ResponseHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** HTTP请求 */
public final class HttpUtils {

    private static final int TIMEOUT = 10000;

    private HttpUtils() {
    }

    /** GET请求，返回体按UTF-8存入holder，返回HTTP状态码，连接失败返回-1 */
    public static int get(String url, ResponseHolder<String> holder) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            // Statuses of 400 and above read the error stream, so error bodies reach the holder
            // too; if getErrorStream gives null, the holder is left unchanged.
            InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (stream != null) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int length;
                while ((length = stream.read(buffer)) > 0) {
                    body.write(buffer, 0, length);
                }
                stream.close();
                holder.value = body.toString("UTF-8");
            }
            return code;
        } catch (IOException e) {
            AppLog.error("GET " + url + " failed: " + e);
            // -1 is never a valid HTTP status, so callers can tell a failed connection from a
            // server answer; the holder keeps its previous value because the body is only stored
            // after a complete read.
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
