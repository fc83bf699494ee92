/*
 * Holds one device record as four strings: a device value, a display name, an id and a login time.
 * loginTime has a getter but no setter, so code here can only read it.
 */
package com.io.sdchain.net.model;

public  class DeviceInfo {
    private String divice;
    private String diviceName;
    private String diviceId;
    private String loginTime;

    public String getDivice() {
        return divice;
    }

    public void setDivice(String divice) {
        this.divice = divice;
    }

    public String getDiviceId() {
        return diviceId;
    }

    public void setDiviceId(String diviceId) {
        this.diviceId = diviceId;
    }

    public String getDiviceName() {
        return diviceName;
    }

    public void setDiviceName(String diviceName) {
        this.diviceName = diviceName;
    }

    public String getLoginTime() {
        return loginTime;
    }
}
