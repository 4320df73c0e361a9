/*
 * Sends name-value pairs as a form-encoded POST and returns the whole reply body as UTF-8 text.
 */
package com.zalrezo.codepush.Util;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class NetUtil {
    /**
     * POSTs params form-encoded to url and returns the response body. Any failure, a bad URL or
     * an HTTP error status included, is thrown.
     */
    public static String doPost(String url, List<NameValuePair> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (NameValuePair param : params) {
            // Pairs are joined with & in list order; an empty list sends an empty body.
            if (body.length() > 0) body.append('&');
            // Both parts are encoded, so the name a b with the value x&y becomes a+b=x%26y; a null
            // name or value throws here.
            body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // This must come before getOutputStream, which otherwise refuses to open a request
            // body.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            // For a status of 400 or above, getInputStream throws an IOException, and that is how
            // error statuses reach the caller.
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read returns -1 at the end of the stream, which stops the loop.
            while ((n = is.read(buf)) > 0) {
                result.write(buf, 0, n);
            }
            is.close();
            return result.toString("UTF-8");
        } finally {
            // This runs on success and on failure alike.
            conn.disconnect();
        }
    }
}
