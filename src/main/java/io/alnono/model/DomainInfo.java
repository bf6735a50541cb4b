/*
 * Gson target; a missing code reads as 0, a missing domain as null.
 */
package io.alnono.model;

// get_tmp_domain 接口的应答：临时域名
public class DomainInfo {
    private int code;
    private String domain;

    public int getCode() {
        return code;
    }

    public String getDomain() {
        return domain;
    }
}
