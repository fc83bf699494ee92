package com.io.sdchain.net.model;

import java.io.Serializable;

/**
 * An amount of a currency, as payments, payment details and order fills carry it.
 */
public class AmountBean implements Serializable {
    private String value;
    private String currency;

    public String getValue() {
        return value;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        return "AmountBean{" +
                "value='" + value + '\'' +
                ", currency='" + currency + '\'' +
                '}';
    }
}
