/*
 * Gson target for get_config, register and wakeup replies; a reply without code reads as 0 and one
 * without data gives null.
 */
package com.project.codeinstallsdk.model;

import java.util.Map;

// get_config、register、wakeup 接口的应答：data 为链接携带的参数
public class Transfer {
    private int code;
    private String msg;
    private Map<String, String> data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Map<String, String> getData() {
        return data;
    }
}
