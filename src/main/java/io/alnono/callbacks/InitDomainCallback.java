/*
 * Handles the reply to a temporary-domain request during init. On code 0 it retries init against
 * the returned domain and hands that reply to InstallInfoCallback, as the first attempt does. Any
 * other code is dropped without a log, and transport failures are only logged.
 */
package io.alnono.callbacks;

import android.util.Log;

import com.project.codeinstallsdk.model.ConfigInfo;

import io.alnono.http.HttpUtil;
import io.alnono.model.DomainInfo;

// get_tmp_domain 的回调：拿到临时域名后在该域名上重发 init
public class InitDomainCallback implements HttpUtil.Callback {

    public final Requester owner;
    public final String packageName;
    public final String appKey;
    public final String installId;
    public final String channel;

    public InitDomainCallback(Requester requester, String packageName, String ak, String installId, String channel) {
        this.owner = requester;
        this.packageName = packageName;
        this.appKey = ak;
        this.installId = installId;
        this.channel = channel;
    }

    @Override
    public void onSuccess(Object res) {
        DomainInfo info = (DomainInfo) res;
        if (info.getCode() == 0) {
            // Set before params() so the retried request sends and signs this installId rather
            // than the owner's current one.
            owner.installId = installId;
            HttpUtil.request("POST", info.getDomain() + "/dis/download_api", owner.params("init", null), ConfigInfo.class,
                    new InstallInfoCallback(owner, packageName, appKey, channel));
        }
    }

    @Override
    public void onFailure(int code, Exception e) {
        Log.e("AlnoNoSDK", "init domain error ::" + code + "::" + e.getMessage());
    }
}
