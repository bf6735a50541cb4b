/*
 * Handles the outcome of one send request on behalf of a Requester. A timeout, 503 or 504 failure
 * asks for a temporary domain and passes the pending parameters to a SendDomainCallback. Other
 * failures persist them through Requester.saveRecord for the "thirtyfive" and "beforethirtyfive"
 * types. Success clears the pending map.
 */
package io.alnono.callbacks;

import android.util.Log;

import io.alnono.http.HttpUtil;
import io.alnono.model.DomainInfo;
import io.alnono.utils.ParamUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 发送请求的回调处理
 * 失败时记录发送失败的数据或请求临时域名重试，成功时清空待发送参数
 */
public class SendingCallback implements HttpUtil.Callback {

    //接口类型
    public final String type;

    public final String channel;

    public final String appKey;

    public final Requester owner;

    /**
     * Held by reference, so clearing or merging it here changes the caller's map too.
     */
    public final LinkedHashMap pendingParams;

    public SendingCallback(Requester requester, LinkedHashMap params, String type, String ak, String channel) {
        this.owner = requester;

        this.pendingParams = params;

        this.type = type;

        this.appKey = ak;
        this.channel = channel;

    }

    @SuppressWarnings("unchecked")
    @Override
    public void onFailure(int code, Exception e) {
      Log.e("livelyInfo", "onFaileure: ");
        // Matches either the exception message or the HTTP code.
        if ("timeout".equals(e.getMessage()) || "504".equals(e.getMessage()) || "503".equals(e.getMessage()) || code == 504 || code == 503) {
            //获取新域名信息
            Map map = ParamUtils.baseParams();
            map.put("action", "get_tmp_domain");
            map.put("app_key", appKey);
            map.put("sdk_version_no", "1.6.5");
            map.put("api_version_no", owner.apiVersion);
            // Computed after the other entries are added, so they are in the map passed to
            // createToken.
            map.put("token", owner.createToken(map));
            SendDomainCallback callback = new SendDomainCallback(owner, type, owner.installId, channel, pendingParams);
            HttpUtil.request("POST", Requester.URL, map, DomainInfo.class, callback);
        } else {
            // Types other than the two below are neither retried nor saved.
            switch (type) {
                case "thirtyfive":
                    //读取之前记录的发送失败数据
                    LinkedHashMap records = Requester.readRecord(owner, owner.context, "SendingFailure", "recordSendingFailure");
                    // putAll lets stored values overwrite current entries that share a key.
                    if (!records.isEmpty()) {
                        //合并
                        pendingParams.putAll(records);
                    }
                    // 继续执行，保存记录
                case "beforethirtyfive":
                    Requester.saveRecord(owner, owner.context, "SendingFailure", "recordSendingFailure", pendingParams);
                    break;
            }
        }
    }

    @Override
    public void onSuccess(Object obj) {
        Log.e("livelyInfo", "onSuccess: ");
        // Emptied once sent, so the same data is not kept for a later save.
        pendingParams.clear();
    }
}
