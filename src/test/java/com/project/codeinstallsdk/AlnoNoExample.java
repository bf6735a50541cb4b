/*
 * Host-side walk-through that puts manifest meta-data on Robolectric's package info and makes each
 * public call once. It then runs the main looper and the wall clock for three seconds so replies
 * and delayed requests can print. Requests reach a local backend only when the alnono.server
 * system property points HttpUtil at it.
 */
package com.project.codeinstallsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.project.codeinstallsdk.inter.ReceiptCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A host app's part, run against stubs/Backend.java as the README says. */
@RunWith(RobolectricTestRunner.class)
public class AlnoNoExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle(); // the host manifest's meta-data
        meta.putString("ALNONO_APPKEY", "demo-key");
        meta.putString("ALNONO_CHANNEL", "mail");
        // Requester reads appKey and channel from this metaData through getApplicationInfo with
        // GET_META_DATA.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;

        AlnoNo.init(app);
        AlnoNo.getInstall(print("getInstall"));
        AlnoNo.register(print("register"));
        AlnoNo.register();
        AlnoNo.getWakeUp(new Intent(Intent.ACTION_VIEW, Uri.parse("alnono://open?room=7&from=mail")), print("getWakeUp"));
        // Thirty rounds of 100 ms give three seconds, more than the two-second wait AlnoNoTest
        // shows for requests made before an installId is stored.
        for (int i = 0; i < 30; i++) { // the main looper keeps pace with real time, as on a device
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static ReceiptCallBack print(String job) {
        return transfer -> System.out.println(job + ": code " + transfer.getCode() + " data " + transfer.getData());
    }
}
