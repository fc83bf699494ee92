package com.io.sdchain.net.model;

/**
 * A deal pushed over the market WebSocket. type is "buy" or "sell"; the amounts are strings;
 * formatTime is display text such as "HH:mm:ss".
 */
public class DealBean {

    private String type;
    private String price;
    private String takerPaysValue;
    private String takerGetsValue;
    private String formatTime;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getTakerPaysValue() {
        return takerPaysValue;
    }

    public void setTakerPaysValue(String takerPaysValue) {
        this.takerPaysValue = takerPaysValue;
    }

    public String getTakerGetsValue() {
        return takerGetsValue;
    }

    public void setTakerGetsValue(String takerGetsValue) {
        this.takerGetsValue = takerGetsValue;
    }

    public String getFormatTime() {
        return formatTime;
    }

    public void setFormatTime(String formatTime) {
        this.formatTime = formatTime;
    }
}
