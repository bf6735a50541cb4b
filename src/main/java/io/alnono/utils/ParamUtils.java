/*
 * Builds the device and time fields that Requester.params puts first, ahead of the request fields
 * and token.
 */
package io.alnono.utils;

import android.os.Build;

import java.util.LinkedHashMap;

public class ParamUtils {

    /**
     * 每个请求开头的公共参数，按发送顺序排列
     */
    public static LinkedHashMap<String, String> baseParams() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("os", "android");
        map.put("os_version", Build.VERSION.RELEASE);
        map.put("model", Build.MODEL);
        // Whole seconds: 12345 ms gives "12".
        map.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        return map;
    }
}
