package com.io.sdchain.net.model;

import java.io.Serializable;

/**
 * One payment of the payment list. direction is "outgoing" or "incoming"; hash opens the detail.
 */
public class PaymentBean implements Serializable {

    private String direction;
    private String result;
    private String date;
    private String hash;
    private AmountBean amount;

    public String getDirection() {
        return direction;
    }

    public String getResult() {
        return result;
    }

    public String getDate() {
        return date;
    }

    public String getHash() {
        return hash;
    }

    public AmountBean getAmount() {
        return amount;
    }

}
