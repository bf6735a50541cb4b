/*
 * Builds signed form parameters and sends one request as soon as it is constructed, with type
 * choosing init, statistics, get_config, register or a wakeup for a link. The installId comes from
 * the SharedPreferences file and key "config", which onInstallIdReceived also writes, and appKey
 * and channel come from the host's manifest meta-data. Replies reach InstallInfoCallback,
 * SendingCallback or the given ConfigCallBack on HttpUtil's background thread.
 */
package io.alnono.callbacks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.project.codeinstallsdk.inter.ConfigCallBack;
import com.project.codeinstallsdk.model.ConfigInfo;
import com.project.codeinstallsdk.model.Transfer;

import io.alnono.http.HttpUtil;
import io.alnono.model.SendResult;
import io.alnono.utils.ParamUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 创建即发送请求：init、statistics、get_config、register，其他 type 为唤醒链接
 */
public class Requester {

    /**
     * Starts with HttpUtil.SERVER, so the alnono.server property can redirect it.
     */
    public static final String URL = "https://app.vendor.example/dis/download_api";

    public Context context;

    public String installId;

    public String apiVersion = "1";

    public String appKey = "";

    public String channel = "";

    public Requester(Context context, String type) {
        this(context, type, null);
    }

    public Requester(Context context, String type, ConfigCallBack callBack) {
        this.context = context;
        // Read once here, so an id stored after construction is not seen by this instance.
        installId = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("config", "");
        try {
            // 宿主程序 manifest 中的 meta-data
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null) {
                appKey = meta.getString("ALNONO_APPKEY", "");
                channel = meta.getString("ALNONO_CHANNEL", "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The request below is still sent, with empty app_key and channel.
            Log.e("AlnoNoSDK", "meta-data error ::" + e.getMessage());
        }
        // Matching is case-sensitive; a null type throws NullPointerException.
        switch (type) {
            case "Installation_with_parameters":
                HttpUtil.request("POST", URL, params("init", null), ConfigInfo.class,
                        new InstallInfoCallback(this, context.getPackageName(), appKey, channel));
                break;
            case "statistics":
                LinkedHashMap<String, String> map = params("statistics", null);
                HttpUtil.request("POST", URL, map, SendResult.class,
                        new SendingCallback(this, map, Build.VERSION.SDK_INT >= 35 ? "thirtyfive" : "beforethirtyfive", appKey, channel));
                break;
            default:
                // Any other type is taken as the link itself and sent as action wakeup with the
                // type as url, so "get_config" in lower case is also sent as a link.
                String action = "Get_config".equals(type) ? "get_config" : "register".equals(type) ? "register" : "wakeup";
                HttpUtil.request("POST", URL, params(action, "wakeup".equals(action) ? type : null), Transfer.class, new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(Object res) {
                        // Without a callback the reply is discarded; failures never reach the
                        // callback, only the log.
                        if (callBack != null) {
                            callBack.onResponse((Transfer) res);
                        }
                    }

                    @Override
                    public void onFailure(int code, Exception e) {
                        Log.e("AlnoNoSDK", action + " error ::" + code + "::" + e.getMessage());
                    }
                });
        }
    }

    // 按协议顺序组装参数，token 在最后
    public LinkedHashMap<String, String> params(String action, String url) {
        // Insertion order is both the wire order and the hashed order: os, os_version, model,
        // timestamp, action, app_key, sdk_version_no, api_version_no, install_id, channel, an
        // optional url, then token.
        LinkedHashMap<String, String> map = ParamUtils.baseParams();
        map.put("action", action);
        map.put("app_key", appKey);
        map.put("sdk_version_no", "1.6.5");
        map.put("api_version_no", apiVersion);
        map.put("install_id", installId);
        map.put("channel", channel);
        if (url != null) {
            map.put("url", url);
        }
        // Computed over every value put so far, so anything added after this line would be
        // unsigned.
        map.put("token", createToken(map));
        return map;
    }

    // 所有参数值拼接后的 MD5
    public String createToken(Map map) {
        // Keys are ignored and values are joined with no separator, so values "ab","c" and
        // "a","bc" give the same token.
        StringBuilder values = new StringBuilder();
        for (Object value : map.values()) {
            values.append(value);
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(values.toString().getBytes("UTF-8"));
            // Signum 1 keeps the digest positive, and %032x restores the leading zeros BigInteger
            // drops, giving 32 lowercase hex digits.
            return String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // 存储 init 返回的 installId
    public static void onInstallIdReceived(Requester owner) {
        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // Requester built right after reads the new id.
        owner.context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("config", owner.installId).apply();
    }

    public static LinkedHashMap readRecord(Requester owner, Context context, String prefsName, String key) {
        String json = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, "");
        // A missing key yields "", which Gson turns into null, replaced here by an empty map;
        // malformed JSON throws JsonSyntaxException.
        LinkedHashMap record = new Gson().fromJson(json, LinkedHashMap.class);
        return record == null ? new LinkedHashMap() : record;
    }

    public static void saveRecord(Requester owner, Context context, String prefsName, String key, Map map) {
        // Replaces whatever was stored under the key, so earlier entries survive only if map
        // already holds them, for example from readRecord.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, new Gson().toJson(map)).apply();
    }
}
