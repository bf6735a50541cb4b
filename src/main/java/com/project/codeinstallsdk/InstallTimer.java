/*
 * Countdown that ignores ticks and, on finishing, sends get_config with the reply passed to
 * callback.
 */
package com.project.codeinstallsdk;

import android.os.CountDownTimer;

import com.project.codeinstallsdk.inter.ReceiptCallBack;

import io.alnono.callbacks.Requester;

// 等待 init 存储 installId 后再请求安装参数
public class InstallTimer extends CountDownTimer {

    final ReceiptCallBack callback;

    public InstallTimer(long millisInFuture, long countDownInterval, ReceiptCallBack callback) {
        super(millisInFuture, countDownInterval);
        this.callback = callback;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // The Requester reads the stored installId when built, so building it here picks up an id
        // stored during the wait.
        new Requester(AlnoNo.mContext, "Get_config", callback::onResponse);
    }
}
