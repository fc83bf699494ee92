package com.io.sdchain.net.model;

import java.io.Serializable;

/**
 * Country with its phone area code and names in English, simplified and traditional Chinese.
 * pinyinEn and pinyinCn sort the list and give the index letters, so the server must send them
 * non-empty. Serializable only, as it travels in an Intent through getSerializableExtra.
 */
public class CountryBean implements Serializable {

    private String areaCode;
    private String nameEn;
    private String nameCn;
    private String nameTw;
    private String pinyinEn;
    private String pinyinCn;

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getNameCn() {
        return nameCn;
    }

    public void setNameCn(String nameCn) {
        this.nameCn = nameCn;
    }

    public String getNameTw() {
        return nameTw;
    }

    public void setNameTw(String nameTw) {
        this.nameTw = nameTw;
    }

    /** The traditional Chinese name, as CountryActivity reads it. */
    public String getTw() {
        return nameTw;
    }

    public String getPinyinEn() {
        return pinyinEn;
    }

    public void setPinyinEn(String pinyinEn) {
        this.pinyinEn = pinyinEn;
    }

    public String getPinyinCn() {
        return pinyinCn;
    }

    public void setPinyinCn(String pinyinCn) {
        this.pinyinCn = pinyinCn;
    }

    @Override
    public String toString() {
        return "CountryBean{" +
                "areaCode='" + areaCode + '\'' +
                ", nameEn='" + nameEn + '\'' +
                ", nameCn='" + nameCn + '\'' +
                ", nameTw='" + nameTw + '\'' +
                '}';
    }
}
