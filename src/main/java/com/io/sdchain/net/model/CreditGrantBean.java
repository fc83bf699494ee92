package com.io.sdchain.net.model;

import java.io.Serializable;

/**
 * An issued currency the wallet may trust. trusted tells whether the wallet already has a trust
 * line for it and is flipped locally after a trust or cancel succeeds.
 */
public class CreditGrantBean implements Serializable {

    private String currency;
    private String counterparty;
    private String limit;
    private String pic;
    private boolean trusted;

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

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    @Override
    public String toString() {
        return "CreditGrantBean{" +
                "currency='" + currency + '\'' +
                ", counterparty='" + counterparty + '\'' +
                ", limit='" + limit + '\'' +
                ", trusted=" + trusted +
                '}';
    }
}
