/*
 * Holds the application context and three countdown timers as static state behind the SDK's static
 * entry methods. init stores an application-level context and constructs Requester objects, the
 * "statistics" one only on the first init with a usable context. getInstall, register() and
 * register(callback) read the "config" entry from the "config" preferences. When it is empty they
 * call start and wait two seconds on a timer; otherwise they build a Requester at once. start's
 * lifecycle listener cancels and clears every pending timer when no started activity remains. init
 * must run first, or each method only logs an error.
 */
package com.project.codeinstallsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.project.codeinstallsdk.inter.ConfigCallBack;
import com.project.codeinstallsdk.inter.ReceiptCallBack;
import com.project.codeinstallsdk.model.Transfer;

import io.alnono.callbacks.Requester;

/**
 * sdk 入口类
 */
public class AlnoNo {

    public static String Tag = "AlnoNoSDK";

    /**
     * Null until init succeeds; every other entry method checks it before doing any work.
     */
    public static Context mContext;

    /**
     * Once set, later init calls skip the "statistics" Requester.
     */
    public static boolean isinit = false;

    /**
     * Pending delayed work from getInstall, register() and register(callback) respectively; each
     * is cancelled and nulled when the listener sees no started activity.
     */
    public static CountDownTimer cta;
    public static CountDownTimer ctb;
    public static CountDownTimer ctc;

    /**
     * Activities started minus stopped, as seen by the start listener; e.g. two started and one
     * stopped gives 1, so the timers keep running.
     */
    public static int mActivityCount = 0;

    /** The application holding the lifecycle listener. */
    static Context listening;

    /**
     * 初始化
     */
    public static void init(Context context) {
        // A null context leaves mContext and isinit unchanged.
        if (context == null) {
            Log.e(Tag, "参数context 不能为空 ");
            return;
        }
        Log.i(Tag, "init ");
        //把context 转换成 Application 级别
        if (context instanceof Application) {
            // 参数匹配的是 Application 类型，就保存这个context
            mContext = context;
        } else {
            // Any other context is swapped for its application context, so the static field keeps
            // no activity.
            mContext = context.getApplicationContext();
        }
        // Constructed on every init call, unlike the statistics Requester below.
        new Requester(mContext, "Installation_with_parameters");

        // 统计上报，只在首次初始化时执行
        if (mContext != null && !isinit) {
            isinit = true;
            new Requester(mContext, "statistics");
        }
    }

    /**
     * 注册宿主程序生命周期回调，没有可见的 Activity 时取消等待中的计时器
     */
    public static void start() {
        // Needs init to have run first. Registers one listener per application.
        Log.i(Tag, "start ");
        // Reference comparison, so repeated calls register the listener once per application;
        // before init both fields are null and start returns without registering.
        if (listening == mContext) {
            return;
        }
        // Recorded before registering; the cast below requires mContext to be an Application
        // instance.
        listening = mContext;
        ((Application) mContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                mActivityCount++;
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                mActivityCount--;
                // Checked with <= 0 because an activity already started before registration is
                // never counted, so its stop can drive the count below zero.
                if (mActivityCount <= 0) {
                    // Cancelling before nulling stops a pending onFinish from running after the
                    // app has no started activity.
                    if (null != cta) {
                        cta.cancel();
                        cta = null;
                    }
                    if (null != ctb) {
                        ctb.cancel();
                        ctb = null;
                    }
                    if (null != ctc) {
                        ctc.cancel();
                        ctc = null;
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        });
    }

    /**
     * 安装时还原的逻辑
     */
    public static void getInstall(ReceiptCallBack callback) {
        if (mContext != null) {
            SharedPreferences pref = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
            // A missing key reads as the empty string, which selects the delayed path.
            String config = pref.getString("config", "");
            if (TextUtils.isEmpty(config)) {
                // Registers the listener so the two-second wait is cancelled if every activity
                // stops first.
                start();
                // 2000 ms total with 1000 ms ticks; the caller's callback is handed to the timer.
                cta = new InstallTimer(2000L, 1000L, callback);
                cta.start();
            } else {
                // Config present: the request is made immediately and its Transfer goes straight
                // to the caller's callback.
                new Requester(mContext, "Get_config", new ConfigCallBack() {
                    @Override
                    public void onResponse(Transfer transfer) {
                        callback.onResponse(transfer);
                    }
                });
            }
        } else {
            Log.e(Tag, "SDK 未初始化 ");
        }

    }

    /**
     * register 方法
     * 统计安装的逻辑
     */
    public static void register() {
        if (mContext != null) {
            SharedPreferences pref = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
            String config = pref.getString("config", "");
            if (TextUtils.isEmpty(config)) {
                start();
                // Only onFinish acts, constructing the "register" Requester once the two seconds
                // elapse.
                ctb = new CountDownTimer(2000L, 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                    @Override
                    public void onFinish() {
                        new Requester(mContext, "register");
                    }
                };
                ctb.start();
            } else {
                new Requester(mContext, "register");
            }
        } else {
            Log.e(Tag, "SDK 未初始化 ");
        }
    }

    /**
     * register 方法，带回调方法
     * 统计安装的逻辑
     */
    public static void register(ReceiptCallBack callback) {
        if (mContext != null) {
            SharedPreferences pref = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
            String config = pref.getString("config", "");
            if (TextUtils.isEmpty(config)) {
                start();
                // Same delayed path as getInstall, tracked in ctc.
                ctc = new RegisterCallbackTimer(2000L, 1000L, callback);
                ctc.start();
            } else {
                new Requester(mContext, "register", new ConfigCallBack() {
                    @Override
                    public void onResponse(Transfer transfer) {
                        callback.onResponse(transfer);
                    }
                });
            }
        } else {
            Log.e(Tag, "SDK 未初始化 ");
        }
    }

    /**
     * 统计唤醒的逻辑
     */
    public static void getWakeUp(Intent intent, ReceiptCallBack callback) {
        if (mContext != null) {
            // The full data URI string is passed to Requester; without data or with an empty
            // string no request is made and the callback is never called.
            Uri uri = intent.getData();
            String url = "";
            if (uri != null) {
                url = uri.toString();
                if (!TextUtils.isEmpty(url)) {
                    new Requester(mContext, url, new ConfigCallBack() {
                        @Override
                        public void onResponse(Transfer transfer) {
                            callback.onResponse(transfer);
                        }
                    });
                }
            }
        } else {
            Log.e(Tag, "SDK 未初始化 ");
        }
    }

}
