package com.io.sdchain.net.model;

import java.io.Serializable;

/**
 * One trust-line change. value is the new limit, "0" meaning the trust was cancelled; code is
 * the currency and issuer its issuer.
 */
public class TransactionBean implements Serializable {

    private String value;
    private String code;
    private String issuer;
    private String date;

    public String getValue() {
        return value;
    }

    public String getCode() {
        return code;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getDate() {
        return date;
    }
}
