package com.io.sdchain.net.model;

import java.io.Serializable;

/**
 * One currency balance of a wallet. value is kept as a string; counterparty is the issuer and is
 * empty for SDA. Lists of these are stored through UserStore, hence Serializable.
 */
public class BalanceBean implements Serializable {

    private String currency;
    private String value;
    private String counterparty;
    private String pic;

    public BalanceBean() {

    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCounterparty() {
        return counterparty;
    }

    public void setCounterparty(String counterparty) {
        this.counterparty = counterparty;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    @Override
    public String toString() {
        return "BalanceBean{" +
                "currency='" + currency + '\'' +
                ", value='" + value + '\'' +
                ", counterparty='" + counterparty + '\'' +
                ", pic='" + pic + '\'' +
                '}';
    }
}
