/*
 * Holds one contact: a display name stored in memo, an account, an optional linkId, plus a pinyin
 * spelling of the name and the first character of that spelling. Both derived values come from
 * PinyinUtils.toPinyin(memo), at construction and again on each getter call. As a result, a name
 * changed through setMemo shows up in the next getPinyin or getHeaderWord.
 */
package com.io.sdchain.net.model;

import com.io.sdchain.utils.PinyinUtils;

import java.io.Serializable;

public class ContactBean implements Serializable {

    private String memo;
    private String account;
    private String pinyin;
    private String headerWord;
    private String linkId ;


    /**
     * Leaves every field null until setters fill them, so memo has to be set before the pinyin
     * getters have anything to work from.
     */
    public ContactBean(){

    }

    public ContactBean(String name, String account) {
        this.memo = name;
        this.account = account;
        this.pinyin = PinyinUtils.toPinyin(name);
        // substring(0,1) throws if the pinyin is empty, so a name must convert to at least one
        // character.
        this.headerWord = pinyin.substring(0,1);
    }

    public ContactBean(String name, String account, String linkId) {
        this.memo = name;
        this.account = account;
        this.linkId = linkId;
        this.pinyin = PinyinUtils.toPinyin(name);
        this.headerWord = pinyin.substring(0,1);
    }

    /**
     * 昵称名
     */
    public String getMemo() {
        return memo;
    }

    /**
     * 昵称名
     */
    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public String getPinyin() {
        // Recomputes from memo on every call and overwrites the stored value, so the constructor's
        // value never goes stale.
        this.pinyin = PinyinUtils.toPinyin(memo);
        return pinyin;
    }


    public String getHeaderWord() {
        // Goes through getPinyin, so the letter always follows the current memo; an empty pinyin
        // makes substring throw here too.
        this.headerWord = getPinyin().substring(0,1);
        return headerWord;
    }

    @Override
    public String toString() {
        // Pinyin and headerWord are left out because both are derived from memo.
        return "ContactBean{" +
                "memo='" + memo + '\'' +
                ", account='" + account + '\'' +
                ", linkId='" + linkId + '\'' +
                '}';
    }
}
