/*
 * Holds one wallet's fields as strings: status, password, secret, account, name, user account id,
 * type and default flag. Gson maps the fields to and from JSON by field name, except the one
 * annotated field, and the class is Serializable so the whole object can be passed along.
 */
package com.io.sdchain.net.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WalletUpdataBean implements Serializable {

    /**
     * Status and isDefault are strings, so callers compare text rather than booleans or numbers;
     * any field absent from the JSON stays null.
     */
    private String status;
    /**
     * The getters return these values unchanged, and nothing in this class masks or clears them.
     */
    private String walletPassword;
    private String secret;
    private String account;
    private String walletName;
    /**
     * Gson reads this value from either "userAccountId" or "id", and always writes "userAccountId".
     */
    @SerializedName(value = "userAccountId", alternate = {"id"})
    private String userAccountId;
    private String type;
    private String isDefault;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getWalletPassword() {
        return walletPassword;
    }

    public void setWalletPassword(String walletPassword) {
        this.walletPassword = walletPassword;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getWalletName() {
        return walletName;
    }

    public void setWalletName(String walletName) {
        this.walletName = walletName;
    }

    public String getUserAccountId() {
        return userAccountId;
    }

    public void setUserAccountId(String userAccountId) {
        this.userAccountId = userAccountId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(String isDefault) {
        this.isDefault = isDefault;
    }
}
