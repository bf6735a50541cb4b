/*
 * Sends one form POST per call on a new thread and reports through Callback on that thread, not
 * the caller's, with Gson parsing the body into cls. Statuses other than 200, timeouts and other
 * exceptions all end in onFailure.
 */
package io.alnono.http;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUtil {

    /**
     * An exception thrown by onSuccess is caught by the same try below and reported again through
     * onFailure.
     */
    public interface Callback {
        void onSuccess(Object res);

        void onFailure(int code, Exception e);
    }

    private static final String SERVER = "https://app.vendor.example";

    // 新线程中以表单发送，JSON 应答解析为 cls；系统属性 alnono.server 替换地址开头的 SERVER
    public static void request(String method, String url, Map params, Class cls, Callback callback) {
        new Thread(() -> {
            try {
                String server = System.getProperty("alnono.server");
                // With the property set to X, SERVER + "/dis/download_api" becomes X +
                // "/dis/download_api"; URLs with any other start are left as they are.
                String to = server != null && url.startsWith(SERVER) ? server + url.substring(SERVER.length()) : url;
                StringBuilder body = new StringBuilder();
                // Pairs follow the map's iteration order, so a LinkedHashMap keeps the signed
                // order; a null value is sent as "null".
                for (Object key : params.keySet()) {
                    body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(String.valueOf(key), "UTF-8"))
                            .append('=').append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(to).openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
                int status = conn.getResponseCode();
                // No body is read on a non-200 status; the status serves as both the code and the
                // exception message.
                if (status != 200) {
                    callback.onFailure(status, new Exception(String.valueOf(status)));
                    return;
                }
                try (Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                    // An empty 200 body makes Gson return null, so onSuccess receives null.
                    callback.onSuccess(new Gson().fromJson(reader, cls));
                }
            } catch (SocketTimeoutException e) {
                callback.onFailure(0, new Exception("timeout"));
            } catch (Exception e) {
                callback.onFailure(0, e);
            }
        }).start();
    }
}
