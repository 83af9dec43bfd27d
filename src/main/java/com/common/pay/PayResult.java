package com.common.pay;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The pay SDK's answer, "resultStatus={9000};memo={...};result={...}", split into its three parts.
 * resultStatus: 9000 paid, 8000 waiting for confirmation, anything else not paid.
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        // A value runs to the "}" that ends its part, so it may itself hold ";".
        Matcher m = Pattern.compile("(resultStatus|memo|result)=\\{(.*?)\\}(?=;|$)").matcher(rawResult);
        while (m.find()) {
            if (m.group(1).equals("resultStatus")) {
                resultStatus = m.group(2);
            } else if (m.group(1).equals("memo")) {
                memo = m.group(2);
            } else {
                result = m.group(2);
            }
        }
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
