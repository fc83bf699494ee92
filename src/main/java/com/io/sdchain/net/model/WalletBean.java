/*
 * Describes one wallet of the user's list, filled by Gson and passed between screens as a Parcel.
 * The Parcel constructor and writeToParcel share one field order: six strings from account to
 * secret. Only account, userAccountId and secret have setters; the rest are set by parsing or
 * unparcelling.
 */
package com.io.sdchain.net.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Entry of the wallet list. isdefault and status are "1" for the default and the active wallet.
 * Parcelable, and deliberately not Serializable, because it travels in Intents read with
 * getParcelableExtra. Gson reads userAccountId under either spelling.
 */
public class WalletBean implements Parcelable {

    private String account;
    private String name;
    /**
     * When a JSON object carries both keys, Gson keeps whichever it reads last.
     */
    @SerializedName(value = "userAccountId", alternate = {"id"})
    private String userAccountId;
    private String isdefault;
    private String status;
    /**
     * Parcelled with the other fields, so whatever secret holds travels in the Intent.
     */
    private String secret;

    public WalletBean() {

    }

    /**
     * Same order as writeToParcel; a field added to only one side, or at a different place,
     * misaligns every value after it.
     */
    protected WalletBean(Parcel in) {
        account = in.readString();
        name = in.readString();
        userAccountId = in.readString();
        isdefault = in.readString();
        status = in.readString();
        secret = in.readString();
    }

    /**
     * Android finds this static field by the name CREATOR to rebuild wallets from an Intent's
     * Parcel.
     */
    public static final Creator<WalletBean> CREATOR = new Creator<WalletBean>() {
        @Override
        public WalletBean createFromParcel(Parcel in) {
            return new WalletBean(in);
        }

        @Override
        public WalletBean[] newArray(int size) {
            return new WalletBean[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(account);
        dest.writeString(name);
        dest.writeString(userAccountId);
        dest.writeString(isdefault);
        dest.writeString(status);
        dest.writeString(secret);
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getName() {
        return name;
    }

    public String getUserAccountId() {
        return userAccountId;
    }

    public void setUserAccountId(String userAccountId) {
        this.userAccountId = userAccountId;
    }

    public String getIsdefault() {
        return isdefault;
    }

    public String getStatus() {
        return status;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    @Override
    public String toString() {
        // secret is left out.
        return "WalletBean{" +
                "account='" + account + '\'' +
                ", name='" + name + '\'' +
                ", userAccountId='" + userAccountId + '\'' +
                ", isdefault='" + isdefault + '\'' +
                ", status='" + status + '\'' +
                '}';
    }
}
