/*
 * Gson target for the init reply; fields absent from the JSON stay 0 or null, so a missing code
 * reads as 0.
 */
package com.project.codeinstallsdk.model;

// init 接口的应答
public class ConfigInfo {
    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String installId;

        public String getInstallId() {
            return installId;
        }
    }
}
