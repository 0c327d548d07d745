/*
 * Sends the same form-encoded excuteDataTo POST as HttpWebServicesPost, but to a different default
 * port and without logging the request body. The server still comes from the sdxbd.server property
 * when it is set. Each call uses its own DefaultHttpClient with 30-second connect and read
 * timeouts, and the finally block shuts it down. The caller gets the body with <...> spans and
 * CRLF pairs stripped on HTTP 200, "" on other statuses and null on exceptions. The binary-string
 * helpers are independent of the request path.
 */
package com.mivirex.sdxbd.db;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class HttpWebServicesPost2 {

    /**
     * Only params[0] is used; an empty params array ends in the catch and a null return.
     */
    public static String GetFromWsData(String method, String... params) {
        String strResult = "";
        HttpClient httpClient = new DefaultHttpClient();
        try {

            HttpPost httpPost = new HttpPost(System.getProperty("sdxbd.server", "http://203.0.113.10:3000") + "/xsoap.asmx/excuteDataTo?");

            httpPost.addHeader("User-Agent", "imgfornote");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
            // The var value is UTF-8 URL-encoded; method is concatenated raw, so it must already
            // be form-safe.
            String str = "method=" + method + "&var=" + URLEncoder.encode(params[0], "UTF-8");
            httpPost.setEntity(new StringEntity(str, "UTF-8"));
            HttpResponse response = httpClient.execute(httpPost);
            int sta = response.getStatusLine().getStatusCode();
            if (sta == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(response.getEntity());
                strResult = doMatcher(result);
            } else {
                String result = EntityUtils.toString(response.getEntity());
                // Failure entries use the "HttpWebServicesPost" tag, so in the log they look like
                // entries from the other class.
                Log.i("HttpWebServicesPost", sta + " > " + response.getStatusLine().getReasonPhrase() + " > " + result);
            }
            // The finally block still runs after this return and releases the connection manager.
            return strResult;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return null; // 请求失败: 调用者按网络错误处理
    }

    private static String doMatcher(final String responseText) {
        Pattern pattern = null;
        Matcher matcher = null;
        String tmp = responseText;
        // Strips anything between '<' and '>', including such characters inside the payload text
        // itself.
        pattern = Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(tmp);
        tmp = matcher.replaceAll("");

        // Only CRLF pairs are removed; other line breaks remain.
        tmp = tmp.replace("\r\n", "");
        return tmp;
    }

    /**
     * Builds a's binary form most significant digit first by recursing on a/2 before appending
     * a%2. 5 becomes "101", and 0 or negative values append nothing.
     */
    public static void exchange(int a, StringBuffer s) {

        if (a > 0) {
            exchange(a / 2, s);
            s.append(a % 2);  //从后往前保存商的余数（a%2是余数），而递归调用它放在exchange(a/2)下面表示在递归返回时才计算保存
        }

    }

    /**
     * Pads on the right and modifies the passed buffer: "10" becomes "1000". Inputs of four or
     * more digits pass through untouched.
     */
    public static String fourLString(StringBuffer s) {

        //进行补位处理：长度不足4位时在末尾补0
        int tmp = s.length();
        for (int i = tmp; i < 4; i++) {
            s.append("0");
        }
        return s.toString();
    }
}
