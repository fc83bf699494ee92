package com.io.sdchain.net.model;

import java.io.Serializable;

/**
 * A tradable currency and its issuer (counterparty). Lists of these are stored through
 * UserStore, hence Serializable.
 */
public class CreditBean implements Serializable {

    private String currency;
    private String counterparty;

    public CreditBean() {

    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCounterparty() {
        return counterparty;
    }

    public void setCounterparty(String counterparty) {
        this.counterparty = counterparty;
    }

    @Override
    public String toString() {
        return "CreditBean{" +
                "currency='" + currency + '\'' +
                ", counterparty='" + counterparty + '\'' +
                '}';
    }
}
