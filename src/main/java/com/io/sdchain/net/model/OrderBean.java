/*
 * Describes one order: its type, a sequence string, the currency and value on the gets side and on
 * the pays side, a proportion and an integer status. Currencies and values stay as strings, while
 * proportion and status are primitives that read 0 until set. The class is final and Serializable,
 * and it does no validation or derivation.
 */
package com.io.sdchain.net.model;

import java.io.Serializable;

public final class OrderBean implements Serializable {

    private String type;
    private String sequence;
    private String getsCurrency;
    private String getsValue;
    private String paysCurrency;
    private String paysValue;
    /**
     * Not computed from getsValue and paysValue here; whatever sets it has to keep it consistent
     * with them, for example a paysValue of 10 against a getsValue of 5.
     */
    private double proportion;
    /**
     * A primitive int, so an order whose status was never set reads 0, the same as an explicit
     * status of 0.
     */
    private int status;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public String getGetsCurrency() {
        return getsCurrency;
    }

    public void setGetsCurrency(String getsCurrency) {
        this.getsCurrency = getsCurrency;
    }

    public String getGetsValue() {
        return getsValue;
    }

    public void setGetsValue(String getsValue) {
        this.getsValue = getsValue;
    }

    public String getPaysCurrency() {
        return paysCurrency;
    }

    public void setPaysCurrency(String paysCurrency) {
        this.paysCurrency = paysCurrency;
    }

    public String getPaysValue() {
        return paysValue;
    }

    public void setPaysValue(String paysValue) {
        this.paysValue = paysValue;
    }

    public double getProportion() {
        return proportion;
    }

    public void setProportion(double proportion) {
        this.proportion = proportion;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
    /**
     * Status is left out of the printed form.
     */
    @Override
    public String toString() {
        return "OrderBean{" +
                "type='" + type + '\'' +
                ", sequence='" + sequence + '\'' +
                ", getsCurrency='" + getsCurrency + '\'' +
                ", getsValue='" + getsValue + '\'' +
                ", paysCurrency='" + paysCurrency + '\'' +
                ", paysValue='" + paysValue + '\'' +
                ", proportion=" + proportion +
                '}';
    }


}
