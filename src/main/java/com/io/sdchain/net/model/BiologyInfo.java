package com.io.sdchain.net.model;

/**
 * greenDAO entity (table BIOLOGY_INFO) holding the fingerprint or gesture login of a user.
 * type is "1" for fingerprint and "2" for gesture; token is the user id; psdinfo is the
 * encrypted gesture. The columns are fixed by BiologyInfoDao.
 */
public class BiologyInfo {

    private Long id;
    private String type;
    private String token;
    private Long time;
    private String psdinfo;

    public BiologyInfo(Long id, String type, String token, Long time, String psdinfo) {
        this.id = id;
        this.type = type;
        this.token = token;
        this.time = time;
        this.psdinfo = psdinfo;
    }

    public BiologyInfo() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Long getTime() {
        return this.time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getPsdinfo() {
        return this.psdinfo;
    }

    public void setPsdinfo(String psdinfo) {
        this.psdinfo = psdinfo;
    }
}
