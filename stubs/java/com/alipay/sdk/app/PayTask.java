// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (a billing service). No payment service can be
// reached from this build, so every order comes back unpaid, in the "resultStatus={..};memo={..};result={..}"
// shape that com.common.pay.PayResult parses.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** Blocks like the real call (run it off the main thread); the order is never paid. */
    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={6001};memo={no payment service in this build; order not paid};result={}";
    }
}
