package io.alnono.callbacks;

import android.util.Log;

import com.project.codeinstallsdk.model.ConfigInfo;

import io.alnono.http.HttpUtil;
import io.alnono.model.DomainInfo;
import io.alnono.utils.ParamUtils;

import java.util.Map;

/*
 init 接口的回调
 失败（超时、503、504）时请求临时域名重试
 成功时把服务器返回的 installId 存储到 Requester 中，等待 register 接口使用
 */
public class InstallInfoCallback implements HttpUtil.Callback {
    /**
     * Handles the init reply. Only timeout, 503 and 504 failures lead to a retry, and they are
     * matched either by status code or by exception message.
     */
    public final Requester owner;

    public final String packageName;

    public final String appKey;

    public final String channel;


    /**
     * 构造函数
     * @param requester 引用宿主对象
     * @param packageName 包名
     * @param ak appkey
     */
    public InstallInfoCallback(Requester requester, String packageName, String ak, String channel) {
        this.owner = requester;

        this.packageName = packageName;

        this.appKey = ak;

        this.channel = channel;

    }

    @Override
    public void onFailure(int code, Exception e) {
        // e must be non-null, because its message is read here and again below.
        Log.e("AlnoNoSDK", "init error ::" + code + "::" + e.getMessage());
        //判断错误码
        if ("timeout".equals(e.getMessage()) || "504".equals(e.getMessage()) || "503".equals(e.getMessage()) || code == 504 || code == 503) {
            //开启切换域名操作：请求临时域名
            Map map = ParamUtils.baseParams();
            map.put("action", "get_tmp_domain");
            map.put("app_key", appKey);
            map.put("sdk_version_no", "1.6.5");
            map.put("api_version_no", owner.apiVersion);
            // The token is computed after every other field is put, so any field added later is
            // not covered by it.
            map.put("token", owner.createToken(map));
            // The installId held when the failure happened is carried into the retry.
            InitDomainCallback callback = new InitDomainCallback(owner, packageName, appKey, owner.installId, channel);
            HttpUtil.request("POST", Requester.URL, map, DomainInfo.class, callback);
            Log.e("requestNewAdrInit", "onFaileure: ");
        }
    }

    /***
     * 调用 init 接口时返回的信息
     * 1. installId 为错误标识时输出相关的错误日志
     * 2. 将服务器返回的 installId 存储到宿主类 Requester 中供 register 接口所使用
     * @param res 服务器返回的信息
     */
    @Override
    public void onSuccess(Object res) {
        ConfigInfo data = (ConfigInfo) res;
        // Replies with any code other than 0 are ignored, and onInstallIdReceived is not called.
        if (data.getCode() == 0) {
            // code 为 0 表示成功
            if (data.getData() != null) {
                // installId 为错误标识时的处理
                switch (data.getData().getInstallId()) {
                    case "param_error_no_install_id":
                        //参数错误
                        break;
                    case "appinfo_error_no_install_id":
                        //应用信息错误
                        break;
                    case "appkey_error_no_install_id":
                        //appkey 错误
                        break;
                    case "unintegrate_error_no_install_id":
                        /* 客户端集成sdk后台未集成 */
                        Log.e("AlnoNoSDK", "CodeInstall未集成sdk（客户端已经集成，后台未上传已集成的包）");
                        break;
                    default:
                        break;
                }
                //此处存储服务器返回的installid到宿主Requester中
                Log.e("AlnoNoSDK", "in ");
                // Stored even when it is one of the error markers above.
                owner.installId = data.getData().getInstallId();
                Requester.onInstallIdReceived(owner);
            }
        }
    }
}
