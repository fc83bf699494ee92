/*
 * Carries two strings, gauthCode and gauthUrl, with plain accessors. It is Serializable, and
 * toString prints both values in full.
 */
package com.io.sdchain.net.model;

import java.io.Serializable;

public class GoogleCodeBean implements Serializable {
    private String gauthCode;

    private String gauthUrl;

    public String getGauthCode() {
        return gauthCode;
    }

    public void setGauthCode(String gauthCode) {
        this.gauthCode = gauthCode;
    }

    public String getGauthUrl() {
        return gauthUrl;
    }

    public void setGauthUrl(String gauthUrl) {
        this.gauthUrl = gauthUrl;
    }

    @Override
    public String toString() {
        return "GoogleCodeBean{" +
                "gauthCode='" + gauthCode + '\'' +
                ", gauthUrl='" + gauthUrl + '\'' +
                '}';
    }
}
