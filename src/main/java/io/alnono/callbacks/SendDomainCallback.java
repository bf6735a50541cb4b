/*
 * Handles the reply to a temporary-domain request for a send. On code 0 it posts the same
 * parameters to the returned domain under a fresh SendingCallback. Other codes are dropped
 * silently, and failures are only logged.
 */
package io.alnono.callbacks;

import android.util.Log;

import io.alnono.http.HttpUtil;
import io.alnono.model.DomainInfo;
import io.alnono.model.SendResult;

import java.util.LinkedHashMap;

// get_tmp_domain 的回调：拿到临时域名后在该域名上重发待发送参数
public class SendDomainCallback implements HttpUtil.Callback {

    public final Requester owner;
    public final String type;
    public final String installId;
    public final String channel;
    public final LinkedHashMap pendingParams;

    public SendDomainCallback(Requester requester, String type, String installId, String channel, LinkedHashMap params) {
        this.owner = requester;
        this.type = type;
        this.installId = installId;
        this.channel = channel;
        this.pendingParams = params;
    }

    @Override
    public void onSuccess(Object res) {
        DomainInfo info = (DomainInfo) res;
        if (info.getCode() == 0) {
            // The map goes out unchanged, so its timestamp and token are those of the first
            // attempt and the token still matches the values.
            HttpUtil.request("POST", info.getDomain() + "/dis/download_api", pendingParams, SendResult.class,
                    new SendingCallback(owner, pendingParams, type, owner.appKey, channel));
        }
    }

    @Override
    public void onFailure(int code, Exception e) {
        Log.e("AlnoNoSDK", "send domain error ::" + code + "::" + e.getMessage());
    }
}
