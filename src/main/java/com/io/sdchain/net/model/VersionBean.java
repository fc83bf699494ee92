package com.io.sdchain.net.model;

/**
 * Answer of the version check. needUpdate tells a newer version exists; forceUpdate that it must
 * be installed. url is the APK download and desc its release notes.
 */
public class VersionBean {

    private boolean needUpdate;
    private boolean forceUpdate;
    private String versionCode;
    private String desc;
    private String url;

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "VersionBean{" +
                "needUpdate=" + needUpdate +
                ", forceUpdate=" + forceUpdate +
                ", versionCode='" + versionCode + '\'' +
                ", desc='" + desc + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
