/*
 * Describes one trade-history record, and the same type also serves for its nested parts.
 * realCreateAmount, realEatAmount and every item of realEatDetails are HisExchangeBean instances,
 * so one record can carry a small tree of sub-records. The getters for type and for the pays/gets
 * value, currency and issuer fields turn null into a default. This lets callers display or parse
 * them without null checks, while the remaining getters return fields as stored. Fields are
 * declared next to their accessors rather than grouped at the top.
 */
package com.io.sdchain.net.model;

import java.io.Serializable;
import java.util.ArrayList;

public final class HisExchangeBean implements Serializable {

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    private String result;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLedger() {
        return ledger;
    }

    public void setLedger(String ledger) {
        this.ledger = ledger;
    }

    private String hash;
    private String account;
    private String state;
    private String ledger;

    /**
     * Returns the stored list itself, not a copy, so a caller that changes it changes this bean.
     */
    public ArrayList<HisExchangeBean> getRealEatDetails() {
        return realEatDetails;
    }

    public void setRealEatDetails(ArrayList<HisExchangeBean> realEatDetails) {
        this.realEatDetails = realEatDetails;

    }

    private ArrayList<HisExchangeBean> realEatDetails;
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getType() {
        // A null type reads as the literal "unknow", so code comparing types must use that exact
        // spelling for the missing case.
        if (type==null)return "unknow";
        return  type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTakerPaysValue() {
        // A missing amount reads as "0", so a caller parsing it as a number gets zero instead of
        // failing on null.
        if (takerPaysValue==null)return "0";
        return takerPaysValue;
    }

    public void setTakerPaysValue(String takerPaysValue) {
        this.takerPaysValue = takerPaysValue;
    }

    public String getTakerPaysCurrency() {
        // A missing currency reads as an empty string, so joining it into text shows nothing
        // rather than "null".
        if (takerPaysCurrency==null)return "";
        return takerPaysCurrency;
    }

    public void setTakerPaysCurrency(String takerPaysCurrency) {
        this.takerPaysCurrency = takerPaysCurrency;
    }

    public String getTakerPaysIssuer() {
        // Same empty-string default as the currency getters.
        if (takerPaysIssuer==null)return "";
        return takerPaysIssuer;
    }

    public void setTakerPaysIssuer(String takerPaysIssuer) {
        this.takerPaysIssuer = takerPaysIssuer;
    }

    public String getTakerGetsValue() {
        // Same "0" default as takerPaysValue; for example, a record with only the pays side set
        // still yields a parseable gets value.
        if (takerGetsValue==null)return "0";
        return takerGetsValue;
    }

    public void setTakerGetsValue(String takerGetsValue) {
        this.takerGetsValue = takerGetsValue;
    }

    public String getTakerGetsCurrency() {
        if (takerGetsCurrency==null)return "";
        return takerGetsCurrency;
    }

    public void setTakerGetsCurrency(String takerGetsCurrency) {
        this.takerGetsCurrency = takerGetsCurrency;
    }

    public String getTakerGetsIssuer() {
        if (takerGetsIssuer==null)return "";
        return takerGetsIssuer;
    }

    public void setTakerGetsIssuer(String takerGetsIssuer) {
        this.takerGetsIssuer = takerGetsIssuer;
    }

    /**
     * Not derived from the pays and gets values here; whatever sets it must keep it consistent
     * with them.
     */
    public double getProportion() {
        return proportion;
    }

    public void setProportion(double proportion) {
        this.proportion = proportion;
    }

    private String date;
    private String type;
    private String takerPaysValue;
    private String takerPaysCurrency;
    private String takerPaysIssuer;
    private String takerGetsValue;
    private String takerGetsCurrency;
    private String takerGetsIssuer;
    /**
     * A primitive double, so it reads 0.0 until set, and an unset proportion cannot be told apart
     * from a real zero.
     */
    private double proportion;

    /**
     * Unlike the taker getters, fee, offertype and accountType return null when unset.
     */
    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public String getOffertype() {
        return offertype;
    }

    public void setOffertype(String offertype) {
        this.offertype = offertype;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    private String fee;
    private String offertype;
    private String accountType;

    /**
     * Nested record of this same class; null unless a setter or mapper fills it.
     */
    public HisExchangeBean getRealEatAmount() {
        return realEatAmount;
    }

    public void setRealEatAmount(HisExchangeBean realEatAmount) {
        this.realEatAmount = realEatAmount;
    }

    public HisExchangeBean getRealCreateAmount() {
        return realCreateAmount;
    }

    public void setRealCreateAmount(HisExchangeBean realCreateAmount) {
        this.realCreateAmount = realCreateAmount;
    }

    /**
     * Both nested records are of this class, so serializing or printing a bean walks into them as
     * well.
     */
    private HisExchangeBean realCreateAmount;
    private HisExchangeBean realEatAmount;
    @Override
    public String toString() {
        // Reads fields directly, so unset values print as null instead of the getter defaults.
        // Nested beans and the list print through their own toString, so a bean that ended up
        // nested inside itself would recurse until the stack overflows.
        return "HisExchangeBean{" +
                "date='" + date + '\'' +
                ", type='" + type + '\'' +
                ", takerPaysValue='" + takerPaysValue + '\'' +
                ", takerPaysCurrency='" + takerPaysCurrency + '\'' +
                ", takerPaysIssuer='" + takerPaysIssuer + '\'' +
                ", takerGetsValue='" + takerGetsValue + '\'' +
                ", takerGetsCurrency='" + takerGetsCurrency + '\'' +
                ", takerGetsIssuer='" + takerGetsIssuer + '\'' +
                ", proportion=" + proportion +
                ", fee='" + fee + '\'' +
                ", offertype='" + offertype + '\'' +
                ", accountType='" + accountType + '\'' +
                ", realEatAmount=" + realEatAmount +
                ", realCreateAmount=" + realCreateAmount +
                ", hash='" + hash + '\'' +
                ", account='" + account + '\'' +
                ", state='" + state + '\'' +
                ", ledger='" + ledger + '\'' +
                ", realEatDetails=" + realEatDetails +
                ", result='" + result + '\'' +
                '}';
    }
}
