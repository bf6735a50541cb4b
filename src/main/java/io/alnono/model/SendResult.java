/*
 * Gson target with public fields; absent fields stay 0 or null.
 */
package io.alnono.model;

// statistics 接口的应答
public class SendResult {
    public int code;
    public String msg;
}
