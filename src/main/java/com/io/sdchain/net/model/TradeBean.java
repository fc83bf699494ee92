/*
 * Holds one trade pairing as seven string fields: a ratio plus, for each of two sides, a currency,
 * a counter party and a number. It is Serializable, so it can be passed along as a whole object,
 * and toString renders the six side fields on one line for logging.
 */
package com.io.sdchain.net.model;

import java.io.Serializable;

/**
 * Final, so it cannot be subclassed; with no declared serialVersionUID, changing its fields
 * changes the computed serial form.
 */
public final class TradeBean implements Serializable {
    /**
     * Kept as text rather than a number, so no parsing or rounding happens in this class.
     */
    private String ratio;
    private String currency1;
    private String counterParty1;
    private String number1;
    private String currency2;
    private String counterParty2;
    private String number2;

    public String getRatio() {
        return ratio;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    public String getCurrency1() {
        return currency1;
    }

    public void setCurrency1(String currency1) {
        this.currency1 = currency1;
    }

    public String getCounterParty1() {
        return counterParty1;
    }

    public void setCounterParty1(String counterParty1) {
        this.counterParty1 = counterParty1;
    }

    public String getNumber1() {
        return number1;
    }

    public void setNumber1(String number1) {
        this.number1 = number1;
    }

    public String getCurrency2() {
        return currency2;
    }

    public void setCurrency2(String currency2) {
        this.currency2 = currency2;
    }

    public String getCounterParty2() {
        return counterParty2;
    }

    public void setCounterParty2(String counterParty2) {
        this.counterParty2 = counterParty2;
    }

    public String getNumber2() {
        return number2;
    }

    public void setNumber2(String number2) {
        this.number2 = number2;
    }

    @Override
    public String toString() {
        return "TradeBean{" +
                "currency1='" + currency1 + '\'' +
                ", counterParty1='" + counterParty1 + '\'' +
                ", number1='" + number1 + '\'' +
                ", currency2='" + currency2 + '\'' +
                ", counterParty2='" + counterParty2 + '\'' +
                ", number2='" + number2 + '\'' +
                '}';
    }
}
