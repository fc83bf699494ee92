/*
 * Holds the session's user and current wallet in one object that travels two ways: Java
 * serialization, which matches fields by name, and Parcel, which writes them by position. The
 * Parcel constructor and writeToParcel must therefore list the fields in exactly the same order.
 * Fields with no setter (id, userName, areaCode, apptoken) are only filled by deserialization or
 * unparcelling, while the wallet fields have setters because the wallet in use can change.
 */
package com.io.sdchain.net.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The logged-in user with the wallet in use. It comes from login, is then changed locally as the
 * user picks or edits a wallet, and is kept through UserStore (Serializable) and passed in
 * Intents (Parcelable). secret is the AES ciphertext of the wallet secret; type is "1" for an
 * active wallet and "0" for an inactive one; status "0" means the wallet must be verified.
 */
public class UserBean implements Parcelable, Serializable {

    /**
     * No serialVersionUID is declared, so the runtime derives one from the class shape; changing
     * the fields can make a UserBean stored earlier through UserStore fail to read.
     */
    private String id;
    private String userName;
    private String phone;
    private String email;
    private String areaCode;
    private String apptoken;
    private String account;
    private String userAccountId;
    private String walletName;
    private String secret;
    private String walletPassword;
    private String type;
    private String status;
    /**
     * A boolean, so it is parcelled as one byte below rather than as a string.
     */
    private boolean userGauth;

    public UserBean() {

    }

    /**
     * Reads in the same order writeToParcel writes, 13 strings then one byte. Inserting or
     * dropping a field in one list but not at the same place in the other shifts every later
     * value; for example, dropping phone here alone would put the phone number into email.
     */
    protected UserBean(Parcel in) {
        id = in.readString();
        userName = in.readString();
        phone = in.readString();
        email = in.readString();
        areaCode = in.readString();
        apptoken = in.readString();
        account = in.readString();
        userAccountId = in.readString();
        walletName = in.readString();
        secret = in.readString();
        walletPassword = in.readString();
        type = in.readString();
        status = in.readString();
        // Any non-zero byte reads as true; writeToParcel only writes 1 or 0.
        userGauth = in.readByte() != 0;
    }

    /**
     * Android rebuilds instances through this static field, which must be named CREATOR; it only
     * calls the Parcel constructor.
     */
    public static final Creator<UserBean> CREATOR = new Creator<UserBean>() {
        @Override
        public UserBean createFromParcel(Parcel in) {
            return new UserBean(in);
        }

        @Override
        public UserBean[] newArray(int size) {
            return new UserBean[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are parcelled.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userName);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(areaCode);
        dest.writeString(apptoken);
        dest.writeString(account);
        dest.writeString(userAccountId);
        dest.writeString(walletName);
        dest.writeString(secret);
        dest.writeString(walletPassword);
        dest.writeString(type);
        dest.writeString(status);
        // true goes out as 1 and false as 0, matching the != 0 test on read.
        dest.writeByte((byte) (userGauth ? 1 : 0));
    }

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getApptoken() {
        return apptoken;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getUserAccountId() {
        return userAccountId;
    }

    public void setUserAccountId(String userAccountId) {
        this.userAccountId = userAccountId;
    }

    public String getWalletName() {
        return walletName;
    }

    public void setWalletName(String walletName) {
        this.walletName = walletName;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    /**
     * walletPassword has a setter but no getter; it still travels in both the Parcel and the
     * serialized forms.
     */
    public void setWalletPassword(String walletPassword) {
        this.walletPassword = walletPassword;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isUserGauth() {
        return userGauth;
    }

    public void setUserGauth(boolean userGauth) {
        this.userGauth = userGauth;
    }

    @Override
    public String toString() {
        // secret and walletPassword are left out.
        return "UserBean{" +
                "id='" + id + '\'' +
                ", userName='" + userName + '\'' +
                ", phone='" + phone + '\'' +
                ", email='" + email + '\'' +
                ", areaCode='" + areaCode + '\'' +
                ", account='" + account + '\'' +
                ", userAccountId='" + userAccountId + '\'' +
                ", walletName='" + walletName + '\'' +
                ", type='" + type + '\'' +
                ", status='" + status + '\'' +
                ", userGauth=" + userGauth +
                '}';
    }
}
