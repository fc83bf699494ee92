package com.io.sdchain.net.model;

import java.io.Serializable;

/**
 * Answer of the phone/e-mail code requests: smsId identifies the code sent and goes back with
 * the code the user types. Other calls use this type and send data null or {}.
 */
public class CodeBean implements Serializable {

    private String smsId;

    public String getSmsId() {
        return smsId;
    }

    public void setSmsId(String smsId) {
        this.smsId = smsId;
    }

    @Override
    public String toString() {
        return "CodeBean{" +
                "smsId='" + smsId + '\'' +
                '}';
    }
}
