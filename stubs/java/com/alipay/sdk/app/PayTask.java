/**
 * Stand-in for the Alipay mobile payment SDK's PayTask. There is no Alipay here: every payment answers
 * "user cancelled" (resultStatus 6001) and nothing is paid. Only a test's own call to
 * {@link #setNextResultForTest(String)} may give the next payment another status.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static String nextResultStatus;

    public PayTask(Activity activity) {
    }

    /** Pays an order (blocks; call it off the UI thread) and returns "resultStatus={..};memo={..};result={..}". */
    public String pay(String orderInfo) {
        String status = takeNextResultStatus();
        if (status == null) {
            return "resultStatus={6001};memo={用户取消};result={}";
        }
        // orderInfo is echoed back unchecked; Alipay itself verifies the signed order before
        // paying.
        return "resultStatus={" + status + "};memo={};result={" + orderInfo + "}";
    }

    /** Test hook: the resultStatus of the next payment only (e.g. "9000" paid, "8000" pending). */
    public static synchronized void setNextResultForTest(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    private static synchronized String takeNextResultStatus() {
        String status = nextResultStatus;
        nextResultStatus = null;
        return status;
    }
}
