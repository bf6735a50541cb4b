/*
 * Same countdown as InstallTimer, but on finishing it sends a register request and passes the
 * reply to the inherited callback.
 */
package com.project.codeinstallsdk;

import com.project.codeinstallsdk.inter.ReceiptCallBack;

import io.alnono.callbacks.Requester;

// 等待 init 存储 installId 后再注册，结果交给回调
public class RegisterCallbackTimer extends InstallTimer {

    public RegisterCallbackTimer(long millisInFuture, long countDownInterval, ReceiptCallBack callback) {
        super(millisInFuture, countDownInterval, callback);
    }

    @Override
    public void onFinish() {
        new Requester(AlnoNo.mContext, "register", callback::onResponse);
    }
}
