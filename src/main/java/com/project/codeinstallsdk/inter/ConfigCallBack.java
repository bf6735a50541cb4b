/*
 * Receives the parsed reply of a get_config, register or wakeup request sent by Requester.
 */
package com.project.codeinstallsdk.inter;

import com.project.codeinstallsdk.model.Transfer;

public interface ConfigCallBack {
    void onResponse(Transfer transfer);
}
