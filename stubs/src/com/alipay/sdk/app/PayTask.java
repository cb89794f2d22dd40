/*
 * Stand-in for Alipay's PayTask (billing, not rebuilt here). Every payment answers unpaid: the user
 * left the cashier (resultStatus 6001). Only a test's own call to setResult may set another answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static Map<String, String> result;

    public PayTask(Activity activity) {
    }

    /** For tests only: the answer of the next payments. */
    public static void setResult(Map<String, String> answer) {
        result = answer;
    }

    /**
     * orderInfo and showLoading are ignored and no cashier appears, unlike the real payV2.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        if (result != null) {
            return new HashMap<>(result);
        }
        Map<String, String> unpaid = new HashMap<>();
        unpaid.put("resultStatus", "6001");
        unpaid.put("memo", "unpaid");
        unpaid.put("result", "");
        return unpaid;
    }
}
